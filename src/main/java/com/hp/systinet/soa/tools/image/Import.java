/*
 * Imports an image by locating its content, checking its descriptor, and turning the command-line
 * options into Ant properties before the base class runs the chosen target. A jar, or a file that
 * isZip accepts, is copied into a temporary directory; a directory is used in place. When
 * image.properties is readable, its version must be compatible and its "component." keys limit
 * which components may be selected; otherwise only "platform" is offered. The target starts as
 * "import", becomes "resetAndImport" with --reset, and is replaced by "validate" with
 * --validate-only because that check runs last. cleanUp deletes the temporary directory only when
 * one was created.
 */
package com.hp.systinet.soa.tools.image;

import com.hp.systinet.soa.tools.image.util.AntRunner;
import com.hp.systinet.soa.tools.image.util.CommonTasks;
import com.hp.systinet.soa.tools.image.util.ExportImport;
import com.hp.systinet.soa.tools.image.util.ImageInfo;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Import extends AbstractAntTool {

    private static final Log log = LogFactory.getLog(Import.class);

    public static final String ANT_FILE = "conf/imagetools/exportimport.xml";

    // Ant target
    public static final String ANT_TARGET = "import";

    // Ant target with reset
    public static final String ANT_TARGET_WITH_RESET = "resetAndImport";

    // Ant target in validation mode
    public static final String ANT_TARGET_VALIDATE = "validate";

    // command line arguments
    public static final String OPT_in = "--image";

    public static final String OPT_comp = "--components";

    public static final String OPT_reset = "--reset";

    public static final String OPT_quiet = "--quiet";

    public static final String OPT_relaxed = "--relaxed";

    public static final String OPT_validate = "--validate";

    public static final String OPT_validate_only = "--validate-only";

    public static final String OPT_force = "--force";

    public static final String OPT_platform_bootstrap = "--platform-bootstrap";

    // Import blacklist related options
    public static final String OPT_platform_updblacklist = "--platform-update-blacklist";

    public static final String OPT_platform_rstblacklist = "--platform-reset-blacklist";

    public static final String OPT_platform_ignsdmwarn = "--platform-ignore-sdm-merge-warn";

    public static final String OPT_userEvents_dontSkip = "--userEvents-dontSkip";

    public static final String OPT_reports_import_reset_blacklist = "--reporting-reset-blacklist";

    public static final String OPT_configuration_all = "--configuration-all";

    public static final String OPT_configuration_application = "--configuration-application";

    public static final String OPT_configuration_system = "--configuration-system";

    public static final String OPT_configuration_license = "--configuration-license";

    public static final String OPT_configuration_passphrase = "--configuration-passphrase";

    /** Options that are enabled for this tool. */
    public static final String[] KNOWN_OPTIONS = { OPT_in, OPT_comp, OPT_reset, OPT_quiet,
            OPT_force, OPT_platform_bootstrap, OPT_platform_updblacklist, OPT_platform_rstblacklist,
            OPT_platform_ignsdmwarn, OPT_relaxed, OPT_validate, OPT_validate_only,
            OPT_reports_import_reset_blacklist, OPT_userEvents_dontSkip, OPT_configuration_all,
            OPT_configuration_application, OPT_configuration_system, OPT_configuration_license,
            OPT_configuration_passphrase };

    /**
     * Temporary directory.
     */
    private File tmpDir;

    public boolean noStatusMessage = false;

    public Import() {
        super(KNOWN_OPTIONS, ANT_TARGET);
    }

    /**
     * {@inheritDoc}
     */
    protected AntRunner prepareAntExecution(Map<String, String> args, List<String> extraArgs) {
        // Leftover positional arguments rejected by noArgs make preparation return null, which the
        // base class reports as status 2.
        if (!ExportImport.noArgs(extraArgs)) {
            return null;
        }

        String in = args.get(OPT_in);
        if (!CommonTasks.checkPresence(OPT_in, in)) {
            return null;
        }

        // Both --quiet and --validate-only skip the confirmation prompt.
        if (!args.containsKey(OPT_quiet) && !args.containsKey(OPT_validate_only)) {
            if (!ExportImport.confirm()) {
                return null;
            }
        }

        File theDir;
        // isJar is tested before any existence check, so a jar path goes straight to the copy, and
        // a failed copy aborts preparation.
        if (ExportImport.isJar(in)) {
            tmpDir = CommonTasks.createTemporaryDirectory();
            if (!CommonTasks.copy(in, tmpDir.getAbsolutePath(), false)) {
                return null;
            }
            theDir = tmpDir;
        } else {
            File inFile = new File(in);
            if (!inFile.exists()) {
                log.error(new ImageToolsL10n("import.imageNotFound"));
                return null;
            }
            // A plain file must pass isZip and is then copied into a temporary directory, just
            // like a jar.
            if (inFile.isFile()) {
                if (!ExportImport.isZip(in)) {
                    log.error(new ImageToolsL10n("import.imageNotZip"));
                    return null;
                }
                tmpDir = CommonTasks.createTemporaryDirectory();
                if (!CommonTasks.copy(in, tmpDir.getAbsolutePath(), false)) {
                    return null;
                }
                theDir = tmpDir;
            } else {
                // A directory is imported in place; tmpDir stays null, so cleanUp leaves it
                // untouched.
                theDir = new File(in);
            }
        }

        Properties props = new Properties();

        // following must be before "-- Components"
        props.put("IMPORT_SOURCE", theDir.getAbsolutePath());

        // -- Components
        Set<String> comp;
        // A null descriptor means image.properties could not be read, and the image is then
        // handled as a platform-only image.
        Properties info = readDescriptor(theDir);
        if (info != null) {
            String version = info.getProperty("version");
            // For example, a descriptor version that neither equals ImageInfo.VERSION nor appears
            // in VERSION_COMPATIBLE stops the import and logs both versions.
            if (!isCompatible(version)) {
                log.error(new ImageToolsL10n("import.wrongVersion_P2", version, ImageInfo.VERSION));
                return null;
            }

            boolean relaxed = args.containsKey(OPT_relaxed);
            // The components allowed are the ones listed in the descriptor; --relaxed is passed on
            // to the resolution.
            comp = ExportImport.getComponents(args.get(OPT_comp), getImageComponents(info),
                    ExportImport.KNOWN_COMPONENTS, ExportImport.WILDCARD_ALL, relaxed);
            // In a described image the platform data sits in a "platform" subdirectory, so a
            // source of /tmp/img gives /tmp/img/platform; without a descriptor the source root
            // itself is used.
            props.put("IMPORT_SOURCE_PLATFORM", props.get("IMPORT_SOURCE") + "/platform");
        } else {
            // without a descriptor only the platform component is available
            HashSet<String> platformOnly = new HashSet<String>();
            platformOnly.add("platform");
            comp = ExportImport.getComponents(args.get(OPT_comp), platformOnly, ExportImport.KNOWN_COMPONENTS);
            props.put("IMPORT_SOURCE_PLATFORM", props.get("IMPORT_SOURCE"));
        }

        if (comp == null) {
            return null;
        }

        ExportImport.setComponentArgs(props, comp, args, "ARGUMENTS");

        // A migratedFrom entry switches on migration: IMPORT_MIGRATION_ON is set only in this
        // branch, while the other two properties are set in both branches, to empty strings when
        // there is no migration.
        String migration = (info == null ? null : (String) info.get("migratedFrom"));
        if (migration != null) {
            props.put("IMPORT_MIGRATION", "--migrate");
            props.put("IMPORT_MIGRATION_VERSION", migration);
            props.put("IMPORT_MIGRATION_ON", "");
        } else {
            props.put("IMPORT_MIGRATION", "");
            props.put("IMPORT_MIGRATION_VERSION", "");
        }

        // The property carries the option text itself when --force is given, and an empty string
        // when it is not.
        if (args.containsKey(OPT_force)) {
            props.put("IMPORT_FORCE", OPT_force);
        } else {
            props.put("IMPORT_FORCE", "");
        }

        // A reset switches the target and builds RESET_ARGUMENTS from an empty option map rather
        // than from args, using the same component set.
        if (args.containsKey(OPT_reset)) {
            antTarget = ANT_TARGET_WITH_RESET;
            props.put("IMPORT_RESET", OPT_reset);
            props.put("IMPORT_RESET_FLAG", "true");

            ExportImport.setComponentArgs(props, comp, new HashMap<String, String>(),
                    "RESET_ARGUMENTS");
        } else {
            props.put("IMPORT_RESET", "");
            props.put("IMPORT_RESET_FLAG", "false");
        }

        // IMPORT_VALIDATE is set to an empty string, so its presence is what counts;
        // --validate-only then overrides any earlier target choice, including the reset target,
        // but the reset properties stay set.
        if (args.containsKey(OPT_validate) || args.containsKey(OPT_validate_only)) {
            props.put("IMPORT_VALIDATE", "");
            if (args.containsKey(OPT_validate_only)) {
                antTarget = ANT_TARGET_VALIDATE;
            }
        }

        try {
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
        // Nothing is post-processed after the Ant run, so a completed run always ends with status
        // 0.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    protected void cleanUp() {
        if (tmpDir != null) {
            CommonTasks.deleteDirectory(tmpDir);
        }
    }

    /**
     * A version is accepted if it equals the current version or is listed as compatible.
     */
    private boolean isCompatible(String version) {
        return ImageInfo.VERSION.equals(version) || ImageInfo.VERSION_COMPATIBLE.contains(version);
    }

    /**
     * The stream is closed by try-with-resources; a missing file or any read failure is logged and
     * yields null instead of an exception.
     */
    private Properties readDescriptor(File imageDir) {
        Properties info = new Properties();
        try (FileInputStream fis = new FileInputStream(new File(imageDir, "image.properties"))) {
            info.load(fis);
            return info;
        } catch (Exception e) {
            log.error(new ImageToolsL10n("import.descriptorError"));
            return null;
        }
    }

    /**
     * Collects the name after the "component." prefix of each key, so a key of component.platform
     * yields "platform".
     */
    private Set<String> getImageComponents(Properties info) {
        Set<String> ret = new HashSet<String>();
        for (Enumeration<?> e = info.propertyNames(); e.hasMoreElements();) {
            String property = (String) e.nextElement();
            if (property.startsWith("component.")) {
                ret.add(property.substring("component.".length()));
            }
        }
        return ret;
    }

    /**
     * Main.
     */
    public static void main(String[] args) {
        // The help text is built from the "import.HELP" and "import.HELP2" keys and is printed
        // when run returns 5.
        new Import().runAndExit(args, "import.SUCCESS", "import.FAIL", CommonTasks.createHelp(1, true, "import.HELP", "import.HELP2"));
    }

}
