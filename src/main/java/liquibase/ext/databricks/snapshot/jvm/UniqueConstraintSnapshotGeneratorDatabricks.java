/*
 * Takes the place of the host's unique constraint generator on Databricks and reads constraints
 * from system.information_schema. listConstraints finds a table's UNIQUE constraints, and
 * listColumns then returns one constraint's columns in key order. Both methods bind the catalog,
 * schema and names as query parameters instead of building them into the SQL text.
 */
package liquibase.ext.databricks.snapshot.jvm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.executor.ExecutorService;
import liquibase.ext.databricks.database.DatabricksDatabase;
import liquibase.snapshot.CachedRow;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.SnapshotGenerator;
import liquibase.snapshot.jvm.UniqueConstraintSnapshotGenerator;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;
import liquibase.structure.core.UniqueConstraint;

/**
 * The host's UniqueConstraintSnapshotGenerator for Databricks, in its place: a table's unique
 * constraints and their columns come from Unity Catalog's information_schema.
 */
public class UniqueConstraintSnapshotGeneratorDatabricks extends UniqueConstraintSnapshotGenerator {

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        int priority = super.getPriority(objectType, database);
        // A host priority p becomes p + PRIORITY_DATABASE for Databricks. Every other case,
        // including a host priority of PRIORITY_NONE, gets PRIORITY_NONE.
        if (database instanceof DatabricksDatabase && priority > PRIORITY_NONE) {
            return priority + PRIORITY_DATABASE;
        }
        return PRIORITY_NONE;
    }

    @Override
    public Class<? extends SnapshotGenerator>[] replaces() {
        return new Class[]{UniqueConstraintSnapshotGenerator.class};
    }

    @Override
    protected List<CachedRow> listConstraints(Table table, DatabaseSnapshot snapshot, Schema schema) throws DatabaseException {
        // The filter uses the catalog and name of the schema that is passed in, not the table's
        // own schema. A table with no UNIQUE constraint gives an empty list.
        String sql = "SELECT constraint_name AS CONSTRAINT_NAME, constraint_type AS CONSTRAINT_TYPE, table_name AS TABLE_NAME "
                + "FROM system.information_schema.table_constraints "
                + "WHERE constraint_type = 'UNIQUE' AND table_catalog = ? AND table_schema = ? AND table_name = ?";
        // Each row map is copied into a new HashMap and wrapped as a CachedRow, the row type this
        // method returns.
        return Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", snapshot.getDatabase())
                .queryForList(new RawParameterizedSqlStatement(sql, schema.getCatalogName(), schema.getName(), table.getName()))
                .stream().map(row -> new CachedRow(new HashMap<>(row))).collect(Collectors.toList());
    }

    @Override
    protected List<Map<String, ?>> listColumns(UniqueConstraint example, Database database, DatabaseSnapshot snapshot) throws DatabaseException {
        // Joining key_column_usage on catalog, schema and constraint name ties each column row to
        // the named UNIQUE constraint. ordinal_position keeps a composite key's column order, so
        // UNIQUE (a, b) yields a and then b.
        String sql = "SELECT ccu.constraint_name AS CONSTRAINT_NAME, ccu.column_name AS COLUMN_NAME "
                + "FROM system.information_schema.table_constraints tc "
                + "JOIN system.information_schema.key_column_usage ccu ON tc.constraint_catalog = ccu.constraint_catalog "
                + "AND tc.constraint_schema = ccu.constraint_schema AND tc.constraint_name = ccu.constraint_name "
                + "WHERE tc.constraint_type = 'UNIQUE' AND tc.table_catalog = ? AND tc.table_schema = ? AND tc.table_name = ? "
                + "AND tc.constraint_name = ? ORDER BY ccu.ordinal_position";
        // The catalog and schema come from the constraint's schema and the table name from its
        // relation, so example must carry both. This method runs on the database argument, not on
        // snapshot.getDatabase().
        return Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database)
                .queryForList(new RawParameterizedSqlStatement(sql, example.getSchema().getCatalogName(),
                        example.getSchema().getName(), example.getRelation().getName(), example.getName()));
    }
}
