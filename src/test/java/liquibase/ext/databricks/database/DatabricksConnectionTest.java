/*
 * Checks that Liquibase resolves a databricks JDBC URL to DatabricksDatabase and takes the default
 * catalog and schema from that URL.
 */
package liquibase.ext.databricks.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.sql.DriverManager;

import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;

import org.junit.jupiter.api.Test;

class DatabricksConnectionTest {

    @Test
    void liquibaseTakesAStandInConnectionForDatabricks() throws Exception {
        Database database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(
                new JdbcConnection(DriverManager.getConnection("jdbc:databricks://localhost:443/default;ConnCatalog=main")));

        assertInstanceOf(DatabricksDatabase.class, database);
        // main comes from ConnCatalog=main and default from the path after the port.
        assertEquals("main", database.getDefaultCatalogName());
        assertEquals("default", database.getDefaultSchemaName());
    }
}
