/*
 * Builds an argparse4j parser for the scanner's command line and parses the given arguments once,
 * in the constructor. The result is exposed as the raw Namespace and as two maps keyed by the
 * StringArgKeys and BoolArgKeys enums. The private getParsedArgs creates the parser, adds help and
 * version, and then calls the group initializers, which must run after the parser field is set
 * because each adds to it. Parse errors are reported through the parser and rethrown as
 * ApplicationFailureException.
 */
package com.torbetix.greenlight.util.scanner;

import com.torbetix.greenlight.exceptions.scanner.ApplicationFailureException;
import com.torbetix.greenlight.properties.scanner.ApplicationConfigurations;
import com.torbetix.greenlight.properties.scanner.BoolArgKeys;
import com.torbetix.greenlight.properties.scanner.StringArgKeys;
import com.torbetix.greenlight.tools.scanner.ApiEngine;

import java.util.HashMap;
import java.util.Map;

import net.sourceforge.argparse4j.ArgumentParsers;
import net.sourceforge.argparse4j.impl.Arguments;
import net.sourceforge.argparse4j.inf.ArgumentGroup;
import net.sourceforge.argparse4j.inf.ArgumentParser;
import net.sourceforge.argparse4j.inf.ArgumentParserException;
import net.sourceforge.argparse4j.inf.MutuallyExclusiveGroup;
import net.sourceforge.argparse4j.inf.Namespace;

/**
 * Uses the Argparse4j library to build out command line arguments and flags.
 *
 */
public final class GetParsedArguments {
	final private Namespace parsedArgs;
	/**
	 * Filled once in the constructor with one entry per StringArgKeys constant, read by that
	 * constant's longName.
	 */
	final private Map<StringArgKeys, String> mappedStringArgs;
	/**
	 * Same as mappedStringArgs, but for BoolArgKeys, with values from Namespace.getBoolean.
	 */
	final private Map<BoolArgKeys, Boolean> mappedBoolArgs;
	/**
	 * Not final because getParsedArgs assigns it; every initialize method adds to it and needs it
	 * set first.
	 */
	private ArgumentParser parser;


	
	/**
	 * Parsing happens here, so a bad command line fails construction with
	 * ApplicationFailureException and no instance is made.
	 */
	public GetParsedArguments(String[] args) throws ApplicationFailureException {
		this.parsedArgs = getParsedArgs(args);

		mappedStringArgs = new HashMap<>();
		// Every constant gets an entry, including options the user left out; those carry the
		// argument's default where one is set.
		for (StringArgKeys argKey : StringArgKeys.values()) {
			mappedStringArgs.put(argKey, parsedArgs.getString(argKey.longName));
		}
		
		mappedBoolArgs = new HashMap<>();
		for (BoolArgKeys argKey : BoolArgKeys.values()) {
			mappedBoolArgs.put(argKey, parsedArgs.getBoolean(argKey.longName));
		}
	}


	/**
	 * Returns a Namespace object, from the net.sourceforge.argparse4j library, that represents the parsed command
	 * line arguments.
	 *
	 * @return a Namespace object, from the net.sourceforge.argparse4j library, that represents the parsed command
	 * line arguments.
	 */
	public Namespace getParsedArgs() {
		return parsedArgs;
	}

	/**
	 * Returns a Map of {@link StringArgKeys} that is mapped to the string values parsed from the command line.
	 *
	 * @return a Map of {@link StringArgKeys} that is mapped to the string values parsed from the command line.
	 */
	public Map<StringArgKeys, String> getMappedStringArgs() {
		// Returns a new HashMap on each call, so callers can change their copy without touching
		// the stored map.
		return new HashMap<>(mappedStringArgs);
	}

	/**
	 * Returns a Map of {@link BoolArgKeys} that is mapped to the boolean values parsed from the command line.
	 *
	 * @return a Map of {@link BoolArgKeys} that is mapped to the boolean values parsed from the command line.
	 */
	public Map<BoolArgKeys, Boolean> getMappedBoolArgs() {
		// Copied for the same reason as getMappedStringArgs.
		return new HashMap<>(mappedBoolArgs);
	}


