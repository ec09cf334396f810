/*
 * Describes Databricks to the Liquibase host: which connections it claims, how names are quoted,
 * which driver loads, and which features exist. It supports catalogs and schemas, kept in lower
 * case, allows a catalog in any object name, and has no sequences, tablespaces or initially
 * deferrable columns. The connection's current schema comes from SELECT current_schema().
 */
package liquibase.ext.databricks.database;

import java.util.HashSet;
import java.util.Set;

import liquibase.CatalogAndSchema;
import liquibase.database.AbstractJdbcDatabase;
import liquibase.database.DatabaseConnection;
import liquibase.exception.DatabaseException;
import liquibase.statement.SqlStatement;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.DatabaseObject;

/**
 * A Databricks SQL warehouse over Unity Catalog: catalogs hold schemas, names are back-quoted,
 * and the metadata lives in information_schema.
 */
public class DatabricksDatabase extends AbstractJdbcDatabase {

    public static final String PRODUCT_NAME = "Databricks";
    /**
     * Shared with DatabricksConnection.supports, and used below both to match connections and to
     * choose the driver.
     */
    public static final String URL_PREFIX = "jdbc:databricks:";

    @Override
    protected String getQuotingStartCharacter() {
        return "`";
    }

    @Override
    protected String getQuotingEndCharacter() {
        return "`";
    }

    @Override
    protected String getQuotingEndReplacement() {
        // A backquote inside a name is doubled, so the name a`b is written `a``b`.
        return "``";
    }

    @Override
    public String getShortName() {
        return "databricks";
    }

    @Override
    protected String getDefaultDatabaseProductName() {
        return PRODUCT_NAME;
    }

    @Override
    public Integer getDefaultPort() {
        // The standard HTTPS port.
        return 443;
    }

    @Override
    public int getPriority() {
        return PRIORITY_DATABASE;
    }

    @Override
    public boolean isCorrectDatabaseImplementation(DatabaseConnection conn) throws DatabaseException {
        // Matching uses only the URL prefix, not the product name the driver reports.
        return conn.getURL() != null && conn.getURL().startsWith(URL_PREFIX);
    }

    @Override
    public String getDefaultDriver(String url) {
        // Returns null for a null URL or any URL without the Databricks prefix.
        return url != null && url.startsWith(URL_PREFIX) ? "com.databricks.client.jdbc.Driver" : null;
    }

    @Override
    public boolean supportsInitiallyDeferrableColumns() {
        return false;
    }

    @Override
    public boolean supportsTablespaces() {
        return false;
    }

    @Override
    public boolean supportsSequences() {
        return false;
    }

    @Override
    public boolean supportsCatalogs() {
        return true;
    }

    @Override
    public boolean supportsSchemas() {
        return true;
    }

    @Override
    public boolean supportsCatalogInObjectName(Class<? extends DatabaseObject> type) {
        // Returns true for every object type, so names can be written as catalog.schema.name.
        return true;
    }

    @Override
    public CatalogAndSchema.CatalogAndSchemaCase getSchemaAndCatalogCase() {
        // Unity Catalog keeps catalog and schema names in lower case.
        return CatalogAndSchema.CatalogAndSchemaCase.LOWER_CASE;
    }

    @Override
    public String getSystemSchema() {
        return "information_schema";
    }

    @Override
    public Set<String> getSystemViews() {
        // A new empty set on each call, so no view counts as a system view.
        return new HashSet<>();
    }

    @Override
    protected SqlStatement getConnectionSchemaNameCallStatement() {
        // Reads the session's current schema, which serves as the connection's default schema.
        return new RawParameterizedSqlStatement("SELECT current_schema()");
    }
}
