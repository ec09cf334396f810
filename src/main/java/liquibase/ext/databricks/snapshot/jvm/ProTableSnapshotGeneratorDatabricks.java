package liquibase.ext.databricks.snapshot.jvm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.executor.Executor;
import liquibase.ext.databricks.database.DatabricksDatabase;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.InvalidExampleException;
import liquibase.snapshot.SnapshotGenerator;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;
import liquibase.ext.databricks.util.StringUtil;

public class ProTableSnapshotGeneratorDatabricks extends TableSnapshotGeneratorDatabricks {

    // Table properties
    private static final String LOCATION = "Location";
    private static final String PROVIDER = "Provider";
    private static final String STORAGE_PROPERTIES = "Storage Properties";

    // Table values attributes
    private static final String TABLE_FORMAT = "tableFormat";
    private static final String TBL_PROPERTIES = "tblProperties";
    private static final String CLUSTER_COLUMNS = "clusteringColumns";
    private static final String PARTITION_COLUMNS = "partitionColumns";

    // Table extended node constants
    private static final String DETAILED_TABLE_INFORMATION_NODE = "# Detailed Table Information";
    private static final String TABLE_PARTITION_INFORMATION_NODE = "# Partition Information";

    // DESCRIBE TABLE EXTENDED columns
    private static final String DATA_TYPE = "DATA_TYPE";
    private static final String COMMENT = "Comment";

    // Table Data source format
    private static final List<String> FILE_TYPE_PROVIDERS = Arrays.asList("AVRO","BINARYFILE","CSV", "JSON", "ORC", "PARQUET", "TEXT");