	/**
	 * Parses the command line arguments and returns a Namespace object, from the net.sourceforge.argparse4j library.
	 *
	 * @param args The arguments provided to the main() function.
	 * @return a Namespace object, from the net.sourceforge.argparse4j library, that represents the parsed command
	 * line arguments.
	 */
	private Namespace getParsedArgs(String[] args) throws ApplicationFailureException {
		// Built-in help is turned off with addHelp(false) so that -h/--help can be added below
		// with its own text. defaultHelp(true) makes the help show each argument's default, and
		// the given program name is what usage lines print.
		this.parser = ArgumentParsers.newFor("java -jar pipeline-scan.jar").addHelp(false).build().version(ApiEngine.getBuildVersion()).defaultHelp(true).description(ApplicationConfigurations.DESCRIPTION);

		parser.addArgument("-h", "--help").help("Show this help message and exit.").action(Arguments.help());
		parser.addArgument("-v", "--version").help("Display version info and exit.").action(Arguments.version());

		// These run in this order after the parser exists, and it is the order in which the
		// sections appear in the help output.
		initializeRequiredGroup();
		initializeCredentialsGroup();
		initializeProjectGroup();
		initializePolicyGroup();
		initializeMiscGroup();

		try {
			Namespace parsedArgs = parser.parseArgs(args);
			return parsedArgs;
		} catch (ArgumentParserException e) {
			// handleError prints the usage and the error message; the exception is then rethrown
			// so the caller, not the parser, decides how to stop.
			parser.handleError(e);
			throw new ApplicationFailureException(e.getMessage());
		}
	}

	private void initializeRequiredGroup() {
		MutuallyExclusiveGroup requiredGroup = parser.addMutuallyExclusiveGroup(ApplicationConfigurations.ARG_GROUP_NAME_REQUIRED);
		// Exactly one of the scan file and the policy request must be given; giving neither, or
		// both, fails parsing, so scanning and requesting a policy are separate runs.
		requiredGroup.required(true);
		// The file must exist and be readable when the arguments are parsed, or parsing fails
		// before any scan starts.
		requiredGroup
			.addArgument(StringArgKeys.FILE_ARG_KEY.shortArg, StringArgKeys.FILE_ARG_KEY.longArg)
			.help(StringArgKeys.FILE_ARG_KEY.description)
			.type(Arguments.fileType().verifyCanRead());

		requiredGroup
			.addArgument(StringArgKeys.POLICY_REQUEST_ARG_KEY.shortArg, StringArgKeys.POLICY_REQUEST_ARG_KEY.longArg)
			.help(StringArgKeys.POLICY_REQUEST_ARG_KEY.description); //Policy argument
	}

	private void initializeCredentialsGroup() {
		// No credential argument is required at parse time, and any mix of them, including none,
		// is accepted here.
		ArgumentGroup credentialsGroup = parser.addArgumentGroup(ApplicationConfigurations.ARG_GROUP_NAME_CREDENTIALS);
		credentialsGroup
			.addArgument(StringArgKeys.TORBETIX_CREDS_PROFILE_KEY.shortArg, StringArgKeys.TORBETIX_CREDS_PROFILE_KEY.longArg)
			.help(StringArgKeys.TORBETIX_CREDS_PROFILE_KEY.description);
		credentialsGroup
			.addArgument(StringArgKeys.TORBETIX_API_KEY_ARG_KEY.shortArg, StringArgKeys.TORBETIX_API_KEY_ARG_KEY.longArg)
			.help(StringArgKeys.TORBETIX_API_KEY_ARG_KEY.description);
		credentialsGroup
			.addArgument(StringArgKeys.TORBETIX_API_ID_ARG_KEY.shortArg, StringArgKeys.TORBETIX_API_ID_ARG_KEY.longArg)
			.help(StringArgKeys.TORBETIX_API_ID_ARG_KEY.description);
	}

	private void initializeProjectGroup() {
		ArgumentGroup projectGroup = parser.addArgumentGroup(ApplicationConfigurations.ARG_GROUP_NAME_PROJECT_INFO)
				.description(ApplicationConfigurations.ARG_GROUP_DESCRIPTION_PROJECT_INFO);
		projectGroup
			.addArgument(StringArgKeys.PROJECT_NAME_ARG_KEY.shortArg, StringArgKeys.PROJECT_NAME_ARG_KEY.longArg)
			.help(StringArgKeys.PROJECT_NAME_ARG_KEY.description);
		projectGroup
			.addArgument(StringArgKeys.PROJECT_URI_ARG_KEY.shortArg, StringArgKeys.PROJECT_URI_ARG_KEY.longArg)
			.help(StringArgKeys.PROJECT_URI_ARG_KEY.description);
		projectGroup
			.addArgument(StringArgKeys.PROJECT_REF_ARG_KEY.shortArg, StringArgKeys.PROJECT_REF_ARG_KEY.longArg)
			.help(StringArgKeys.PROJECT_REF_ARG_KEY.description);
		projectGroup
			.addArgument(StringArgKeys.APP_ID_ARG_KEY.shortArg, StringArgKeys.APP_ID_ARG_KEY.longArg)
			.help(StringArgKeys.APP_ID_ARG_KEY.description);
		// Only these three values pass parsing, so 'Staging' is rejected; when the option is
		// absent the value is Development.
		projectGroup
			.addArgument(StringArgKeys.DEVELOPMENT_STAGE_ARG_KEY.shortArg, StringArgKeys.DEVELOPMENT_STAGE_ARG_KEY.longArg)
			.help(StringArgKeys.DEVELOPMENT_STAGE_ARG_KEY.description)
			.choices("Development", "Testing", "Release")
			.setDefault("Development");
	}

