/*
 * Declares two settings that govern how TBLPROPERTIES are treated when databases are diffed or
 * changelogs are generated: a boolean switch that defaults to false and a string of key prefixes
 * with no default. Both are built once in the static block and exposed as public constants for
 * other code to query.
 */
package liquibase.ext.databricks.config;

import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;

/**
 * Configuration for filtering TBLPROPERTIES during diff, diff-changelog, and
 * generate-changelog operations.
 * <p>
 * Usage:
 * <pre>
 * -Dliquibase.databricks.diff.tblproperties.ignoreAll=true
 * -Dliquibase.databricks.diff.tblproperties.excludePatterns=delta.,pipelines.
 * </pre>
 */
public class DatabricksTblPropertiesFilterConfiguration implements AutoloadedConfigurations {

    public static class ConfigurationKeys {
        /**
         * Prefix the builder puts in front of each short key, so the full names become
         * liquibase.databricks.diff.tblproperties.ignoreAll and
         * liquibase.databricks.diff.tblproperties.excludePatterns.
         */
        public static final String BASE = "liquibase.databricks.diff.tblproperties";

        public static final String IGNORE_ALL = "ignoreAll";
        public static final String EXCLUDE_PATTERNS = "excludePatterns";

        private ConfigurationKeys() {
            // Prevent instantiation
        }
    }

    public static final ConfigurationDefinition<Boolean> IGNORE_ALL;
    public static final ConfigurationDefinition<String> EXCLUDE_PATTERNS;

    static {
        // One builder serves both definitions, so they share the BASE prefix.
        ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder(
                ConfigurationKeys.BASE);

        IGNORE_ALL = builder.define(ConfigurationKeys.IGNORE_ALL, Boolean.class)
                .setDefaultValue(false)
                .setDescription("If true, ignores all TBLPROPERTIES during diff, diff-changelog, and generate-changelog operations.")
                .build();

        // Unlike IGNORE_ALL, no default value is given here.
        EXCLUDE_PATTERNS = builder.define(ConfigurationKeys.EXCLUDE_PATTERNS, String.class)
                .setDescription("Comma-separated list of TBLPROPERTIES key prefixes to exclude from diff, diff-changelog, and generate-changelog. " +
                        "Each pattern is matched as a prefix: 'delta.' excludes only 'delta.*' keys, " +
                        "while 'delta' also excludes any key starting with 'delta' (e.g., 'deltaTable'). " +
                        "Example: 'delta.,pipelines.'. " +
                        "Note: patterns override the built-in delta property allowlist \u2014 setting 'delta.' will also exclude " +
                        "delta properties preserved by default (e.g., delta.columnMapping.mode).")
                .build();
    }
}
