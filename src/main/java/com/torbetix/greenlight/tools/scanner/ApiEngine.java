package com.torbetix.greenlight.tools.scanner;

import com.torbetix.greenlight.exceptions.scanner.ApplicationFailureException;
import com.torbetix.greenlight.properties.scanner.ApplicationConfigurations;
import com.torbetix.greenlight.properties.scanner.BoolArgKeys;
import com.torbetix.greenlight.properties.scanner.StringArgKeys;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class ApiEngine extends AbstractApiEngine {
	protected ApiEngine(
		Map<StringArgKeys, String> parsedStringArgs,
		Map<BoolArgKeys, Boolean> parsedBoolArgs,
		ApiConfig apiConfig) throws ApplicationFailureException
	{
		super(parsedStringArgs, parsedBoolArgs, apiConfig);
		// Both filters are built once from the raw argument strings at construction.
		this.severityFilterMap = createSeverityFilterMap(
			this.stringArgs.get(StringArgKeys.SEVERITY_FILTER_ARG_KEY));
		
		this.cweFilterSet = createCweFilterSet(
			this.stringArgs.get(StringArgKeys.CWE_FILTER_ARG_KEY));
	}

	/**
	 * A null argument gives an empty set. One bad entry discards the whole list after logging and
	 * also gives an empty set.
	 */
	private static Set<Integer> createCweFilterSet(String customCweString) {
		if (customCweString == null) {
			return new HashSet<>();
		}
		
		try { 
			final Set<Integer> cweList = new HashSet<>();
			
			for (String cweString: customCweString.trim().split(",")) {
				cweString = cweString.trim();
				
				// Decode to work with octal, hex, and decimal strings
				final int cwe = Integer.decode(cweString);
				log.debug(String.format(
					messages.getString("PAT_ADDING_FILTER_FOR_CWE"), cwe));
				
				cweList.add(cwe);

			}
		
			return cweList;
		} catch (NumberFormatException e) {
			log.error(String.format(
				messages.getString("PAT_CWE_FILTER_INVALID"), 
				customCweString, e.getMessage()));
			
			return new HashSet<>();
		}
	}

	/**
	 * Creates the Default Severity Filter Map with a preference to a
	 * user-provided severity filter string. The map key is the severity value
	 * and the value is a boolean indicating if the severity is to be shown
	 *
	 * @param customSeverityString A Comma delimited string of severity names
	 * 
	 * @return A Hashmap of Severity mappings to a boolean
	 */
	private Map<Integer, Boolean> createSeverityFilterMap(String customSeverityString) {
		// With no argument, the default filter string is parsed the same way as user input.
		if (customSeverityString == null) {
			customSeverityString = ApplicationConfigurations.DEFAULT_SEVERITY_FILTER_STRING;
		}

		customSeverityString = customSeverityString.replaceAll("\"", "");

		// Make a list of the upper case names to check against the input string
		ArrayList<String> UPPER_CASE_SEVERITY_NAMES = new ArrayList<>();
		for (String SEVERITY_NAME : ApplicationConfigurations.APP_SEVERITY_NAMES) {
			UPPER_CASE_SEVERITY_NAMES.add(SEVERITY_NAME
				.replaceAll("\\s", "")
				.toUpperCase());
		}

		final Map<Integer, Boolean> severityFilterMap = new HashMap<>();

		// Remove any single or double quotes in the comma list of severities
		customSeverityString = customSeverityString
			.replaceAll("'", "")
			.replaceAll("\"", "");
		
		// If the resulting string at this point is empty, then select every severity to force "return all"
		if (customSeverityString.isEmpty()) {
			customSeverityString = String.join(",", UPPER_CASE_SEVERITY_NAMES);
		}

		for (String severity : customSeverityString.trim().split(",")) {
			int level = UPPER_CASE_SEVERITY_NAMES.indexOf(severity
				.trim()
				.replaceAll("\\s", "")
				.toUpperCase());
			
			// Unknown names are only warned about and skipped. Duplicates collapse into one entry.
			if (level < 0) {
				log.warning(
					String.format(messages.getString(
						"PAT_SEVERITY_FILTER_INVALID"), severity));
				
			} else {
				log.debug(String.format(
					messages.getString("PAT_ADDING_SEV_FILTER"), 
					ApplicationConfigurations.APP_SEVERITY_NAMES.get(level)));
				
				// Only true is ever stored, so a missing key means the severity is not selected.
				severityFilterMap.put(level, true);
			}
		}

		return severityFilterMap;
	}
	
}
