/*
 * Reads the deploy command line with Apache Commons CLI, runs as a Spring Boot CommandLineRunner,
 * and passes the checked values to DeployService for one of four actions: init, join, pair or
 * init-external-db. run registers the options, parses them into the shared cmd field, checks any
 * port values and then calls the handler for the action. Every helper reads cmd, so parsing must
 * happen first. Bad or missing input is handled by usage() or validatePort, which print a message
 * and end the JVM with status 1. The success message prints only when a handler returns normally.
 */
package com.fennoza.server.ServerDeployCli;

import com.fennoza.server.ServerDeployCli.service.DeployService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class ServerDeployCliApplication implements CommandLineRunner {

	/**
	 * Used as both the internal and the external address when init runs with the standalone type.
	 */
	private static final String LOOPBACK = "127.0.0.1";
	private static final String OPTION_HELP = "help";
	private static final String OPTION_TYPE = "type";
	private static final String OPTION_ACTION = "action";
	private static final String OPTION_INT_IP = "internal-ip";
	private static final String OPTION_EXT_ADDR = "external-address";
	private static final String OPTION_NAME = "name";
	private static final String OPTION_CST_ADDR = "cluster-address";
	private static final String OPTION_CST_USR = "cluster-username";
	private static final String OPTION_CST_PSW = "cluster-password";
	private static final String OPTION_DB_ADDR = "pair-db-address";
	private static final String OPTION_DB_CODE = "pair-db-code";
	private static final String OPTION_EXT_DB_URL = "external-db-url";
	private static final String OPTION_EXT_DB_USER = "external-db-user";
	private static final String OPTION_EXT_DB_PASSWORD = "external-db-password";
	private static final String OPTION_ROLES = "cluster-roles";
	private static final String OPTION_PROMPT_FOR_PASSWORDS = "prompt-for-password";
	private static final String OPTION_DISABLE_LEGACY_ENCRYPTION = "disable-legacy-encryption";
	private static final String OPTION_ENCRYPTED_VIEWER_CONTROL_PORT = "encrypted-viewer-control-port";
	private static final String OPTION_UNENCRYPTED_VIEWER_CONTROL_PORT = "unencrypted-viewer-control-port";
	private static final String OPTION_ENCODER_PORT = "encoder-port";
	private static final String OPTION_VIEWER_VIDEO_PORT = "viewer-video-port";

	/**
	 * The type from -t defaults to standard; init compares against standalone case-sensitively,
	 * while pair and init-external-db compare against enterprise ignoring case.
	 */
	private static final String DEPLOYMENT_STANDALONE = "standalone";
	private static final String DEPLOYMENT_STANDARD = "standard";
	private static final String DEPLOYMENT_ENTERPRISE = "enterprise";

	@Autowired
	private DeployService deployService;

	/**
	 * Filled at the start of run; usage() prints whatever has been registered here.
	 */
	private Options options = new Options();
	/**
	 * Null until run parses the arguments; every helper below reads it.
	 */
	private CommandLine cmd;

	/**
	 * Only the exact string "true" enables the setting; see isDisableLegacyEncryption.
	 */
	@Value("${disable.legacy.encryption}")
	private String disableLegacyEncryption;

	@Override
	public void run(String... args) throws Exception {

		// Add all of the options for command line args
		options.addRequiredOption("a", OPTION_ACTION, true, "Deployment action: init, pair, join, init-external-db");
		// Action and name are required, so if either is absent parse throws
		// MissingOptionException, a ParseException, and the catch below shows usage.
		options.addRequiredOption("n", OPTION_NAME, true, "Name for this Server/Node");
		options.addOption("i", OPTION_INT_IP, true, "Internal IP address");
		options.addOption("e", OPTION_EXT_ADDR, true, "External address");
		options.addOption("h", OPTION_HELP, false, "Show this usage");
		options.addOption("t", OPTION_TYPE, true, "Deployment type");
		options.addOption("c", OPTION_CST_ADDR, true, "Address of an existing cluster this node should join");
		options.addOption("u", OPTION_CST_USR, true, "User with permission to add this node to the cluster");
		options.addOption("p", OPTION_CST_PSW, true, "Password of the user with permission to add this node to the cluster");
		options.addOption("r", OPTION_ROLES, true, "Roles assigned to this node");
		options.addOption("d", OPTION_DB_ADDR, true, "Address of a standalone database to pair with");
		options.addOption("f", OPTION_DB_CODE, true, "Pairing code for standalone database");
		// Short names longer than one character, such as "evcp", are given on the command line as
		// -evcp.
		options.addOption("evcp", OPTION_ENCRYPTED_VIEWER_CONTROL_PORT, true, "Viewer control port (encrypted)(TCP)");
		options.addOption("uvcp", OPTION_UNENCRYPTED_VIEWER_CONTROL_PORT, true, "Viewer control port (unencrypted)(TCP)");
		options.addOption("ep", OPTION_ENCODER_PORT, true, "Encoder port (UDP)");
		options.addOption("vvp", OPTION_VIEWER_VIDEO_PORT, true, "Viewer video port (UDP)");
		options.addOption("dle", OPTION_DISABLE_LEGACY_ENCRYPTION, false,"Disable legacy encryption");
		options.addOption("pp", OPTION_PROMPT_FOR_PASSWORDS, false,"Interactively prompt for passwords instead of from the command line");
		options.addOption("eda", OPTION_EXT_DB_URL, true, "External database url");
		options.addOption("edu", OPTION_EXT_DB_USER, true, "External database user");
		options.addOption("edp", OPTION_EXT_DB_PASSWORD, true, "External database password");

		// Create a parser
		try {
			CommandLineParser parser = new DefaultParser();

			// Parse the command line args
			cmd = parser.parse(options, args);

			// If the help argument is given then display help
			if (cmd.hasOption(OPTION_HELP)) {
				// usage() exits, so -h stops here; since required options are checked while
				// parsing, a lone -h fails parsing and reaches usage through the catch instead.
				usage();
			}

			// Runs before dispatch, so a bad port ends the run before any DeployService call.
			validatePorts();

			// Execute the deploy action
			String action = cmd.getOptionValue(OPTION_ACTION);
			// action cannot be null because the option is required; the cases match exact
			// lower-case strings only.
			switch (action) {
				case "init":
					processInit();
					break;
				case "join":
					processJoin();
					break;
				case "pair":
					processPair();
					break;
				case "init-external-db":
					processInitExternalDB();
					break;
				default:
					// A subclass of ParseException, so an unknown action lands in the catch below
					// and prints usage.
					throw new MissingOptionException("Unknown action " + action);
			}

			// Notify the caller of success
			System.out.println("Server deployed successfully");

		} catch (ParseException e) {
			// Print program usage due to a failed or empty command line
			usage();
		}

	}

	/**
	 * Ports that are not given are skipped here and later become null through
	 * stringToIntegerOrNull.
	 */
	private void validatePorts() {
		if (cmd.hasOption(OPTION_ENCRYPTED_VIEWER_CONTROL_PORT)) {
			validatePort(OPTION_ENCRYPTED_VIEWER_CONTROL_PORT);
		}
		if (cmd.hasOption(OPTION_UNENCRYPTED_VIEWER_CONTROL_PORT)) {
			validatePort(OPTION_UNENCRYPTED_VIEWER_CONTROL_PORT);
		}
		if (cmd.hasOption(OPTION_ENCODER_PORT)) {
			validatePort(OPTION_ENCODER_PORT);
		}
		if (cmd.hasOption(OPTION_VIEWER_VIDEO_PORT)) {
			validatePort(OPTION_VIEWER_VIDEO_PORT);
		}
	}

	private void validatePort(String option)  {
		if (cmd.hasOption(option)) {
			// Accepts 1 to 65535 with no leading zero: "8080" matches the first alternative,
			// "65535" matches 6553[0-5], while "0", "080" and "65536" match no alternative and
			// fail.
			String portNumberRegex = "^([1-9][0-9]{0,3}|[1-5][0-9]{4}|6[0-4][0-9]{3}|65[0-4][0-9]{2}|655[0-2][0-9]|6553[0-5])$";
			String optionValue = cmd.getOptionValue(option);

			if (optionValue == null || !optionValue.matches(portNumberRegex)) {
				// Fails with status 1 directly instead of printing usage.
				System.out.println(String.format("Invalid port: (%s = %s). This value must be numeric and in the range (1 - 65535)", option, optionValue));
				System.exit(1);
			}
		}
	}

	// Print CLI usage and exit with error code
	private void usage() {
		HelpFormatter helpFormatter = new HelpFormatter();
		// The first argument is the command syntax shown at the top of the help text.
		helpFormatter.printHelp("java -jar ServerDeployCli", options);
		// Status 1 even when the help text was requested on purpose.
		System.exit(1);
	}

	// Handle the init action
	private void processInit() throws IOException {
		// The standalone deployment type does not allow using external IP address and internal IP address other than
		// localhost. If its another deployment type validate given addresses
		boolean standalone = DEPLOYMENT_STANDALONE.equals(getDeploymentType());
		// In standalone mode any -i and -e values are ignored.
		String internalIp, externalAddress;
		if (standalone) {
			internalIp = LOOPBACK;
			externalAddress = LOOPBACK;
		}
		else {
			internalIp = cmd.getOptionValue(OPTION_INT_IP);
			externalAddress = cmd.getOptionValue(OPTION_EXT_ADDR);
			if ((internalIp == null) || (externalAddress == null)) {
				// Other types need both addresses; usage() exits, so initCluster never receives a
				// null address.
				usage();
			}
		}

		// Roles may be null; each port is an Integer, or null when not given.
		deployService.initCluster(
			internalIp,
			externalAddress,
			cmd.getOptionValue(OPTION_NAME),
			cmd.getOptionValue(OPTION_ROLES),
			standalone,
			stringToIntegerOrNull(cmd.getOptionValue(OPTION_ENCRYPTED_VIEWER_CONTROL_PORT)),
			stringToIntegerOrNull(cmd.getOptionValue(OPTION_UNENCRYPTED_VIEWER_CONTROL_PORT)),
			stringToIntegerOrNull(cmd.getOptionValue(OPTION_ENCODER_PORT)),
			stringToIntegerOrNull(cmd.getOptionValue(OPTION_VIEWER_VIDEO_PORT)),
			isDisableLegacyEncryption()
		);
	}

	private boolean isDisableLegacyEncryption() {
		// True when either the -dle flag is present or the disable.legacy.encryption property is
		// "true".
		return cmd.hasOption(OPTION_DISABLE_LEGACY_ENCRYPTION) || (disableLegacyEncryption != null &&  disableLegacyEncryption.equals("true"));
	}

	private String getPassword(String option, String user) throws IOException {
		// The prompt takes precedence over any value given on the command line for the option.
		if (cmd.hasOption(OPTION_PROMPT_FOR_PASSWORDS)) {
			System.out.print("Please enter password for user " + user + ": ");
			try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(System.in))) {
				// Reads one line from standard input; the reader wrapping System.in is closed when
				// the block ends, and each action calls this method at most once.
				return bufferedReader.readLine();
			}
		}
		if (cmd.hasOption(option)) {
			return cmd.getOptionValue(option);
		}
		// Without a prompt or a command-line value the run ends here; usage() exits, so the return
		// below is never reached, but Java still requires one.
		usage();
		return null;
	}

	// Handle the join action
	private void processJoin() throws IOException {
		// For the join action, ensure the cluster IP address and username are given
		for (String option : Arrays.asList(OPTION_CST_ADDR, OPTION_CST_USR, OPTION_INT_IP, OPTION_EXT_ADDR)) {
			// The password is not checked in this loop because getPassword can also get it by
			// prompting.
			if (!cmd.hasOption(option)) {
				usage();
			}
		}

		String user = cmd.getOptionValue(OPTION_CST_USR);
		// Comes from the prompt if -pp is set, else from -p; without either, getPassword ends the
		// run.
		String password = getPassword(OPTION_CST_PSW, user);

		deployService.joinCluster(
			cmd.getOptionValue(OPTION_INT_IP),
			cmd.getOptionValue(OPTION_EXT_ADDR),
			cmd.getOptionValue(OPTION_NAME),
			cmd.getOptionValue(OPTION_CST_ADDR),
			user,
			password,
			cmd.getOptionValue(OPTION_ROLES),
			stringToIntegerOrNull(cmd.getOptionValue(OPTION_ENCRYPTED_VIEWER_CONTROL_PORT)),
			stringToIntegerOrNull(cmd.getOptionValue(OPTION_UNENCRYPTED_VIEWER_CONTROL_PORT)),
			stringToIntegerOrNull(cmd.getOptionValue(OPTION_ENCODER_PORT)),
			stringToIntegerOrNull(cmd.getOptionValue(OPTION_VIEWER_VIDEO_PORT))
		);
	}

	// Handle the pair action
	private void processPair() throws IOException {
		// The pair method is valid only for the enterprise mode
		if (!getDeploymentType().equalsIgnoreCase(DEPLOYMENT_ENTERPRISE)) {
			// Also rejects the default standard type when -t is not given.
			usage();
		}

		// For the pair action, ensure the DB IP address and code are given
		for (String option : Arrays.asList(OPTION_DB_ADDR, OPTION_DB_CODE, OPTION_INT_IP, OPTION_EXT_ADDR)) {
			// Roles and ports stay optional; the four options listed here are required.
			if (!cmd.hasOption(option)) {
				usage();
			}
		}

		deployService.pairWithDb(
			cmd.getOptionValue(OPTION_INT_IP),
			cmd.getOptionValue(OPTION_EXT_ADDR),
			cmd.getOptionValue(OPTION_NAME),
			cmd.getOptionValue(OPTION_DB_ADDR),
			cmd.getOptionValue(OPTION_DB_CODE),
			cmd.getOptionValue(OPTION_ROLES),
			stringToIntegerOrNull(cmd.getOptionValue(OPTION_ENCRYPTED_VIEWER_CONTROL_PORT)),
			stringToIntegerOrNull(cmd.getOptionValue(OPTION_UNENCRYPTED_VIEWER_CONTROL_PORT)),
			stringToIntegerOrNull(cmd.getOptionValue(OPTION_ENCODER_PORT)),
			stringToIntegerOrNull(cmd.getOptionValue(OPTION_VIEWER_VIDEO_PORT))
		);
	}

	/**
	 * Turns an option value into an Integer: "8080" gives 8080, and an absent option (null) or
	 * non-numeric text gives null because Integer.valueOf throws NumberFormatException for both.
	 */
	private static Integer stringToIntegerOrNull(String s) {
		try {
			return Integer.valueOf(s);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	// Handle the init-external-db action
	private void processInitExternalDB() throws IOException {
		// The init-external-db method is valid only for the enterprise mode
		if (!getDeploymentType().equalsIgnoreCase(DEPLOYMENT_ENTERPRISE)) {
			// As with pair, only the enterprise type is accepted, ignoring case.
			usage();
		}

		// For the init-external-db action, ensure the url, username, internal and external IP are given
		for (String option : Arrays.asList(OPTION_EXT_DB_URL, OPTION_EXT_DB_USER, OPTION_INT_IP, OPTION_EXT_ADDR)) {
			// The database password is not listed because getPassword can also prompt for it.
			if (!cmd.hasOption(option)) {
				usage();
			}
		}

		String user = cmd.getOptionValue(OPTION_EXT_DB_USER);
		// Uses -edp unless -pp asks for an interactive prompt.
		String password = getPassword(OPTION_EXT_DB_PASSWORD, user);

		// No ports are passed for this action, unlike the other three; the legacy encryption
		// setting is passed, as for init.
		deployService.configureExternalDb(
			cmd.getOptionValue(OPTION_INT_IP),
			cmd.getOptionValue(OPTION_EXT_ADDR),
			cmd.getOptionValue(OPTION_NAME),
			cmd.getOptionValue(OPTION_EXT_DB_URL),
			user,
			password,
			isDisableLegacyEncryption()
		);
	}

	// Get the deployment type from the command line (or use default if missing)
	private String getDeploymentType() {
		// Use the standard deployment type as the default
		return cmd.hasOption(OPTION_TYPE) ? cmd.getOptionValue(OPTION_TYPE) : DEPLOYMENT_STANDARD;
	}

	public static void main(String[] args) {
		// Spring builds this bean, injects deployService and the property value, then calls run
		// with the same arguments.
		SpringApplication.run(ServerDeployCliApplication.class, args);
	}

}
