/*
 * Turns a Torbetix API id and key into a config, and infers a region from prefixes on the two
 * values. The constructor checks that both values are present and then runs the prefix search. In
 * that search each region holds one regex pair, and updateRegionConfigByPrefix tries the pair
 * against the id and key. On the first region where both match, it replaces the id and key with
 * the text after the prefix. If no region matches, the values stay as given and getRegion returns
 * an empty string.
 */
package com.torbetix.greenlight.tools.scanner;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiConfig {
    private String torbetixApiId;
    private String torbetixApiKey;
    private String torbetixApiRegion;

    public ApiConfig(final String apiId, final String apiKey) {
        this.torbetixApiId = apiId;
        this.torbetixApiKey = apiKey;
        this.torbetixApiRegion = null;

        // The check skips prefix matching when the id or key is null or empty, since the matchers
        // below would throw on a null value.
        if (!isEmpty()) {
            // update config only if apiid and apisecret are provided
            updateApiConfigByPrefix(apiId, apiKey);
        }
    }

    /**
     * Update ApiConfig based on apiId and apiKey prefixes. This sets apiId, apiKey and torbetixRegion.
     *
     * @param apiId
     * @param apiKey
     */
    private final void updateApiConfigByPrefix(String apiId, String apiKey) {
		// The map has one entry per region, and each entry holds a "patternId"/"patternKey" pair
		// whose only capture group is the text after the prefix.
		Map<String, Map<String, String>> regionPrefixes = new HashMap<>() {{
            put("EU", new HashMap<>() {{
				put("patternId", "vera01ei-(.*)");
				put("patternKey", "vera01es-(.*)");
			}});
			put("FedRAMP", new HashMap<>() {{
				put("patternId", "vera01fi-(.*)");
				put("patternKey", "vera01fs-(.*)");
			}});
            put("Global", new HashMap<>() {{
				put("patternId", "vera01gi-(.*)");
				put("patternKey", "vera01gs-(.*)");
			}});
        }};

        for (Map.Entry<String, Map<String, String>> entry : regionPrefixes.entrySet()) {
            String apiRegion = entry.getKey();
            boolean updateRegion = updateRegionConfigByPrefix(apiId, apiKey, entry.getValue().get("patternId"), entry.getValue().get("patternKey"));
            // The loop stops at the first region whose pair matched, so that region's name is the
            // one recorded.
            if (updateRegion) {
                this.torbetixApiRegion = apiRegion;
                break;
            }
        }
    }

    private final boolean updateRegionConfigByPrefix(String apiId, String apiKey, String patternIdString, String patternKeyString) {
        Pattern patternId = Pattern.compile(patternIdString);
        Pattern patternKey = Pattern.compile(patternKeyString);
        Matcher matcherId = patternId.matcher(apiId);
        Matcher matcherSecret = patternKey.matcher(apiKey);

        // find() is not anchored, so the prefix may appear anywhere in the value. For example,
        // "vera01gi-abc" and "vera01gs-def" give id "abc", key "def" and region "Global". Both
        // values must match before either field changes.
        if (matcherId.find() && matcherSecret.find() && matcherId.groupCount() == 1 && matcherSecret.groupCount() == 1) {
            this.torbetixApiId = matcherId.group(1);
            this.torbetixApiKey = matcherSecret.group(1);
            return true;
        } else {
            return false;
        }
    }

    public String getId() {
        return this.torbetixApiId;
    }

    public String getKey() {
        return this.torbetixApiKey;
    }

    public String getRegion() {
        // A null region, meaning no prefix matched, is reported as an empty string.
        return (this.torbetixApiRegion == null) ? "" : this.torbetixApiRegion;
    }

    public boolean isEmpty() {
        return (this.torbetixApiId == null || this.torbetixApiId.isEmpty() || this.torbetixApiKey == null || this.torbetixApiKey.isEmpty());
    }
}
