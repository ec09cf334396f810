/*
 * Reads check constraints on Databricks Delta tables by running SHOW TBLPROPERTIES and keeping the
 * properties whose keys carry the constraint prefix. The per-table listing and the
 * single-constraint lookup both go through queryTblProperties. That method qualifies the table
 * name with catalog and schema and turns a missing-table error into an empty map. The service only
 * applies when a Pro license is valid and the database is a DatabricksDatabase. The schema-wide
 * method always returns an empty result flagged false.
 */
package liquibase.ext.databricks.snapshot.jvm;

import com.datical.liquibase.ext.storedlogic.checkconstraint.CheckConstraint;
import com.datical.liquibase.ext.storedlogic.checkconstraint.CheckConstraintService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.ext.databricks.database.DatabricksDatabase;
import liquibase.license.LicenseServiceUtils;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;

/**
 * CheckConstraintService implementation for Databricks.
 * Snapshots check constraints as {@link CheckConstraint} objects by querying
 * Delta table properties via {@code SHOW TBLPROPERTIES}.
 * Databricks stores check constraints in Delta table properties with the key prefix
 * {@code delta.constraints.}, for example:
 * <pre>
 * delta.constraints.my_check = "price > 0"
 * delta.constraints.another_check = "quantity >= 0"
 * </pre>
 */
public class DatabricksCheckConstraintService implements CheckConstraintService {

    private static final String DELTA_CONSTRAINT_PREFIX = "delta.constraints.";

    @Override
    public int getPriority(Database database) {
        // The license is checked first, so without a valid Pro license even a Databricks database
        // is not applicable.
        if (!LicenseServiceUtils.isProLicenseValid()) {
            return PRIORITY_NOT_APPLICABLE;
        }
        if (database instanceof DatabricksDatabase) {
            return 2;
        }
        return PRIORITY_NOT_APPLICABLE;
    }

    @Override
    public List<CheckConstraint> getCheckConstraintsForTable(Table table, Database database) throws DatabaseException {
        Map<String, String> properties = queryTblProperties(table, database);
        List<CheckConstraint> constraints = new ArrayList<>();

        for (Map.Entry<String, String> entry : properties.entrySet()) {
            // Null keys and non-constraint properties are skipped. For example, key
            // delta.constraints.my_check with value "price > 0" yields a constraint named my_check
            // with body "price > 0". Order follows the LinkedHashMap, which keeps the query's row
            // order.
            if (entry.getKey() != null && entry.getKey().startsWith(DELTA_CONSTRAINT_PREFIX)) {
                String constraintName = entry.getKey().substring(DELTA_CONSTRAINT_PREFIX.length());
                CheckConstraint constraint = new CheckConstraint()
                        .setName(constraintName)
                        .setBody(entry.getValue())
                        .setTable(table)
                        .setDisabled(false);
                constraints.add(constraint);
            }
        }

        return constraints;
    }

    @Override
    public CheckConstraintSchemaResult getCheckConstraintsForSchema(Schema schema, Database database, DatabaseSnapshot snapshot) throws DatabaseException {
        // Bulk snapshots for Databricks use the default per-table path
        return new CheckConstraintSchemaResult(new ArrayList<>(), false);
    }

    @Override
    public CheckConstraint snapshotCheckConstraint(CheckConstraint example, Database database) throws DatabaseException {
        Table table = example.getTable();
        // Without a table there is nothing to query, so the lookup returns null rather than
        // throwing.
        if (table == null) {
            return null;
        }

        Map<String, String> properties = queryTblProperties(table, database);

        // The property key is rebuilt from the example's name and looked up exactly. A name that
        // differs in case, or a table that was not found and so gave an empty map, leads to null.
        String constraintKey = DELTA_CONSTRAINT_PREFIX + example.getName();
        String body = properties.get(constraintKey);

        if (body == null) {
            return null;
        }

        return new CheckConstraint()
                .setName(example.getName())
                .setBody(body)
                .setTable(table)
                .setDisabled(false);
    }

    private Map<String, String> queryTblProperties(Table table, Database database) throws DatabaseException {
        String fullyQualifiedTableName = getQualifiedTableName(table, database);
        String query = String.format("SHOW TBLPROPERTIES %s", fullyQualifiedTableName);

        List<Map<String, ?>> rows;
        try {
            Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
            rows = executor.queryForList(new RawParameterizedSqlStatement(query));
        } catch (DatabaseException e) {
            // Only errors whose message contains TABLE_OR_VIEW_NOT_FOUND are absorbed; every other
            // DatabaseException is rethrown unchanged.
            if (e.getMessage() != null && e.getMessage().contains("TABLE_OR_VIEW_NOT_FOUND")) {
                Scope.getCurrentScope().getLog(getClass()).fine(
                        "Table " + fullyQualifiedTableName + " not found during SHOW TBLPROPERTIES, returning empty properties");
                return new LinkedHashMap<>();
            }
            throw e;
        }

        // Insertion order follows the result rows; if a key repeats, the later row's value
        // replaces the earlier one.
        Map<String, String> result = new LinkedHashMap<>();
        for (Map<String, ?> row : rows) {
            // Reads the KEY and VALUE columns by name and casts them to String, so a non-String
            // column value would throw ClassCastException.
            result.put((String) row.get("KEY"), (String) row.get("VALUE"));
        }
        return result;
    }

    private static String getQualifiedTableName(Table table, Database database) {
        // A missing catalog or schema falls back to the database default; the database then
        // escapes all three parts. The table must have a non-null schema, or this line throws.
        String catalogName = table.getSchema().getCatalog() != null
                ? table.getSchema().getCatalog().getName()
                : database.getDefaultCatalogName();
        String schemaName = table.getSchema().getName() != null
                ? table.getSchema().getName()
                : database.getDefaultSchemaName();

        return database.escapeTableName(catalogName, schemaName, table.getName());
    }
}
