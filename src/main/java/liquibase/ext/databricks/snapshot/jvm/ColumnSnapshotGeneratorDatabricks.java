package liquibase.ext.databricks.snapshot.jvm;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.executor.ExecutorService;
import liquibase.ext.databricks.database.DatabricksDatabase;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.SnapshotGenerator;
import liquibase.snapshot.jvm.ColumnSnapshotGenerator;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Column;
import liquibase.structure.core.Relation;
import liquibase.util.SqlUtil;

/**
 * The host's ColumnSnapshotGenerator for Databricks, in its place. Databricks' JDBC metadata has
 * no column defaults, so a column's DEFAULT is read from its table's SHOW CREATE TABLE text,
 * which the snapshot caches under the query itself.
 */
public class ColumnSnapshotGeneratorDatabricks extends ColumnSnapshotGenerator {

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        int priority = super.getPriority(objectType, database);
        if (database instanceof DatabricksDatabase && priority > PRIORITY_NONE) {
            // The Databricks table and view generators rank 100 above the host's, and a generator
            // that adds to a table or view must come before the one that snapshots it.
            return priority + PRIORITY_DATABASE + 100;
        }
        return PRIORITY_NONE;
    }

    @Override
    public Class<? extends SnapshotGenerator>[] replaces() {
        return new Class[]{ColumnSnapshotGenerator.class};
    }

    @Override
    protected void addTo(DatabaseObject foundObject, DatabaseSnapshot snapshot) throws DatabaseException {
        // a relation that a bulk pass already filled keeps each column once
        if (!(foundObject instanceof Relation) || ((Relation) foundObject).getColumns().isEmpty()) {
            super.addTo(foundObject, snapshot);
        }
    }

    /**
     * The SHOW CREATE TABLE query for the column's relation, which is also its scratch-data key.
     */
    public static String getShowCreateTableQuery(DatabaseSnapshot snapshot, Column column) {
        return String.format("SHOW CREATE TABLE %s;",
                TableSnapshotGeneratorDatabricks.getQualifiedTableName(column.getRelation(), snapshot.getDatabase()));
    }

    @Override
    protected DatabaseObject snapshotObject(DatabaseObject example, DatabaseSnapshot snapshot) throws DatabaseException {
        Column column = (Column) super.snapshotObject(example, snapshot);
        if (column != null && column.getDefaultValue() == null && column.getRelation() != null) {
            String createStatement = getShowCreateTable(snapshot, getShowCreateTableQuery(snapshot, column));
            Matcher matcher = Pattern.compile("(?im)^\\s*`?" + Pattern.quote(column.getName())
                    + "`?\\s+(?:'(?:[^']|'')*'|[^'\\n])*?\\bDEFAULT\\s+('(?:[^']|'')*'|[^\\s,]+)").matcher(createStatement);
            if (matcher.find()) {
                Object value = SqlUtil.parseValue(snapshot.getDatabase(), matcher.group(1), column.getType());
                column.setDefaultValue(value instanceof String ? ((String) value).replace("''", "'") : value);
            }
        }
        return column;
    }

    private String getShowCreateTable(DatabaseSnapshot snapshot, String query) {
        if (snapshot.getScratchData(query) == null) {
            try {
                snapshot.setScratchData(query, Scope.getCurrentScope().getSingleton(ExecutorService.class)
                        .getExecutor("jdbc", snapshot.getDatabase())
                        .queryForObject(new RawParameterizedSqlStatement(query), String.class));
            } catch (DatabaseException e) {
                // a view, or a table that can't be described: its columns have no default to read
                snapshot.setScratchData(query, "");
            }
        }
        return Objects.toString(snapshot.getScratchData(query), "");
    }
}
