/*
 * Takes the place of the host's foreign key generator on Databricks. Both snapshot steps run the
 * host's code unchanged and rethrow its InvalidExampleException as a DatabaseException, the type
 * these overrides declare.
 */
package liquibase.ext.databricks.snapshot.jvm;

import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.ext.databricks.database.DatabricksDatabase;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.InvalidExampleException;
import liquibase.snapshot.SnapshotGenerator;
import liquibase.snapshot.jvm.ForeignKeySnapshotGenerator;
import liquibase.structure.DatabaseObject;

/**
 * The host's ForeignKeySnapshotGenerator for Databricks, in its place.
 */
public class ForeignKeySnapshotGeneratorDatabricks extends ForeignKeySnapshotGenerator {

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        int priority = super.getPriority(objectType, database);
        // Adds PRIORITY_DATABASE to the host's own priority so this generator ranks above it for
        // Databricks. Any other database, or any type the host rates as PRIORITY_NONE, gets
        // PRIORITY_NONE.
        if (database instanceof DatabricksDatabase && priority > PRIORITY_NONE) {
            return priority + PRIORITY_DATABASE;
        }
        return PRIORITY_NONE;
    }

    @Override
    public Class<? extends SnapshotGenerator>[] replaces() {
        // Listing the host class here leaves it out of the generator chain, so only this generator
        // handles foreign keys.
        return new Class[]{ForeignKeySnapshotGenerator.class};
    }

    @Override
    protected void addTo(DatabaseObject foundObject, DatabaseSnapshot snapshot) throws DatabaseException {
        try {
            super.addTo(foundObject, snapshot);
        } catch (InvalidExampleException e) {
            // The original exception is kept as the cause.
            throw new DatabaseException(e);
        }
    }

    @Override
    protected DatabaseObject snapshotObject(DatabaseObject example, DatabaseSnapshot snapshot) throws DatabaseException {
        try {
            return super.snapshotObject(example, snapshot);
        } catch (InvalidExampleException e) {
            throw new DatabaseException(e);
        }
    }
}
