/*
 * Tests the connection wrapper. Its regular open refuses without a licence and names the feature
 * in the message, while DatabricksConnection opens the same URL. Its private OAuth method, called
 * through reflection, builds the URL and properties passed to the driver from scoped settings and
 * the caller's properties. A proxy driver records what connect receives and then forwards the call
 * to the registered driver.
 */
package liquibase.ext.databricks.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import liquibase.Scope;
import liquibase.exception.DatabaseException;

import org.junit.jupiter.api.Test;

class DatabricksProConnectionWrapperTest {

    /**
     * Gives schema analytics in the path, catalog main and two extra parameters, whose positions
     * the OAuth assertions check.
     */
    private static final String URL = "jdbc:databricks://localhost:443/analytics;ConnCatalog=main;EnableArrow=1;Other=x";

    @Test
    void regularOpenIsRefusedWithoutALicenceAndTheConnectionOpensBehindIt() throws Exception {
        Driver driver = DriverManager.getDriver(URL);
        DatabaseException refused = assertThrows(DatabaseException.class,
                () -> new DatabricksProConnectionWrapper().open(URL, driver, new Properties()));
        assertTrue(refused.getMessage().startsWith("Failed to open connection: Using 'Databricks Commercial Extension' requires a valid licence"),
                refused.getMessage());
        // With authMechanism set to oAuth in the scope, the refusal names the OAuth feature
        // instead.
        DatabaseException oauthRefused = Scope.child(Map.of("liquibase.databricks.authMechanism", "oAuth"), () -> assertThrows(
                DatabaseException.class, () -> new DatabricksProConnectionWrapper().open(URL, driver, new Properties())));
        assertTrue(oauthRefused.getMessage().contains("'Databricks OAuth Authentication'"), oauthRefused.getMessage());

        DatabricksConnection connection = new DatabricksConnection();
        connection.open(URL, driver, new Properties());
        assertEquals("analytics", connection.getUnderlyingConnection().getSchema());
        // The wrapper reports a higher priority than the plain connection.
        assertTrue(new DatabricksProConnectionWrapper().getPriority() > connection.getPriority());
    }

    /** The wrapper's OAuth path, reached past the licence check; returns the URL and properties the driver got. */
    private static Map.Entry<String, Properties> openOAuth(String url, Map<String, Object> settings, Properties properties) throws Exception {
        // A one-element array lets the lambda store the arguments of the last connect call; every
        // call, including connect, is still forwarded to the real driver.
        Map.Entry<String, Properties>[] received = new Map.Entry[1];
        Driver standIn = DriverManager.getDriver(url);
        Driver recording = (Driver) Proxy.newProxyInstance(Driver.class.getClassLoader(), new Class[]{Driver.class}, (p, m, a) -> {
            if (m.getName().equals("connect")) {
                received[0] = Map.entry((String) a[0], (Properties) a[1]);
            }
            return m.invoke(standIn, a);
        });
        // Looks the private method up by its exact parameter types and makes it accessible before
        // invoking it.
        Method oauth = DatabricksProConnectionWrapper.class.getDeclaredMethod("openOAuthConnection", String.class, Driver.class, Properties.class);
        oauth.setAccessible(true);
        try {
            Scope.child(settings, () -> oauth.invoke(new DatabricksProConnectionWrapper(), url, recording, properties));
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
        return received[0];
    }

    @Test
    void oauthUrlTakesConfiguredValuesOverTheUrlsAndCredentialsGoAsProperties() throws Exception {
        Map<String, Object> settings = new HashMap<>(Map.of("liquibase.databricks.oauth.clientId", "client",
                "liquibase.databricks.oauth.clientSecret", "secret", "liquibase.databricks.httpPath", "/sql/1.0/warehouses/w1",
                "liquibase.databricks.catalog", "configured"));
        Properties callers = new Properties();
        callers.setProperty("user", "me");

        // Trace: ConnCatalog=main becomes configured and the URL's httpPath is replaced by the
        // configured one, both in place. ConnSchema=analytics is taken from the path and then
        // Auth_Flow=1, AuthMech=11, ssl=1 and UserAgentEntry=Liquibase are appended.
        Map.Entry<String, Properties> opened = openOAuth(URL + ";httpPath=/from/url", settings, callers);
        assertEquals("jdbc:databricks://localhost:443/analytics;ConnCatalog=configured;EnableArrow=1;Other=x;httpPath=/sql/1.0/warehouses/w1"
                + ";ConnSchema=analytics;Auth_Flow=1;AuthMech=11;ssl=1;UserAgentEntry=Liquibase", opened.getKey());
        assertEquals("client", opened.getValue().getProperty("OAuth2ClientID"));
        assertEquals("secret", opened.getValue().getProperty("OAuth2Secret"));
        assertEquals("me", opened.getValue().getProperty("user"));
        // The client secret goes only into the driver's properties, never into the URL.
        assertFalse(opened.getKey().contains("secret"));
        // The caller's Properties object is left unchanged, holding only user.
        assertEquals(Map.of("user", "me"), callers);

        settings.put("liquibase.databricks.schema", "reports");
        settings.put("liquibase.databricks.oauth.authFlow", "2");
        // Trace: the URL has no path, so ConnSchema=url_schema is replaced in place by reports.
        // The existing UserAgentEntry=Mine stays and no Liquibase entry is added. ConnCatalog and
        // httpPath are appended, and Auth_Flow follows the setting, giving 2.
        opened = openOAuth("jdbc:databricks://localhost:443;ConnSchema=url_schema;UserAgentEntry=Mine;EnableArrow=1", settings, new Properties());
        assertEquals("jdbc:databricks://localhost:443;ConnSchema=reports;UserAgentEntry=Mine;EnableArrow=1;ConnCatalog=configured"
                + ";httpPath=/sql/1.0/warehouses/w1;Auth_Flow=2;AuthMech=11;ssl=1", opened.getKey());
    }

    @Test
    void oauthNeedsClientIdSecretAndHttpPath() {
        Map<String, Object> settings = new HashMap<>();
        DatabaseException noId = assertThrows(DatabaseException.class, () -> openOAuth(URL, settings, new Properties()));
        assertEquals("OAuth Client ID is required when using OAuth authentication", noId.getMessage());
        settings.put("liquibase.databricks.oauth.clientId", "client");
        DatabaseException noSecret = assertThrows(DatabaseException.class, () -> openOAuth(URL, settings, new Properties()));
        assertEquals("OAuth Client Secret is required when using OAuth authentication", noSecret.getMessage());
        settings.put("liquibase.databricks.oauth.clientSecret", "secret");
        DatabaseException noPath = assertThrows(DatabaseException.class, () -> openOAuth(URL, settings, new Properties()));
        assertEquals("HTTP Path is required when using OAuth authentication", noPath.getMessage());
    }
}
