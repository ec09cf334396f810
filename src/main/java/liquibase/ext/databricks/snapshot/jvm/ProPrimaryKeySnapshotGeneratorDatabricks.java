package liquibase.ext.databricks.snapshot.jvm;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.ext.databricks.database.DatabricksDatabase;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.InvalidExampleException;
import liquibase.snapshot.SnapshotGenerator;
import liquibase.snapshot.jvm.PrimaryKeySnapshotGenerator;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Column;
import liquibase.structure.core.PrimaryKey;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;
import liquibase.ext.databricks.util.StringUtil;

/**
 * Pro-enabled implementation of PrimaryKeySnapshotGenerator for Databricks
 * Uses bulk prefetch and caching to eliminate N+1 query problem for better performance
 */
public class ProPrimaryKeySnapshotGeneratorDatabricks extends PrimaryKeySnapshotGenerator {

    private static final String BULK_PRIMARY_KEYS_CACHE_KEY = "ProPrimaryKeySnapshotGeneratorDatabricks.bulkPrimaryKeys";
    private static final String NO_PRIMARY_KEYS_CACHE_KEY = "ProPrimaryKeySnapshotGeneratorDatabricks.noPrimaryKeys";
    private static final String GLOBAL_BULK_PRIMARY_KEYS_CACHE_KEY = "GLOBAL.ProPrimaryKeySnapshotGeneratorDatabricks.bulkPrimaryKeys";
    private static final String GLOBAL_NO_PRIMARY_KEYS_CACHE_KEY = "GLOBAL.ProPrimaryKeySnapshotGeneratorDatabricks.noPrimaryKeys";
    private static final String GLOBAL_CACHE_MANAGER_KEY = "GLOBAL_CACHE_MANAGER";
    
