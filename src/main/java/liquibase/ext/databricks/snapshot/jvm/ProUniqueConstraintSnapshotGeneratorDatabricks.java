package liquibase.ext.databricks.snapshot.jvm;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.ext.databricks.database.DatabricksDatabase;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.SnapshotGenerator;
import liquibase.snapshot.jvm.UniqueConstraintSnapshotGenerator;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Column;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;
import liquibase.structure.core.UniqueConstraint;
import liquibase.ext.databricks.util.StringUtil;

/**
 * Optimized Pro version of unique constraint snapshot generator for Databricks.
 * This generator uses bulk queries to fetch all unique constraints for many tables at once,
 * reducing the number of JDBC calls from N queries (per table) to 1 query (per schema).
 *
 * <p>Performance Improvement:</p>
 * <ul>
 *   <li>Before: N JDBC calls for N tables (one per table)</li>
 *   <li>After: 1 JDBC call for N tables (one per schema)</li>
 * </ul>
 *
 *
 * <p>The generator uses a multi-level caching strategy:</p>
 * <ul>
 *   <li>BULK_UNIQUE_CONSTRAINTS_CACHE_KEY: Tables that HAVE unique constraints with their constraint data</li>
 *   <li>NO_UNIQUE_CONSTRAINTS_CACHE_KEY: Tables that DON'T have unique constraints (empty results)</li>
 *   <li>NO_BULK_CACHE_MESSAGE_LOGGED_KEY: Prevents duplicate no-bulk-cache messages</li>
 * </ul>
 *
 * <p><strong>Unity Catalog Note:</strong> This generator uses Databricks Unity Catalog information_schema
 * views to query all unique constraints for a schema in a single query.</p>
 *
 *
 */
public class ProUniqueConstraintSnapshotGeneratorDatabricks extends UniqueConstraintSnapshotGeneratorDatabricks {

