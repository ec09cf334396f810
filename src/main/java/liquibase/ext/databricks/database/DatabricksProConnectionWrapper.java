package liquibase.ext.databricks.database;

import java.sql.Connection;
import java.sql.Driver;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.Scope;
import liquibase.exception.DatabaseException;
import liquibase.ext.databricks.config.OIDCDatabricksConfiguration;
import liquibase.license.LicenseServiceUtils;

/**
 * This class wraps a Databricks connection with PRO features.
 * It overrides the open method to use OAuth if configured, otherwise regular connection.
 */
public class DatabricksProConnectionWrapper extends DatabricksConnection {
    private static final String FEATURE_NAME = "Databricks Commercial Extension";
    private static final String OIDC_FEATURE_NAME = "Databricks OAuth Authentication";

    private static final String SCHEMA_PARAMETER = "ConnSchema";
    private static final String CATALOG_PARAMETER = "ConnCatalog";

    // Matches a schema given as the path segment after the port: host:port/schema
    private static final Pattern SCHEMA_NAME_AFTER_PORT_REGEX =
            Pattern.compile(":\\d{1,5}/(\\w+)");

    public DatabricksProConnectionWrapper() {
        super();
    }

    public DatabricksProConnectionWrapper(Connection connection) {
        super(connection);
    }

    @Override
    public int getPriority() {
        // Ranks above the plain Databricks connection so this wrapper is chosen when both can
        // handle a URL.
        return super.getPriority() + 10;
    }

    @Override
    public void open(String url, Driver driverObject, Properties driverProperties) throws DatabaseException {
        // Any failure, including a failed license check, is rethrown as DatabaseException with the
        // cause attached.
        try {
            // Handle OAuth authentication if configured
            if (isOauthConnection()) {
                // The OAuth path needs its own licensed feature; the regular path checks the
                // general extension feature instead.
                LicenseServiceUtils.checkProLicenseAndThrowException(new String[]{OIDC_FEATURE_NAME});
                openOAuthConnection(url, driverObject, driverProperties);
            } else {
                // Handle regular Databricks connection with license check
                LicenseServiceUtils.checkProLicenseAndThrowException(new String[]{FEATURE_NAME});
                super.open(url, driverObject, driverProperties);
            }
        } catch (Exception e) {
            throw new DatabaseException("Failed to open connection: " + e.getMessage(), e);
        }
    }

    /**
     * Determines if this should be an OAuth connection based on configuration.
     *
     * @return true if OAuth authentication is configured
     */
    private boolean isOauthConnection() {
        String authMechanism = OIDCDatabricksConfiguration.AUTH_MECHANISM.getCurrentValue();
        return "OAUTH".equalsIgnoreCase(authMechanism);
    }