    // Threading configuration - optimized for connection pooling
    private static final int THREADING_THRESHOLD = 10;  // Enable threading at this table count
    private static final boolean ENABLE_THREADING = true; // Master switch - enabled with pooling

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        if (database instanceof DatabricksDatabase) {
            // Scoring 100 above the base generator makes this one win for Databricks; it also
            // replaces the base generator through replaces().
            return super.getPriority(objectType, database) + 100;
        }
        return PRIORITY_NONE;
    }

    @Override
    protected void addTo(DatabaseObject foundObject, DatabaseSnapshot snapshot) throws DatabaseException, InvalidExampleException {
        if (foundObject instanceof Schema) {

            Schema schema = (Schema) foundObject;
            Database database = snapshot.getDatabase();

            ////////////////////////////////////////////////////////
            ///  Start of addTo Unity Catalog related process   ///
            /// ///////////////////////////////////////////////////

        /*
            Find all available tables in given schema and catalog via bulk query.
            If none are found, fall back to the base TableSnapshotGeneratorDatabricks.
            Otherwise enrich each table with Databricks-specific extended properties
            and cache the tables for later individual snapshotObject() calls.
         */

            Scope.getCurrentScope().getLog(getClass()).info(String.format(
                "ProTableSnapshotGeneratorDatabricks: Attempting Unity Catalog bulk query for schema %s.%s",
                schema.getCatalogName(), schema.getName()));
            List<Map<String, ?>> tables = getBulkTableMetadata(database, schema);

            // Returning here skips caching, so later snapshotObject calls for this schema find no
            // bulk map and go to the base generator one table at a time.
            if (fellBackToBaseGenerator(foundObject, snapshot, tables)) return;

            int totalTables = tables.size();
            Scope.getCurrentScope().getLog(getClass()).info(String.format(
                "ProTableSnapshotGeneratorDatabricks: Loading extended properties and metadata for %d tables from Databricks", 
                totalTables));

            // Pre-create Table objects for each table row
            List<TableProcessingData> tableProcessingList = getTableProcessingData(schema, tables);

            Scope.getCurrentScope().getLog(getClass()).info(String.format(
                "ProTableSnapshotGeneratorDatabricks: Completed creating %d table objects, starting detailed processing", 
                tableProcessingList.size()));

            // Decide between threaded and sequential processing
            Scope.getCurrentScope().getLog(getClass()).info(String.format(
                "ProTableSnapshotGeneratorDatabricks: Threading decision - ENABLE_THREADING=%b, totalTables=%d, THREADING_THRESHOLD=%d",
                ENABLE_THREADING, totalTables, THREADING_THRESHOLD));
            
            int processedCount;
            // The same condition is repeated in the summary log below; change both together or the
            // log will name the wrong mode.
            if (ENABLE_THREADING && tableProcessingList.size() >= THREADING_THRESHOLD) {
                Scope.getCurrentScope().getLog(getClass()).info("ProTableSnapshotGeneratorDatabricks: ACTIVATING THREADED PROCESSING");
                processedCount = processTablesThreaded(tableProcessingList, database, snapshot);
            } else {
                processedCount = processTablesSequential(tableProcessingList, database, snapshot);
            }
            
            Scope.getCurrentScope().getLog(getClass()).info(String.format(
                "ProTableSnapshotGeneratorDatabricks: Successfully processed %d/%d tables using Unity Catalog bulk optimization with %s individual query processing",
                processedCount, totalTables,
                (ENABLE_THREADING && tableProcessingList.size() >= THREADING_THRESHOLD) ? "threaded" : "sequential"));

            // Create a Map keyed by table name for individual snapshots to reuse bulk metadata
            Map<String, Table> bulkTableCache = createBulkTableCacheMap(tableProcessingList);

            // Store in snapshot's scratch data so individual snapshotObject calls can retrieve
            // Include catalog name in key to prevent cache conflicts between catalogs
            String bulkCacheKey = getBulkCacheKey(schema, database);
            snapshot.setScratchData(bulkCacheKey, bulkTableCache);
            Scope.getCurrentScope().getLog(getClass()).fine(String.format(
                "ProTableSnapshotGeneratorDatabricks: Cached %d tables for individual snapshot reuse with key '%s'",
                bulkTableCache.size(), bulkCacheKey));
        }
    }

    private static List<TableProcessingData> getTableProcessingData(Schema schema, List<Map<String, ?>> tables) {
        List<TableProcessingData> tableProcessingList = new ArrayList<>();
        for (Map<String, ?> tableRow : tables) {
            // Rows with a null or blank name are dropped here, so every entry that reaches
            // processing and the cache has a usable name.
            String tableName = (String) tableRow.get("TABLE_NAME");

            if (tableName == null || tableName.trim().isEmpty()) {
                continue;
            }

            Table table = new Table();
            table.setName(tableName);
            table.setSchema(schema);
            // Listed in the schema so that the snapshot includes it; its own snapshot is then
            // served from the bulk cache.
            schema.addDatabaseObject(table);

            tableProcessingList.add(new TableProcessingData(table, tableRow));
        }
        return tableProcessingList;
    }

    private boolean fellBackToBaseGenerator(DatabaseObject foundObject, DatabaseSnapshot snapshot, List<Map<String, ?>> tables) throws DatabaseException, InvalidExampleException {
        if (!tables.isEmpty()) {
            Scope.getCurrentScope().getLog(getClass()).info(String.format(
                "ProTableSnapshotGeneratorDatabricks: Using Unity Catalog bulk query for %d tables",
                tables.size()));
        } else {
            Scope.getCurrentScope().getLog(getClass()).info(
                "ProTableSnapshotGeneratorDatabricks: Unity Catalog query returned 0 tables, falling back to base TableSnapshotGeneratorDatabricks");
            // Empty covers both "no tables" and a failed bulk query, since getBulkTableMetadata
            // returns an empty list on any exception; either way the base generator does the whole
            // schema.
            super.addTo(foundObject, snapshot);
            return true;
        }
        return false;
    }

    /**
     * Create a cache map for bulk-loaded tables to most recent table metadata already loaded.
     * This prevents duplicate queries when individual snapshotObject() calls need table metadata.
     *
     * @param tableProcessingList List of tables that were bulk-loaded with their metadata.
     * @return Map keyed by table name for individual snapshot lookups.
     */
    private Map<String, Table> createBulkTableCacheMap(List<TableProcessingData> tableProcessingList) {
        // Keys are the bare table name with no catalog or schema; the catalog and schema are
        // already part of the scratch-data key this map is stored under.
        Map<String, Table> bulkTableCache = new HashMap<>();

        for (TableProcessingData tableData : tableProcessingList) {
            String tableName = tableData.table.getName();
            if (tableName != null && !tableName.trim().isEmpty()) {
                bulkTableCache.put(tableName, tableData.table);
            } else {
                // Debug: Log objects with null names
                Scope.getCurrentScope().getLog(getClass()).warning(String.format(
                    "ProTableSnapshotGeneratorDatabricks: DEBUG - Skipping table with null/empty name: %s",
                    tableName));
            }
        }

        return bulkTableCache;
    }

    /**
     * Container for a table and its bulk query row.
     */
    private record TableProcessingData(Table table, Map<String, ?> tableRow) {}
    
    /**
     * Process tables using threaded execution with Apache Commons Pool2 connection pooling.
     * Falls back to sequential processing if no connections can be created or threading fails.
     */
    private int processTablesThreaded(List<TableProcessingData> tableProcessingList, Database database, DatabaseSnapshot snapshot) {
        ApachePoolDatabricksConnectionPool poolManager = null;
        ExecutorService executor = null;
        
        try {
            long startTime = System.nanoTime();
            
            // Create Apache Commons Pool2 connection pool with proper lifecycle management
            poolManager = new ApachePoolDatabricksConnectionPool();
            List<Database> connectionPool = poolManager.createConnectionPool();
            
            if (connectionPool.isEmpty()) {
                Scope.getCurrentScope().getLog(getClass()).info("ProTableSnapshotGeneratorDatabricks: Threading failed to create connections, falling back to sequential processing");
                return processTablesSequential(tableProcessingList, database, snapshot);
            }
            
            Scope.getCurrentScope().getLog(getClass()).info(String.format(
                "ProTableSnapshotGeneratorDatabricks: Using Apache Commons Pool2 threading with %d connections for %d tables",
                connectionPool.size(), tableProcessingList.size()));
            
            // Execute threaded processing with proper resource management
            executor = Executors.newFixedThreadPool(connectionPool.size());
            AtomicInteger processedCount = new AtomicInteger(0);
            Map<String, Exception> errors = new ConcurrentHashMap<>();
            
            List<Future<Void>> futures = new ArrayList<>();
            
            for (int i = 0; i < tableProcessingList.size(); i++) {
                TableProcessingData tableData = tableProcessingList.get(i);
                // Tables are dealt round-robin over the pooled connections, e.g. 25 tables on 4
                // connections gives indexes 0..3 repeating, so connection 0 serves tables 0, 4, 8
                // and so on. A thread that picks up a table whose connection is still busy waits
                // for it, so no connection runs two queries at once.
                Database threadDb = connectionPool.get(i % connectionPool.size());
                
                Future<Void> future = executor.submit(() -> {
                    try {
                        // Exceptions are caught inside the task so one failing table never cancels
                        // the others; the failure is kept in errors under the table name, and a
                        // repeated name overwrites the earlier entry.
                        synchronized (threadDb) {
                            populateTableDetailsThreadSafe(tableProcessingList, snapshot, tableData, threadDb, processedCount);
                        }
                    } catch (Exception e) {
                        errors.put(tableData.table.getName(), e);
                        Scope.getCurrentScope().getLog(getClass()).warning(
                            String.format("Threading failed for table %s: %s", tableData.table.getName(), e.getMessage()));
                    }
                    return null;
                });
                futures.add(future);
            }

            // Waiting on every future before reading processedCount makes the returned count
            // final; an interrupt here becomes a DatabaseException, which the outer catch turns
            // into a full sequential rerun.
            for (Future<Void> future : futures) {
                handlePotentialException(future);
            }

            // Log performance metrics using utility
            long endTime = System.nanoTime();
            StringUtil.printTimingMessage(startTime, endTime, "Threaded table processing completed", ProTableSnapshotGeneratorDatabricks.class);
            
            // Report any errors
            if (!errors.isEmpty()) {
                Scope.getCurrentScope().getLog(getClass()).warning(
                    String.format("Threading completed with %d errors out of %d tables",
                    errors.size(), tableProcessingList.size()));
            }
            
            return processedCount.get();
            
        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass()).warning(
                String.format("Threading failed with exception: %s, falling back to sequential processing", e.getMessage()));
            
            // Any failure, including an interrupt while waiting, reprocesses every table
            // sequentially on the main connection, even those the threads already finished;
            // populateTableDetails only overwrites attributes, so repeating it is harmless.
            return processTablesSequential(tableProcessingList, database, snapshot);
            
        } finally {
            // Ensure proper resource cleanup regardless of success/failure
            if (executor != null) {
                shutdownExecutorService(executor);
            }
            
            if (poolManager != null) {
                try {
                    poolManager.closeConnectionPool();
                } catch (Exception e) {
                    Scope.getCurrentScope().getLog(getClass()).warning(
                        String.format("Error closing Apache Commons Pool2 connection pool: %s", e.getMessage()));
                }
            }
        }
    }

    private static void shutdownExecutorService(ExecutorService executor) {
        try {
            executor.shutdown();
            // Tasks get up to 30 seconds to drain before shutdownNow interrupts them.
            if (!executor.awaitTermination(30, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers further up can still see it.
            Thread.currentThread().interrupt();
            executor.shutdownNow();
        }
    }

    private static void handlePotentialException(Future<Void> future) throws DatabaseException {
        try {
            future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new DatabaseException("Table threading was interrupted", e);
        } catch (Exception e) {
            // Individual task exception - error reporting is handled in the lambda
        }
    }

    private void populateTableDetailsThreadSafe(List<TableProcessingData> tableProcessingList, DatabaseSnapshot snapshot, TableProcessingData tableData, Database threadDb, AtomicInteger processedCount) {
        // Thread-safe version using dedicated database connection
        populateTableDetailsThreadSafe(tableData.table, tableData.tableRow, threadDb, snapshot);
        // The shared AtomicInteger gives each finished table a unique count, so the progress line
        // shows once for every 50 tables however the threads interleave.
        int currentCount = processedCount.incrementAndGet();
        if (currentCount % 50 == 0) {
            Scope.getCurrentScope().getLog(getClass()).info(String.format(
                "ProTableSnapshotGeneratorDatabricks: Threading progress - loaded extended properties for %d/%d tables", 
                currentCount, tableProcessingList.size()));
        }
    }

    /**
     * Sequential processing fallback
     */
    private int processTablesSequential(List<TableProcessingData> tableProcessingList, Database database, DatabaseSnapshot snapshot) {
        int processedCount = 0;
        Scope.getCurrentScope().getLog(getClass()).info(String.format("ProTableSnapshotGeneratorDatabricks: Using sequential processing for %d tables",
                tableProcessingList.size()));

        for (TableProcessingData tableData : tableProcessingList) {
            try {
                populateTableDetails(tableData.table, tableData.tableRow, database, snapshot);
                // Only tables whose populateTableDetails returned without throwing are counted.
                // That method catches its own query errors and skips blank names, so a table can
                // be counted with only partial metadata.
                processedCount++;

                if (processedCount % 50 == 0) {
                    Scope.getCurrentScope().getLog(getClass()).info(String.format(
                        "ProTableSnapshotGeneratorDatabricks: Sequential progress - loaded extended properties for %d/%d tables",
                        processedCount, tableProcessingList.size()));
                }
            } catch (Exception e) {
                Scope.getCurrentScope().getLog(getClass()).warning(
                    String.format("Failed to populate table %s: %s", tableData.table.getName(), e.getMessage()));
            }
        }
        return processedCount;
    }

    /**
     * Thread-safe version of table details population for parallel execution.
     * Uses the provided database connection to avoid connection contention.
     */
    private void populateTableDetailsThreadSafe(Table table, Map<String, ?> tableRow, Database database, DatabaseSnapshot snapshot) {
        // Use existing populateTableDetails method but with thread-safe database connection
        populateTableDetails(table, tableRow, database, snapshot);
    }

    /**
     * Get bulk table metadata for all tables of the schema in a single query.
     */
    private List<Map<String, ?>> getBulkTableMetadata(Database database, Schema schema) {
        try {
            Executor executor = Scope.getCurrentScope().getSingleton(liquibase.executor.ExecutorService.class).getExecutor("jdbc", database);

            // Query to get all table metadata in a single call
            String bulkTableQuery = "SELECT table_name as TABLE_NAME, table_owner as TABLE_OWNER, " +
                "comment as COMMENT, data_source_format as DATA_SOURCE_FORMAT, " +
                "created as CREATED, last_altered as LAST_ALTERED " +
                "FROM system.information_schema.tables " +
                "WHERE table_schema = ? AND table_catalog = ? AND table_type IN ('BASE TABLE', 'MANAGED', 'EXTERNAL') " +
                "ORDER BY table_name";

            long startTime = System.nanoTime();
            List<Map<String, ?>> tables = executor.queryForList(new RawParameterizedSqlStatement(bulkTableQuery,
                schema.getName(), schema.getCatalogName()));
            long endTime = System.nanoTime();

            StringUtil.printTimingMessage(startTime, endTime, bulkTableQuery, ProTableSnapshotGeneratorDatabricks.class);

            if (!tables.isEmpty()) {
                Scope.getCurrentScope().getLog(getClass()).info(String.format(
                    "ProTableSnapshotGeneratorDatabricks: Successfully retrieved %d tables using Unity Catalog bulk query",
                    tables.size()));
            }

            return tables;
        } catch (Exception e) {
            // If the bulk query fails, return an empty list to use the original logic
            return new ArrayList<>();
        }
    }

    private void populateTableDetails(Table existingTable, Map<String, ?> tableRow, Database database, DatabaseSnapshot snapshot) {

        String tableName = (String) tableRow.get("TABLE_NAME");
        String tableOwner = (String) tableRow.get("TABLE_OWNER");
        String comment = (String) tableRow.get("COMMENT");
        String dataSourceFormat = (String) tableRow.get("DATA_SOURCE_FORMAT");

        if (tableName == null || tableName.trim().isEmpty()) {
            return;
        }

        // Set additional properties from bulk query
        if (tableOwner != null) existingTable.setAttribute("tableOwner", tableOwner);
        // Remarks set here can be replaced later by the Comment row of DESCRIBE TABLE EXTENDED,
        // which is read afterwards.
        if (comment != null) existingTable.setRemarks(StringUtil.trimToNull(comment));
        if (dataSourceFormat != null) existingTable.setAttribute("dataSourceFormat", dataSourceFormat);

        try {
            String fullyQualifiedTableName = getQualifiedTableName(existingTable, database);

            /*
             * Call describe table extended to get the below properties
             * - Location
             * - tableFormat
             * - Provider
             * - Comment
             */
            processDescribeTableExtended(existingTable, fullyQualifiedTableName, database);

            /*
             * Call the "SHOW CREATE TABLE" statement for the table to get the table ddl and cache the result
             */
            List<String> changelogTableNames = Arrays.asList(database.getDatabaseChangeLogLockTableName(), database.getDatabaseChangeLogTableName());

            /*
             * The "SHOW CREATE TABLE" statement is skipped for the Liquibase changelog and lock tables;
             * only their column details are snapshotted.
             */
            if (!changelogTableNames.contains(tableName)) {
                // The result goes only into snapshot scratch data, keyed by the exact query text,
                // for other generators to read.
                processShowCreateTable(fullyQualifiedTableName, database, snapshot);
            }

            /*
             * call show tblproperties to get additional properties like reorg process, clustering etc ...
             */
            processTblProperties(existingTable, fullyQualifiedTableName, database);

        } catch (Exception e) {
            Scope.getCurrentScope().getLog(getClass()).warning(
                String.format("Failed to get extended properties for table %s: %s", tableName, e.getMessage()));
        }
    }


    private void processDescribeTableExtended(Table table, String fullyQualifiedTableName, Database database) throws DatabaseException {
        String query = String.format("DESCRIBE TABLE EXTENDED %s;", fullyQualifiedTableName);
        Executor executor = Scope.getCurrentScope().getSingleton(liquibase.executor.ExecutorService.class).getExecutor("jdbc", database);
        List<Map<String, ?>> tablePropertiesResponse = executor.queryForList(new RawParameterizedSqlStatement(query));

        StringBuilder tableFormat = new StringBuilder();
        boolean detailedInformationNode = false;
        boolean partitionInformationNode = false;
        StringBuilder partitionColumns = new StringBuilder();

        // Rows are read in order as a small state machine: everything after "# Detailed Table
        // Information" is treated as detail rows, and partition rows run from "# Partition
        // Information" up to the first row whose COL_NAME is empty.
        for(Map<String, ?> tableProperty : tablePropertiesResponse) {
            String currentColName =  (String) tableProperty.get("COL_NAME");
            if(currentColName == null ) continue;

            if(currentColName.equals(DETAILED_TABLE_INFORMATION_NODE)) {
                detailedInformationNode = true;
                continue;
            }

            // This runs before the partition check so that detail rows are handled even while the
            // partition flag is set.
            handleDetailedInformationNode(table, tableProperty, detailedInformationNode, currentColName, tableFormat);

            if(currentColName.equals(TABLE_PARTITION_INFORMATION_NODE)) {
                partitionInformationNode = true;
                continue;
            }
            /*
                We are skipping  next row since it will contain the columns name and not the partition column
                # Partition Information
                # col_name	data_type	comment
                <partition_col_1>                                <data_type>                     NULL
                <partition_col_2>                                <data_type>                     NULL
                                           ....
                                           ....
                <partition_col_N>                                <data_type>                     NULL
             */
            if (partitionInformationNode && !currentColName.equals("# col_name")) {
                partitionInformationNode =isPartitionInformationNode(currentColName, partitionInformationNode, partitionColumns);
            }
        }
        // A table with no partition rows gets no partitionColumns attribute at all, rather than an
        // empty one.
        if(!partitionColumns.isEmpty()) {
            table.setAttribute(PARTITION_COLUMNS, partitionColumns.toString());
        }
    }

    private static boolean isPartitionInformationNode(String currentColName, boolean partitionInformationNode, StringBuilder partitionColumns) {
        // Partitions are added in each line so if the current col name is empty we set the flag to false
        if(currentColName.isEmpty()) {
            // A blank name ends the partition block for good; later rows are not added even if
            // they look like columns.
            partitionInformationNode = false;
            return partitionInformationNode;
        }
        if(partitionColumns.isEmpty()) {
            // Columns are joined with commas in the order Databricks lists them, e.g.
            // "year,month".
            partitionColumns.append(currentColName);
        } else {
            partitionColumns.append(',').append(currentColName);
        }
        return partitionInformationNode;
    }

    private void handleDetailedInformationNode(Table table, Map<String, ?> tableProperty, boolean detailedInformationNode, String currentColName, StringBuilder tableFormat) {
        if (detailedInformationNode) {

            // In DESCRIBE TABLE EXTENDED output the value of each detail row is in the DATA_TYPE
            // column, not in a separate value column.
            if(currentColName.equals(LOCATION)) {
                table.setAttribute(LOCATION, tableProperty.get(DATA_TYPE));
            }

            if (currentColName.equals(COMMENT)) {
                table.setRemarks(StringUtil.trimToNull((String) tableProperty.get(DATA_TYPE)));
            }

            // tableFormat is started only for file-based providers in FILE_TYPE_PROVIDERS,
            // compared in upper case; Delta and other providers leave it empty, so no tableFormat
            // attribute is set.
            if (currentColName.equals(PROVIDER) && tableProperty.get(DATA_TYPE) != null &&
                    FILE_TYPE_PROVIDERS.contains(tableProperty.get(DATA_TYPE).toString().toUpperCase())) {
                tableFormat.append(tableProperty.get(DATA_TYPE));
            }

            // This relies on Location and Provider rows coming before Storage Properties; if they
            // come later, the format is written without them. Example result: "PARQUET
            // LOCATION'<path>' " followed by the extracted options.
            if (!tableFormat.isEmpty() && currentColName.equals(STORAGE_PROPERTIES)) {
                if (table.getAttribute(LOCATION, String.class) != null) {
                    tableFormat.append(" ").append(LOCATION.toUpperCase())
                            .append("'").append(table.getAttribute(LOCATION, String.class)).append("' ");
                }
                tableFormat.append(extractOptionsFromStorageProperties(tableProperty.get(DATA_TYPE)));
                table.setAttribute(TABLE_FORMAT, tableFormat.toString());
            }
        }
    }

    private void processShowCreateTable(String fullyQualifiedTableName, Database database, DatabaseSnapshot snapshot) throws DatabaseException {
        String showCreateTableQuery = String.format("SHOW CREATE TABLE %s;", fullyQualifiedTableName);
        // Each query string is fetched at most once per snapshot. With threads this is
        // check-then-set, so two threads can both run the same query, but each writes the same
        // result.
        if (snapshot.getScratchData(showCreateTableQuery) == null) {
            Executor executor = Scope.getCurrentScope().getSingleton(liquibase.executor.ExecutorService.class).getExecutor("jdbc", database);
            String createTableStatement = executor.queryForObject(new RawParameterizedSqlStatement(showCreateTableQuery), String.class);
            snapshot.setScratchData(showCreateTableQuery, createTableStatement);
        }
    }


    private void processTblProperties(Table table, String fullyQualifiedTableName, Database database) throws DatabaseException {

        Map<String, String> tblProperties = getTblPropertiesMap(database, fullyQualifiedTableName);

        // logic to process the cluster columns and get the cluster columns attributes
        if (tblProperties.containsKey(CLUSTER_COLUMNS)) {
            // Clustering columns are removed from the map before the rest is turned into a string,
            // so they are stored only once, as a separate attribute.
            table.setAttribute(CLUSTER_COLUMNS, sanitizeClusterColumns(tblProperties.remove(CLUSTER_COLUMNS)));
        }

        table.setAttribute(TBL_PROPERTIES, getTblPropertiesString(tblProperties));
    }

    @Override
    protected DatabaseObject snapshotObject(DatabaseObject example, DatabaseSnapshot snapshot) throws DatabaseException {
        if (example instanceof Table) {
            Table table = (Table) example;

            String bulkCacheKey = getBulkCacheKey(table.getSchema(), snapshot.getDatabase());
            Map<String, Table> bulkTables = (Map<String, Table>) snapshot.getScratchData(bulkCacheKey);

            // A cache hit returns the same Table instance every time and points it at the caller's
            // Schema object; a miss, including a whole schema that was never bulk-loaded, goes
            // through the base generator.
            if (bulkTables != null && bulkTables.containsKey(table.getName())) {
                // Found in bulk cache - return the table metadata that has been already loaded
                Table cachedTable = bulkTables.get(table.getName());
                cachedTable.setSchema(table.getSchema());
                return cachedTable;
            } else {
                Scope.getCurrentScope().getLog(getClass()).fine(String.format(
                    "ProTableSnapshotGeneratorDatabricks: No bulk cache found, falling back to individual snapshot for table %s",
                    table.getName()));
            }
        }

        return super.snapshotObject(example, snapshot);
    }

    /**
     * Generate cache key for bulk table metadata that includes catalog name.
     * This prevents cache conflicts when snapshotting multiple catalogs in the same session.
     *
     * @param schema The schema being processed.
     * @param database The database being processed.
     * @return Cache key string that uniquely identifies the catalog and schema combination.
     */
    private String getBulkCacheKey(Schema schema, Database database) {
        String catalogName = schema.getCatalogName();
        // Null names fall back to the database defaults so that the keys built in addTo and in
        // snapshotObject agree even when one side leaves the catalog or schema unset.
        if (catalogName == null) {
            catalogName = database.getDefaultCatalogName();
        }

        String schemaName = schema.getName();
        if (schemaName == null) {
            schemaName = database.getDefaultSchemaName();
        }

        return "ProTableSnapshotGenerator.bulkTables." + catalogName + "." + schemaName;
    }

    @Override
    public Class<? extends SnapshotGenerator>[] replaces() {
        return new Class[]{TableSnapshotGeneratorDatabricks.class};
    }
}
