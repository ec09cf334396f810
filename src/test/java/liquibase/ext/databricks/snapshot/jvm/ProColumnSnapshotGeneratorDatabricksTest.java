/*
 * Checks that the Pro column generator fills the columns of every table and view in a snapshot in
 * one pass over the schema, with each column's position, comment and default. It must not add
 * tables created after the snapshot, and each bulk-built column is returned once by
 * snapshotObject. When the bulk pass has nothing for a table, the generator falls back to the base
 * column lookup.
 */
package liquibase.ext.databricks.snapshot.jvm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import liquibase.CatalogAndSchema;
import liquibase.database.Database;
import liquibase.ext.databricks.StandIn;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.SnapshotControl;
import liquibase.snapshot.SnapshotGeneratorFactory;
import liquibase.structure.core.Column;
import liquibase.structure.core.Relation;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;
import liquibase.structure.core.View;

import org.junit.jupiter.api.Test;

class ProColumnSnapshotGeneratorDatabricksTest {

    /**
     * Renders each column as name:position:remarks; positions start at 1 and a column without a
     * comment shows null.
     */
    private static String describe(Relation relation) {
        return relation.getColumns().stream().map(c -> c.getName() + ":" + c.getOrder() + ":" + c.getRemarks()).collect(Collectors.joining(","));
    }

    @Test
    void addToFillsTablesAndViewsFromOneBulkQuery() throws Exception {
        Database database = StandIn.open("columns", "crm");
        // memo's comment holds a comma and the word DEFAULT, and who's default holds an escaped
        // quote. The assertions below expect the comment kept whole, no default for memo, and it's
        // me unescaped for who.
        StandIn.execute(database,
                "CREATE TABLE contacts (id INT NOT NULL, name STRING COMMENT 'full name', status STRING DEFAULT 'new',"
                        + " memo STRING COMMENT 'free text, no DEFAULT set', who STRING DEFAULT 'it''s me')",
                "CREATE VIEW named AS SELECT id, name FROM contacts");
        // The snapshot is taken without columns. The table created after it and the Column type
        // added to the control let the test check that addTo fills columns only for relations
        // already in the snapshot.
        DatabaseSnapshot snapshot = SnapshotGeneratorFactory.getInstance().createSnapshot(
                new CatalogAndSchema("columns", "crm"), database, new SnapshotControl(database, Schema.class, Table.class, View.class));
        StandIn.execute(database, "CREATE TABLE late (code STRING COMMENT 'late code')");
        snapshot.getSnapshotControl().addType(Column.class, database);
        Schema schema = snapshot.get(new Schema("columns", "crm"));

        ProColumnSnapshotGeneratorDatabricks generator = new ProColumnSnapshotGeneratorDatabricks();
        // addTo on the schema fills every table and view; calling it again on contacts must not
        // add its columns twice.
        generator.addTo(schema, snapshot);
        Table contacts = snapshot.get(new Table("columns", "crm", "contacts"));
        generator.addTo(contacts, snapshot);

        assertEquals("id:1:null,name:2:full name,status:3:null,memo:4:free text, no DEFAULT set,who:5:null", describe(contacts));
        assertEquals("id:1:null,name:2:null", describe(snapshot.get(new View("columns", "crm", "named"))));
        assertTrue(schema.getDatabaseObjects(Table.class).stream().noneMatch(t -> t.getName().equals("late")), "not in the snapshot");
        // The driver's column metadata carries no defaults, so these values must come from
        // somewhere other than that metadata.
        assertEquals("new", contacts.getColumn("status").getDefaultValue());
        assertEquals(null, contacts.getColumn("memo").getDefaultValue());
        assertEquals("it's me", contacts.getColumn("who").getDefaultValue());

        Column bulk = contacts.getColumn("name");
        // The first snapshotObject call returns the column the bulk pass built. The second returns
        // a new object, so the bulk column is handed out just once.
        assertSame(bulk, generator.snapshotObject(bulk, snapshot));
        assertNotSame(bulk, generator.snapshotObject(bulk, snapshot));
    }

    @Test
    void anEmptyBulkResultFallsBackToTheBaseGenerator() throws Exception {
        Database database = StandIn.open("columns", "empty_crm");
        DatabaseSnapshot snapshot = SnapshotGeneratorFactory.getInstance().createSnapshot(
                new CatalogAndSchema("columns", "empty_crm"), database, new SnapshotControl(database));
        Table table = new Table("columns", "empty_crm", "not_there");
        table.setSchema(snapshot.get(new Schema("columns", "empty_crm")));

        new ProColumnSnapshotGeneratorDatabricks().addTo(table.getSchema(), snapshot);
        assertTrue(table.getSchema().getDatabaseObjects(Table.class).isEmpty());
        // The table is created only after the bulk pass, so addTo on it must fall back to the base
        // generator's own lookup to find id.
        StandIn.execute(database, "CREATE TABLE not_there (id INT)");
        new ProColumnSnapshotGeneratorDatabricks().addTo(table, snapshot);
        assertEquals(List.of("id"), table.getColumns().stream().map(Column::getName).collect(Collectors.toList()));
    }
}
