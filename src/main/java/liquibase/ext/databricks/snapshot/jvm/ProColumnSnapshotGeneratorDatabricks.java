/*
 * Snapshots Databricks columns. When a valid pro license is present, it fetches every column of a
 * schema with one information_schema query instead of handling each relation separately. The rows
 * are grouped by table name and matched to a Table or View already held by the schema or the
 * snapshot. Each column is then snapshotted through the parent generator and given remarks and an
 * ordinal position from its bulk row. Finished columns carry a "liquibase-complete" attribute,
 * which the snapshotObject override checks and clears so that a later call returns them as they
 * are. If the bulk pass finds no rows or throws, addTo falls back to the parent's handling.
 */
package liquibase.ext.databricks.snapshot.jvm;

import java.util.ArrayList;
import java.util.HashMap;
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
import liquibase.snapshot.SnapshotGenerator;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Column;
import liquibase.structure.core.Relation;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;
import liquibase.structure.core.View;

public class ProColumnSnapshotGeneratorDatabricks extends ColumnSnapshotGeneratorDatabricks {

    /**
     * These keys must match the column aliases in the bulk query's SELECT, because every row
     * lookup below reads values by those aliases.
     */
    private static final String TABLE_NAME_KEY = "TABLE_NAME";
    private static final String COLUMN_NAME_KEY = "COLUMN_NAME";
    private static final String REMARKS_KEY = "REMARKS";
    private static final String ORDINAL_POSITION_KEY = "ORDINAL_POSITION";

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // Outside Databricks, or without a valid pro license, the priority is PRIORITY_NONE, so
        // the generator this class replaces is chosen instead. Otherwise the result is the
        // parent's priority plus 100.
        if (database instanceof DatabricksDatabase) {
            if (!LicenseServiceUtils.isProLicenseValid()) {
                return PRIORITY_NONE;
            }
            return super.getPriority(objectType, database) + 100;
        }
        return PRIORITY_NONE;
    }

    @Override
    protected void addTo(DatabaseObject foundObject, DatabaseSnapshot snapshot) throws DatabaseException {
        // When the snapshot control excludes columns or the database does not support them,
        // neither the bulk path nor the parent path runs.
        if (!snapshot.getSnapshotControl().shouldInclude(Column.class) || !snapshot.getDatabase().supports(Column.class)) {
            return;
        }

        // Only Schema objects try the bulk path. Table and View objects, which addsTo also lists,
        // go straight to the parent implementation.
        if (foundObject instanceof Schema) {
            Schema schema = (Schema) foundObject;
            Scope.getCurrentScope().getLog(getClass()).info(String.format("ProColumnSnapshotGeneratorDatabricks: SCHEMA-LEVEL PROCESSING triggered for schema %s", schema.getName()));

            // On success this returns before super.addTo, so the parent does not run for this
            // schema.
            if (addAllColumnsBulkOptimized(schema, snapshot)) {
                Scope.getCurrentScope().getLog(getClass()).info(String.format("ProColumnSnapshotGeneratorDatabricks: BULK OPTIMIZATION SUCCEEDED for schema %s", schema.getName()));
                return; // Bulk optimization succeeded
            }
            Scope.getCurrentScope().getLog(getClass()).info(String.format("ProColumnSnapshotGeneratorDatabricks: Bulk optimization failed for schema %s, using fallback", schema.getName()));
        }

        // For Table/View level calls or when bulk optimization fails, use parent implementation
        super.addTo(foundObject, snapshot);
    }

    /**
     * Bulk optimization - queries ALL columns for the entire schema in one query.
     */
    private boolean addAllColumnsBulkOptimized(Schema schema, DatabaseSnapshot snapshot) {
        Database database = snapshot.getDatabase();

        try {
            final Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);

            // Get ALL columns for the ENTIRE SCHEMA in one query
            String bulkColumnQuery =
                "SELECT table_catalog as TABLE_CAT, table_schema as TABLE_SCHEM, table_name as TABLE_NAME, " +
                "column_name as COLUMN_NAME, ordinal_position as ORDINAL_POSITION, " +
                "is_nullable as IS_NULLABLE, data_type as TYPE_NAME, comment as REMARKS, " +
                "column_default as COLUMN_DEF " +
                "FROM information_schema.columns " +
                "WHERE table_catalog = ? AND table_schema = ? " +
                "ORDER BY table_name, ordinal_position";
            // A missing catalog or schema name falls back to the database default. The two names
            // bind, in this order, to the two placeholders in the query.
            String catalogName = schema.getCatalog() != null ? schema.getCatalog().getName() : database.getDefaultCatalogName();
            String schemaName = schema.getName() != null ? schema.getName() : database.getDefaultSchemaName();

            Scope.getCurrentScope().getLog(getClass()).fine(String.format("ProColumnSnapshotGeneratorDatabricks: Bulk querying ALL columns for schema %s", schema.getName()));

            // Rows come back ordered by table name and then by ordinal position, so each table's
            // rows are contiguous and in column order.
            List<Map<String, ?>> allColumns = executor.queryForList(new RawParameterizedSqlStatement(bulkColumnQuery, catalogName, schemaName));

            // An empty result returns false, and the caller then runs the parent's addTo for the
            // schema.
            if (allColumns.isEmpty()) {
                return false; // No columns found, fall back to individual processing
            }

            Scope.getCurrentScope().getLog(getClass()).fine(String.format("ProColumnSnapshotGeneratorDatabricks: Found %d total columns in schema %s, processing with bulk optimization",
                allColumns.size(), schema.getName()));

            // Group columns by table
            processAllColumnsGroupedByTable(allColumns, schema, database, snapshot);

            Scope.getCurrentScope().getLog(getClass()).fine(String.format("ProColumnSnapshotGeneratorDatabricks: Successfully processed %d columns for schema %s using bulk optimization",
                allColumns.size(), schema.getName()));

            return true;

        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass()).fine(String.format("ProColumnSnapshotGeneratorDatabricks: Bulk optimization failed for schema %s: %s",
                schema.getName(), e.getMessage()));
            return false;
        }
    }

    /**
     * Groups all columns by table and processes each table's columns.
     */
    private void processAllColumnsGroupedByTable(List<Map<String, ?>> allColumns, Schema schema, Database database, DatabaseSnapshot snapshot) throws DatabaseException {
        // Group columns by table name
        Map<String, List<Map<String, ?>>> columnsByTable = new HashMap<>();

        // Rows are appended in result order, so each list keeps ordinal order. The HashMap does
        // not keep the order of the tables themselves.
        for (Map<String, ?> columnRow : allColumns) {
            String tableName = (String) columnRow.get(TABLE_NAME_KEY);
            columnsByTable.computeIfAbsent(tableName, k -> new ArrayList<>()).add(columnRow);
        }

        // Process each table's columns sequentially
        int totalTables = columnsByTable.size();
        
        Scope.getCurrentScope().getLog(getClass()).info(String.format("ProColumnSnapshotGeneratorDatabricks: Processing columns for %d relations (tables + views) in schema %s using sequential processing",
            totalTables, schema.getName()));

        // The count covers only relations that were found. Groups with no matching relation are
        // not counted.
        int processedCount = processColumnsSequential(columnsByTable, schema, database, snapshot);

        Scope.getCurrentScope().getLog(getClass()).info(String.format("ProColumnSnapshotGeneratorDatabricks: Successfully processed columns for %d/%d relations",
            processedCount, totalTables));
    }

    /**
     * Process columns for each table individually using sequential processing.
     */
    private int processColumnsSequential(Map<String, List<Map<String, ?>>> columnsByTable, Schema schema, Database database, DatabaseSnapshot snapshot) throws DatabaseException {
        int processedTables = 0;
        int totalTables = columnsByTable.size();

        Scope.getCurrentScope().getLog(getClass()).info(String.format("ProColumnSnapshotGeneratorDatabricks: Using sequential processing for %d relations (tables + views)",
            totalTables));

        for (Map.Entry<String, List<Map<String, ?>>> entry : columnsByTable.entrySet()) {
            String tableName = entry.getKey();
            List<Map<String, ?>> tableColumns = entry.getValue();

            // Find the existing table/view object in the schema snapshot (try both tables and views)
            Relation relation = findRelationInSchema(schema, tableName, snapshot);
            // Rows whose name matches no relation are skipped, and their columns are not added
            // here.
            if (relation == null) {
                continue;
            }

            processColumnsForRelation(tableColumns, relation, database, snapshot);
            processedTables++;

            Scope.getCurrentScope().getLog(getClass()).fine(String.format("ProColumnSnapshotGeneratorDatabricks: Processed %d columns for table %s",
                tableColumns.size(), tableName));

            // Progress logging every 100 tables
            if (processedTables % 100 == 0) {
                Scope.getCurrentScope().getLog(getClass()).info(String.format("ProColumnSnapshotGeneratorDatabricks: Sequential progress - processed columns for %d/%d relations (%.1f%% complete)",
                    processedTables, totalTables, (double) processedTables * 100 / totalTables));
            }
        }
        
        return processedTables;
    }

    /**
     * Finds a Relation (table or view) in the schema by name.
     */
    private Relation findRelationInSchema(Schema schema, String tableName, DatabaseSnapshot snapshot) {
        // First try to find as Table
        for (Table obj : schema.getDatabaseObjects(Table.class)) {
            // Names are compared with String.equals, so the match is exact and case-sensitive.
            if (tableName.equals(obj.getName())) {
                return obj;
            }
        }
        
        // Then try to find as View
        for (View obj : schema.getDatabaseObjects(View.class)) {
            if (tableName.equals(obj.getName())) {
                return obj;
            }
        }

        // Look the relation up in the snapshot
        Table tableExample = new Table();
        tableExample.setName(tableName);
        tableExample.setSchema(schema);
        // snapshot.get returns the snapshotted object matching the example's name and schema, or
        // null if there is none.
        Table existingTable = snapshot.get(tableExample);
        if (existingTable != null) {
            return existingTable;
        }

        View viewExample = new View();
        viewExample.setName(tableName);
        viewExample.setSchema(schema);
        View existingView = snapshot.get(viewExample);
        if (existingView != null) {
            return existingView;
        }

        // A relation that is not in the snapshot, or that its filters leave out, takes no columns
        return null;
    }

    /**
     * Processes all columns for a specific table.
     */
    private void processColumnsForRelation(List<Map<String, ?>> columns, Relation relation, Database database, DatabaseSnapshot snapshot) throws DatabaseException {
        try {
            // Pre-populate shared SHOW CREATE TABLE data for all columns in this table
            String showCreateQuery = ColumnSnapshotGeneratorDatabricks.getShowCreateTableQuery(snapshot, createSampleColumn(relation));
            populateShowCreateTableCache(database, snapshot, relation, showCreateQuery);

            for (Map<String, ?> columnRow : columns) {
                try {
                    String columnName = (String) columnRow.get(COLUMN_NAME_KEY);

                    // Create column example
                    Column columnExample = new Column();
                    columnExample.setName(columnName);
                    columnExample.setRelation(relation);

                    // Snapshot the column through the parent generator directly
                    Column processedColumn = (Column) super.snapshotObject(columnExample, snapshot);

                    if (processedColumn != null) {
                        // Enhance with additional bulk-queried metadata
                        enhanceColumnWithBulkData(processedColumn, columnRow);

                        // Mark as fully processed to prevent fallback processing
                        processedColumn.setAttribute("liquibase-complete", true);

                        // Add column to relation
                        relation.getColumns().add(processedColumn);
                    }

                } catch (Exception e) {
                    String columnName = (String) columnRow.get(COLUMN_NAME_KEY);
                    Scope.getCurrentScope().getLog(getClass()).warning(
                        String.format("Failed to process column %s in relation %s: %s. Will fallback to individual processing.",
                            columnName, relation.getName(), e.getMessage()));
                    
                    // Log additional diagnostic info for array index errors
                    if (e.getMessage() != null && e.getMessage().contains("out of bounds")) {
                        Scope.getCurrentScope().getLog(getClass()).warning(
                            String.format("Stack trace for column %s in relation %s:", columnName, relation.getName()), e);
                    }
                }
            }
        } catch (Exception e) {
            // Errors outside the per-column catch, such as building the SHOW CREATE TABLE query,
            // are wrapped in a DatabaseException. That exception reaches
            // addAllColumnsBulkOptimized and makes the bulk pass return false.
            if (e.getMessage() != null && e.getMessage().contains("out of bounds")) {
                Scope.getCurrentScope().getLog(getClass()).warning(
                    String.format("Stack trace for relation %s processing error:", relation.getName()), e);
            }
            throw new DatabaseException(String.format("Failed to process columns for relation %s: %s", relation.getName(), e.getMessage()), e);
        }
    }

    /**
     * Populates SHOW CREATE TABLE cache for efficient processing.
     */
    private void populateShowCreateTableCache(Database database, DatabaseSnapshot snapshot, Relation relation, String showCreateQuery) {
        try {
            // An existing scratch entry skips the query, so each key is fetched at most once per
            // snapshot as long as a value was stored.
            if (snapshot.getScratchData(showCreateQuery) == null) {
                // Use standard JDBC query for SHOW CREATE TABLE
                Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
                List<Map<String, ?>> results = executor.queryForList(new RawParameterizedSqlStatement(showCreateQuery));
                if (!results.isEmpty()) {
                    // The CREATE statement is taken from the first value of the first row. An
                    // empty result or a null value leaves nothing cached, and a later call will
                    // try again.
                    Object createStatement = results.get(0).values().iterator().next();
                    if (createStatement != null) {
                        snapshot.setScratchData(showCreateQuery, createStatement.toString());
                    }
                }
            }
        } catch (Exception e) {
            // Cache failures are logged only at fine level and are not rethrown, so column
            // processing continues without the cached text.
            Scope.getCurrentScope().getLog(getClass()).fine(
                String.format("Could not populate SHOW CREATE TABLE cache for %s: %s", relation.getName(), e.getMessage()));
        }
    }

    /**
     * Enhances a column with bulk-queried metadata.
     */
    private void enhanceColumnWithBulkData(Column column, Map<String, ?> bulkData) {
        try {
            // Add any additional metadata from bulk query that Liquibase might need
            Object remarks = bulkData.get(REMARKS_KEY);
            // Bulk remarks only fill a remark the parent left null and never overwrite one.
            if (remarks != null && column.getRemarks() == null) {
                column.setRemarks(remarks.toString());
            }
            
            Object ordinal = bulkData.get(ORDINAL_POSITION_KEY);
            // A numeric ordinal always replaces the column order. A non-numeric value leaves the
            // order untouched, and intValue narrows any wider number.
            if (ordinal instanceof Number) {
                column.setOrder(((Number) ordinal).intValue());
            }
            
        } catch (Exception e) {
            // Enhancement errors are swallowed, so the column is still marked complete and added
            // even when this step fails.
            Scope.getCurrentScope().getLog(getClass()).fine(
                String.format("Could not enhance column %s with bulk data: %s", column.getName(), e.getMessage()));
        }
    }

    /**
     * Creates a sample column for getting SHOW CREATE TABLE data.
     */
    private Column createSampleColumn(Relation relation) {
        // The name "sample" matters only as part of the example. Only the relation it carries is
        // used to derive the query.
        Column sample = new Column();
        sample.setName("sample");
        sample.setRelation(relation);
        return sample;
    }

    @Override
    protected DatabaseObject snapshotObject(DatabaseObject example, DatabaseSnapshot snapshot) throws DatabaseException {
        // Check if this column was already fully processed during bulk optimization
        if (example instanceof Column) {
            Column column = (Column) example;
            // A missing attribute reads as the default false, so unmarked columns fall through to
            // the parent.
            Boolean isComplete = column.getAttribute("liquibase-complete", false);
            if (isComplete) {
                // Remove the marker to prevent interference with normal processing
                column.setAttribute("liquibase-complete", null);
                // The example object itself is returned, which is the same instance that was added
                // to the relation during the bulk pass.
                return column;
            }
        }

        // Delegate to parent for any columns that weren't processed during bulk optimization
        Scope.getCurrentScope().getLog(getClass()).fine(String.format("ProColumnSnapshotGeneratorDatabricks: Falling back to individual processing for column %s", example.getName()));
        return super.snapshotObject(example, snapshot);
    }

    @Override
    public Class<? extends DatabaseObject>[] addsTo() {
        // Schema enables the bulk path, while Table and View keep the parent's per-relation
        // handling.
        return new Class[]{Schema.class, Table.class, View.class};
    }

    @Override
    public Class<? extends SnapshotGenerator>[] replaces() {
        // Replacing the base Databricks column generator keeps both generators from running for
        // the same objects when this one is selected.
        return new Class[]{ColumnSnapshotGeneratorDatabricks.class};
    }
}
