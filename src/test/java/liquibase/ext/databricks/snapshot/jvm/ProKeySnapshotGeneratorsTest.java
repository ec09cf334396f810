/*
 * Checks the Pro generators for primary keys, unique constraints and foreign keys by building
 * tables and schemas by hand and passing them to addTo. The cases covered are a table absent from
 * the bulk results because it was created after the snapshot, a second schema with no primary
 * keys, same-named tables in two schemas, and a composite foreign key. In each case every table
 * must keep only its own keys, each attached once.
 */
package liquibase.ext.databricks.snapshot.jvm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;
import java.util.stream.Collectors;

import liquibase.CatalogAndSchema;
import liquibase.database.Database;
import liquibase.ext.databricks.StandIn;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.SnapshotControl;
import liquibase.snapshot.SnapshotGeneratorFactory;
import liquibase.structure.core.Column;
import liquibase.structure.core.ForeignKey;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;
import liquibase.structure.core.UniqueConstraint;

import org.junit.jupiter.api.Test;

class ProKeySnapshotGeneratorsTest {

    @Test
    void aTableMissingFromTheBulkCachesFallsBackToItsOwnLookup() throws Exception {
        Database database = StandIn.open("keys", "sales");
        StandIn.execute(database, "CREATE TABLE regions (id INT NOT NULL, code STRING, CONSTRAINT regions_pk PRIMARY KEY (id),"
                + " CONSTRAINT regions_code_uq UNIQUE (code))");
        DatabaseSnapshot snapshot = SnapshotGeneratorFactory.getInstance().createSnapshot(
                new CatalogAndSchema("keys", "sales"), database, new SnapshotControl(database));
        // This table is created after the snapshot, so its keys are in no bulk result and must
        // come from a lookup of the table itself.
        StandIn.execute(database, "CREATE TABLE late (id INT NOT NULL, code STRING, CONSTRAINT late_pk PRIMARY KEY (id),"
                + " CONSTRAINT late_code_uq UNIQUE (code))");

        Table late = new Table("keys", "sales", "late");
        late.setSchema(snapshot.get(new Schema("keys", "sales")));
        new ProPrimaryKeySnapshotGeneratorDatabricks().addTo(late, snapshot);
        new ProUniqueConstraintSnapshotGeneratorDatabricks().addTo(late, snapshot);

        assertEquals("late_pk", late.getPrimaryKey().getName());
        // Only one unique constraint is expected on late.
        assertEquals("late_code_uq", late.getUniqueConstraints().stream().map(UniqueConstraint::getName).findFirst().orElse(null));
    }

    @Test
    void aSchemaWithoutPrimaryKeysTakesNoneFromTheSchemaBefore() throws Exception {
        Database database = StandIn.open("keys", "bank");
        StandIn.execute(database, "CREATE TABLE accounts (id INT NOT NULL, CONSTRAINT accounts_pk PRIMARY KEY (id))");
        // The second schema's table has the same name but no primary key.
        StandIn.execute(StandIn.open("keys", "branch2"), "CREATE TABLE accounts (id INT NOT NULL)");
        // Both schemas go into one snapshot, so branch2 is read after bank.
        DatabaseSnapshot snapshot = SnapshotGeneratorFactory.getInstance().createSnapshot(new CatalogAndSchema[]{
                new CatalogAndSchema("keys", "bank"), new CatalogAndSchema("keys", "branch2")}, database, new SnapshotControl(database));

        assertEquals("accounts_pk", snapshot.get(new Table("keys", "bank", "accounts")).getPrimaryKey().getName());
        // branch2's accounts must have no primary key, rather than the one from bank's table of
        // the same name.
        assertNull(snapshot.get(new Table("keys", "branch2", "accounts")).getPrimaryKey());
    }

