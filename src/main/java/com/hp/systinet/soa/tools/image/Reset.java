/*
 * Implements the reset command: it rejects extra arguments, resolves the requested components
 * against a fixed set, and asks for confirmation unless --quiet is given. It then builds an Ant
 * runner for the reset target of the export/import build file, passing the component settings as
 * properties. Returning null from prepareAntExecution signals that no run should take place, and
 * main hands the base class the success, failure and help message keys.
 */
package com.hp.systinet.soa.tools.image;

import com.hp.systinet.soa.tools.image.util.AntRunner;
import com.hp.systinet.soa.tools.image.util.CommonTasks;
import com.hp.systinet.soa.tools.image.util.ExportImport;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reset command line tool.
 * Runs the "reset" target of the export/import Ant file for the selected components.
 */
public class Reset extends AbstractAntTool {

    private static final Log log = LogFactory.getLog(Reset.class);

    public static final String ANT_FILE = "conf/imagetools/exportimport.xml";
    public static final String ANT_TARGET = "reset";

    public static final String OPT_comp = "--components";
    public static final String OPT_quiet = "--quiet";

    /**
     * Passed to getComponents as both of its set arguments.
     */
    public static HashSet<String> KNOWN_COMPONENTS = new HashSet<String>();
    public static final String[] KNOWN_OPTIONS;

    static {
        KNOWN_COMPONENTS.add("platform");
        KNOWN_COMPONENTS.add("lifecycle");
        KNOWN_COMPONENTS.add("reporting");
        KNOWN_COMPONENTS.add("security");
        KNOWN_COMPONENTS.add("policyManager");
        KNOWN_COMPONENTS.add("executions");
        KNOWN_COMPONENTS.add("userEvents");

        KNOWN_OPTIONS = new String[] { OPT_comp, OPT_quiet };
    }

    public boolean noStatusMessage = false;

    public Reset() {
        super(KNOWN_OPTIONS, ANT_TARGET);
    }

    @Override
    protected AntRunner prepareAntExecution(Map<String, String> args, List<String> extraArgs) {
        // Each check that fails returns null instead of a runner.
        if (!ExportImport.noArgs(extraArgs)) {
            return null;
        }

        final Set<String> comp = ExportImport.getComponents(args.get(Reset.OPT_comp), KNOWN_COMPONENTS,
                KNOWN_COMPONENTS);
        if (null == comp) {
            return null;
        }

        // ask for confirmation unless running quietly
        if (!args.containsKey(Reset.OPT_quiet) && !ExportImport.confirm()) {
            return null;
        }
       
        Properties props = new Properties();
        ExportImport.setComponentArgs(props, comp, args, "RESET_ARGUMENTS");
        try {
            // The Ant file is resolved relative to CommonTasks.SOA_HOME; an exception from
            // creating the runner is logged and turned into null.
            return AntRunner.create(new File(CommonTasks.SOA_HOME, ANT_FILE).toString(), props);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    @Override
    protected boolean processResult() {
        // Reports success unconditionally, without inspecting the Ant run.
        return true;
    }

    @Override
    protected void cleanUp() {
    }

    public static void main(String[] args) {
        new Reset().runAndExit(args, "reset.SUCCESS", "reset.FAIL", CommonTasks.createHelp(1, true, "reset.HELP"));
    }
}
