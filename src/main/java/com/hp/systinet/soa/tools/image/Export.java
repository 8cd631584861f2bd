/*
 * Builds an image export in two stages: Ant writes the selected components into a new temporary
 * directory, and only after a successful run is a descriptor added there and the directory copied
 * to the --image location. The base class drives the order: prepareAntExecution, then the Ant
 * "export" target, then processResult, with cleanUp called from its finally block. The fields out,
 * comp and tmpDir are set during preparation and read by the later steps. A null runner from
 * preparation becomes status 2, and a failed copy becomes status 4.
 */
package com.hp.systinet.soa.tools.image;

import com.hp.systinet.soa.tools.image.util.AntRunner;
import com.hp.systinet.soa.tools.image.util.CommonTasks;
import com.hp.systinet.soa.tools.image.util.ExportImport;
import com.hp.systinet.soa.tools.image.util.ImageInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Export extends AbstractAntTool {

    private static final Log log = LogFactory.getLog(Export.class);

    public static final String ANT_FILE = "conf/imagetools/exportimport.xml";

    public static final String ANT_TARGET = "export";

    static SimpleDateFormat DATE_ISO8601_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    // command line arguments
    public static final String OPT_out = "--image";

    public static final String OPT_comp = "--components";

    public static final String OPT_quiet = "--quiet";

    public static final String OPT_executions_flat_limit = "--executions-flat-limit";

    public static final String OPT_userEvents_dontSkip = "--userEvents-dontSkip";

    public static final String OPT_configuration_all = "--configuration-all";

    public static final String OPT_configuration_application = "--configuration-application";

    public static final String OPT_configuration_system = "--configuration-system";

    public static final String OPT_configuration_license = "--configuration-license";

    public static final String OPT_policyManager_validations = "--policyManager-validations";

    public static final String OPT_policyManager_backupMethod_files = "--policyManager-backupMethod-files";

    public static final String OPT_configuration_force = "--configuration-force";

    /** Options that are enabled for this tool. */
    public static final String[] KNOWN_OPTIONS = { OPT_out, OPT_comp, OPT_quiet, OPT_executions_flat_limit,
            OPT_userEvents_dontSkip, OPT_configuration_all, OPT_configuration_application,
            OPT_configuration_system, OPT_configuration_license, OPT_policyManager_validations,
            OPT_policyManager_backupMethod_files, OPT_configuration_force };

    /** Output directory where the image is crated. */
    private String out;

    /** Temporary directory. */
    private File tmpDir;

    /**
     * Parsed list of components to be exported.
     */
    private Set<String> comp;

    static {
        // The GMT zone matches the literal 'Z' in the pattern, and non-lenient mode makes parsing
        // reject out-of-range fields instead of rolling them over.
        DATE_ISO8601_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
        DATE_ISO8601_FORMAT.setLenient(false);
    }

    public Export() {
        super(KNOWN_OPTIONS, ANT_TARGET);
    }

    /**
     * {@inheritDoc}
     */
    protected AntRunner prepareAntExecution(Map<String, String> args, List<String> extraArgs) {
        // When ExportImport.noArgs rejects the leftover positional arguments, returning null makes
        // the base process report status 2.
        if (!ExportImport.noArgs(extraArgs)) {
            return null;
        }

        out = args.get(OPT_out);
        // Components are resolved from the --components value before --image is checked, and a
        // null set aborts preparation.
        comp = ExportImport.getComponents(args.get(OPT_comp), ExportImport.WILDCARD_ALL);
        if (comp == null) {
            return null;
        }
        
        if (!CommonTasks.checkPresence(OPT_out, out)) {
            return null;
        }

        File outFile = new File(out);
        // An existing target is accepted only if it is a directory, is not recognized by isZip,
        // and has no entries; a path that does not exist passes all three checks.
        if (outFile.exists()) {
            if (!outFile.isDirectory()) {
                log.error(new ImageToolsL10n("export.targetExists"));
                return null;
            }
            if (ExportImport.isZip(out)) {
                log.error(new ImageToolsL10n("export.targetExists"));
                return null;
            }
            if (outFile.list().length > 0) {
                log.error(new ImageToolsL10n("export.targetNotEmpty"));
                return null;
            }
        }
        
        // --quiet skips the interactive confirmation, and a refusal aborts preparation with status
        // 2.
        if (!args.containsKey(OPT_quiet)) {
            if (!ExportImport.confirm()) {
                return null;
            }
        }
        
        // tmpDir is assigned before the Ant runner is created, so cleanUp removes it even when
        // runner creation or the Ant run fails.
        tmpDir = CommonTasks.createTemporaryDirectory();
        Properties props = new Properties();
        // Ant writes into the temporary directory rather than into out, so out is only filled by
        // the copy in processResult.
        props.put("EXPORT_TARGET", tmpDir.getAbsolutePath());

        // -- Components
        ExportImport.setComponentArgs(props, comp, args, "ARGUMENTS");

        try {
            // The Ant file path is resolved under SOA_HOME; any exception is logged and turned
            // into a null runner.
            return AntRunner.create(new File(CommonTasks.SOA_HOME, ANT_FILE).toString(), props);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    protected boolean processResult() {
        // The descriptor is written into tmpDir before the copy so it becomes part of the image at
        // out.
        createDescriptor();

        return CommonTasks.copy(tmpDir.toString(), out, true);
    }

    /**
     * {@inheritDoc}
     */
    protected void cleanUp() {
        // tmpDir stays null when preparation stops before creating it, for example on bad
        // arguments or a refused confirmation.
        if (tmpDir != null) {
            CommonTasks.deleteDirectory(tmpDir);
        }
    }

    /**
     * Create image description file.
     */
    private void createDescriptor() {
        // The descriptor records exactly the component set chosen in prepareAntExecution.
        ImageInfo info = new ImageInfo(comp.toArray(new String[comp.size()]));
        info.save(tmpDir.getAbsolutePath());
    }

    /**
     * Main.
     */
    public static void main(String[] args) {
        // The two keys select the final status message, and the help lines are printed only when
        // run returns 5.
        new Export().runAndExit(args, "export.SUCCESS", "export.FAIL", CommonTasks.createHelp(1, true, "export.HELP", "export.HELP2"));
    }

}
