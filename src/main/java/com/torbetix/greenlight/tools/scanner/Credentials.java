package com.torbetix.greenlight.tools.scanner;

import com.torbetix.greenlight.common.logging.PipelineLogger;
import com.torbetix.greenlight.factories.scanner.LoggerFactory;
import com.torbetix.greenlight.properties.scanner.StringArgKeys;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.ResourceBundle;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.configuration2.INIConfiguration;
import org.apache.commons.configuration2.SubnodeConfiguration;
import org.apache.commons.configuration2.ex.ConfigurationException;

/**
 * Details about Torbetix Credentials to access to Scan APIs including
 * expected length and the appropriate communications standards to locate any
 * credentials that may not have been passed in via the command line.
 *
 */
public class Credentials {
	private final static ResourceBundle messages = 
		ResourceBundle.getBundle("MessageBundle");
	
	private final static PipelineLogger log = LoggerFactory.getLogger();

	// The two expected Torbetix credential types
	public static final int ID_EXPECTED_LENGTH = 32;
	/**
	 * Lengths are counted in hex characters, so 32 characters hold 16 bytes and 128 characters
	 * hold 64 bytes.
	 */
	public static final int KEY_EXPECTED_LENGTH = 128;

	private final boolean foundCredentials;
	private final boolean validCredentials;
	private ApiConfig torbetixApiConfig;

	/**
	 * Command-line values take precedence. If either of them is null or empty, both id and key
	 * come from the credentials file. Validation runs on the prefix-stripped values, and because
	 * of the && the key is not checked once the id fails.
	 */
	public Credentials(Map<StringArgKeys,String> stringArgs) {
		// Create an Api Config from the passed in String command line arguments
		this.torbetixApiConfig = new ApiConfig(
				stringArgs.get(StringArgKeys.TORBETIX_API_ID_ARG_KEY),
				stringArgs.get(StringArgKeys.TORBETIX_API_KEY_ARG_KEY)
		);

		// If credentials were not passed via command line then read from ~/.torbetix/credentials
		if (this.torbetixApiConfig.isEmpty()) {
			String credsProfile = stringArgs.get(StringArgKeys.TORBETIX_CREDS_PROFILE_KEY);
			// A null or empty profile name falls back to "default".
			if (credsProfile == null || credsProfile.isEmpty()  )
				credsProfile = "default";   // if not set then assume default

			if (!this.readCredentialsFile(credsProfile)) {
				this.foundCredentials = false;
				log.debug(String.format(
					messages.getString("no.valid.credentials.found"),
					credsProfile));
			} else {
				this.foundCredentials = true;
			}
		} else {
			log.debug(messages.getString(
				"using.credentials.from.command.line.arguments"));
			this.foundCredentials = true;
		}

		// Finally, after getting credentials from whatever source, check again
		this.validCredentials =
				checkCredential(
						this.torbetixApiConfig.getId(),
						"ID",
						ID_EXPECTED_LENGTH)
				&&
				checkCredential(
						this.torbetixApiConfig.getKey(),
						"Key",
						KEY_EXPECTED_LENGTH);
	}

	/**
	 * Do basic validation to check if the credential looks like a proper
	 * Torbetix API Credential (of a given Length and hex data).  This cannot
	 * confirm actual validity until used to attest against Torbetix APIs.
	 * 
	 * @param credential
	 * @param credentialName
	 * @param expectedLength
	 * @return
	 */
	public static boolean checkCredential(
		String credential, String credentialName, Integer expectedLength)
	{
		// This check is static and logs every failure, but it never throws.
		if (null == credential) { // Missing Command Line Argument
			log.error(
				String.format(
					messages.getString("missing.credential"),
					credentialName));

			return false;
		}

		// Check Credential Length
		if (credential.length() != expectedLength) {
			log.error(
				String.format(
					messages.getString("unexpected.credential.length"),
					credential.length(), credentialName, expectedLength));
			return false;
		}

		// Check for Valid Characters
		try {
			// The decoded bytes are discarded because the call serves only to check the
			// characters. The length is already known to match, so only a non-hex character can
			// fail here.
			DatatypeConverter.parseHexBinary(credential);
			return true;

		} catch (IllegalArgumentException e) {
			String extraMsg = ".";
			// Only the text before the first colon of the exception message is kept. Without a
			// colon, the logged suffix is just ".".
			final int firstColonIndex = e.getMessage().indexOf(":");
			
			if (firstColonIndex >= 0) {
				extraMsg = ": " + e.getMessage().substring(0, firstColonIndex);
			}

			log.error(
					String.format(
							messages.getString("invalid.s.s"),
							credentialName,
							extraMsg));
			return false;
		}
	}

	public boolean isFound() {
		return this.foundCredentials;
	}

	public boolean isValid() {
		return this.validCredentials;
	}

	public ApiConfig getApiConfig() {
		return this.torbetixApiConfig;
	}

	/**
	 * Set the API ID and Key values by reading ~/.torbetix/credentials file.
	 * Check for credentials for profile [default] by default.
	 *
	 * @return true when credentials are added to torbetixApiConfig
	 */
	private boolean readCredentialsFile(String profile) {
		final INIConfiguration iniConfiguration = new INIConfiguration();
		// The file is resolved as ~/.torbetix/credentials under the user.home system property.
		final Path path = Paths.get(System.getProperty("user.home"), ".torbetix", "credentials");

		log.debug(
			String.format(
				messages.getString(
					"checking.for.profile.s.in.torbetix.api.credentials.file.s"),
				profile, path));

		try (final FileInputStream input = new FileInputStream(path.toFile());
				final InputStreamReader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
			iniConfiguration.read(reader);
		} catch (IOException e) {
			log.debug(String.format(
				messages.getString(
					"unable.to.read.torbetix.secure.credentials.from.s.s"),
				path, e.getMessage()));
			
			// A missing or unreadable file is only a debug message, and the caller then reports
			// the credentials as not found.
			return false;  // Ignore if credentials file isn't available
		} catch (ConfigurationException e) {
			log.debug(String.format(
				messages.getString(
					"incorrect.format.torbetix.secure.credentials.at.s.s"),
				path, e.getMessage()));
			
			return false;
		}

		// Check if the profile section has been provided, if not don't continue
		final SubnodeConfiguration section = iniConfiguration.getSection(profile);

		// A missing profile section and an empty one are treated alike.
		if (section == null || section.isEmpty()) {
			log.warning(String.format(
				messages.getString("profile.s.not.found.in.s"), profile, path));
			
			return false;
		}

		// Missing entries default to "", which makes the new config empty so that false is
		// returned.
		final String torbetix_api_key_id = section.getString("torbetix_api_key_id", "");
		final String torbetix_api_key_secret = section.getString("torbetix_api_key_secret", "");

		log.debug(String.format(
			messages.getString(
				"using.credentials.from.profile.s.in.torbetix.api.credentials.file.s"),
				profile, path));

		// This replaces the command-line config entirely, and region-prefix stripping applies here
		// too.
		this.torbetixApiConfig = new ApiConfig(torbetix_api_key_id, torbetix_api_key_secret);

		return !torbetixApiConfig.isEmpty();
	}
}
