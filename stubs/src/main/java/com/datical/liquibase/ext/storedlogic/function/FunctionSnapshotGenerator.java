// Stand-in for the commercial edition's function snapshot generator: the frame that a database's own
// function generator fills in (how to ask for one function, how to list a schema's functions).
package com.datical.liquibase.ext.storedlogic.function;

import java.util.List;
import java.util.Map;

import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.executor.Executor;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.InvalidExampleException;
import liquibase.snapshot.jvm.JdbcSnapshotGenerator;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;
import liquibase.structure.core.StoredDatabaseLogic;

/**
 * Snapshots Function objects under a schema: snapshotObject hands each example to the subclass's
 * performSnapshotAndBuildStoredObject, and queryForList runs the subclass's getAddToSql query as a
 * statement with no parameters.
 */
public abstract class FunctionSnapshotGenerator extends JdbcSnapshotGenerator {

    protected FunctionSnapshotGenerator() {
        super(Function.class, new Class[]{Schema.class});
    }

    @Override
    protected DatabaseObject snapshotObject(DatabaseObject example, DatabaseSnapshot snapshot) throws DatabaseException, InvalidExampleException {
        return performSnapshotAndBuildStoredObject(snapshot.getDatabase(), (StoredDatabaseLogic<?>) example);
    }

    protected Function createReturnObject() {
        return new Function();
    }

    protected List<Map<String, ?>> queryForList(DatabaseSnapshot snapshot, Schema schema, Executor executor) throws DatabaseException {
        return executor.queryForList(new RawParameterizedSqlStatement(getAddToSql(schema, snapshot.getDatabase())));
    }

    protected abstract String getSnapshotObjectSql(StoredDatabaseLogic<?> example, Database database) throws DatabaseException;

    protected abstract String getAddToSql(Schema schema, Database database) throws DatabaseException;

    protected abstract StoredDatabaseLogic performSnapshotAndBuildStoredObject(Database database, StoredDatabaseLogic<?> example) throws DatabaseException;
}
