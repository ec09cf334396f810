package liquibase.ext.databricks.snapshot.jvm;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.executor.ExecutorService;
import liquibase.ext.databricks.database.DatabricksDatabase;
import liquibase.snapshot.SnapshotGenerator;
import liquibase.snapshot.jvm.TableSnapshotGenerator;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Relation;

/**
 * The host's TableSnapshotGenerator for Databricks, in its place, with the helpers that read a
 * table's Databricks properties.
 */
public class TableSnapshotGeneratorDatabricks extends TableSnapshotGenerator {

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        int priority = super.getPriority(objectType, database);
        if (database instanceof DatabricksDatabase && priority > PRIORITY_NONE) {
            return priority + PRIORITY_DATABASE;
        }
        return PRIORITY_NONE;
    }

    @Override
    public Class<? extends SnapshotGenerator>[] replaces() {
        return new Class[]{TableSnapshotGenerator.class};
    }

    /**
     * The escaped catalog.schema.name of a table or view; a missing catalog or schema is the
     * connection's default.
     */
    protected static String getQualifiedTableName(Relation relation, Database database) {
        String catalogName = relation.getSchema() != null && relation.getSchema().getCatalogName() != null
                ? relation.getSchema().getCatalogName()
                : database.getDefaultCatalogName();
        String schemaName = relation.getSchema() != null && relation.getSchema().getName() != null
                ? relation.getSchema().getName()
                : database.getDefaultSchemaName();
        return database.escapeTableName(catalogName, schemaName, relation.getName());
    }

    /**
     * SHOW TBLPROPERTIES of a table, key to value, in the order Databricks lists them.
     */
    protected Map<String, String> getTblPropertiesMap(Database database, String fullyQualifiedTableName) throws DatabaseException {
        List<Map<String, ?>> rows = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database)
                .queryForList(new RawParameterizedSqlStatement(String.format("SHOW TBLPROPERTIES %s;", fullyQualifiedTableName)));
        Map<String, String> properties = new LinkedHashMap<>();
        for (Map<String, ?> row : rows) {
            properties.put((String) row.get("KEY"), (String) row.get("VALUE"));
        }
        return properties;
    }

    /**
     * The clusteringColumns property, [["a"],["b"]], as the column list a,b.
     */
    protected String sanitizeClusterColumns(String clusteringColumns) {
        return clusteringColumns.replaceAll("[\\[\\]\"\\s]", "");
    }

    /**
     * Properties as 'key'='value' pairs, comma separated.
     */
    protected String getTblPropertiesString(Map<String, String> properties) {
        return properties.entrySet().stream()
                .map(entry -> "'" + entry.getKey() + "'='" + entry.getValue().replace("'", "''") + "'")
                .collect(Collectors.joining(","));
    }

    /**
     * The Storage Properties row of DESCRIBE TABLE EXTENDED, [k=v, k2=v2], as OPTIONS ('k'='v','k2'='v2');
     * empty when there are none.
     */
    protected String extractOptionsFromStorageProperties(Object storageProperties) {
        String text = storageProperties == null ? "" : storageProperties.toString().trim();
        if (text.startsWith("[") && text.endsWith("]")) {
            text = text.substring(1, text.length() - 1).trim();
        }
        if (text.isEmpty()) {
            return "";
        }
        Map<String, String> options = new LinkedHashMap<>();
        for (String option : text.split(",\\s*(?=[^=,\\s]+=)")) {
            int eq = option.indexOf('=');
            options.put(option.substring(0, eq).trim(), option.substring(eq + 1));
        }
        return "OPTIONS (" + getTblPropertiesString(options) + ")";
    }
}