    // Bulk query column names
    private static final String TABLE_NAME_KEY = "TABLE_NAME";
    private static final String CONSTRAINT_NAME_KEY = "CONSTRAINT_NAME";
    private static final String COLUMN_NAME_KEY = "COLUMN_NAME";

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        if (database instanceof DatabricksDatabase) {
            // Adding 100 to the base priority makes this generator win over the stock one for
            // Databricks, while other databases get PRIORITY_NONE.
            return super.getPriority(objectType, database) + 100;
        }
        return PRIORITY_NONE;
    }

    @Override
    protected void addTo(DatabaseObject databaseObject, DatabaseSnapshot databaseSnapshot) throws DatabaseException {
        // Nothing is fetched when the snapshot excludes primary keys or the database does not
        // support them.
        if (!(databaseSnapshot.getSnapshotControl().shouldInclude(PrimaryKey.class))) {
            return;
        }

        if (!(databaseSnapshot.getDatabase().supports(PrimaryKey.class))) {
            return;
        }

        // If we're adding to a Schema, do bulk prefetch (only for Unity Catalog)
        if (databaseObject instanceof Schema) {
            Schema schema = (Schema) databaseObject;
            Database database = databaseSnapshot.getDatabase();

            // Bulk prefetch primary keys for the entire schema
            bulkAddPrimaryKeysToSchema(schema, database, databaseSnapshot);

        // If we're adding to a Table, use cached primary keys or individual query as fallback
        } else if (databaseObject instanceof Table) {
            Table table = (Table) databaseObject;
            addCachedPrimaryKeysToTable(table, databaseSnapshot);
        
        // For anything else, fall back to the original logic
        } else {
            // Objects other than schemas and tables keep the base behaviour.
            super.addTo(databaseObject, databaseSnapshot);
        }
    }

    /**
     * Generate a global cache key for the given schema and database
     */
    private String generateGlobalCacheKey(Schema schema, Database database) {
        String catalogName = schema.getCatalogName();
        if (catalogName == null) {
            catalogName = database.getDefaultCatalogName();
        }

        String schemaName = schema.getName();
        if (schemaName == null) {
            schemaName = database.getDefaultSchemaName();
        }

        // String concatenation turns a missing name into the text "null", so an unresolved catalog
        // or schema still yields a key such as "null.sales". Both parts are lowercased so that
        // "Main"/"Sales" and "main"/"sales" share one entry: catalog "Main" with a null schema and
        // default schema "Sales" gives "main.sales".
        return (catalogName != null ? catalogName.toLowerCase() : null) + "." +
            (schemaName != null ? schemaName.toLowerCase() : null);
    }

    /**
     * Generate a global cache key for the given table and database
     */
    private String generateGlobalCacheKey(Table table, Database database) {
        // Tables share their schema's key, so every table in one catalog.schema reads the same
        // cache entries.
        return generateGlobalCacheKey(table.getSchema(), database);
    }


    /**
     * Add cached primary keys to a table (uses bulk cache or individual query fallback)
     */
    private void addCachedPrimaryKeysToTable(Table table, DatabaseSnapshot snapshot) throws DatabaseException {
        String tableName = table.getName();
        Database database = snapshot.getDatabase();
        String globalCacheKey = generateGlobalCacheKey(table, database);

        // Check if we have known empty tables info (from negative cache)
        Set<String> tablesWithoutPrimaryKeys =
            (Set<String>) snapshot.getScratchData(NO_PRIMARY_KEYS_CACHE_KEY + "." + globalCacheKey);

        // Fall back to global negative cache if needed
        if (tablesWithoutPrimaryKeys == null) {
            // If the scope holds no map under this key, the fresh ConcurrentHashMap default is
            // only returned, never stored. The lookup then finds nothing and the code carries on
            // to the next cache or the query.
            Map<String, Object> globalCache = Scope.getCurrentScope().get(GLOBAL_CACHE_MANAGER_KEY, new ConcurrentHashMap<>());
            tablesWithoutPrimaryKeys =  (Set<String>) globalCache.get(GLOBAL_NO_PRIMARY_KEYS_CACHE_KEY + "." + globalCacheKey);
        }

        // The negative cache is checked before the positive one. A table listed here gets no
        // primary key and no fallback query, so a stale entry would hide a key that was added
        // later.
        if (tablesWithoutPrimaryKeys != null &&
            tablesWithoutPrimaryKeys.contains(tableName)) {
            return;
        }

        // Check for bulk cached primary keys
        Map<String, Map<String, PrimaryKeyData>> bulkPrimaryKeys =
            (Map<String, Map<String, PrimaryKeyData>>) snapshot.getScratchData(BULK_PRIMARY_KEYS_CACHE_KEY + "." + globalCacheKey);

        // Fall back to global cache if needed
        if (bulkPrimaryKeys == null) {
            Map<String, Object> globalCache = Scope.getCurrentScope().get(GLOBAL_CACHE_MANAGER_KEY, new ConcurrentHashMap<>());
            bulkPrimaryKeys =  (Map<String, Map<String, PrimaryKeyData>>) globalCache.get(GLOBAL_BULK_PRIMARY_KEYS_CACHE_KEY + "." + globalCacheKey);
        }

        if (bulkPrimaryKeys != null) {
            // A table missing from the bulk map either has no key or was created after the fetch.
            // It is queried individually below.
            Map<String, PrimaryKeyData> tablePrimaryKeys = bulkPrimaryKeys.get(tableName);
            
            if (tablePrimaryKeys != null) {
                // Use cached data and reconstruct proper primary key for this table
                for (PrimaryKeyData pkData : tablePrimaryKeys.values()) {
                    // Create a NEW PrimaryKey instance specifically for this table
                    PrimaryKey pk = pkData.primaryKey;
                    // A new PrimaryKey is built for each table so that the cached instance, which
                    // may be shared through the global cache, is never bound to one table or
                    // schema object.
                    PrimaryKey tablePK = new PrimaryKey()
                            .setName(pk.getName())
                            .setTable(table);
                    
                    // Copy columns but recreate them in the correct table context
                    int position = 0;
                    for (Column col : pk.getColumns()) {
                        // Cached columns have no relation; each copy is tied to this table so that
                        // the key's columns resolve against the snapshot's table.
                        Column newCol = new Column(col.getName()).setRelation(table);
                        tablePK.addColumn(position++, newCol);
                    }
                    
                    // When a table has more than one cached constraint, each is added to the
                    // schema, but the table keeps only the last one iterated. HashMap iteration
                    // order decides which one that is.
                    table.setPrimaryKey(tablePK);
                    table.getSchema().addDatabaseObject(tablePK);
                }
                return; // Successfully used cached data
            }
        }

        // Fallback to individual query for this specific table
        super.addTo(table, snapshot);
    }

    /**
     * Bulk fetch primary keys for the entire schema using Unity Catalog INFORMATION_SCHEMA
     * This uses the table_constraints and constraint_column_usage tables for efficiency
     */
    private void bulkAddPrimaryKeysToSchema(Schema schema, Database database, DatabaseSnapshot snapshot) throws DatabaseException {
        // Always use bulk query (Unity Catalog is assumed)

        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);

        String catalogName = schema.getCatalogName();
        if (catalogName == null) {
            catalogName = database.getDefaultCatalogName();
        }

        String schemaName = schema.getName();
        if (schemaName == null) {
            schemaName = database.getDefaultSchemaName();
        }
        // The snapshot's caches and the global ones are kept under the same catalog.schema key
        String globalCacheKey = generateGlobalCacheKey(schema, database);

        // Build Unity Catalog INFORMATION_SCHEMA primary key query
        // This uses the standard SQL INFORMATION_SCHEMA views available in Unity Catalog
        String bulkPrimaryKeyQuery =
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
        "WHERE tc.constraint_type = 'PRIMARY KEY' " +
        "    AND tc.table_schema = ? " +
        "    AND tc.table_catalog = ? " +
        "ORDER BY tc.table_name, tc.constraint_name, ccu.ordinal_position";

        Scope.getCurrentScope().getLog(getClass()).info(String.format(
            "ProPrimaryKeySnapshotGeneratorDatabricks: Bulk querying primary keys for schema %s.%s - " +
            "schema object had catalog='%s', name='%s'",
            catalogName, schemaName, schema.getCatalogName(), schema.getName()));
        
        long startTime = System.nanoTime();
        List<Map<String, ?>> primaryKeyRows = executor.queryForList(
            new RawParameterizedSqlStatement(bulkPrimaryKeyQuery, schemaName, catalogName));
        long endTime = System.nanoTime();
        
        StringUtil.printTimingMessage(startTime, endTime, bulkPrimaryKeyQuery, ProPrimaryKeySnapshotGeneratorDatabricks.class);

        // With no key rows, both caches are left empty, and every table then falls through to the
        // per-table query in super.addTo instead of being marked as having no primary key.
        if (primaryKeyRows.isEmpty()) {
            Scope.getCurrentScope().getLog(getClass()).fine("No primary keys found in schema");
            snapshot.setScratchData(NO_PRIMARY_KEYS_CACHE_KEY + "." + globalCacheKey, new HashSet<String>());
            snapshot.setScratchData(BULK_PRIMARY_KEYS_CACHE_KEY + "." + globalCacheKey, new HashMap<String, Map<String, PrimaryKeyData>>());
            return;
        }
        
        Scope.getCurrentScope().getLog(getClass()).info(String.format(
            "ProPrimaryKeySnapshotGeneratorDatabricks: Found %d primary key column entries, processing with bulk optimization",
            primaryKeyRows.size()));

        // Group primary key data by table
        Map<String, Map<String, PrimaryKeyData>> primaryKeysByTable = groupPrimaryKeyData(primaryKeyRows);

        // Get names of tables that will have primary keys
        Set<String> tablesWithPrimaryKeys = primaryKeysByTable.keySet();

        // Get all table names in this schema to enable negative caching
        Set<String> allTablesInSchema = getAllTableNamesInSchema(schema, database);

        // Calculate tables without primary keys
        Set<String> tablesWithoutPrimaryKeys = new HashSet<>(allTablesInSchema);
        tablesWithoutPrimaryKeys.removeAll(tablesWithPrimaryKeys);

        Scope.getCurrentScope().getLog(getClass()).info(String.format(
            "ProPrimaryKeySnapshotGeneratorDatabricks: Cache population - %d total tables, %d with PKs, %d without PKs",
            allTablesInSchema.size(),
            tablesWithPrimaryKeys.size(),
            tablesWithoutPrimaryKeys.size()));
            
        // Store the no-pk set in snapshot cache for local access
        snapshot.setScratchData(NO_PRIMARY_KEYS_CACHE_KEY + "." + globalCacheKey, tablesWithoutPrimaryKeys);

        // Store in the snapshot scratch data for fast access (local cache)
        snapshot.setScratchData(BULK_PRIMARY_KEYS_CACHE_KEY + "." + globalCacheKey, primaryKeysByTable);

        // Also store in global cache for cross-command reuse
        // The puts below survive past this call only when the scope already holds a map under
        // GLOBAL_CACHE_MANAGER_KEY. Otherwise they land in the default map, which is dropped once
        // this method returns.
        Map<String, Object> globalCache = Scope.getCurrentScope().get(GLOBAL_CACHE_MANAGER_KEY, new ConcurrentHashMap<>());
        globalCache.put(GLOBAL_NO_PRIMARY_KEYS_CACHE_KEY + "." + globalCacheKey, tablesWithoutPrimaryKeys);
        globalCache.put(GLOBAL_BULK_PRIMARY_KEYS_CACHE_KEY + "." + globalCacheKey, primaryKeysByTable);

        Scope.getCurrentScope().getLog(getClass()).info(String.format(
            "ProPrimaryKeySnapshotGeneratorDatabricks: Cached primary keys for %d tables using Unity Catalog bulk optimization. " +
            "Negative cache contains %d tables without PKs.",
            tablesWithPrimaryKeys.size(), tablesWithoutPrimaryKeys.size()));
    }

    /**
     * Group flat primary key query results by table and constraint
     */
    private Map<String, Map<String, PrimaryKeyData>> groupPrimaryKeyData(List<Map<String, ?>> primaryKeyRows) {
        Map<String, Map<String, PrimaryKeyData>> result = new HashMap<>();

        for (Map<String, ?> row : primaryKeyRows) {
            String tableName = (String) row.get(TABLE_NAME_KEY);
            String constraintName = (String) row.get(CONSTRAINT_NAME_KEY);
            String columnName = (String) row.get(COLUMN_NAME_KEY);

            // Rows missing a table, constraint or column name are dropped rather than creating
            // entries keyed by null.
            if (tableName == null || constraintName == null || columnName == null) {
                continue;
            }

            // Get or create table map
            Map<String, PrimaryKeyData> tableConstraints = result.computeIfAbsent(tableName, k -> new HashMap<>());

            // Get or create primary key data for this constraint
            PrimaryKeyData pkData = tableConstraints.get(constraintName);
            if (pkData == null) {
                pkData = new PrimaryKeyData();
                pkData.primaryKey = new PrimaryKey().setName(constraintName);
                tableConstraints.put(constraintName, pkData);
            }

            // Append the column to the primary key
            Column column = new Column(columnName);
            // Columns are appended in row order, and the query sorts by ordinal_position, so a key
            // on (id, b) is stored as [id, b], in declaration order.
            pkData.primaryKey.addColumn(pkData.primaryKey.getColumns().size(), column);
        }

        return result;
    }

    /**
     * Internal class to hold primary key data during processing
     */
    private static class PrimaryKeyData {
        PrimaryKey primaryKey;
    }

    /**
     * Override snapshotObject to use bulk-cached data when possible
     */
    @Override
    protected DatabaseObject snapshotObject(DatabaseObject example, DatabaseSnapshot snapshot) throws DatabaseException, InvalidExampleException {
        if (!(example instanceof PrimaryKey)) {
            return super.snapshotObject(example, snapshot);
        }

        PrimaryKey examplePrimaryKey = (PrimaryKey) example;

        // Check if we know this table has no primary keys (negative cache)
        if (examplePrimaryKey.getTable() != null) {
            String tableName = examplePrimaryKey.getTable().getName();
            Database database = snapshot.getDatabase();
            String globalCacheKey = generateGlobalCacheKey(examplePrimaryKey.getTable(), database);

            // First check snapshot cache for no-PK tables
            Set<String> tablesWithoutPrimaryKeys =
                (Set<String>) snapshot.getScratchData(NO_PRIMARY_KEYS_CACHE_KEY + "." + globalCacheKey);

            // Fall back to global cache
            if (tablesWithoutPrimaryKeys == null) {
                Map<String, Object> globalCache = Scope.getCurrentScope().get(GLOBAL_CACHE_MANAGER_KEY, new ConcurrentHashMap<>());
                tablesWithoutPrimaryKeys =  (Set<String>) globalCache.get(GLOBAL_NO_PRIMARY_KEYS_CACHE_KEY + "." + globalCacheKey);
            }

            if (tablesWithoutPrimaryKeys != null && tablesWithoutPrimaryKeys.contains(tableName)) {
                // Returning null reports that the table has no primary key, without querying.
                return null;
            }
        }

        // Check for bulk cached primary keys
        Map<String, Map<String, PrimaryKeyData>> bulkPrimaryKeys = examplePrimaryKey.getTable() == null ? null
            : (Map<String, Map<String, PrimaryKeyData>>) snapshot.getScratchData(BULK_PRIMARY_KEYS_CACHE_KEY + "."
                + generateGlobalCacheKey(examplePrimaryKey.getTable(), snapshot.getDatabase()));

        // Fall back to global cache if needed
        if (bulkPrimaryKeys == null && examplePrimaryKey.getTable() != null) {
            Database database = snapshot.getDatabase();
            String globalCacheKey = generateGlobalCacheKey(examplePrimaryKey.getTable(), database);
            Map<String, Object> globalCache = Scope.getCurrentScope().get(GLOBAL_CACHE_MANAGER_KEY, new ConcurrentHashMap<>());
            bulkPrimaryKeys =  (Map<String, Map<String, PrimaryKeyData>>) globalCache.get(GLOBAL_BULK_PRIMARY_KEYS_CACHE_KEY + "." + globalCacheKey);
        }

        if (bulkPrimaryKeys != null && examplePrimaryKey.getTable() != null) {
            String tableName = examplePrimaryKey.getTable().getName();
            String pkName = examplePrimaryKey.getName();

            Map<String, PrimaryKeyData> tablePrimaryKeys = bulkPrimaryKeys.get(tableName);

            // An example without a name cannot be matched to a cached constraint, so it goes to
            // the per-object query below.
            if (tablePrimaryKeys != null && pkName != null) {
                PrimaryKeyData pkData = tablePrimaryKeys.get(pkName);
                if (pkData != null) {
                    // Create a new PrimaryKey instance for this specific table to avoid schema context issues
                    PrimaryKey cachedPK = pkData.primaryKey;
                    // The result is a fresh instance tied to the example's table so that the
                    // cached object stays table-neutral.
                    PrimaryKey result = new PrimaryKey()
                        .setName(cachedPK.getName())
                        .setTable(examplePrimaryKey.getTable()); // Set the current table context
                    
                    // Copy columns and set their relation to the correct table
                    int position = 0;
                    for (Column col : cachedPK.getColumns()) {
                        Column newCol = new Column(col.getName())
                            .setRelation(examplePrimaryKey.getTable());
                        result.addColumn(position++, newCol);
                    }
                    
                    return result;
                }
            }
        }

        // Fall back to the original implementation if no cached data found
        return super.snapshotObject(example, snapshot);
    }

    /**
     * Get all table names in a schema for negative caching
     */
    private Set<String> getAllTableNamesInSchema(Schema schema, Database database) throws DatabaseException {
        Set<String> tableNames = new HashSet<>();

        try {
            Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);

            String catalogName = schema.getCatalogName();
            if (catalogName == null) {
                catalogName = database.getDefaultCatalogName();
            }

            String schemaName = schema.getName();
            if (schemaName == null) {
                schemaName = database.getDefaultSchemaName();
            }

            // Query to get all table names in the schema
            String tableNamesQuery =
                "SELECT table_name FROM system.information_schema.tables " +
                "WHERE table_schema = ? AND table_catalog = ? " +
                "AND table_type IN ('BASE TABLE', 'MANAGED') " +  // MANAGED is Unity Catalog term for regular tables
                "ORDER BY table_name";

            long startTime = System.nanoTime();
            List<Map<String, ?>> tableRows = executor.queryForList(
                new RawParameterizedSqlStatement(tableNamesQuery, schemaName, catalogName));
            long endTime = System.nanoTime();

            for (Map<String, ?> row : tableRows) {
                String tableName = (String) row.get("TABLE_NAME");
                if (tableName != null) {
                    tableNames.add(tableName);
                }
            }

            Scope.getCurrentScope().getLog(getClass()).info(String.format(
                "ProPrimaryKeySnapshotGeneratorDatabricks: Found %d tables in schema %s.%s for negative caching in %.1fms",
                tableNames.size(), catalogName, schemaName, (endTime - startTime) / 1_000_000.0));

        } catch (Exception e) {
            // If we can't get table names, don't use negative caching
            Scope.getCurrentScope().getLog(getClass()).warning(String.format(
                "Failed to get table names for negative caching: %s. Falling back to no negative caching.",
                e.getMessage()));
            // Return empty set to disable negative caching for this schema
        }

        return tableNames;
    }

    @Override
    public Class<? extends DatabaseObject>[] addsTo() {
        // Registering for Schema lets the bulk fetch run once per schema, and registering for
        // Table serves each table from the cache.
        return new Class[] {
            Schema.class,
            Table.class
        };
    }

    @Override
    public Class<? extends SnapshotGenerator>[] replaces() {
        // This generator takes the place of the stock primary key generator rather than running
        // beside it.
        return new Class[] {
            PrimaryKeySnapshotGenerator.class
        };
    }
}
