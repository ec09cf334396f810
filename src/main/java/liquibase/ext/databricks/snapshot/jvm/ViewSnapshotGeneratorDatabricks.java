/*
 * Takes the place of the host's view generator on Databricks without changing how views are
 * snapshotted. Only the ranking and the replacement differ.
 */
package liquibase.ext.databricks.snapshot.jvm;

import liquibase.database.Database;
import liquibase.ext.databricks.database.DatabricksDatabase;
import liquibase.snapshot.SnapshotGenerator;
import liquibase.snapshot.jvm.ViewSnapshotGenerator;
import liquibase.structure.DatabaseObject;

/**
 * The host's ViewSnapshotGenerator for Databricks, in its place.
 */
public class ViewSnapshotGeneratorDatabricks extends ViewSnapshotGenerator {

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        int priority = super.getPriority(objectType, database);
        // A host priority p becomes p + PRIORITY_DATABASE. Every other database gets
        // PRIORITY_NONE.
        if (database instanceof DatabricksDatabase && priority > PRIORITY_NONE) {
            return priority + PRIORITY_DATABASE;
        }
        return PRIORITY_NONE;
    }

    @Override
    public Class<? extends SnapshotGenerator>[] replaces() {
        // Listing the host class leaves it out of the generator chain.
        return new Class[]{ViewSnapshotGenerator.class};
    }
}
