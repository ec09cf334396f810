/*
 * Opens JDBC connections for jdbc:databricks: URLs and provides helpers that split a URL into its
 * base and its ';key=value' parameters and join them back. Parsing keeps the parameters in URL
 * order, so buildJdbcUrl(getBaseUrl(u), parseUrlParams(u)) rebuilds u, apart from pairs that
 * parsing skips.
 */
package liquibase.ext.databricks.database;

import java.sql.Connection;
import java.sql.Driver;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.DatabaseException;

/**
 * The JDBC connection for jdbc:databricks: URLs, with the URL helpers the OAuth wrapper uses:
 * a URL is a base (up to the first ';') followed by ';key=value' parameters.
 */
public class DatabricksConnection extends JdbcConnection {

    public DatabricksConnection() {
        super();
    }

    public DatabricksConnection(Connection connection) {
        super(connection);
    }

    @Override
    public int getPriority() {
        return PRIORITY_DATABASE;
    }

    @Override
    public boolean supports(String url) {
        // Returns false for a null URL; it claims only URLs that start with the jdbc:databricks:
        // prefix.
        return url != null && url.startsWith(DatabricksDatabase.URL_PREFIX);
    }

    @Override
    public void open(String url, Driver driverObject, Properties driverProperties) throws DatabaseException {
        // open goes through the protected openConn, so a subclass can change how the connection is
        // opened while open stays the entry point.
        openConn(url, driverObject, driverProperties);
    }

    protected void openConn(String url, Driver driverObject, Properties driverProperties) throws DatabaseException {
        super.open(url, driverObject, driverProperties);
    }

    protected String getBaseUrl(String url) {
        int end = url.indexOf(';');
        return end < 0 ? url : url.substring(0, end);
    }

    protected Map<String, String> parseUrlParams(String url) {
        Map<String, String> params = new LinkedHashMap<>();
        int start = url.indexOf(';');
        if (start < 0) {
            return params;
        }
        for (String pair : url.substring(start + 1).split(";")) {
            int eq = pair.indexOf('=');
            // eq > 0 skips a piece with no '=' or with an empty key, such as a lone flag or the
            // empty piece between ';;'. A repeated key keeps its first position but takes the last
            // value.
            if (eq > 0) {
                params.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return params;
    }

    protected String buildJdbcUrl(String baseUrl, Map<String, String> params) {
        StringBuilder url = new StringBuilder(baseUrl);
        // Appends each pair in the map's iteration order, writing keys and values exactly as given
        // with no escaping.
        params.forEach((key, value) -> url.append(';').append(key).append('=').append(value));
        return url.toString();
    }
}
