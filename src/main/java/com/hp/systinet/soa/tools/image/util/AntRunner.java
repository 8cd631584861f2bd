package com.hp.systinet.soa.tools.image.util;

import com.hp.systinet.soa.tools.image.ImageToolsL10n;

import java.io.File;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.PropertyHelper;
import org.apache.tools.ant.listener.Log4jListener;
import org.apache.tools.ant.taskdefs.CallTarget;

/**
 *          Utility class for the running of Ant.
 */
public class AntRunner {

    /**
     *  Commons logger for AntRunner.
     */
    static final private Log log = LogFactory.getLog(AntRunner.class);

    /**
     * Location of build file.
     */
    private String buildFileName = null;

    /**
     *   Reference to the current ant Project object.
     */
    private Project project = new Project();

    /**
     * Static factory method.
     *
     * @return  Instance of this class.
     * @throws Exception  If unable to create an instance of this class.
     * @param buildFileName  Build file name with ant build tasks.
     * @param buildProperties  Properties for ant build task.
     */
    static public AntRunner create(final String buildFileName, final Properties buildProperties) throws Exception {
        // The build file is checked and parsed here, so a missing file fails at creation rather
        // than at the first target run.
        final AntRunner retVal = new AntRunner(buildFileName);
        retVal.init(buildProperties);
        return retVal;
    }

    /**
     * Creates this Ant runner and add needed information so it can perfrom its task...
     * @param buildFileName  Name of the build file.
     */
    public AntRunner(final String buildFileName) {
        this.buildFileName = buildFileName;
    }

    /**
     * Initialized this object.
     *
     * @throws Exception  Thrown if there is a problem perfoming the initilization.
     * @param buildProperties  Properties for ant build task.
     */
    public void init(final Properties buildProperties) throws Exception {
        final File buildFile = new File(this.buildFileName);
        if (!buildFile.exists()) {
            final String strMess = new ImageToolsL10n("ant.runner.missBuildFile_P1", this.buildFileName).toString();
            log.error(strMess);
            throw new Exception(strMess);
        }
        try {
            // The order matters. Caller properties are resolved and set first, then ant.file,
            // build.compiler and SOA_HOME are set, and the build file is parsed last so it sees
            // all of them.
            this.project.init();
            this.project.addBuildListener(new Log4jListener());
            setProjectProperties(this.project, buildProperties);
            this.project.setUserProperty("ant.file", buildFile.getAbsolutePath());
            this.project.setUserProperty("build.compiler", "modern");
            // CommonTasks.SOA_HOME is read once from the SOA_HOME system property when that class
            // loads, and may be null.
            this.project.setUserProperty("SOA_HOME", CommonTasks.SOA_HOME);
            this.project.setSystemProperties();
            ProjectHelper.getProjectHelper().parse(this.project, buildFile);
        } catch (RuntimeException r) {
            log.error(r.getMessage(), r);
            throw r;
        } catch (Error er) {
            log.error(er.getMessage(), er);
            throw er;
        }
    }

    /**
     * Runs Ant on the given target.
     *
     * @param buildTarget  Target supplied from Ant script.
     * @throws Exception If unable to run ant target.
     */
    public void runAnt(final String buildTarget) throws Exception {
        try {
            // A null, empty or whitespace-only target is rejected before any task is created.
            if ((buildTarget == null) || buildTarget.trim().length() == 0) {
                final String strNoTargetMess = new ImageToolsL10n("ant.runner.noAntTarget").toString();
                log.error(strNoTargetMess);
                throw new RuntimeException(strNoTargetMess);
            }
            // antcall runs the target inside this already parsed project. createTask returns null
            // when no task by that name is defined.
            CallTarget caller = (CallTarget) project.createTask("antcall");
            if (caller == null) {
                throw new RuntimeException(new ImageToolsL10n("ant.runner.missAntTask_P1", "antcall").toString());
            }
            caller.setTarget(buildTarget);
            caller.execute();
        } catch (RuntimeException r) {
            log.error(r.getMessage(), r);
            // The generic build-failed message is logged after the cause, so the log reads cause
            // first.
            log.error(new ImageToolsL10n("ant.runner.buildFailed"));
            throw r;
        } catch (Error er) {
            log.error(er.getMessage(), er);
            log.error(new ImageToolsL10n("ant.runner.buildFailed"));
            throw er;
        }
    }

    /**
     * Property references are expanded in place first, then every entry becomes a user property.
     * Null or empty properties add nothing.
     */
    private void setProjectProperties(Project project, Properties properties) {
        resolveAllProperties(properties);
        if ((properties != null) && (!properties.isEmpty())) {
            for (Enumeration enumeration = properties.propertyNames(); enumeration.hasMoreElements();) {
                String name = (String) enumeration.nextElement();
                String val = properties.getProperty(name);
                project.setUserProperty(name, val);
            }
        }
    }

    /**
     * Expands ${name} references in every value and writes the result back into props, so the
     * caller's object is changed. Project properties win over entries of props. Unknown names are
     * kept literally as ${name}. For example, with props {a="${b}/x", b="/opt"} and no project
     * property a or b, a becomes "/opt/x". A value whose references run into a cycle among the
     * entries of props, such as a="${a}", throws BuildException.
     */
    private void resolveAllProperties(Properties props) throws BuildException {
        if (props == null) {
            return;
        }
        for (Enumeration e = props.keys(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            String value = props.getProperty(name);
            boolean resolved = false;
            // A chain of references through props holds each entry at most once, so a value still
            // taking text from props after more passes than props has entries is in a cycle.
            int passes = 0;

            while (!resolved) {
                if (passes++ > props.size()) {
                    throw new BuildException(new ImageToolsL10n("ant.runner.circularProperty_P1", name).toString());
                }
                Vector fragments = new Vector();
                Vector propertyRefs = new Vector();
                // Ant returns literal pieces in fragments, with a null placeholder for each
                // reference. The referenced names are in propertyRefs, in the same order.
                PropertyHelper.getPropertyHelper(project).parsePropertyString(value, fragments, propertyRefs);

                // The value counts as done unless a substitution below came from props, because
                // that text may hold further references.
                resolved = true;

                if (propertyRefs.size() != 0) {
                    StringBuffer sb = new StringBuffer();
                    Enumeration fragmentEnum = fragments.elements();
                    Enumeration refEnum = propertyRefs.elements();
                    while (fragmentEnum.hasMoreElements()) {
                        String fragment;
                        Object o = fragmentEnum.nextElement();
                        if (o == null) {
                            String propertyName = (String) refEnum.nextElement();
                            fragment = project.getProperty(propertyName);
                            if (fragment == null) {
                                if (props.containsKey(propertyName)) {
                                    // A value that names itself would double on every pass, as
                                    // props holds the text written back, so it is refused at once.
                                    if (propertyName.equals(name)) {
                                        throw new BuildException(
                                                new ImageToolsL10n("ant.runner.circularProperty_P1", name).toString());
                                    }
                                    fragment = props.getProperty(propertyName);
                                    // A value taken from props may itself contain ${...}, so the
                                    // same key is parsed again on the next pass.
                                    resolved = false;
                                } else {
                                    fragment = "${" + propertyName + "}";
                                }
                            }
                        } else {
                            fragment = (String) o;
                        }
                        sb.append(fragment);
                    }
                    value = sb.toString();
                    props.put(name, value);
                }
            }
        }
    }

}
