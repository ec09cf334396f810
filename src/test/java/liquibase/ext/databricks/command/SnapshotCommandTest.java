/*
 * Snapshots schema shop in catalog snapshots through the snapshot commands and checks what was
 * captured and logged. The schema is built once: tables with primary, unique and foreign keys,
 * partitioning, clustering, an external CSV table, two views with properties, and six plain
 * tables, for 10 tables in all. Each test runs its command in a scope with a buffered log. It then
 * checks table attributes, views, scratch data left by the key generators and FINE messages about
 * threading, the URL and how many tables were processed.
 */
package liquibase.ext.databricks.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.stream.Collectors;

import liquibase.Scope;
import liquibase.command.CommandScope;
import liquibase.command.core.helpers.DbUrlConnectionArgumentsCommandStep;
import liquibase.database.Database;
import liquibase.exception.CommandExecutionException;
import liquibase.ext.databricks.StandIn;
import liquibase.logging.core.BufferedLogService;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.structure.core.ForeignKey;
import liquibase.structure.core.Table;
import liquibase.structure.core.View;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SnapshotCommandTest {

    /**
     * Shared by every test and filled once by warehouse() before any test runs.
     */
    private static Database database;

    @BeforeAll
    static void warehouse() throws Exception {
        database = StandIn.open("snapshots", "shop");
        // The property value gold''s is a doubled quote, stored as gold's. The dash in odd-view's
        // name is why that view is backquoted.
        StandIn.execute(database,
                "CREATE TABLE customers (id INT NOT NULL, name STRING COMMENT 'full name', email STRING,"
                        + " CONSTRAINT customers_pk PRIMARY KEY (id), CONSTRAINT customers_email_uq UNIQUE (email))"
                        + " USING delta COMMENT 'Customers' TBLPROPERTIES ('quality' = 'gold''s')",
                "CREATE TABLE orders (id INT NOT NULL, customer_id INT, year INT, month INT, CONSTRAINT orders_pk PRIMARY KEY (id),"
                        + " CONSTRAINT orders_customer_fk FOREIGN KEY (customer_id) REFERENCES customers (id)) PARTITIONED BY (year, month)",
                "CREATE TABLE events (id BIGINT, kind STRING) CLUSTER BY (kind, id)",
                "CREATE TABLE raw_csv (line STRING) USING CSV LOCATION '/mnt/raw/csv' OPTIONS ('header' = 'true', 'delimiter' = ',') COMMENT 'landing'",
                "CREATE VIEW big_orders COMMENT 'orders over 100' TBLPROPERTIES ('owner_team' = 'sales') AS SELECT * FROM orders WHERE id > 100",
                "CREATE VIEW `odd-view` TBLPROPERTIES ('dash.prop'='kept?') AS SELECT 1 AS one");
        // Six more plain tables t01 to t06 bring the count to the 10 tables that the "10/10" log
        // assertions expect.
        for (int i = 1; i <= 6; i++) {
            StandIn.execute(database, "CREATE TABLE t0" + i + " (id INT)");
        }
    }

    /** Runs a command, returning its snapshot and what it logged. */
    static Map.Entry<DatabaseSnapshot, String> run(CommandScope command) throws Exception {
        // The buffer is installed only in a child scope around the command, so it holds just this
        // run's messages; the FINE-level text is returned.
        BufferedLogService log = new BufferedLogService();
        DatabaseSnapshot snapshot = Scope.child(Map.of(Scope.Attr.logService.name(), log),
                () -> (DatabaseSnapshot) command.execute().getResult("snapshot"));
        return Map.entry(snapshot, log.getLogAsString(Level.FINE));
    }

    private static Map<String, Object> table(DatabaseSnapshot snapshot, String name) {
        // Looks a table up by catalog, schema and name; a table that is missing fails in the
        // stream below.
        Table table = snapshot.get(new Table("snapshots", "shop", name));
        // Drops attributes whose value is null, because Collectors.toMap throws on null values.
        return table.getAttributes().stream().filter(a -> table.getAttribute(a, Object.class) != null)
                .collect(Collectors.toMap(a -> a, a -> table.getAttribute(a, Object.class)));
    }

    @Test
    void snapshotCommandCapturesTablesViewsAndKeysThroughTheBulkGenerators() throws Exception {
        // Only the database argument is given, so the log must show threading active and the
        // message that no URL is on the CommandScope.
        Map.Entry<DatabaseSnapshot, String> run = run(new CommandScope("snapshot")
                .addArgumentValue(DbUrlConnectionArgumentsCommandStep.DATABASE_ARG, database));
        DatabaseSnapshot snapshot = run.getKey();

        Map<String, Object> customers = table(snapshot, "customers");
        assertEquals("token", customers.get("tableOwner"));
        assertEquals("Customers", customers.get("remarks"));
        // The captured properties list delta.minReaderVersion and delta.minWriterVersion before
        // the declared one, and the quote in gold's is doubled again.
        assertEquals("'delta.minReaderVersion'='1','delta.minWriterVersion'='2','quality'='gold''s'", customers.get("tblProperties"));
        assertEquals("customers_pk on shop.customers(id)", customers.get("primaryKey").toString());
        assertEquals("[customers_email_uq on customers(email)]", customers.get("uniqueConstraints").toString());
        assertEquals("year,month", table(snapshot, "orders").get("partitionColumns"));
        // Only orders declares a foreign key, so the first one found is orders_customer_fk.
        ForeignKey foreignKey = snapshot.get(ForeignKey.class).iterator().next();
        assertEquals("orders_customer_fk(orders[customer_id] -> customers[id])", foreignKey.toString());
        Map<String, Object> events = table(snapshot, "events");
        assertEquals("kind,id", events.get("clusteringColumns"));
        assertEquals("'delta.minReaderVersion'='1','delta.minWriterVersion'='2'", events.get("tblProperties"));
        Map<String, Object> csv = table(snapshot, "raw_csv");
        // For the CSV table, tableFormat joins the lower-case format, LOCATION and OPTIONS into
        // one string, and Location holds the bare path.
        assertEquals("csv LOCATION'/mnt/raw/csv' OPTIONS ('header'='true','delimiter'=',')", csv.get("tableFormat"));
        assertEquals("/mnt/raw/csv", csv.get("Location"));
        assertEquals("landing", csv.get("remarks"));
        // The SHOW CREATE TABLE output is cached as scratch data, keyed by the exact backquoted
        // query text including the semicolon.
        assertTrue(((String) snapshot.getScratchData("SHOW CREATE TABLE `snapshots`.`shop`.`customers`;")).startsWith("CREATE TABLE snapshots.shop.customers ("));

        View view = snapshot.get(new View("snapshots", "shop", "big_orders"));
        assertEquals("SELECT * FROM orders WHERE id > 100", view.getDefinition());
        assertEquals("orders over 100", view.getRemarks());
        assertEquals("'owner_team'='sales'", view.getAttribute("tblProperties", String.class));
        // The view with a dash in its name is found by its plain name, and its properties are
        // captured.
        assertEquals("'dash.prop'='kept?'", snapshot.get(new View("snapshots", "shop", "odd-view")).getAttribute("tblProperties", String.class));

        // Scratch sets keyed by catalog.schema record tables found to have no key of each kind:
        // events has no primary key, customers has no foreign key and orders has no unique
        // constraint.
        assertTrue(((Set<?>) snapshot.getScratchData("ProPrimaryKeySnapshotGeneratorDatabricks.noPrimaryKeys.snapshots.shop")).contains("events"));
        assertTrue(((Set<?>) snapshot.getScratchData("ProForeignKeySnapshotGeneratorDatabricks.noForeignKeys.snapshots.shop")).contains("customers"));
        assertTrue(((Set<?>) snapshot.getScratchData("ProUniqueConstraintSnapshotGeneratorDatabricks.noUniqueConstraints.snapshots.shop")).contains("orders"));

        String log = run.getValue();
        assertTrue(log.contains("ACTIVATING THREADED PROCESSING"), log);
        assertTrue(log.contains("No URL available on CommandScope"), log);
        assertTrue(log.contains("Successfully processed 10/10 tables"), log);
    }

    @Test
    void withAUrlThePoolIsRefusedWithoutALicenceAndTheWorkIsSequential() throws Exception {
        // With a URL also given, opening the pool's connection fails, as the log shows, yet all 10
        // tables are still processed and clustering columns are still captured.
        Map.Entry<DatabaseSnapshot, String> run = run(new CommandScope("snapshot")
                .addArgumentValue(DbUrlConnectionArgumentsCommandStep.DATABASE_ARG, database)
                .addArgumentValue(DbUrlConnectionArgumentsCommandStep.URL_ARG, "jdbc:databricks://localhost:443/shop;ConnCatalog=snapshots"));

        assertTrue(run.getValue().contains("Failed to open connection"), run.getValue());
        assertTrue(run.getValue().contains("Successfully processed 10/10 tables"), run.getValue());
        assertEquals("kind,id", table(run.getKey(), "events").get("clusteringColumns"));
    }

    @Test
    void aSchemaWithoutTablesFallsBackToTheBaseGenerator() throws Exception {
        // A second schema in the same catalog that holds only a view; the databricksSnapshot
        // command logs that the query found 0 tables and still captures the view.
        Database views = StandIn.open("snapshots", "only_views");
        StandIn.execute(views, "CREATE VIEW only_views.answer AS SELECT 42 AS value");
        Map.Entry<DatabaseSnapshot, String> run = run(new CommandScope("databricksSnapshot")
                .addArgumentValue(DbUrlConnectionArgumentsCommandStep.DATABASE_ARG, views));

        assertTrue(run.getValue().contains("Unity Catalog query returned 0 tables"), run.getValue());
        assertNotNull(run.getKey().get(new View("snapshots", "only_views", "answer")));
    }

    @Test
    void threadCountTakesZeroToSixteen() throws Exception {
        // A thread count of 0 is accepted, and the log reports threading as disabled.
        Map.Entry<DatabaseSnapshot, String> run = run(new CommandScope("snapshot")
                .addArgumentValue(DbUrlConnectionArgumentsCommandStep.DATABASE_ARG, database)
                .addArgumentValue(DatabricksSnapshotCommandStep.DATABRICKS_THREAD_COUNT_ARG, 0));
        assertTrue(run.getValue().contains("Threading disabled (databricksThreadCount=0)"), run.getValue());

        // The value 17 is passed by argument name and is refused only when execute runs, with a
        // message listing the allowed values from 0 upward.
        CommandScope tooMany = new CommandScope("snapshot")
                .addArgumentValue(DbUrlConnectionArgumentsCommandStep.DATABASE_ARG, database)
                .addArgumentValue(DatabricksSnapshotCommandStep.DATABRICKS_THREAD_COUNT_ARG.getName(), 17);
        Exception refused = assertThrows(IllegalArgumentException.class, tooMany::execute);
        assertTrue(refused.getMessage().contains("databricksThreadCount must be one of the allowed values: 0, 1,"), refused.getMessage());
    }
}
