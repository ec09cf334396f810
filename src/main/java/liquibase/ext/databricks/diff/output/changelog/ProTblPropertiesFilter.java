/*
 * Compares a changed table's or view's tblProperties after removing excluded keys, and drops the
 * difference when what remains is equal on both sides. applyToChanged reads the configuration on
 * each call, and kept parses each side's property text into a key-to-value map.
 */
package liquibase.ext.databricks.diff.output.changelog;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import liquibase.diff.Difference;
import liquibase.diff.ObjectDifferences;
import liquibase.ext.databricks.config.DatabricksTblPropertiesFilterConfiguration;

/**
 * Drops the tblProperties difference of a table or view when it is only about properties that
 * the configuration excludes: all of them with ignoreAll, the keys with the configured prefixes,
 * or, when no prefix is configured, the delta.* keys that Databricks manages itself, except the
 * allowlisted ones.
 */
public class ProTblPropertiesFilter {

    private static final String TBL_PROPERTIES = "tblProperties";
    private static final String DELTA_PREFIX = "delta.";
    private static final Set<String> DELTA_ALLOWLIST = Set.of("delta.columnMapping.mode");
    /**
     * Matches 'key'='value', where a doubled '' counts as a quote inside either part. Group 1 is
     * the key and group 2 the value, both still containing their doubled quotes.
     */
    private static final Pattern PROPERTY = Pattern.compile("'((?:[^']|'')*)'\\s*=\\s*'((?:[^']|'')*)'");

    public void applyToChanged(ObjectDifferences differences) {
        Difference difference = differences.getDifference(TBL_PROPERTIES);
        if (difference == null) {
            return;
        }
        // IGNORE_ALL takes precedence over any configured prefixes.
        if (Boolean.TRUE.equals(DatabricksTblPropertiesFilterConfiguration.IGNORE_ALL.getCurrentValue())) {
            differences.removeDifference(TBL_PROPERTIES);
            return;
        }
        String patterns = DatabricksTblPropertiesFilterConfiguration.EXCLUDE_PATTERNS.getCurrentValue();
        // Example: " a., ,b " gives the prefixes [a., b]. Blank entries are dropped, so a setting
        // made only of commas and spaces falls back to the delta rule.
        List<String> prefixes = patterns == null ? List.of() : Arrays.stream(patterns.split(","))
                .map(String::trim).filter(prefix -> !prefix.isEmpty()).collect(Collectors.toList());
        // Map equality ignores order, so the same pairs listed in a different order also count as
        // no difference.
        if (kept(difference.getReferenceValue(), prefixes).equals(kept(difference.getComparedValue(), prefixes))) {
            differences.removeDifference(TBL_PROPERTIES);
        }
    }

    private static Map<String, String> kept(Object tblProperties, List<String> prefixes) {
        Map<String, String> properties = new LinkedHashMap<>();
        // A null side parses as having no properties.
        Matcher matcher = PROPERTY.matcher(tblProperties == null ? "" : tblProperties.toString());
        while (matcher.find()) {
            String key = matcher.group(1);
            // Configured prefixes replace the delta rule rather than adding to it: once prefixes
            // are set, delta.* keys are kept unless a prefix matches them. Example with no
            // prefixes: delta.enableChangeDataFeed is dropped and delta.columnMapping.mode is
            // kept.
            boolean excluded = prefixes.isEmpty()
                    ? key.startsWith(DELTA_PREFIX) && !DELTA_ALLOWLIST.contains(key)
                    : prefixes.stream().anyMatch(key::startsWith);
            if (!excluded) {
                // A repeated key keeps its last value.
                properties.put(key, matcher.group(2));
            }
        }
        return properties;
    }
}