	private void initializePolicyGroup() {
		// Not marked required: at most one of policy name and policy file may be given, and giving
		// neither is also accepted.
		MutuallyExclusiveGroup policyGroup = parser.addMutuallyExclusiveGroup(ApplicationConfigurations.ARG_GROUP_NAME_POLICY);
		policyGroup
			.addArgument(StringArgKeys.POLICY_NAME_ARG_KEY.shortArg, StringArgKeys.POLICY_NAME_ARG_KEY.longArg)
			.help(StringArgKeys.POLICY_NAME_ARG_KEY.description);
		policyGroup
			.addArgument(StringArgKeys.POLICY_FILE_ARG_KEY.shortArg, StringArgKeys.POLICY_FILE_ARG_KEY.longArg)
			.help(StringArgKeys.POLICY_FILE_ARG_KEY.description);
	}

	private void initializeMiscGroup() {
		ArgumentGroup miscGroup = parser.addArgumentGroup(ApplicationConfigurations.ARG_GROUP_NAME_MISC);
		// Boolean options are added before string options, so they come first within this single
		// help section.
		initializeMiscBoolArgsGroup(miscGroup);
		initializeMiscStringArgsGroup(miscGroup);
	}

	private void initializeMiscBoolArgsGroup(ArgumentGroup miscGroup) {
		// Each option here takes an explicit boolean value rather than acting as a bare switch,
		// since none has a store-true action; only summary display and JSON output default to
		// true.
		miscGroup
			.addArgument(BoolArgKeys.ISSUE_DETAILS_ARG_KEY.shortArg, BoolArgKeys.ISSUE_DETAILS_ARG_KEY.longArg)
			.help(BoolArgKeys.ISSUE_DETAILS_ARG_KEY.description)
			.type(Arguments.booleanType())
			.setDefault(false);
		// Built from StringArgKeys, so although it is parsed as a boolean, its value lands in the
		// string map through getString, not in the boolean map.
		miscGroup
			.addArgument(StringArgKeys.EMIT_STACK_DUMP.shortArg, StringArgKeys.EMIT_STACK_DUMP.longArg)
			.help(StringArgKeys.EMIT_STACK_DUMP.description)
			.type(Arguments.booleanType())
			.setDefault(false);
		miscGroup
			.addArgument(BoolArgKeys.SUMMARY_DISPLAY_ARG_KEY.shortArg, BoolArgKeys.SUMMARY_DISPLAY_ARG_KEY.longArg)
			.help(BoolArgKeys.SUMMARY_DISPLAY_ARG_KEY.description)
			.type(Arguments.booleanType())
			.setDefault(true);
		miscGroup
			.addArgument(BoolArgKeys.SUMMARY_OUTPUT_ARG_KEY.shortArg, BoolArgKeys.SUMMARY_OUTPUT_ARG_KEY.longArg)
			.help(BoolArgKeys.SUMMARY_OUTPUT_ARG_KEY.description)
			.type(Arguments.booleanType())
			.setDefault(false);
		miscGroup
			.addArgument(BoolArgKeys.JSON_DISPLAY_ARG_KEY.shortArg, BoolArgKeys.JSON_DISPLAY_ARG_KEY.longArg)
			.help(BoolArgKeys.JSON_DISPLAY_ARG_KEY.description)
			.type(Arguments.booleanType())
			.setDefault(false);
		miscGroup
			.addArgument(BoolArgKeys.JSON_OUTPUT_ARG_KEY.shortArg, BoolArgKeys.JSON_OUTPUT_ARG_KEY.longArg)
			.help(BoolArgKeys.JSON_OUTPUT_ARG_KEY.description)
			.type(Arguments.booleanType())
			.setDefault(true);
		miscGroup
			.addArgument(BoolArgKeys.GITLAB_ISSUE_GENERATION_ARG_KEY.shortArg, BoolArgKeys.GITLAB_ISSUE_GENERATION_ARG_KEY.longArg)
			.help(BoolArgKeys.GITLAB_ISSUE_GENERATION_ARG_KEY.description)
			.type(Arguments.booleanType())
			.setDefault(false);
		miscGroup
			.addArgument(BoolArgKeys.GITLAB_VULNERABILITY_GENERATION_ARG_KEY.shortArg, BoolArgKeys.GITLAB_VULNERABILITY_GENERATION_ARG_KEY.longArg)
			.help(BoolArgKeys.GITLAB_VULNERABILITY_GENERATION_ARG_KEY.description)
			.type(Arguments.booleanType())
			.setDefault(false);
		miscGroup
			.addArgument(BoolArgKeys.VERBOSE_ARG_KEY.shortArg, BoolArgKeys.VERBOSE_ARG_KEY.longArg)
			.help(BoolArgKeys.VERBOSE_ARG_KEY.description)
			.type(Arguments.booleanType())
			.setDefault(false);
	}

