/*
 * Command-line entry point that parses the arguments, rejects conflicting options and missing or
 * invalid credentials, and then either fetches a policy file or runs a scan. A scan builds an
 * engine from the arguments and passes it to Controller. Each path shown ends the process with
 * System.exit. Debug logging is turned on by the environment or by the verbose flag. An optional
 * timer ends the process with the user-timeout code if the run goes past the user's limit.
 */
package com.torbetix.greenlight.tools.scanner;

import com.torbetix.greenlight.common.Config;
import com.torbetix.greenlight.common.logging.PipelineLogger;
import com.torbetix.greenlight.exceptions.scanner.ApplicationFailureException;
import com.torbetix.greenlight.factories.scanner.LoggerFactory;
import com.torbetix.greenlight.interfaces.scanner.IApiEngine;
import com.torbetix.greenlight.properties.scanner.ApplicationConfigurations;
import com.torbetix.greenlight.properties.scanner.BoolArgKeys;
import com.torbetix.greenlight.properties.scanner.StringArgKeys;
import com.torbetix.greenlight.util.scanner.GetParsedArguments;

import java.util.Map;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.Level;

/**
 * Main class for this scanner project
 */
public final class Main {
	private static final ResourceBundle messages = ResourceBundle.getBundle("MessageBundle");
	private static final PipelineLogger log = LoggerFactory.getLogger();

	/**
	 * This app is solely used by way of the command line. Provide entry point for
	 * app to start from command line.
	 *
	 * @param args
	 *            command line arguments
	 */
	public static void main(final String[] args) {

		boolean policyUsed = false;

		Config.setDebugFromEnv();

		if (Config.isDebug()) {
			log.setLevel(Level.DEBUG);
		}

		GetParsedArguments parsedArguments = null;
		try {
			parsedArguments = new GetParsedArguments(args);
		} catch (ApplicationFailureException e) {
			// A parse exception with this message means the help screen was shown, which exits
			// with 0; any other parse error exits with FAILURE. Because System.exit does not
			// return, parsedArguments is set past this block.
			if ("Help Screen".equals(e.getMessage())) {
				System.exit(0);
			} else {
				System.exit(ApplicationConfigurations.FAILURE);
			}
		}

		final Map<StringArgKeys, String> stringArgs = parsedArguments.getMappedStringArgs();
		final Map<BoolArgKeys, Boolean> boolArgs = parsedArguments.getMappedBoolArgs();

		if (boolArgs.get(BoolArgKeys.VERBOSE_ARG_KEY)) {
			log.setLevel(Level.DEBUG);
		}
		
		// The JSON output and the filtered JSON output must be different files.
		if (stringArgs.get(StringArgKeys.JSON_OUTPUT_FILE_ARG_KEY).equals(stringArgs.get(StringArgKeys.FILTERED_JSON_OUTPUT_FILE_ARG_KEY))){
			log.error(String.format(messages.getString("the.filenames.for.json.output.file.s.and.filtered.json.output.file.s.must.be.different"),
					stringArgs.get(StringArgKeys.JSON_OUTPUT_FILE_ARG_KEY),
					stringArgs.get(StringArgKeys.FILTERED_JSON_OUTPUT_FILE_ARG_KEY)));
			System.exit(ApplicationConfigurations.FAILURE);
		}

		if (stringArgs.get(StringArgKeys.POLICY_NAME_ARG_KEY) != null
				|| stringArgs.get(StringArgKeys.POLICY_FILE_ARG_KEY) != null) {
			policyUsed = true;
		}

		// && binds tighter than ||, so this rejects a policy used together with either a CWE
		// filter or a severity filter.
		if (policyUsed && stringArgs.get(StringArgKeys.CWE_FILTER_ARG_KEY) != null || policyUsed
				&& stringArgs.get(StringArgKeys.SEVERITY_FILTER_ARG_KEY) != null) {
			log.error(messages.getString("MSG_POLICY_USED_WITH_CWE_OR_SEV"));
			System.exit(ApplicationConfigurations.FAILURE);
		}

		Credentials credentials = new Credentials(parsedArguments.getMappedStringArgs());
		// Credentials must first be found and then be valid; each failure exits with FAILURE.
		if (!credentials.isFound()) {
			log.error(messages.getString("exiting.unable.to.find.credentials"));
			System.exit(ApplicationConfigurations.FAILURE);
		}

		if (!credentials.isValid()) {
			log.error(messages.getString("exiting.invalid.credentials"));
			System.exit(ApplicationConfigurations.FAILURE);
		}

		try {
			final ApiConfig apiConfig = credentials.getApiConfig();
			// Policy-request mode only downloads the policy and exits with success, without
			// scanning.
			if (stringArgs.get(StringArgKeys.POLICY_REQUEST_ARG_KEY) != null) {
				PolicyRequester policyRequester = new PolicyRequester();
				policyRequester.requestPolicyFile(stringArgs.get(StringArgKeys.POLICY_REQUEST_ARG_KEY), apiConfig);
				System.exit(ApplicationConfigurations.APP_SUCCESS);
			}

			final IApiEngine engine = AbstractApiEngine.createEngine(stringArgs, boolArgs, apiConfig);
			if (!apiConfig.getRegion().isEmpty()) {
				log.info(String.format(messages.getString("PAT_SCAN_REGION"), apiConfig.getRegion()));
			}

			final int userTimeout = engine.getUserTimeout();
			if (userTimeout > 0) {
				// A daemon timer does not keep the JVM alive once the scan exits. The delay is
				// computed as a long so large minute counts cannot overflow an int; for example, 5
				// minutes gives 300000 ms.
				new Timer(true).schedule(new TimerTask() {
											 @Override
											 public void run() {
												 log.error(String.format(messages.getString("user.timeout.of.d.minutes.hit.exiting"), userTimeout));
												 System.exit(ApplicationConfigurations.USER_TIMEOUT_CODE);
											 }
										 }, (long) userTimeout * 60 * 1000
				);
			}

			final Controller controller = new Controller(engine, parsedArguments);
			int result = controller.getResults();
			// A result above MAX_ISSUES_TO_REPORT exits with that maximum; smaller results are
			// used as the exit code unchanged.
			System.exit(result <= ApplicationConfigurations.MAX_ISSUES_TO_REPORT ? result : ApplicationConfigurations.MAX_ISSUES_TO_REPORT);
		} catch (ApplicationFailureException e) {
			System.out.println(e.getMessage());
			System.exit(ApplicationConfigurations.FAILURE);
		}
	}

}