    private static final String BULK_UNIQUE_CONSTRAINTS_CACHE_KEY = "ProUniqueConstraintSnapshotGeneratorDatabricks.bulkUniqueConstraints";
    private static final String NO_UNIQUE_CONSTRAINTS_CACHE_KEY = "ProUniqueConstraintSnapshotGeneratorDatabricks.noUniqueConstraints";
    private static final String NO_BULK_CACHE_MESSAGE_LOGGED_KEY = "ProUniqueConstraintSnapshotGeneratorDatabricks.noBulkCacheMessageLogged";

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        // Non-Databricks databases get PRIORITY_NONE, so this generator is never chosen for them.
        if (database instanceof DatabricksDatabase) {
            // Return a higher priority than the base class to ensure Pro version is used
            return super.getPriority(objectType, database) + 100;
        }
        return PRIORITY_NONE;
    }

    @Override
    protected void addTo(DatabaseObject databaseObject, DatabaseSnapshot databaseSnapshot) throws DatabaseException {
        if (!databaseSnapshot.getSnapshotControl().shouldInclude(UniqueConstraint.class)) {
            return;
        }

        if (!databaseSnapshot.getDatabase().supports(UniqueConstraint.class)) {
            return;
        }

        // Check if unique constraint feature is enabled in this workspace
        if (!isUniqueConstraintFeatureEnabled(databaseSnapshot.getDatabase())) {
            Scope.getCurrentScope().getLog(getClass()).fine(
                "ProUniqueConstraintSnapshotGeneratorDatabricks: Unique constraint feature disabled in workspace, skipping snapshot"
            );
            return;
        }

        // Use bulk approach when snapshotting a Schema
        if (databaseObject instanceof Schema) {
            Schema schema = (Schema) databaseObject;
            Database database = databaseSnapshot.getDatabase();

            // Perform bulk snapshot of all unique constraints for the schema
            bulkAddUniqueConstraintsToSchema(schema, database, databaseSnapshot);
            return;
        }

        // For table objects, check if we have cached bulk unique constraints data
        if (databaseObject instanceof Table) {
            Table table = (Table) databaseObject;

            // Check negative cache first (tables known to not have unique constraints)
            @SuppressWarnings("unchecked")
            Set<String> tablesWithoutUniqueConstraints = (Set<String>) databaseSnapshot.getScratchData(NO_UNIQUE_CONSTRAINTS_CACHE_KEY + "." + table.getSchema());
            // The caches are kept per catalog and schema and hold bare table names, so a table
            // with the same name in another schema does not match them.
            if (tablesWithoutUniqueConstraints != null && tablesWithoutUniqueConstraints.contains(table.getName())) {
                return; // Already known to have no unique constraints
            }

            @SuppressWarnings("unchecked")
            Map<String, Map<String, UniqueConstraintData>> bulkUniqueConstraints =
                (Map<String, Map<String, UniqueConstraintData>>) databaseSnapshot.getScratchData(BULK_UNIQUE_CONSTRAINTS_CACHE_KEY + "." + table.getSchema());

            // A null cache means no Schema pass has run yet for this table's schema (an empty
            // schema query caches an empty map), so the table takes the per-table lookup.
            if (bulkUniqueConstraints == null) {
                if (databaseSnapshot.getScratchData(NO_BULK_CACHE_MESSAGE_LOGGED_KEY) == null) {
                    // The flag is set before logging so the message appears once per snapshot
                    // rather than once per table.
                    databaseSnapshot.setScratchData(NO_BULK_CACHE_MESSAGE_LOGGED_KEY, true);
                    Scope.getCurrentScope().getLog(getClass()).fine(
                        "ProUniqueConstraintSnapshotGeneratorDatabricks: No bulk cache found, falling back to JDBC calls for tables outside a bulk-processed schema"
                    );
                }
                super.addTo(databaseObject, databaseSnapshot);
                return;
            }

            // Check if we have bulk-fetched unique constraints for this table
            if (bulkUniqueConstraints.containsKey(table.getName())) {
                Map<String, UniqueConstraintData> tableConstraints = bulkUniqueConstraints.get(table.getName());

                // Add cached unique constraint data to this table
                for (UniqueConstraintData ucData : tableConstraints.values()) {
                    // The same UniqueConstraint instance that the Schema pass attached is
                    // re-targeted to this Table of the same schema; the table keeps it once, and
                    // system objects stay out as they do there.
                    if (databaseSnapshot.getDatabase().isSystemObject(ucData.uniqueConstraint)) {
                        continue;
                    }
                    UniqueConstraint uc = ucData.uniqueConstraint.setTable(table);
                    if (!table.getUniqueConstraints().contains(uc)) {
                        table.getUniqueConstraints().add(uc);
                    }

                    // Also add to schema's database objects for proper snapshot registration
                    table.getSchema().addDatabaseObject(uc);
                }

                Scope.getCurrentScope().getLog(getClass()).fine(
                    String.format("ProUniqueConstraintSnapshotGeneratorDatabricks: Added %d cached unique constraints to table %s",
                                  tableConstraints.size(), table.getName())
                );
                return;
            } else {
                // Table is neither in the bulk cache nor in the negative cache, so query it individually
                Scope.getCurrentScope().getLog(getClass()).fine(
                    String.format("ProUniqueConstraintSnapshotGeneratorDatabricks: No cached data for table %s, falling back to JDBC", table.getName())
                );
                // Fall through to call parent implementation for non-optimized fallback
            }
        }

        // Fall back to parent implementation for other cases
        super.addTo(databaseObject, databaseSnapshot);
    }

    /**
     * Performs the bulk unique constraint snapshot for an entire schema.
     * This is the core optimization that reduces JDBC calls from N (per table) to 1 (per schema).
     *
     * @param schema The Schema object to snapshot unique constraints for
     * @param database The database connection
     * @param snapshot The current database snapshot
     * @throws DatabaseException if there's an error querying unique constraint information
     */
    private void bulkAddUniqueConstraintsToSchema(Schema schema, Database database, DatabaseSnapshot snapshot) throws DatabaseException {
        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);

        // Query all unique constraints for all tables in the specified schema using Unity Catalog information_schema
        String bulkUniqueConstraintQuery =
            "SELECT " +
            "    tc.constraint_name as CONSTRAINT_NAME, " +
            "    tc.table_name as TABLE_NAME, " +
            "    ccu.column_name as COLUMN_NAME, " +
            "    tc.table_catalog as TABLE_CATALOG, " +
            "    tc.table_schema as TABLE_SCHEMA " +
            "FROM system.information_schema.table_constraints tc " +
            "JOIN system.information_schema.key_column_usage ccu " +
            "    ON tc.constraint_catalog = ccu.constraint_catalog " +
            "    AND tc.constraint_schema = ccu.constraint_schema " +
            "    AND tc.constraint_name = ccu.constraint_name " +
            "WHERE tc.constraint_type = 'UNIQUE' " +
            "    AND tc.table_schema = ? " +
            "    AND tc.table_catalog = ? " +
            "ORDER BY tc.table_name, tc.constraint_name, ccu.ordinal_position";

        Scope.getCurrentScope().getLog(getClass()).info(
            String.format("ProUniqueConstraintSnapshotGeneratorDatabricks: Bulk querying unique constraints for schema %s.%s",
                          schema.getCatalogName(), schema.getName())
        );

        // Log timing for debugging purposes
        long startTime = System.nanoTime();
        // Binding order matters: the first placeholder is table_schema and the second is
        // table_catalog, so the schema name comes before the catalog name. Only the schema
        // object's name and catalog name scope the query, so every table in that catalog.schema is
        // covered by a single round trip.
        List<Map<String, ?>> uniqueConstraintRows = executor.queryForList(
            new RawParameterizedSqlStatement(bulkUniqueConstraintQuery, schema.getName(), schema.getCatalogName()));
        long endTime = System.nanoTime();

        StringUtil.printTimingMessage(startTime, endTime, bulkUniqueConstraintQuery, ProUniqueConstraintSnapshotGeneratorDatabricks.class);

        if (uniqueConstraintRows.isEmpty()) {
            Scope.getCurrentScope().getLog(getClass()).fine("No unique constraints found in schema");
            snapshot.setScratchData(BULK_UNIQUE_CONSTRAINTS_CACHE_KEY + "." + schema, new HashMap<String, Map<String, UniqueConstraintData>>());
            snapshot.setScratchData(NO_UNIQUE_CONSTRAINTS_CACHE_KEY + "." + schema, getAllTableNamesInSchema(schema, database));
            return;
        }

        Scope.getCurrentScope().getLog(getClass()).info(
            String.format("ProUniqueConstraintSnapshotGeneratorDatabricks: Found %d unique constraint column entries, processing with bulk optimization", uniqueConstraintRows.size())
        );

        // Group unique constraint columns by table and constraint
        Map<String, Map<String, UniqueConstraintData>> constraintsByTable = groupUniqueConstraintData(uniqueConstraintRows);
        int processedTables = 0;
        // This total counts grouped tables, including any that are not found in the schema object,
        // so processedTables can end up lower than it.
        int totalTables = constraintsByTable.size();

        // Process each table's unique constraints
        for (Map.Entry<String, Map<String, UniqueConstraintData>> tableEntry : constraintsByTable.entrySet()) {
            String tableName = tableEntry.getKey();

            try {
                // Find the table object in the schema
                Table table = null;
                // This is a linear scan over the schema's tables for each constrained table, so
                // the cost is proportional to constrained tables times all tables. A table not yet
                // present in the schema object is skipped silently and is not counted in
                // processedTables.
                for (Table obj : schema.getDatabaseObjects(Table.class)) {
                    if (tableName.equals(obj.getName())) {
                        table = obj;
                        break;
                    }
                }

                if (table != null) {
                    // Process unique constraint data for this table
                    for (UniqueConstraintData ucData : tableEntry.getValue().values()) {
                        // System objects stay out here and on the cache path in addTo alike.
                        if (!database.isSystemObject(ucData.uniqueConstraint)) {
                            table.getUniqueConstraints().add(ucData.uniqueConstraint.setTable(table));

                            // Also add to schema's database objects for proper snapshot registration
                            schema.addDatabaseObject(ucData.uniqueConstraint);
                        }
                    }

                    processedTables++;

                    // Log progress for large schemas
                    if (processedTables % 50 == 0) {
                        Scope.getCurrentScope().getLog(getClass()).info(
                            String.format("ProUniqueConstraintSnapshotGeneratorDatabricks: Progress - processed unique constraints for %d/%d tables",
                                          processedTables, totalTables)
                        );
                    }
                }
            } catch (Exception e) {
                Scope.getCurrentScope().getLog(getClass()).warning(
                    String.format("Failed to process unique constraints for table %s: %s", tableName, e.getMessage())
                );
                // Continue processing other tables rather than failing the entire schema
            }
        }

        // Store the grouped unique constraint data in scratch data for use in addTo() method
        snapshot.setScratchData(BULK_UNIQUE_CONSTRAINTS_CACHE_KEY + "." + schema, constraintsByTable);

        // Build negative cache: find all tables in schema that are NOT in constraintsByTable
        Set<String> tablesWithUniqueConstraints = constraintsByTable.keySet();
        // If this lookup fails it yields an empty set. The negative cache is then empty and every
        // table not in the bulk map falls back to the parent's per-table query.
        Set<String> allTablesInSchema = getAllTableNamesInSchema(schema, database);
        // The list is copied before removeAll, so the bulk map's key set is left untouched. Tables
        // with constraints that were skipped as system objects stay out of the negative set.
        Set<String> tablesWithoutUniqueConstraints = new HashSet<>(allTablesInSchema);
        tablesWithoutUniqueConstraints.removeAll(tablesWithUniqueConstraints);
        snapshot.setScratchData(NO_UNIQUE_CONSTRAINTS_CACHE_KEY + "." + schema, tablesWithoutUniqueConstraints);

        Scope.getCurrentScope().getLog(getClass()).info(
            String.format("ProUniqueConstraintSnapshotGeneratorDatabricks: Successfully processed unique constraints for %d/%d tables using Unity Catalog bulk optimization. %d tables have no unique constraints (cached).",
                          processedTables, totalTables, tablesWithoutUniqueConstraints.size())
        );
    }

    /**
     * Groups the flat result set of unique constraint column data by table and constraint.
     * This transforms the SQL result rows into a structured format for efficient processing.
     */
    private Map<String, Map<String, UniqueConstraintData>> groupUniqueConstraintData(List<Map<String, ?>> constraintRows) {
        Map<String, Map<String, UniqueConstraintData>> result = new HashMap<>();

        for (Map<String, ?> row : constraintRows) {
            String tableName = (String) row.get("TABLE_NAME");
            String constraintName = (String) row.get("CONSTRAINT_NAME");
            String columnName = (String) row.get("COLUMN_NAME");

            // A row missing any of the three keys is dropped without being counted. A constraint
            // whose rows are all dropped never appears in the result, so its table is treated as
            // having no unique constraints.
            if (tableName == null || constraintName == null || columnName == null) {
                continue; // Skip invalid rows
            }

            // Get or create table constraints map
            Map<String, UniqueConstraintData> tableConstraints =
                result.computeIfAbsent(tableName, k -> new HashMap<>());

            // Get or create unique constraint data
            UniqueConstraintData ucData = tableConstraints.get(constraintName);
            if (ucData == null) {
                ucData = new UniqueConstraintData();
                ucData.uniqueConstraint = new UniqueConstraint().setName(constraintName);
                tableConstraints.put(constraintName, ucData);
            }

            // Add column to constraint at the next sequential position
            Column column = new Column(columnName);
            // The position used is the current column count, so columns are appended in row order.
            // The query sorts by table name, constraint name and ordinal position, so the columns
            // within a constraint keep their declared key order.
            ucData.uniqueConstraint.addColumn(ucData.uniqueConstraint.getColumns().size(), column);
        }

        return result;
    }

    /**
     * Test if unique constraint feature is enabled in this Databricks workspace.
     * Uses a simple query to check for unique constraints in the workspace.
     */
    private boolean isUniqueConstraintFeatureEnabled(Database database) {
        try {
            Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);

            // Try a simple test query on Unity Catalog's information_schema
            String testQuery = "SELECT 1 FROM information_schema.table_constraints " +
                              "WHERE constraint_type = 'UNIQUE' " +
                              "LIMIT 1";

            // If this succeeds, unique constraint feature is enabled
            executor.queryForList(new RawParameterizedSqlStatement(testQuery));
            // Success means only that the query executed. An empty result still counts as enabled.
            return true;

        } catch (Exception e) {
            // If the query fails, unique constraint feature is likely disabled
            Scope.getCurrentScope().getLog(getClass()).fine(
                String.format("Unique constraint feature check failed: %s", e.getMessage())
            );
            // Any exception, including a connection error, disables unique constraint snapshotting
            // for this call without rethrowing.
            return false;
        }
    }

    /**
     * Data structure to hold unique constraint information during bulk processing.
     */
    private static class UniqueConstraintData {
        UniqueConstraint uniqueConstraint;
    }

    /**
     * Override snapshotObject to provide Pro-specific behavior if needed.
     * This is called when individual unique constraint objects are requested.
     */
    @Override
    protected DatabaseObject snapshotObject(DatabaseObject example, DatabaseSnapshot snapshot) throws DatabaseException {
        // For individual unique constraint snapshots, fall back to parent implementation
        Scope.getCurrentScope().getLog(getClass()).fine(
            String.format("ProUniqueConstraintSnapshotGeneratorDatabricks: Falling back to individual snapshot for unique constraint %s", example.getName())
        );
        // Lookup of an individual constraint does not use the bulk caches.
        return super.snapshotObject(example, snapshot);
    }

    @Override
    public Class<? extends DatabaseObject>[] addsTo() {
        // Schema must be included so addTo runs at schema level and fills the caches that the
        // Table calls then read.
        return new Class[] {Schema.class, Table.class};
    }

    /**
     * Gets all table names in the specified schema for negative caching.
     * This method queries Unity Catalog to get all table names in the schema.
     */
    private Set<String> getAllTableNamesInSchema(Schema schema, Database database) throws DatabaseException {
        Set<String> tableNames = new HashSet<>();

        try {
            Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);

            // Query to get all table names in the schema using Unity Catalog system tables
            String tableNamesQuery =
                "SELECT table_name FROM system.information_schema.tables " +
                "WHERE table_schema = ? AND table_catalog = ? " +
                "AND table_type IN ('BASE TABLE', 'MANAGED') " +
                "ORDER BY table_name";

            List<Map<String, ?>> tableRows = executor.queryForList(
                new RawParameterizedSqlStatement(tableNamesQuery, schema.getName(), schema.getCatalogName()));

            for (Map<String, ?> row : tableRows) {
                // The executor keys each row by the upper-case column label.
                String tableName = (String) row.get("TABLE_NAME");
                if (tableName != null) {
                    tableNames.add(tableName);
                }
            }

            Scope.getCurrentScope().getLog(getClass()).fine(
                String.format("ProUniqueConstraintSnapshotGeneratorDatabricks: Found %d tables in schema %s.%s for negative caching",
                              tableNames.size(), schema.getCatalogName(), schema.getName())
            );

        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass()).warning(
                String.format("Failed to get table names for negative caching: %s. Falling back to no negative caching.", e.getMessage())
            );
            // Return empty set - this will disable negative caching for this schema but won't break functionality
        }

        return tableNames;
    }

    @Override
    public Class<? extends SnapshotGenerator>[] replaces() {
        // Both the Databricks generator and the core generator are replaced, so only this one runs
        // for unique constraints.
        return new Class[] {UniqueConstraintSnapshotGeneratorDatabricks.class, UniqueConstraintSnapshotGenerator.class};
    }
}
