package liquibase.ext.databricks.snapshot.jvm;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.diff.compare.DatabaseObjectComparatorFactory;
import liquibase.exception.DatabaseException;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.ext.databricks.database.DatabricksDatabase;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.SnapshotGenerator;
import liquibase.snapshot.jvm.ForeignKeySnapshotGenerator;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Column;
import liquibase.structure.core.ForeignKey;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;
import liquibase.ext.databricks.util.StringUtil;

public class ProForeignKeySnapshotGeneratorDatabricks extends ForeignKeySnapshotGeneratorDatabricks {
    
    private static final String BULK_FOREIGN_KEYS_CACHE_KEY = "ProForeignKeySnapshotGeneratorDatabricks.bulkForeignKeys";
    private static final String NO_FOREIGN_KEYS_CACHE_KEY = "ProForeignKeySnapshotGeneratorDatabricks.noForeignKeys";

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        if (database instanceof DatabricksDatabase) {
            // The +100 raises this generator above the parent's priority for Databricks. It
            // matters together with replaces(), which names the parent as the generator this one
            // supersedes.
            return super.getPriority(objectType, database) + 100;
        }
        // For other databases the generator is never chosen.
        return PRIORITY_NONE;
    }

    @Override
    protected void addTo(DatabaseObject databaseObject, DatabaseSnapshot databaseSnapshot) throws DatabaseException {
        if (!databaseSnapshot.getSnapshotControl().shouldInclude(ForeignKey.class)) {
            return;
        }
        
        if (!databaseSnapshot.getDatabase().supports(ForeignKey.class)) {
            return;
        }

        // Optimize when we're adding foreign keys to a schema (bulk operation)
        if (databaseObject instanceof Schema) {
            Schema schema = (Schema) databaseObject;
            Database database = databaseSnapshot.getDatabase();
            bulkAddForeignKeysToSchema(schema, database, databaseSnapshot);
        } else if (databaseObject instanceof Table) {
            Table table = (Table) databaseObject;
            // Check if this table is known to have no foreign keys (from bulk operation)
            @SuppressWarnings("unchecked")
            Set<String> tablesWithoutForeignKeys = (Set<String>) databaseSnapshot.getScratchData(NO_FOREIGN_KEYS_CACHE_KEY + "." + table.getSchema());
            // The caches are kept per catalog and schema and hold bare table names; a table whose
            // name appears in its schema's set has no foreign keys.
            if (tablesWithoutForeignKeys != null && tablesWithoutForeignKeys.contains(table.getName())) {
                // Table is known to have no foreign keys, skip the expensive per-table query
                return;
            }
            
            // Check if we have bulk cached data for this table
            @SuppressWarnings("unchecked")
            Map<String, Map<String, ForeignKeyData>> bulkForeignKeys = 
                (Map<String, Map<String, ForeignKeyData>>) databaseSnapshot.getScratchData(BULK_FOREIGN_KEYS_CACHE_KEY + "." + table.getSchema());
            
            // Without a bulk cache the table was reached before its schema was bulk-processed (a
            // failed bulk query caches an empty map), so it takes the per-table JDBC lookup.
            if (bulkForeignKeys == null) {
                Scope.getCurrentScope().getLog(getClass()).fine(String.format(
                    "ProForeignKeySnapshotGeneratorDatabricks: No bulk cache found, falling back to JDBC for table %s",
                    table.getName()));
                super.addTo(databaseObject, databaseSnapshot);
                return;
            }
            
            // Only tables that appeared in the bulk result are keys here. Any other table, for
            // example one created after the bulk query ran, takes the per-table path through the
            // parent class.
            if (bulkForeignKeys.containsKey(table.getName())) {
                // Use bulk cached data
                Map<String, ForeignKeyData> tableForeignKeys = bulkForeignKeys.get(table.getName());
                for (ForeignKeyData fkData : tableForeignKeys.values()) {
                    // The cached ForeignKey objects are the same instances already attached in
                    // bulkAddForeignKeysToSchema, so a table that has one keeps it once, and system
                    // objects stay out as they do there. The table set here is the one passed in,
                    // not the one found during the bulk pass.
                    if (databaseSnapshot.getDatabase().isSystemObject(fkData.foreignKey)) {
                        continue;
                    }
                    ForeignKey fk = fkData.foreignKey.setForeignKeyTable(table);
                    if (!table.getOutgoingForeignKeys().contains(fk)) {
                        table.getOutgoingForeignKeys().add(fk);
                    }
                    table.getSchema().addDatabaseObject(fk);
                }
                Scope.getCurrentScope().getLog(getClass()).fine(String.format(
                    "ProForeignKeySnapshotGeneratorDatabricks: Added %d cached foreign keys to table %s",
                    tableForeignKeys.size(), table.getName()));
            } else {
                // Fall back to original implementation for this specific table
                Scope.getCurrentScope().getLog(getClass()).fine(String.format(
                    "ProForeignKeySnapshotGeneratorDatabricks: No cached data for table %s, falling back to JDBC",
                    table.getName()));
                super.addTo(databaseObject, databaseSnapshot);
            }
        } else {
            // For other database objects, fall back to the original implementation
            super.addTo(databaseObject, databaseSnapshot);
        }
    }

    /**
     * Bulk retrieves all foreign keys for a schema using Unity Catalog information_schema.
     * This is much more efficient than querying foreign keys per table.
     */
    private void bulkAddForeignKeysToSchema(Schema schema, Database database, DatabaseSnapshot snapshot)
            throws DatabaseException {
        
        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
        
        // Query all foreign keys for the entire schema in one go
        String bulkForeignKeyQuery =
            "SELECT " +
            "    fk_tc.constraint_name as FK_CONSTRAINT_NAME, " +
            "    fk_tc.table_name as FK_TABLE_NAME, " +
            "    fk_ccu.column_name as FK_COLUMN_NAME, " +
            "    pk_tc.table_name as PK_TABLE_NAME, " +
            "    pk_ccu.column_name as PK_COLUMN_NAME, " +
            "    fk_tc.table_catalog as FK_TABLE_CATALOG, " +
            "    fk_tc.table_schema as FK_TABLE_SCHEMA, " +
            "    pk_tc.table_catalog as PK_TABLE_CATALOG, " +
            "    pk_tc.table_schema as PK_TABLE_SCHEMA " +
            "FROM system.information_schema.table_constraints fk_tc " +
            "JOIN system.information_schema.key_column_usage fk_ccu " +
            "    ON fk_tc.constraint_catalog = fk_ccu.constraint_catalog " +
            "    AND fk_tc.constraint_schema = fk_ccu.constraint_schema " +
            "    AND fk_tc.constraint_name = fk_ccu.constraint_name " +
            "JOIN system.information_schema.referential_constraints rc " +
            "    ON fk_tc.constraint_catalog = rc.constraint_catalog " +
            "    AND fk_tc.constraint_schema = rc.constraint_schema " +
            "    AND fk_tc.constraint_name = rc.constraint_name " +
            "JOIN system.information_schema.table_constraints pk_tc " +
            "    ON rc.unique_constraint_catalog = pk_tc.constraint_catalog " +
            "    AND rc.unique_constraint_schema = pk_tc.constraint_schema " +
            "    AND rc.unique_constraint_name = pk_tc.constraint_name " +
            "JOIN system.information_schema.key_column_usage pk_ccu " +
            "    ON pk_tc.constraint_catalog = pk_ccu.constraint_catalog " +
            "    AND pk_tc.constraint_schema = pk_ccu.constraint_schema " +
            "    AND pk_tc.constraint_name = pk_ccu.constraint_name " +
            "    AND pk_ccu.ordinal_position = fk_ccu.position_in_unique_constraint " +
            "WHERE fk_tc.constraint_type = 'FOREIGN KEY' " +
            "    AND fk_tc.table_schema = ? " +
            "    AND fk_tc.table_catalog = ? " +
            "ORDER BY fk_tc.table_name, fk_tc.constraint_name, fk_ccu.ordinal_position";

        Scope.getCurrentScope().getLog(getClass()).info(String.format(
            "ProForeignKeySnapshotGeneratorDatabricks: Bulk querying foreign keys for schema %s.%s",
            schema.getCatalogName(), schema.getName()
        ));
        
        Scope.getCurrentScope().getLog(getClass()).fine(String.format(
            "ProForeignKeySnapshotGeneratorDatabricks: FK Query: %s", bulkForeignKeyQuery));

        long startTime = System.nanoTime();
        List<Map<String, ?>> foreignKeyRows;
        
        try {
            // The parameters bind in the order of the placeholders in the query: schema name
            // first, then catalog name.
            foreignKeyRows = executor.queryForList(new RawParameterizedSqlStatement(bulkForeignKeyQuery,
                    schema.getName(), schema.getCatalogName()));
        } catch (Exception e) {
            // The workspace may not support the information_schema constraint views
            // or foreign key relationships in general
            Scope.getCurrentScope().getLog(getClass()).warning(String.format(
                "ProForeignKeySnapshotGeneratorDatabricks: Bulk foreign key query failed: %s. Foreign keys may not be supported in this workspace.",
                e.getMessage()));
            
            // Cache empty result to avoid future attempts
            snapshot.setScratchData(BULK_FOREIGN_KEYS_CACHE_KEY + "." + schema, new HashMap<String, Map<String, ForeignKeyData>>());
            // Cache all tables as having no foreign keys for this schema
            snapshot.setScratchData(NO_FOREIGN_KEYS_CACHE_KEY + "." + schema, getAllTableNamesInSchema(schema, database));
            return;
        }
        
        long endTime = System.nanoTime();
        StringUtil.printTimingMessage(startTime, endTime, bulkForeignKeyQuery, ProForeignKeySnapshotGeneratorDatabricks.class);

        if (foreignKeyRows.isEmpty()) {
            Scope.getCurrentScope().getLog(getClass()).fine("No foreign keys found in schema");
            // Cache empty result and mark all tables as having no foreign keys
            snapshot.setScratchData(BULK_FOREIGN_KEYS_CACHE_KEY + "." + schema, new HashMap<String, Map<String, ForeignKeyData>>());
            // The bulk map is cached as empty rather than left null. A null map would send every
            // later table visit to the parent lookup, while an empty map lets only a table missing
            // from the negative set fall back to it.
            snapshot.setScratchData(NO_FOREIGN_KEYS_CACHE_KEY + "." + schema, getAllTableNamesInSchema(schema, database));
            return;
        }

        Scope.getCurrentScope().getLog(getClass()).info(String.format(
            "ProForeignKeySnapshotGeneratorDatabricks: Found %d foreign key column entries, processing with bulk optimization",
            foreignKeyRows.size()));

        // Group foreign keys by table name for efficient processing
        Map<String, Map<String, ForeignKeyData>> foreignKeysByTable = groupForeignKeyData(foreignKeyRows);
        
        // Process the foreign keys for each table in the schema
        int processedTables = 0;
        // This count includes tables that have foreign key rows but are not yet in the schema's
        // object list. Those are skipped, so processedTables can end up below totalTables.
        int totalTables = foreignKeysByTable.size();
        
        for (Map.Entry<String, Map<String, ForeignKeyData>> tableEntry : foreignKeysByTable.entrySet()) {
            String tableName = tableEntry.getKey();
            
            try {
                // Find the table object in the schema
                Table table = null;
                // This is a linear scan per table with foreign keys, so the cost grows with the
                // table count times the number of tables that have foreign keys. Tables must
                // already be in the schema for their keys to attach here.
                for (Table obj : schema.getDatabaseObjects(Table.class)) {
                    if (tableName.equals(obj.getName())) {
                        table = obj;
                        break;
                    }
                }
                
                if (table != null) {
                    // Add foreign keys to the table
                    for (ForeignKeyData fkData : tableEntry.getValue().values()) {
                        // System objects are dropped here; they stay in foreignKeysByTable, and the
                        // per-table visit through the cache path drops them too.
                        if (!database.isSystemObject(fkData.foreignKey)) {
                            table.getOutgoingForeignKeys().add(fkData.foreignKey.setForeignKeyTable(table));
                            schema.addDatabaseObject(fkData.foreignKey);
                        }
                    }
                    
                    processedTables++;
                    
                    // Log progress for large schemas
                    if (processedTables % 50 == 0) {
                        Scope.getCurrentScope().getLog(getClass()).info(String.format(
                            "ProForeignKeySnapshotGeneratorDatabricks: Progress - processed foreign keys for %d/%d tables",
                            processedTables, totalTables));
                    }
                }
            } catch (Exception e) {
                // Log and continue - don't fail the entire snapshot for one table
                Scope.getCurrentScope().getLog(getClass()).warning(String.format(
                    "Failed to process foreign keys for table %s: %s", tableName, e.getMessage()));
            }
        }
        
        // Cache the bulk results for individual table lookups
        snapshot.setScratchData(BULK_FOREIGN_KEYS_CACHE_KEY + "." + schema, foreignKeysByTable);
        
        // Determine which tables have no foreign keys by getting all table names in schema
        Set<String> tablesWithForeignKeys = foreignKeysByTable.keySet();
        // This takes a second query. If it fails, the result is an empty set, so no table is
        // negatively cached and the bulk map alone decides per-table behaviour.
        Set<String> allTablesInSchema = getAllTableNamesInSchema(schema, database);
        
        Scope.getCurrentScope().getLog(getClass()).fine(String.format(
            "ProForeignKeySnapshotGeneratorDatabricks: Tables with FKs: %s, All tables: %s",
            tablesWithForeignKeys, allTablesInSchema));
        
        // Cache tables that have no foreign keys to avoid per-table queries
        Set<String> tablesWithoutForeignKeys = new HashSet<>(allTablesInSchema);
        // The negative set holds all tables minus those with at least one foreign key row.
        // Example: five tables, of which two have foreign keys, leaves three names cached as
        // having none.
        tablesWithoutForeignKeys.removeAll(tablesWithForeignKeys);
        snapshot.setScratchData(NO_FOREIGN_KEYS_CACHE_KEY + "." + schema, tablesWithoutForeignKeys);
        
        Scope.getCurrentScope().getLog(getClass()).info(String.format(
            "ProForeignKeySnapshotGeneratorDatabricks: Successfully processed foreign keys for %d/%d tables using Unity Catalog bulk optimization. %d tables have no foreign keys (cached).",
            processedTables, totalTables, tablesWithoutForeignKeys.size()));
    }
    
    /**
     * Groups the flat foreign key query results by table and constraint for efficient processing.
     * Returns a map of table name containing a map of constraint name to foreign key data.
     */
    private Map<String, Map<String, ForeignKeyData>> groupForeignKeyData(List<Map<String, ?>> foreignKeyRows) {
        Map<String, Map<String, ForeignKeyData>> result = new HashMap<>();
        
        for (Map<String, ?> row : foreignKeyRows) {
            String fkTableName = (String) row.get("FK_TABLE_NAME");
            String fkConstraintName = (String) row.get("FK_CONSTRAINT_NAME");
            String fkColumnName = (String) row.get("FK_COLUMN_NAME");
            String pkTableName = (String) row.get("PK_TABLE_NAME");
            String pkColumnName = (String) row.get("PK_COLUMN_NAME");
            
            // Rows missing the table, constraint or foreign key column name are dropped. A null
            // primary key column still adds the foreign key column, so the two column lists can
            // differ in length.
            if (fkTableName != null && fkConstraintName != null && fkColumnName != null) {
                // Get or create table entry
                Map<String, ForeignKeyData> tableConstraints = result.computeIfAbsent(fkTableName, k -> new HashMap<>());
                
                // Get or create constraint entry
                ForeignKeyData fkData = tableConstraints.get(fkConstraintName);
                // The referenced table is taken from the first row of each constraint, with its
                // catalog and schema.
                if (fkData == null) {
                    fkData = new ForeignKeyData();
                    fkData.foreignKey = new ForeignKey().setName(fkConstraintName);
                    
                    // Set the primary key table reference
                    if (pkTableName != null) {
                        Table referencedTable = new Table((String) row.get("PK_TABLE_CATALOG"), (String) row.get("PK_TABLE_SCHEMA"), pkTableName);
                        fkData.foreignKey.setPrimaryKeyTable(referencedTable);
                    }
                    
                    tableConstraints.put(fkConstraintName, fkData);
                }
                
                // Add column mapping. The joins give a row for each foreign key column in key
                // order, paired with the column it references, so each column is added once.
                if (fkData.foreignKey.getForeignKeyColumns().stream().noneMatch(c -> c.getName().equals(fkColumnName))) {
                    fkData.foreignKey.addForeignKeyColumn(new Column(fkColumnName));
                }
                
                if (pkColumnName != null && fkData.foreignKey.getPrimaryKeyColumns().stream().noneMatch(c -> c.getName().equals(pkColumnName))) {
                    Column pkColumn = new Column(pkColumnName);
                    fkData.foreignKey.addPrimaryKeyColumn(pkColumn);
                }
            }
        }
        
        return result;
    }
    
    /**
     * Internal class to hold foreign key data during processing
     */
    private static class ForeignKeyData {
        ForeignKey foreignKey;
    }
    
    @Override
    protected DatabaseObject snapshotObject(DatabaseObject example, DatabaseSnapshot snapshot)
            throws DatabaseException {
        // Individual foreign key objects are delegated to the parent implementation
        Scope.getCurrentScope().getLog(getClass()).fine(String.format(
            "ProForeignKeySnapshotGeneratorDatabricks: Falling back to individual snapshot for foreign key %s", 
            example.getName()));
        DatabaseObject foreignKey = super.snapshotObject(example, snapshot);
        if (foreignKey == null && example instanceof ForeignKey) {
            // The parent answers null for a key the snapshot already holds. A bulk-built key whose
            // columns came in another order is still that key, and its table keeps it.
            for (ForeignKey found : snapshot.get(ForeignKey.class)) {
                if (found.getName().equalsIgnoreCase(example.getName()) && DatabaseObjectComparatorFactory.getInstance().isSameObject(
                        found.getForeignKeyTable(), ((ForeignKey) example).getForeignKeyTable(), snapshot.getSchemaComparisons(), snapshot.getDatabase())) {
                    return found;
                }
            }
        }
        return foreignKey;
    }
    
    /**
     * Gets all table names in a schema for negative caching purposes.
     * Uses a targeted query to get table names without full metadata.
     * Only base and managed tables are included.
     */
    private Set<String> getAllTableNamesInSchema(Schema schema, Database database) 
            throws DatabaseException {
        
        Set<String> tableNames = new HashSet<>();
        
        try {
            // Query to get just table names from the current schema - much faster than full snapshot
            Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
            String tableNamesQuery =
                "SELECT table_name FROM system.information_schema.tables WHERE table_schema = ? AND table_catalog = ? AND table_type IN ('BASE TABLE', 'MANAGED') ORDER BY table_name";
            
            Scope.getCurrentScope().getLog(getClass()).fine(String.format(
                "ProForeignKeySnapshotGeneratorDatabricks: Table enumeration query: %s", tableNamesQuery));
            
            List<Map<String, ?>> tableRows = executor.queryForList(new RawParameterizedSqlStatement(tableNamesQuery,
                    schema.getName(), schema.getCatalogName()));
            
            for (Map<String, ?> row : tableRows) {
                // The column is read under the upper-case key TABLE_NAME, although the query
                // selects table_name. The match depends on how the executor names the keys of each
                // row.
                String tableName = (String) row.get("TABLE_NAME");
                if (tableName != null) {
                    tableNames.add(tableName);
                }
            }
            
            Scope.getCurrentScope().getLog(getClass()).fine(String.format(
                "ProForeignKeySnapshotGeneratorDatabricks: Found %d tables in schema %s.%s for negative caching",
                tableNames.size(), schema.getCatalogName(), schema.getName()));
                
        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass()).warning(String.format(
                "Failed to get table names for negative caching: %s. Falling back to no negative caching.", e.getMessage()));
        }
        
        return tableNames;
    }

    @Override
    public Class<? extends DatabaseObject>[] addsTo() {
        // Schema is listed so the bulk pass can run. Table is listed so each table's visit can be
        // served from the caches.
        return new Class[] { Schema.class, Table.class };
    }

    @Override
    public Class<? extends SnapshotGenerator>[] replaces() {
        return new Class[] { ForeignKeySnapshotGeneratorDatabricks.class, ForeignKeySnapshotGenerator.class };
    }
}
