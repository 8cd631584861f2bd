/*
 * Runs the image migration either from the command line or from a Java call, returning 0 on
 * success, 2 for a failed phase and 99 for any exception. It parses options, including options
 * contributed by migrator beans from the Spring contexts, checks the input version and output
 * path, copies or unzips the input into a working directory, pre-validates, and runs each migrator
 * in ordering-number order. It then optionally post-validates and zips the result. A single
 * MigratorQueue is shared by every phase: each phase resets it before walking it, and taskCheck
 * and preValidateMigrators remove migrators from its list, so later phases skip them.
 */
package com.hp.systinet.soa.tools.image;

import com.hp.systinet.soa.tools.image.migration.L10nMigration;
import com.hp.systinet.soa.tools.image.migration.MigrationException;
import com.hp.systinet.soa.tools.image.migration.Migrator;
import com.hp.systinet.soa.tools.image.util.CommonTasks;
import com.hp.systinet.soa.tools.image.validation.L10nValidation;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hp.systinet.localization.L10n;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class Migrate {

	/**
	 * Plain holder of settings, filled by parseCommandLine or by a Java caller; the same instance
	 * is passed to each migrator's init, so migrators can read ext and requestedTasks.
	 */
	public static class Options {
		/**
		 * The exported image before migrations as a ZIP file or an extracted
		 * directory.
		 */
		public String inputImage;

		/**
		 * Either a directory or a ZIP file to which the final image should be
		 * written to. File or dir is decided based on the suffix (ZIP when with
		 * the .zip extension).
		 */
		public String outputImage;

		/**
		 * Perform validation on the resulting image.
		 */
		public boolean validate;

		/**
		 * Keep the temporary directory.
		 */
		public boolean keep;

		/**
		 * Will produce a ZIP file at the end of migration.
		 */
		public boolean zipOutput;

		/**
		 * If not null contains all the tasks that were requested by the user -
		 * migrators that do not recognize these tasks will be deactivated
		 * (throw a message).
		 */
		public Set<String> requestedTasks;

		/**
		 * External options, check documentation for your migrator before
		 * starting the migration.
		 */
		public Map<String, String> ext = new HashMap<String, String>();
	}

	/**
	 * Queue for migrators used in migration execution.
	 */
	public static class MigratorQueue {

		/**
		 * Injected by Spring; getMigrators sorts this same list in place and removeCurrentMigrator
		 * deletes from it, so removals persist across later resets.
		 */
		private List<Migrator> migrators;

		/**
		 * Cursor shared by all phases; null means the next getNextMigrator call starts again from
		 * the front.
		 */
		private Iterator<Migrator> iterator;

		@Autowired
		public void setMigrators(List<Migrator> migrators) {
			this.migrators = migrators;
		}

		public List<Migrator> getMigrators() {
			// Sorts ascending by ordering number, so migrators numbered 20, 5 and 10 run as 5, 10,
			// 20; equal numbers keep their relative order because Collections.sort is stable.
			Collections.sort(migrators, new Comparator<Migrator>() {
				public int compare(Migrator first, Migrator second) {
					return first.getOrderingNumber() - second.getOrderingNumber();
				}
			});
			return migrators;
		}

		/**
		 * Returns null once the list is exhausted, which ends every while loop over the queue;
		 * callers must call reset first, or they continue from wherever the previous phase
		 * stopped.
		 */
		public Migrator getNextMigrator() {
			if (iterator == null) {
				iterator = getMigrators().iterator();
			}
			return iterator.hasNext() ? iterator.next() : null;
		}

		/**
		 * Removes the migrator last returned by getNextMigrator from the underlying list itself;
		 * calling this twice without a getNextMigrator in between makes the iterator throw
		 * IllegalStateException.
		 */
		public void removeCurrentMigrator() {
			if (iterator == null) {
				throw new IllegalStateException("cannot call removeCurrentMigrator when migrators have not "
						+ "been iterated through");
			}
			iterator.remove();
		}

		public void reset() {
			iterator = null;
		}
	}

	/**
	 * Loaded together by loadMigrators; the wildcard entry pulls in every matching migration
	 * context on the classpath, so each one can add migrators to the queue.
	 */
	private static final String[] SPRING_CONTEXTS = new String[] { "classpath:META-INF/migrationContext-tool.xml",
			"classpath:META-INF/modelContext.xml", "classpath:META-INF/xmlSerializationContext.xml",
			"classpath*:META-INF/*-migration.xml" };

	/**
	 * Everything went OK.
	 */
	private static final int RETVAL_SUCCESS = 0;

	/**
	 * Command line parsing failed, no migration has run.
	 */
	private static final int RETVAL_INVALID_CMDLINE = 1;

	/**
	 * Migration failed.
	 */
	private static final int RETVAL_MIGRATION_FAILED = 2;

	/**
	 * Input data failed pre-validation.
	 */
	private static final int RETVAL_PREVALIDATION_FAILED = 2;

	/**
	 * Output data failed post-validation.
	 */
	private static final int RETVAL_POSTVALIDATION_FAILED = 2;

	/**
	 * Catch all.
	 */
	private static final int RETVAL_OTHER_ERROR = 99;

	protected static final Log log = LogFactory.getLog(Migrate.class);

	/**
	 * Created lazily by loadMigrators and then reused, so option parsing and the later phases see
	 * the same migrator instances.
	 */
	private MigratorQueue migratorQueue;

	public static void main(String args[]) {
		// Exits with the value _main returns; a command-line parse error exits earlier, with 1,
		// from inside parseCommandLine.
		System.exit(new Migrate()._main(args));
	}

	/**
	 * Entry from command line.
	 * 
	 * @param args
	 * @return Error code.
	 */
	public int _main(String args[]) {
		// Any exception from parsing or migration, including a MigrationException from the checks,
		// is logged and mapped to 99.
		try {
			Options opts = parseCommandLine(args);
			return _main(opts);
		} catch (Exception e) {
			LogSupport.error(log, new L10nMigration("err_migration_failed"), e);
			return RETVAL_OTHER_ERROR;
		}
	}

	/**
	 * Entry from Java call.
	 * 
	 * @param opts
	 * @return Error code.
	 */
	public int _main(Options opts) {
		try {
			// The order matters: checkInput fails before any directory is made, initMigrators must
			// run before taskCheck prunes the queue, and pre-validation needs the copied image.
			checkInput(opts);
			initMigrators(opts);
			// taskCheck returns false only after printing the task list for "help", so the run
			// ends with success without touching the input.
			if (!taskCheck(opts)) {
				return RETVAL_SUCCESS;
			}
			// In ZIP mode this is a fresh temporary directory; otherwise it is the output
			// directory itself, so migrators work directly on the final result.
			File expandedDir = copyInputToDir(opts);
			if (!preValidateMigrators(expandedDir)) {
				LogSupport.error(log, new L10nMigration("err_pre_validation_failed"));
				return RETVAL_PREVALIDATION_FAILED;
			}
			return executeMigration(opts, expandedDir);
		} catch (Exception e) {
			LogSupport.error(log, new L10nMigration("err_migration_failed"), e);
			return RETVAL_OTHER_ERROR;
		}
	}

	/**
	 * Verifies whether the tasks given by the user are valid.
	 * 
	 * @param opts
	 *            Command line options.
	 * @return true on success.
	 * @throws MigrationException
	 *             if a task is not recognized by any migrator.
	 */
	public boolean taskCheck(Options opts) {
		// With no requested tasks, every migrator stays in the queue.
		if (opts.requestedTasks != null) {
			migratorQueue.reset();
			if (opts.requestedTasks.contains("help")) {
				LogSupport.info(log, new L10nMigration("tasks_available"));
				Migrator migrator;
				while ((migrator = migratorQueue.getNextMigrator()) != null) {
					Map<String, String> map = migrator.getRecognizedTasks();
					for (String name : map.keySet()) {
						LogSupport.info(log, new L10nMigration("tasks_item", name, map.get(name)));
					}
				}
				return false;
			}
			// Collects requested names that no migrator recognizes: each migrator's task keys are
			// removed from this list, so whatever is left is unknown.
			List<String> expected = new ArrayList<String>(opts.requestedTasks);
			Migrator migrator;
			while ((migrator = migratorQueue.getNextMigrator()) != null) {
				Set<String> migratorSet = migrator.getRecognizedTasks().keySet();
				expected.removeAll(migratorSet);
				boolean found = false;
				for (String task : opts.requestedTasks) {
					if (migratorSet.contains(task)) {
						found = true;
						break;
					}
				}
				// For example, tasks {a, b} with migrators recognizing {a} and {c}: the first
				// migrator stays, the second is removed, and b is left in expected, so an
				// exception naming b follows.
				if (!found) {
					logInfo(new L10nMigration("log_migrator_not_interested").arg(migrator.getClass().getCanonicalName()));
					migratorQueue.removeCurrentMigrator();
				}
			}
			if (!expected.isEmpty()) {
				// Only the first unknown task is reported, and by this point the queue has already
				// been pruned.
				throw new MigrationException(new L10nMigration("tasks_unknown", expected.get(0)));
			}
		}
		return true;
	}

	private int executeMigration(Options opts, File expandedDir) {
		// All migrators run even after one fails; the failure is reported once all have finished.
		if (!executeMigrators(expandedDir)) {
			logError(new L10nMigration("err_migration_failed"));
			return RETVAL_MIGRATION_FAILED;
		}
		if (opts.validate) {
			if (!postValidate(expandedDir)) {
				logError(new L10nMigration("err_postvalidation_failed"));
				return RETVAL_POSTVALIDATION_FAILED;
			}
			logInfo(new L10nMigration("log_postvalidation_passed"));
		}
		// The temporary directory is cleaned up only in ZIP mode, because otherwise the working
		// directory is the output itself.
		if (opts.zipOutput) {
			zipOutputTemp(expandedDir, opts.outputImage);
			if (opts.keep) {
				logInfo(new L10nMigration("log_kept_tmpdir").arg(expandedDir.getAbsolutePath()));
			} else {
				cleanupTemp(expandedDir);
			}
		}

		logInfo(new L10nMigration("log_migration_finished"));

		return RETVAL_SUCCESS;
	}

	private void loadMigrators() {
		// load all migrators
		if (migratorQueue == null) {
			// The Spring context is built only on the first call; later calls reuse the queue
			// taken from it.
			LogSupport.debug(log, new L10nMigration("log_loading_spring_contexts"));

			// get migrators
			ClassPathXmlApplicationContext newModelAppContext = new ClassPathXmlApplicationContext(SPRING_CONTEXTS);
			migratorQueue = (MigratorQueue) newModelAppContext.getBean("repository-migration.MigratorQueue");
		}
	}

	private void initMigrators(Options opts) {
		loadMigrators();
		logInfo(new L10nMigration("log_intializing_migrators"));
		migratorQueue.reset();
		Migrator migrator;
		while ((migrator = migratorQueue.getNextMigrator()) != null) {
			// Every migrator receives the same Options object, before any task filtering or
			// interest check removes it.
			migrator.init(opts);
		}
	}

	private boolean executeMigrators(File expandedTmpDir) {
		boolean success = true;
		migratorQueue.reset();
		Migrator migrator;
		while ((migrator = migratorQueue.getNextMigrator()) != null) {
			// An exception from one migrator is logged and counted as a failure, so the remaining
			// migrators still run.
			try {
				if (!migrator.migrate(expandedTmpDir)) {
					success = false;
				}
			} catch (Exception exc) {
				logError(new L10nMigration("err_caught_migrator_exc"), exc);
				success = false;
			}
		}
		return success;
	}

	private boolean preValidateMigrators(File expandedTmpDir) {
		migratorQueue.reset();
		logInfo(new L10nMigration("log_validating_input"));
		boolean valid = true;
		Migrator migrator;
		while ((migrator = migratorQueue.getNextMigrator()) != null) {
			// Migrators not interested in this image are dropped from the queue, so
			// executeMigrators never calls them; a failed preValidate does not stop the loop, so
			// every problem gets reported.
			if (migrator.isInterested(expandedTmpDir)) {
				if (!migrator.preValidate(expandedTmpDir)) {
					valid = false;
				}
			} else {
				logInfo(new L10nMigration("log_migrator_not_interested").arg(migrator.getClass().getCanonicalName()));
				migratorQueue.removeCurrentMigrator();
			}

		}
		return valid;
	}

	private static boolean postValidate(File expandedTmpDir) {
		logInfo(new L10nMigration("log_validating_output"));
		Validate.Options valOpts = new Validate.Options();
		valOpts.image = expandedTmpDir.getAbsolutePath();
		// Reuses the standalone validation tool on the working directory; any nonzero result
		// counts as failure.
		return Validate._main(valOpts) == 0;
	}

	/**
	 * Validate and parse options. Also create and test output ZIP file.
	 */
	private static void checkInput(Options opts) {

		// A null result means the input is not a readable image; the version it holds decides
		// which mode is allowed below.
		Properties props = Validate.getImageProperties(opts.inputImage);
		if (props == null) {
			throw new MigrationException(new L10nMigration("log_validation_failed"));
		}

		File zipOut = new File(opts.outputImage);
		if (zipOut.exists()) {
			throw new MigrationException(new L10nMigration("output_exists").arg(opts.outputImage));
		}

		// Creating and then deleting an empty file shows that the output path is writable before
		// any copying or migration; in non-ZIP mode createExtractDir later creates the same path
		// as a directory.
		createZipOutputFile(opts.outputImage, zipOut);
		if (!zipOut.delete()) {
			throw new MigrationException(new L10nMigration("cannot_delete_test_output").arg(opts.outputImage));
		}

		String version = props.getProperty("version");
		// A full migration needs a 3.x image that has not already been migrated, while a task-only
		// run needs a 4.x image; for example, version "4.0" passes with -t and fails without it.
		if (opts.requestedTasks == null) {
			if (!version.startsWith("3.")) {
				throw new MigrationException(new L10nValidation("err_expected_image").arg("3.x").arg(version));
			}

			String from = props.getProperty("migratedFrom");
			if (from != null) {
				throw new MigrationException(new L10nMigration("err_migrated_image").arg(from));
			}
		} else {
			if (!version.startsWith("4.")) {
				throw new MigrationException(new L10nValidation("err_expected_image").arg("4.x").arg(version));
			}
		}
	}

	private static void zipOutputTemp(File expandedTmpDir, String outputImage) {
		File zipOut = new File(outputImage);

		logInfo(new L10nMigration("log_zip_tmpdir").arg(expandedTmpDir.getAbsolutePath()).arg(outputImage));

		// If createNewFile returns false here, for example because the output path has reappeared,
		// the run aborts before zipping.
		createZipOutputFile(outputImage, zipOut);

		try {
			CommonTasks.zip(expandedTmpDir, zipOut);
		} catch (IOException e) {
			throw new MigrationException(new L10nMigration("cannot_zip_output").arg(expandedTmpDir.getAbsolutePath())
					.arg(zipOut.getAbsolutePath()), e);
		}
	}

	private static void createZipOutputFile(String outputImage, File zipOut) {
		try {
			// A false return and an IOException both become a MigrationException carrying the same
			// message.
			if (!zipOut.createNewFile()) {
				throw new MigrationException(new L10nMigration("cannot_create_output").arg(outputImage));
			}
		} catch (IOException e) {
			throw new MigrationException(new L10nMigration("cannot_create_output").arg(outputImage), e);
		}
	}

	private static void cleanupTemp(File expandedTmpDir) {
		logInfo(new L10nMigration("log_cleanup_tmpdir").arg(expandedTmpDir.getAbsolutePath()));
		CommonTasks.deleteDirectory(expandedTmpDir);
	}

	private static void logInfo(L10n message) {
		LogSupport.info(log, message);
	}

	private static void logError(L10n message) {
		LogSupport.error(log, message);
	}

	private static void logError(L10n message, Exception ex) {
		LogSupport.error(log, message, ex);
	}

	private static File copyInputToDir(Options opts) throws IOException {
		File input = new File(opts.inputImage);
		File output = createExtractDir(opts);

		LogSupport.info(log, new L10nMigration("log_copying_input_to_dir").arg(opts.inputImage).arg(
				output.getAbsolutePath()));

		// A regular file is treated as a ZIP archive and a directory is copied; anything else,
		// such as a missing path, is rejected.
		if (input.isFile()) {
			CommonTasks.unzip(input, output);
		} else if (input.isDirectory()) {
			CommonTasks.copyContent(input, output, false);
		} else {
			throw new MigrationException(new L10nMigration("input_not_valid").arg(opts.inputImage));
		}

		return output;
	}

	protected static File createExtractDir(Options opts) {

		File tmpDir;
		File outputImageFile = new File(opts.outputImage);

		if (opts.zipOutput) {
			String sysTmpDir = System.getProperty("java.io.tmpdir");
			// The suffix starts at the current milliseconds modulo 1000: output "out.zip" at
			// remainder 437 gives out.zip-437, and if that exists the next try is out.zip-437-438,
			// because each retry appends to the previous path.
			int counter = (int) (System.currentTimeMillis() % 1000);
			tmpDir = new File(sysTmpDir + File.separatorChar + outputImageFile.getName() + "-" + (counter++));
			int sentinel = 0;
			while (tmpDir.exists()) {
				tmpDir = new File(tmpDir.getAbsolutePath() + "-" + (counter++));
				// Gives up once more than a thousand retries have been made.
				if (sentinel++ > 1000) {
					throw new MigrationException(new L10nMigration("cannot_create_tmpdir").arg(sysTmpDir
							+ File.separatorChar + opts.outputImage));
				}
			}
			if (!tmpDir.mkdir()) {
				throw new MigrationException(new L10nMigration("cannot_create_tmpdir_exc")
						.arg(tmpDir.getAbsolutePath()));
			}
			return tmpDir;
		}

		// In non-ZIP mode the output directory itself is created here; mkdir fails if the path
		// already exists or a parent is missing.
		if (!outputImageFile.mkdir()) {
			throw new MigrationException(new L10nMigration("cannot_create_destdir_exc")
					.arg(outputImageFile.getAbsolutePath()));
		}
		return outputImageFile;
	}

	protected Options parseCommandLine(String[] args) {
		Options mopts;
		String cmd;

		// options with initialized opts with base tool options
		org.apache.commons.cli.Options opts = new org.apache.commons.cli.Options();

		// OptionBuilder keeps its settings in static state until create is called, so each block
		// must end with create before the next one starts.
		OptionBuilder.withArgName("zip-image-or-directory");
		OptionBuilder.isRequired();
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("exported ZIP image or directly extracted archive contents");
		OptionBuilder.withLongOpt("image");
		opts.addOption(OptionBuilder.create("i"));

		OptionBuilder.withArgName("output");
		OptionBuilder.isRequired();
		OptionBuilder.hasArg();
		OptionBuilder
				.withDescription("name of the resulting - migrated - ZIP image or directory (recognition based on suffix)");
		OptionBuilder.withLongOpt("output");
		opts.addOption(OptionBuilder.create("o"));

		OptionBuilder.withDescription("perform validation on generated/migrated data");
		OptionBuilder.withLongOpt("validate");
		opts.addOption(OptionBuilder.create("v"));

		OptionBuilder.withDescription("keep temporary working directory on filesystem, do not cleanup, "
				+ "valid only in case of ZIP output");
		OptionBuilder.withLongOpt("keep-temp-dir");
		opts.addOption(OptionBuilder.create("k"));

		OptionBuilder.hasArg();
		OptionBuilder.withArgName("task1,...,taskN");
		OptionBuilder.withDescription("execute only specific task(s) (use '-t help' to get list)");
		OptionBuilder.withLongOpt("task");
		opts.addOption(OptionBuilder.create("t"));

		// load all migrators
		loadMigrators();

		// get options from migrators
		List<Option> extOptions = new ArrayList<Option>();
		migratorQueue.reset();
		Migrator migrator;
		while ((migrator = migratorQueue.getNextMigrator()) != null) {
			for (Option option : migrator.getRecognizedOptions()) {
				opts.addOption(option);
				extOptions.add(option);
			}
		}

		// parse the command line arguments
		GnuParser parser = new GnuParser();
		CommandLine parseOptions = null;
		try {
			parseOptions = parser.parse(opts, args);
		}// Handle parse failure
		catch (ParseException exp) {
			HelpFormatter formatter = new HelpFormatter();
			System.err.println("Command line parsing failed.  Reason: " + exp.toString());
			// The script name shown in the usage text is chosen from the platform's path
			// separator.
			if (File.separatorChar == '/') {
				cmd = "migrate.sh";
			} else {
				cmd = "migrate.bat";
			}
			PrintWriter pw = new PrintWriter(System.err);
			formatter.printHelp(pw, 80, cmd, "migration tool - migrates HP SOA Systinet images", opts,
					HelpFormatter.DEFAULT_LEFT_PAD, HelpFormatter.DEFAULT_DESC_PAD, "", true);
			pw.flush();
			// Exits the JVM directly, so a Java caller of parseCommandLine does not regain control
			// after bad arguments.
			System.exit(RETVAL_INVALID_CMDLINE);
		}

		mopts = new Options();

		mopts.inputImage = parseOptions.getOptionValue("i");
		mopts.outputImage = parseOptions.getOptionValue("o");
		mopts.validate = parseOptions.hasOption('v');
		mopts.keep = parseOptions.hasOption('k');
		// ZIP mode depends only on a lowercase ".zip" suffix, because endsWith is case-sensitive;
		// "OUT.ZIP" is treated as a directory.
		mopts.zipOutput = mopts.outputImage.endsWith(".zip");
		if (parseOptions.hasOption("t")) {
			// For example, "-t a,b,a" yields {a, b}, since duplicates collapse in the set.
			mopts.requestedTasks = new HashSet<String>(Arrays.asList(parseOptions.getOptionValue("t").split(",")));
		}

		// handle external options
		for (Option option : extOptions) {
			if (parseOptions.hasOption(option.getOpt())) {
				if (option.hasArg()) {
					mopts.ext.put(option.getOpt(), parseOptions.getOptionValue(option.getOpt()));
				} else {
					// Flag-style options are stored with a null value, so migrators must test for
					// them with containsKey rather than get.
					mopts.ext.put(option.getOpt(), null);
				}
			}
		}

		// log command line used to invoke this
		LogSupport.info(log, new L10nMigration("executed_command_line", StringUtils.join(args, " ")));
		if (log.isDebugEnabled()) {
			LogSupport.debug(log, Arrays.asList(args).toString());
		}

		return mopts;
	}
}
