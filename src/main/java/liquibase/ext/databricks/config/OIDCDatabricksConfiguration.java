package liquibase.ext.databricks.config;

import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;
import liquibase.configuration.ConfigurationValueObfuscator;

/**
 * Provides configuration support for OIDC authentication options for Databricks datasource.
 */
public class OIDCDatabricksConfiguration implements AutoloadedConfigurations {

    /**
     * Constants for all keys used in the Databricks configuration.
     */
    public static class ConfigurationKeys {
        public static final String BASE = "liquibase.databricks";
        public static final String OAUTH_CLIENT_ID = "oauth.clientId";
        public static final String OAUTH_CLIENT_SECRET = "oauth.clientSecret";
        public static final String HTTP_PATH = "httpPath";
        public static final String AUTH_MECHANISM = "authMechanism";
        public static final String AUTH_FLOW = "oauth.authFlow";
        public static final String CONN_SCHEMA = "schema";
        public static final String CONN_CATALOG = "catalog";

        /**
         * Joins BASE and a short key, e.g. getFullKey("oauth.clientId") gives
         * "liquibase.databricks.oauth.clientId", the same name the builder produces.
         */
        public static String getFullKey(String keyName) {
            return BASE + "." + keyName;
        }
    }

    public static final ConfigurationDefinition<String> OAUTH_CLIENT_ID;
    public static final ConfigurationDefinition<String> OAUTH_CLIENT_SECRET;
    public static final ConfigurationDefinition<String> HTTP_PATH;
    public static final ConfigurationDefinition<String> AUTH_MECHANISM;
    public static final ConfigurationDefinition<String> AUTH_FLOW;
    public static final ConfigurationDefinition<String> CONN_SCHEMA;
    public static final ConfigurationDefinition<String> CONN_CATALOG;

    static {
        ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder(ConfigurationKeys.BASE);

        OAUTH_CLIENT_ID = builder.define(ConfigurationKeys.OAUTH_CLIENT_ID, String.class)
                .setDescription("Client ID for OAuth authentication with Databricks")
                .setValueObfuscator(ConfigurationValueObfuscator.STANDARD)
                .build();

        OAUTH_CLIENT_SECRET = builder.define(ConfigurationKeys.OAUTH_CLIENT_SECRET, String.class)
                .setDescription("Client Secret for OAuth authentication with Databricks")
                .setValueObfuscator(ConfigurationValueObfuscator.STANDARD)
                .build();

        HTTP_PATH = builder.define(ConfigurationKeys.HTTP_PATH, String.class)
                .setDescription("HTTP Path for the Databricks SQL warehouse")
                .setValueObfuscator(ConfigurationValueObfuscator.STANDARD)
                .build();

        // No default; any value other than OAUTH in any letter case, including an unset value,
        // sends the wrapper down the regular license-checked connection.
        AUTH_MECHANISM = builder.define(ConfigurationKeys.AUTH_MECHANISM, String.class)
                .setDescription("Authentication mechanism for Databricks (e.g., OAUTH)")
                .build();

        // Defaults to "1"; the wrapper copies this value into the URL as Auth_Flow, replacing any
        // value the URL already had.
        AUTH_FLOW = builder.define(ConfigurationKeys.AUTH_FLOW, String.class)
                .setDescription("OAuth flow type (1 for M2M)")
                .setDefaultValue("1")
                .build();

        // When set and non-empty the wrapper writes it as ConnSchema; otherwise it keeps a
        // ConnSchema URL parameter or takes the path segment after the port.
        CONN_SCHEMA = builder.define(ConfigurationKeys.CONN_SCHEMA, String.class)
                .setDescription("Schema name for the connection")
                .build();

        CONN_CATALOG = builder.define(ConfigurationKeys.CONN_CATALOG, String.class)
                .setDescription("Catalog name for the connection")
                .build();
    }
}
