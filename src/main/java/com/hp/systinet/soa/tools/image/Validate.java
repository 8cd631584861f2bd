/*
 * Command-line tool that checks a platform image, given as a directory or a zip file, and returns
 * a process exit code. main parses the required image option and hands it to _main. _main reads
 * image.properties from the image, rejects versions not starting with "4.", then loads Spring
 * contexts to fill the static ValidatorQueue and runs every validator against the image.
 * initValidators must run before executeValidators, because only it sets the shared queue.
 */
package com.hp.systinet.soa.tools.image;

import com.hp.systinet.io.IOUtils;
import com.hp.systinet.soa.tools.image.migration.L10nMigration;
import com.hp.systinet.soa.tools.image.migration.MigrationException;
import com.hp.systinet.soa.tools.image.validation.L10nValidation;
import com.hp.systinet.soa.tools.image.validation.Validator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.ParseException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hp.systinet.localization.L10n;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class Validate {

    /**
     * The classpath*: pattern pulls in every matching validation file found on the classpath, so
     * validators can be added without changing this list.
     */
    private static final String[] SPRING_CONTEXTS =
		    {"classpath:META-INF/validationContext-tool.xml",
		                    "classpath:META-INF/modelContext.xml",
						    "classpath:META-INF/xmlSerializationContext.xml",
		                    "classpath*:META-INF/*-validation.xml"};

    /** exit code of successful run of the tool */
    private static final int RETVAL_SUCCESS = 0;
	/**
	 * Exit codes returned by _main and passed to System.exit; 99 covers any exception thrown while
	 * checking or validating.
	 */
	private static final int RETVAL_INVALID_CMDLINE = 1;
	private static final int RETVAL_VALIDATION_FAILED = 2;
    private static final int RETVAL_INPUT_NOT_VALID = 3;
	private static final int RETVAL_OTHER_ERROR = 99;

	protected static final Log log = LogFactory.getLog(Validate.class);

    /**
     * Static state shared by initValidators, which sets it, and executeValidators, which reads it.
     */
    private static ValidatorQueue validatorQueue;


    public static class Options {
        public String image;
    }


    /**
     * Holds the validator list injected by Spring and hands out one validator per call until none
     * remain.
     */
    public static class ValidatorQueue {

        private List<Validator> validators;

        private Iterator<Validator> iterator;

        @Autowired
        public void setValidators(List<Validator> validators) {
            this.validators = validators;
        }

        public List<Validator> getValidators() {
            return validators;
        }

        /**
         * The iterator is created on the first call after construction or reset; null means the
         * list is exhausted, which ends the loop in executeValidators.
         */
        public Validator getNextValidator() {
            if (iterator == null) {
                iterator = validators.iterator();
            }
            return iterator.hasNext() ? iterator.next() : null;
        }

        /**
         * Dropping the iterator makes the next getNextValidator start again at the first
         * validator.
         */
        public void reset() {
            iterator = null;
        }
    }


	public static void main(String[] args) {
        System.exit(_main(parseCommandLine(args)));
	}

    /**
     * Returns 3 when image.properties cannot be read, 2 when a validator fails, 0 on success and
     * 99 on any exception.
     */
    public static int _main(Options opts) {
        try {
            Properties props = getImageProperties(opts.image);
            if (props == null) {
                return RETVAL_INPUT_NOT_VALID;
            }
            String version = props.getProperty("version");
            // For example, "4.1" passes, while "3.5" throws a MigrationException that the catch
            // below turns into 99.
            if (!version.startsWith("4.")) {
                throw new MigrationException(new L10nMigration("err_expected_image")
                        .arg("4.x")
                        .arg(version));
            }
            initValidators(opts);
            return executeValidation(opts);
        } catch (Exception e) {
            LogSupport.error(log, new L10nValidation("err_validation_failed"), e);
            return RETVAL_OTHER_ERROR;
        }
    }

	/**
	 * Returns null after logging when the path is missing or its properties cannot be read. A
	 * directory must hold image.properties directly inside it; a file is opened as a zip that must
	 * hold an image.properties entry at its root.
	 */
	public static Properties getImageProperties(String imagePath) {
        File input = new File(imagePath);

        // does the input exists?
        if (!input.exists()) {
            logError(new L10nValidation("input_not_valid", imagePath));
            return null;
        }
        Properties props = new Properties();

        if (input.isDirectory()) {
            File propsFile = new File(input, "image.properties");
            if (!propsFile.exists()) {
                LogSupport.error(log, new L10nValidation("input_not_valid_image_properties_missing").arg(imagePath));
                return null;
            }
            try {
                // The finally block closes the stream even when load throws; the outer catch then
                // reports it as a missing properties file.
                FileInputStream fis = new FileInputStream(propsFile);
                try {
                    props.load(fis);
                } finally {
                    IOUtils.closeStream(fis);
                }
            } catch (IOException e) {
                LogSupport.error(log, new L10nValidation("input_not_valid_image_properties_missing").arg(imagePath), e);
                return null;
            }
        } // if isDirectory
        else if (input.isFile()) {
            ZipFile zipFile = null;
            try {
                zipFile = new ZipFile(input);
                ZipEntry zipEntry = zipFile.getEntry("image.properties");
                if (zipEntry == null) {
                    LogSupport.error(log, new L10nValidation("input_not_valid_image_properties_missing").arg(imagePath));
                    return null;
                }
                // The entry stream is closed after loading, and the zip itself is closed in the
                // finally block on every path.
                InputStream entryStream = zipFile.getInputStream(zipEntry);
                props.load(entryStream);
                IOUtils.closeStream(entryStream);
            } catch (ZipException e) {
                LogSupport.error(log, new L10nValidation("err_problem_processing_input").arg(imagePath), e);
                return null;
            } catch (IOException e) {
                LogSupport.error(log, new L10nValidation("err_problem_processing_input").arg(imagePath), e);
                return null;
            } finally {
                if (zipFile != null) {
                    try {
                        zipFile.close();
                    } catch (IOException e) {
                        // A failure to close is only logged, so already loaded properties are
                        // still returned.
                        LogSupport.error(log, new L10nValidation("err_problem_processing_input").arg(imagePath), e);
                    }
                }
            }
        } //if isFile
        else {
            // Reached when the path exists but is neither a regular file nor a directory; _main
            // catches this and returns 99.
            throw new IllegalStateException("unexpected type of input " +
                                            input.getAbsolutePath() + ", MUST be one of file nor directory");
        }
        return props;
    }

    /**
     * Maps the combined validator result to exit code 2 or 0 and logs the outcome.
     */
    private static int executeValidation(Options opts) {
        File image = new File(opts.image);
        if (!executeValidators(image)) {
            logError(new L10nValidation("err_validation_failed"));
            return RETVAL_VALIDATION_FAILED;
        } else {
            logInfo(new L10nValidation("log_validation_passed"));
        }
        return RETVAL_SUCCESS;
    }

    private static void initValidators(Options opts) {
        LogSupport.debug(log, new L10nValidation("log_loading_spring_contexts"));

        logInfo(new L10nValidation("log_loading_validators"));

        ClassPathXmlApplicationContext appContext = new ClassPathXmlApplicationContext(SPRING_CONTEXTS);
        // The queue bean must be defined in one of the SPRING_CONTEXTS files under this exact
        // name.
        validatorQueue = (ValidatorQueue)appContext.getBean("repository-validation.ValidatorQueue");
    }


    /**
     * Every validator runs even after one fails, so all problems get reported; the result is false
     * if any validator returned false and true for an empty list.
     */
    private static boolean executeValidators(File image) {
		Validator validator;
		boolean valid = true;

        // Resetting first means a repeated call walks the whole list again, not just the
        // remainder.
        validatorQueue.reset();
        while((validator = validatorQueue.getNextValidator()) != null) {
            if (!validator.validate(image)) {
                valid = false;
            }
        }

		return valid;
	}


	private static void logInfo(L10n message) {
        LogSupport.info(log, message);
    }

	private static void logError(L10n message) {
        LogSupport.error(log, message);
    }


    /**
     * Defines a single required option, -i or --image, that takes one argument. On a parse error
     * it prints the reason and usage, then exits with code 1, so commandLine is never null below.
     */
    @SuppressWarnings("static-access")
	protected static Options parseCommandLine(String[] args) {

		// create the command line options
		org.apache.commons.cli.Options cliOpts = new org.apache.commons.cli.Options();

		// add options
		OptionBuilder.withArgName("zip-image-or-directory");
		// OptionBuilder keeps these settings in static state until create("i") consumes them, so
		// they must come before that call.
		OptionBuilder.isRequired();
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("extracted platform image contents");
		OptionBuilder.withLongOpt("image");
		cliOpts.addOption(OptionBuilder.create("i"));
		
		// create the parser
		CommandLineParser cliParser = new GnuParser();
		CommandLine commandLine = null;
		try {
			commandLine = cliParser.parse(cliOpts, args);
		}
		catch( ParseException e ) {
			HelpFormatter formatter = new HelpFormatter();
			System.err.println("Command line parsing failed.  Reason: " + e.toString());
			formatter.printHelp("validate", "ValidationTool - validates HP SOA Systinet images (represented either as directories or zip files)", cliOpts, "");
			System.exit(RETVAL_INVALID_CMDLINE);
		}

        Options options = new Options();
		options.image = commandLine.getOptionValue("i");

		return options;
	}
}
