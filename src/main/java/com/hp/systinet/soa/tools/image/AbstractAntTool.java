package com.hp.systinet.soa.tools.image;

import com.hp.systinet.soa.tools.image.util.AntRunner;
import com.hp.systinet.soa.tools.image.util.CommonTasks;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class for command line tools that run an Ant target.
 * Return codes: 0 ok, 1 internal error, 2 preparation error, 3 Ant error,
 * 4 result processing error, 5 show help.
 */
public abstract class AbstractAntTool {

    private static final Log log = LogFactory.getLog(AbstractAntTool.class);

    public static final String[] HELP_OPTIONS = new String[] { "--help",
            "-h" };

    public static final String[] SILENT_OPTIONS = new String[] {
        "--silent"
    };

    public static final String[] PASSPHRASE_OPTIONS = new String[] {
        "--passphrase"
    };

    protected Set<String> knownOptions;

    protected String antTarget;

    protected AbstractAntTool() {
        super();
    }

    public AbstractAntTool(String[] knownOptions, String antTarget) {
        this();
        this.knownOptions = new HashSet<String>(Arrays.asList(knownOptions));
        this.antTarget = antTarget;
        addCommonOptions();
    }

    /**
     * Parses argv against knownOptions and hands the result to process. Any exception is logged
     * and becomes status 1. cleanUp runs on every path, including early returns and exceptions,
     * so it must cope with preparation that never got far.
     */
    public int run(String[] argv) {
        Map<String, String> parsed = new HashMap<String, String>();
        try {
            List<String> extraArgs = CommonTasks.processArgs(argv, knownOptions, parsed);
            return process(parsed, extraArgs);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return 1;
        } finally {
            cleanUp();
        }
    }

    public void runAndExit(String[] argv, String successKey, String failureKey,
            String... helpMsgs) {
        int status = run(argv);
        // Status 5 prints each help message and exits with 0, so asking for help never counts as a
        // failure.
        if (status == 5) {
            for (String help : helpMsgs) {
                System.out.println(help);
            }
            CommonTasks.exit(0);
        } else {
            // Silent mode is switched off here so the final success or failure message is logged
            // even when --silent was given.
            CommonTasks.setSilentMode(false);
            if (status == 0) {
                log.info(new ImageToolsL10n(successKey));
            } else {
                log.info(new ImageToolsL10n(failureKey));
            }
            CommonTasks.exit(status);
        }
    }
    
    /**
     * Add common options.
     */
    private void addCommonOptions() {
        // This is called from the constructor, so overrides of these getters run before subclass
        // fields are set. They must return constants and not depend on instance state.
        knownOptions.addAll(Arrays.asList(getHelpOptions()));
        knownOptions.addAll(Arrays.asList(getSilentOptions()));
        knownOptions.addAll(Arrays.asList(getPassphraseOptions()));
    }
    
    /**
     * Process.
     * 
     * @param args map containing parsed command line arguments
     * @param extraArgs remaining command line arguments
     * @return return code
     */
    protected int process(Map<String, String> args, List<String> extraArgs) {
        // Help is checked first, so --help returns 5 without setting silent mode, handling the
        // passphrase or preparing Ant.
        if (showHelp(args)) {
            return 5;
        }
        
        // Silent mode is set before the passphrase and preparation steps so it applies to them.
        if (silentMode(args)) {
            CommonTasks.setSilentMode(true);
        }

        if (!CommonTasks.handlePassphrase(args, getPassphraseOptions())) {
            return 2;
        }

        // A null runner means preparation failed and has already reported why. This maps to 2.
        AntRunner runner = prepareAntExecution(args, extraArgs);
        if (runner == null) {
            return 2;
        }
        
        try {
            // Any Ant failure maps to 3. The exception is not logged here.
            runner.runAnt(antTarget);
        } catch (Exception e) {
            return 3;
        }
        
        // Result processing runs only after a successful Ant run.
        if (!processResult()) {
            return 4;
        }
        
        return 0;
    }

    /**
     * Prepare Ant file run parameters.
     * 
     * @param args map containing parsed command line arguments
     * @param extraArgs remaining command line arguments
     * @return Ant runner prepared for run
     */
    protected abstract AntRunner prepareAntExecution(Map<String, String> args, List<String> extraArgs);
    
    /**
     * Process results of ant runner.
     * 
     * @return true if the Ant run was processed successfully
     */
    protected abstract boolean processResult();

    /**
     * To be implemented in order to clean up resources after run.
     */
    protected abstract void cleanUp();

    /**
     * Check help arguments.
     */
    protected boolean showHelp(Map<String, String> args) {
        // Only the presence of an option counts, and its value is ignored. Both "--help" and "-h"
        // are accepted.
        for (String help : getHelpOptions()) {
            if (args.containsKey(help)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check silent arguments.
     */
    protected boolean silentMode(Map<String, String> args) {
        for (String silent : getSilentOptions()) {
            if (args.containsKey(silent)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Provide a help options.
     */
    protected String[] getHelpOptions() {
        return HELP_OPTIONS;
    }

    /**
     * Provide a silent options.
     */
    protected String[] getSilentOptions() {
        return SILENT_OPTIONS;
    }

    /**
     * Provide passphrase options.
     */
    protected String[] getPassphraseOptions() {
        return PASSPHRASE_OPTIONS;
    }

}