	private void initializeMiscStringArgsGroup(ArgumentGroup miscGroup) {
		// Like the scan file, the baseline must be a readable file at parse time.
		miscGroup
			.addArgument(StringArgKeys.BASELINE_ARG_KEY.shortArg, StringArgKeys.BASELINE_ARG_KEY.longArg)
			.help(StringArgKeys.BASELINE_ARG_KEY.description)
			.type(Arguments.fileType().verifyCanRead());
		// The severity and CWE filters have no type or choices, so any text passes parsing and
		// checking it is left to the code that reads them.
		miscGroup
			.addArgument(StringArgKeys.SEVERITY_FILTER_ARG_KEY.shortArg, StringArgKeys.SEVERITY_FILTER_ARG_KEY.longArg)
			.help(StringArgKeys.SEVERITY_FILTER_ARG_KEY.description);
		miscGroup
			.addArgument(StringArgKeys.CWE_FILTER_ARG_KEY.shortArg, StringArgKeys.CWE_FILTER_ARG_KEY.longArg)
			.help(StringArgKeys.CWE_FILTER_ARG_KEY.description);
		// The summary, JSON and filtered JSON output names fall back to ApplicationConfigurations
		// defaults when not given.
		miscGroup
			.addArgument(StringArgKeys.SUMMARY_OUTPUT_FILE_ARG_KEY.shortArg, StringArgKeys.SUMMARY_OUTPUT_FILE_ARG_KEY.longArg)
			.help(StringArgKeys.SUMMARY_OUTPUT_FILE_ARG_KEY.description)
			.setDefault(ApplicationConfigurations.RESULTS_SUMMARY_FILENAME);
		miscGroup
			.addArgument(StringArgKeys.JSON_OUTPUT_FILE_ARG_KEY.shortArg, StringArgKeys.JSON_OUTPUT_FILE_ARG_KEY.longArg)
			.help(StringArgKeys.JSON_OUTPUT_FILE_ARG_KEY.description)
			.setDefault(ApplicationConfigurations.RESULTS_JSON_FILENAME);
		miscGroup
			.addArgument(StringArgKeys.FILTERED_JSON_OUTPUT_FILE_ARG_KEY.shortArg, StringArgKeys.FILTERED_JSON_OUTPUT_FILE_ARG_KEY.longArg)
			.help(StringArgKeys.FILTERED_JSON_OUTPUT_FILE_ARG_KEY.description)
			.setDefault(ApplicationConfigurations.FILTERED_RESULTS_JSON_FILENAME);
		// The timeout is kept as untyped text, so a value that is not a number is not caught at
		// parse time.
		miscGroup
			.addArgument(StringArgKeys.TIMEOUT_ARG_KEY.shortArg, StringArgKeys.TIMEOUT_ARG_KEY.longArg)
			.help(StringArgKeys.TIMEOUT_ARG_KEY.description)
			.setDefault(ApplicationConfigurations.DEFAULT_TIMEOUT);
		miscGroup
			.addArgument(StringArgKeys.INCLUDE.shortArg, StringArgKeys.INCLUDE.longArg)
			.help(StringArgKeys.INCLUDE.description)
			.setDefault("");
	}
}