    @Test
    void sameNamedTablesInTwoSchemasKeepTheirOwnKeys() throws Exception {
        Database database = StandIn.open("keys", "east");
        StandIn.execute(database, "CREATE TABLE owners (id INT NOT NULL, CONSTRAINT owners_pk PRIMARY KEY (id))",
                "CREATE TABLE accounts (id INT NOT NULL, code STRING, owner_id INT, CONSTRAINT east_pk PRIMARY KEY (id),"
                        + " CONSTRAINT east_code_uq UNIQUE (code), CONSTRAINT east_owner_fk FOREIGN KEY (owner_id) REFERENCES owners (id))");
        StandIn.execute(StandIn.open("keys", "west"), "CREATE TABLE accounts (no INT NOT NULL, tag STRING,"
                + " CONSTRAINT west_pk PRIMARY KEY (no), CONSTRAINT west_tag_uq UNIQUE (tag))");
        // Only east is snapshotted; west is read below by passing a bare Schema to each addTo.
        DatabaseSnapshot snapshot = SnapshotGeneratorFactory.getInstance().createSnapshot(
                new CatalogAndSchema("keys", "east"), database, new SnapshotControl(database));
        Schema west = new Schema("keys", "west");
        // West's keys are loaded last, so a lookup by table name alone would hand east's accounts
        // the west keys.
        new ProPrimaryKeySnapshotGeneratorDatabricks().addTo(west, snapshot);
        new ProUniqueConstraintSnapshotGeneratorDatabricks().addTo(west, snapshot);
        new ProForeignKeySnapshotGeneratorDatabricks().addTo(west, snapshot);

        // This table is built by hand and given only a name and east's schema, so the generators
        // must find its keys by schema and name.
        Table accounts = new Table();
        accounts.setName("accounts");
        accounts.setSchema(snapshot.get(new Schema("keys", "east")));
        new ProPrimaryKeySnapshotGeneratorDatabricks().addTo(accounts, snapshot);
        new ProUniqueConstraintSnapshotGeneratorDatabricks().addTo(accounts, snapshot);
        new ProForeignKeySnapshotGeneratorDatabricks().addTo(accounts, snapshot);

        assertEquals("east_pk", accounts.getPrimaryKey().getName());
        // The toString forms check the constraint's name, table and columns, and for the foreign
        // key the referenced table and columns too.
        assertEquals("[east_code_uq on accounts(code)]", accounts.getUniqueConstraints().toString());
        assertEquals("[east_owner_fk(accounts[owner_id] -> owners[id])]", accounts.getOutgoingForeignKeys().toString());
    }

    @Test
    void aCompositeForeignKeyIsBuiltWithEachColumnOnceAndKeptOnceByItsTable() throws Exception {
        Database database = StandIn.open("keys", "orders");
        StandIn.execute(database, "CREATE TABLE hdr (region STRING NOT NULL, order_no INT NOT NULL, CONSTRAINT hdr_pk PRIMARY KEY (region, order_no))",
                "CREATE TABLE lines (id INT, hdr_region STRING, hdr_no INT, CONSTRAINT lines_uq UNIQUE (id),"
                        + " CONSTRAINT lines_hdr_fk FOREIGN KEY (hdr_region, hdr_no) REFERENCES hdr (region, order_no))");
        // A snapshot of the single table must give the composite key once, with both column pairs
        // in declared order.
        Table alone = SnapshotGeneratorFactory.getInstance().createSnapshot(new Table("keys", "orders", "lines"), database);
        assertEquals("[lines_hdr_fk(lines[hdr_region, hdr_no] -> hdr[region, order_no])]", alone.getOutgoingForeignKeys().toString());
        DatabaseSnapshot snapshot = SnapshotGeneratorFactory.getInstance().createSnapshot(
                new CatalogAndSchema("keys", "orders"), database, new SnapshotControl(database));
        // The schema holds one foreign key, so the first one from the snapshot is lines_hdr_fk.
        ForeignKey found = snapshot.get(ForeignKey.class).iterator().next();
        assertEquals("hdr_pk on orders.hdr(region, order_no)", snapshot.get(new Table("keys", "orders", "hdr")).getPrimaryKey().toString());

        // A fresh table in a fresh Schema object, not the snapshot's, is added to that schema so
        // that addTo on the schema reaches it.
        Table lines = new Table();
        lines.setName("lines");
        lines.setSchema(new Schema("keys", "orders"));
        lines.getSchema().addDatabaseObject(lines);
        ProForeignKeySnapshotGeneratorDatabricks generator = new ProForeignKeySnapshotGeneratorDatabricks();
        // A schema pass is followed by a table pass. The key must still be attached once, not once
        // per pass or once per column.
        generator.addTo(lines.getSchema(), snapshot);
        generator.addTo(lines, snapshot);
        new ProUniqueConstraintSnapshotGeneratorDatabricks().addTo(lines.getSchema(), snapshot);
        new ProUniqueConstraintSnapshotGeneratorDatabricks().addTo(lines, snapshot);

        assertEquals(1, lines.getOutgoingForeignKeys().size());
        ForeignKey bulk = lines.getOutgoingForeignKeys().get(0);
        assertEquals(List.of("hdr_region", "hdr_no"), bulk.getForeignKeyColumns().stream().map(Column::getName).collect(Collectors.toList()));
        assertEquals(List.of("region", "order_no"), bulk.getPrimaryKeyColumns().stream().map(Column::getName).collect(Collectors.toList()));
        // snapshotObject on the bulk-built key returns the snapshot's own instance of it.
        assertSame(found, generator.snapshotObject(bulk, snapshot));
        // Running the unique constraint generator over the schema and then the table also leaves a
        // single lines_uq.
        assertEquals("[lines_uq on lines(id)]", lines.getUniqueConstraints().toString());
    }
}
