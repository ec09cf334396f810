package liquibase.ext.databricks.snapshot.jvm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import liquibase.CatalogAndSchema;
import liquibase.database.Database;
import liquibase.ext.databricks.StandIn;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.SnapshotControl;
import liquibase.snapshot.SnapshotGeneratorFactory;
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
        StandIn.execute(database, "CREATE TABLE late (id INT NOT NULL, code STRING, CONSTRAINT late_pk PRIMARY KEY (id),"
                + " CONSTRAINT late_code_uq UNIQUE (code))");

        Table late = new Table("keys", "sales", "late");
        late.setSchema(snapshot.get(new Schema("keys", "sales")));
        new ProPrimaryKeySnapshotGeneratorDatabricks().addTo(late, snapshot);
        new ProUniqueConstraintSnapshotGeneratorDatabricks().addTo(late, snapshot);

        assertEquals("late_pk", late.getPrimaryKey().getName());
        assertEquals("late_code_uq", late.getUniqueConstraints().stream().map(UniqueConstraint::getName).findFirst().orElse(null));
    }
}