    /**
     * Opens an OAuth connection to Databricks.
     *
     * @param url The database URL
     * @param driverObject The JDBC driver to use
     * @param driverProperties Properties to pass to the driver
     * @throws DatabaseException If connection fails
     */
    private void openOAuthConnection(String url, Driver driverObject, Properties driverProperties) throws DatabaseException {
        // Get OAuth configuration
        String clientId = OIDCDatabricksConfiguration.OAUTH_CLIENT_ID.getCurrentValue();
        String clientSecret = OIDCDatabricksConfiguration.OAUTH_CLIENT_SECRET.getCurrentValue();
        String httpPath = OIDCDatabricksConfiguration.HTTP_PATH.getCurrentValue();
        String authFlow = OIDCDatabricksConfiguration.AUTH_FLOW.getCurrentValue();
        String schema = OIDCDatabricksConfiguration.CONN_SCHEMA.getCurrentValue();
        String catalog = OIDCDatabricksConfiguration.CONN_CATALOG.getCurrentValue();

        // Extract the base URL and existing parameters
        String baseUrl = getBaseUrl(url);
        // Parsed before configured values are applied so the configured ones can overwrite entries
        // from the URL.
        Map<String, String> urlParams = parseUrlParams(url);

        // Configured values (e.g. -Dliquibase.databricks.httpPath=...) take precedence over
        // values embedded in the JDBC URL; URL values are used when nothing is configured.
        resolveUrlParamsAndLiquibaseProperties(urlParams, baseUrl, schema, catalog, httpPath);

        // Validate required OAuth parameters
        validateOAuthParameters(clientId, clientSecret, urlParams.get("httpPath"));

        // Add or override OAuth-specific parameters
        urlParams.put("Auth_Flow", authFlow);
        // These are put unconditionally and so replace any AuthMech, ssl or Auth_Flow given in the
        // URL.
        urlParams.put("AuthMech", "11"); // JDBC auth mechanism value for OAuth
        urlParams.put("ssl", "1"); // SSL should be enabled for secure connection

        // putIfAbsent keeps a value the URL already supplied for these two.
        urlParams.putIfAbsent("UserAgentEntry", "Liquibase");
        urlParams.putIfAbsent("EnableArrow", "0");

        // Build the new connection URL
        String connectionUrl = buildJdbcUrl(baseUrl, urlParams);

        // Prepare connection properties
        Properties connectionProperties = new Properties();
        // Copied into a new object so the caller's properties are not changed.
        connectionProperties.putAll(driverProperties);
        connectionProperties.put("OAuth2ClientID", clientId);
        connectionProperties.put("OAuth2Secret", clientSecret);

        // Remove the parameters that are already in the URL to avoid conflicts
        urlParams.keySet().forEach(connectionProperties::remove);

        // Log connection attempt; client credentials are passed as properties, not in the URL
        Scope.getCurrentScope().getLog(getClass()).info(
                "Attempting OAuth connection to Databricks with URL: " + connectionUrl);


        openConn(connectionUrl, driverObject, connectionProperties);
    }

    /**
     * Resolves URL parameters from Liquibase configuration.
     * All values are optional; configured values take precedence over values in the URL.
     */
    private void resolveUrlParamsAndLiquibaseProperties(Map<String, String> urlParams,
            String baseUrl, String schema, String catalog, String httpPath) {

        // Precedence for schema: configured value, then ConnSchema already in the URL, then the
        // path segment after the port.
        if (schema != null && !schema.isEmpty()) {
            urlParams.put(SCHEMA_PARAMETER, schema);
        } else if (!urlParams.containsKey(SCHEMA_PARAMETER)) {
            // Schema embedded as the path segment after the port
            Matcher schemaNameMatcher = SCHEMA_NAME_AFTER_PORT_REGEX.matcher(baseUrl);
            if (schemaNameMatcher.find()) {
                String parsedSchema = schemaNameMatcher.group(1);
                urlParams.put(SCHEMA_PARAMETER, parsedSchema);
            }
        }

        // Catalog and httpPath have no URL fallback here; an empty configured value leaves the URL
        // entry unchanged.
        if (catalog != null && !catalog.isEmpty()) {
            urlParams.put(CATALOG_PARAMETER, catalog);
        }

        if (httpPath != null && !httpPath.isEmpty()) {
            urlParams.put("httpPath", httpPath);
        }

    }

    /**
     * Validates that required OAuth parameters are present.
     */
    private void validateOAuthParameters(String clientId, String clientSecret, String httpPath)
            throws DatabaseException {
        // Empty strings are rejected like null, matching how empty configured values are treated
        // as unset above.
        if (clientId == null || clientId.isEmpty()) {
            throw new DatabaseException("OAuth Client ID is required when using OAuth authentication");
        }

        if (clientSecret == null || clientSecret.isEmpty()) {
            throw new DatabaseException(
                    "OAuth Client Secret is required when using OAuth authentication");
        }

        if (httpPath == null || httpPath.isEmpty()) {
            throw new DatabaseException("HTTP Path is required when using OAuth authentication");
        }
    }
}
