/*
 * Snapshots every view of a Databricks schema in bulk. One information-schema query returns each
 * view's name, definition, comment, schema and catalog. TBLPROPERTIES are then loaded one view at
 * a time, in parallel over a set of extra connections when any can be opened, and otherwise
 * sequentially on the caller's database. addTo drives the flow: bulk query, then
 * getThreadedTblProperties (which may fall back to getSequentialTblProperties), then
 * populateViewDetails, which copies the results onto View objects already attached to the schema.
 * Properties sit in a map keyed by view name, and any view absent from it is queried individually
 * while being populated.
 */
package liquibase.ext.databricks.snapshot.jvm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.ext.databricks.database.DatabricksDatabase;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;
import liquibase.structure.core.View;
import liquibase.ext.databricks.util.StringUtil;

/**
 * Professional view snapshot generator for Databricks using bulk operations.
 * This replaces the individual view queries with bulk queries:
 * 1. First gets all view list, definitions and comments in one query
 * 2. Then gets TBLPROPERTIES with threaded individual queries over a connection pool
 * 3. Falls back to sequential individual queries when threading is unavailable
 */
public class ProViewSnapshotGeneratorDatabricks extends ViewSnapshotGeneratorDatabricks {

    /**
     * Column aliases set in the bulk query and used again as the keys when each result row is
     * read, so an alias and its lookup must stay identical.
     */
    public static final String VIEW_NAME = "VIEW_NAME";
    public static final String TABLE_SCHEMA = "TABLE_SCHEMA";
    public static final String TABLE_CATALOG = "TABLE_CATALOG";
    public static final String VIEW_DEFINITION = "VIEW_DEFINITION";
    public static final String COMMENT = "COMMENT";
    /**
     * Takes the view name, then the error message; shared by the three paths that log a
     * TBLPROPERTIES failure.
     */
    private static final String TBL_PROPERTIES_MESSAGE = "Failed to get tblProperties for view %s: %s";

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        if (database instanceof DatabricksDatabase) {
            // The parent's priority plus 100, so for a Databricks database this generator is
            // picked ahead of the parent view generator.
            return super.getPriority(objectType, database) + 100; // Higher priority than View base class
        }
        // Any other database never selects this generator.
        return PRIORITY_NONE;
    }

    @Override
    protected void addTo(DatabaseObject databaseObject, DatabaseSnapshot databaseSnapshot) throws DatabaseException {
        // Views are attached only when a schema is being filled; any other container is ignored.
        if (!(databaseObject instanceof Schema)) {
            return;
        }

        Schema schema = (Schema) databaseObject;
        Database database = databaseSnapshot.getDatabase();
        // This executor runs the bulk query on the snapshot's own connection, while threaded
        // TBLPROPERTIES work uses separate pooled connections.
        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);

        /*
         * Build bulk query to get all view list and definitions in one query
         */
        String bulkViewQuery = String.format(
            "SELECT v.table_name as %s, v.view_definition as %s, t.comment as %s, v.table_schema as %s, v.table_catalog as %s " +
            "FROM %s.%s.VIEWS v " +
            "LEFT JOIN %s.%s.TABLES t ON v.table_name = t.table_name AND v.table_schema = t.table_schema AND v.table_catalog = t.table_catalog " +
            "WHERE v.table_schema = '%s' AND v.table_catalog = '%s' " +
            "ORDER BY v.table_name",
            VIEW_NAME, VIEW_DEFINITION, COMMENT, TABLE_SCHEMA, TABLE_CATALOG,
            schema.getCatalogName(), database.getSystemSchema(),
            schema.getCatalogName(), database.getSystemSchema(),
            database.escapeStringForDatabase(schema.getName()), database.escapeStringForDatabase(schema.getCatalogName())
        );

        // The schema and catalog in the WHERE clause sit inside quotes, so they pass through
        // escapeStringForDatabase.
        Scope.getCurrentScope().getLog(this.getClass()).info(
            String.format("ProViewSnapshotGeneratorDatabricks: Bulk querying views for schema %s.%s", 
                         schema.getCatalogName(), schema.getName()));
        
        long startTime = System.nanoTime();
        // The LEFT JOIN to TABLES keeps a view that has no matching TABLES row, with a null
        // COMMENT. Rows come back one per view, ordered by name.
        List<Map<String, ?>> views = executor.queryForList(new RawParameterizedSqlStatement(bulkViewQuery));
        long endTime = System.nanoTime();
        // Only the bulk query is inside the timed span.
        StringUtil.printTimingMessage(startTime, endTime, bulkViewQuery, ProViewSnapshotGeneratorDatabricks.class);

        // Returning here means no connection pool is created for a schema with no views.
        if (views.isEmpty()) {
            Scope.getCurrentScope().getLog(this.getClass()).fine("No views found in schema");
            return;
        }

        Scope.getCurrentScope().getLog(this.getClass()).info(
            String.format("ProViewSnapshotGeneratorDatabricks: Found %d views, processing with bulk optimization", views.size()));

        /*
         * Use threading with Apache Commons Pool2 for connection management
         */
        Scope.getCurrentScope().getLog(this.getClass()).info(
            String.format("ProViewSnapshotGeneratorDatabricks: Using threaded individual SHOW TBLPROPERTIES queries for %d views", views.size()));
            
        // Use bulk table properties processing
        Map<String, String> bulkProperties = getThreadedTblProperties(database, views);
        
        // Starts at zero and is returned updated by populateViewDetails, counting only views that
        // matched an existing View object.
        int processedCount = 0;
        int totalViews = views.size();
        
        Scope.getCurrentScope().getLog(this.getClass()).info(
            String.format("ProViewSnapshotGeneratorDatabricks: Loading definitions and table properties for %d views from Databricks", totalViews));

        // Runs after all properties are gathered, so the threaded work is finished before any View
        // is touched.
        processedCount = populateViewDetails(schema, views, database, bulkProperties, processedCount);
        
        // The label depends only on whether the map is empty; with 12 entries it reads "bulk Unity
        // Catalog optimization with 12 bulk properties".
        String optimizationType = bulkProperties.isEmpty() ? "sequential individual TBLPROPERTIES queries" : 
                                 "bulk Unity Catalog optimization with " + bulkProperties.size() + " bulk properties";
        Scope.getCurrentScope().getLog(this.getClass()).info(
            String.format("ProViewSnapshotGeneratorDatabricks: Successfully processed %d/%d views using %s", 
                         processedCount, totalViews, optimizationType));
    }

    /**
     * Skips rows with a blank name and searches the schema's existing View objects for an exact,
     * case-sensitive name match. It fills the first match and adds one to the count. Rows without
     * a match are skipped and not counted. An exception on one row is logged, and the loop moves
     * on to the next row.
     */
    private int populateViewDetails(Schema schema, List<Map<String, ?>> views, Database database, Map<String, String> bulkProperties, int processedCount) {
        for (Map<String, ?> viewRow : views) {
            try {
                String viewName = (String) viewRow.get(VIEW_NAME);
                if (viewName == null || viewName.trim().isEmpty()) {
                    continue;
                }

                // Find view
                View existingView = null;
                // A linear scan per row, so the cost grows with rows times attached views.
                for (View obj : schema.getDatabaseObjects(View.class)) {
                    if (obj != null && viewName.equals(obj.getName())) {
                        existingView = obj;
                        break;
                    }
                }
                
                if (existingView != null) {
                    populateViewDetails(existingView, viewRow, database, bulkProperties);
                    processedCount++;
                }
            } catch (Exception e) {
                Scope.getCurrentScope().getLog(this.getClass()).warning(
                    String.format("Failed to populate view %s: %s", viewRow.get(VIEW_NAME), e.getMessage()));
            }
        }
        return processedCount;
    }


    /**
     * Populate view details from bulk query results
     */
    private void populateViewDetails(View existingView, Map<String, ?> viewRow, Database database,
            Map<String, String> bulkProperties) {
        // Bulk query results
        String viewName = (String) viewRow.get(VIEW_NAME);
        // Schema and catalog are read from the row so the fallback query can address the view with
        // a full name.
        String viewSchema = (String) viewRow.get(TABLE_SCHEMA);
        String viewCatalog = (String) viewRow.get(TABLE_CATALOG);
        String viewDefinition = (String) viewRow.get(VIEW_DEFINITION);
        String comment = (String) viewRow.get(COMMENT);

        // Guards direct calls; the caller has already skipped blank names.
        if (viewName == null || viewName.trim().isEmpty()) {
            return;
        }

        // Set basic view information from bulk query
        String cleanedDefinition = getViewDefinition(viewDefinition);
        // getViewDefinition never returns null, so every matched view receives either a definition
        // or the placeholder text.
        existingView.setDefinition(cleanedDefinition);
        // Null when the LEFT JOIN found no TABLES row for this view.
        existingView.setRemarks(comment);

        // Set tblProperties - use bulk results if available, otherwise fall back to individual queries
        try {
            // Null only when the name is absent from the map. A failed threaded lookup stored "",
            // which counts as present, so that view is not queried again here.
            String tblProperties = bulkProperties.get(viewName);
            if (tblProperties != null) {
                existingView.setAttribute("tblProperties", tblProperties);
            } else {
                // Fallback for views not found in bulk results
                tblProperties = getTblPropertiesIndividual(database, viewCatalog, viewSchema, viewName);
                // This individual query runs on the main database, synchronously, once for each
                // view missing from the map.
                existingView.setAttribute("tblProperties", tblProperties);
            }
        } catch (Exception e) {
            // On failure the definition and remarks are already set; only the tblProperties
            // attribute is left unset.
            Scope.getCurrentScope().getLog(this.getClass()).warning(
                String.format(TBL_PROPERTIES_MESSAGE, viewName, e.getMessage()));
        }
    }

    /**
     * Get view definition
     */
    private String getViewDefinition(String definition) {
        // A null definition becomes the placeholder, so callers never handle null.
        if (definition == null) {
            return "[CANNOT READ VIEW DEFINITION]";
        }
        
        // Strip off a trailing null character
        int length = definition.length();
        // Removes a single trailing NUL character, so "SELECT 1" followed by one NUL becomes
        // "SELECT 1"; a second trailing NUL would remain.
        if (length > 0 && definition.charAt(length - 1) == 0) {
            definition = definition.substring(0, length - 1);
        }
        
        // If trimToNull yields null, the placeholder takes its place.
        definition = StringUtil.trimToNull(definition);
        if (definition == null) {
            definition = "[CANNOT READ VIEW DEFINITION]";
        }
        
        return definition;
    }


    /**
     * Get TBLPROPERTIES using individual SHOW TBLPROPERTIES query
     */
    private String getTblPropertiesIndividual(Database database, String viewCatalog, 
                                             String viewSchema, String viewName) throws DatabaseException {
        // Missing catalog or schema falls back to the database defaults. The name is escaped by
        // the database, as a table's is.
        String query = String.format("SHOW TBLPROPERTIES %s;", database.escapeTableName(
                                    viewCatalog != null ? viewCatalog : database.getDefaultCatalogName(), 
                                    viewSchema != null ? viewSchema : database.getDefaultSchemaName(), 
                                    viewName));

        // The query runs on whichever Database is passed in: the pooled connection for threaded
        // calls, or the main database otherwise.
        List<Map<String, ?>> tablePropertiesResponse = Scope.getCurrentScope().getSingleton(ExecutorService.class)
                .getExecutor("jdbc", database)
                .queryForList(new RawParameterizedSqlStatement(query));
        
        // Builds quoted pairs joined by commas; rows (a, 1) and (b, 2) give "'a'='1', 'b'='2'".
        // Only the value passes through escapeStringForDatabase; the key is appended as returned.
        StringBuilder csvString = new StringBuilder();
        tablePropertiesResponse.forEach(
            tableProperty -> csvString.append("'")
                                    .append(tableProperty.get("KEY"))
                                    .append("'='")
                                    .append(database.escapeStringForDatabase(tableProperty.get("VALUE").toString()))
                                    .append("', ")
        );
        
        // The anchored regex strips only the final ", ". No rows yields "", never null, which
        // matters because ConcurrentHashMap rejects null values.
        return csvString.toString().replaceAll(", $", "");
    }

    /**
     * Get TBLPROPERTIES using individual queries with Apache Commons Pool2 threading
     * This method uses Apache Commons Pool2 to manage fresh connections across multiple threads
     */
    private Map<String, String> getThreadedTblProperties(Database database, List<Map<String, ?>> views) {
        // Concurrent because worker tasks put into this map at the same time.
        Map<String, String> result = new ConcurrentHashMap<>();
        
        if (views.isEmpty()) {
            return result;
        }

        int totalViews = views.size();
        
        // Declare outside try block for proper cleanup
        ApachePoolDatabricksConnectionPool poolManager = null;
        // Declared before the try so the finally block can release whichever of the two resources
        // was created.
        java.util.concurrent.ExecutorService threadPool = null;

        // Wall-clock milliseconds, unlike the nanoTime used for the bulk query.
        long startTime = System.currentTimeMillis();
        
        Scope.getCurrentScope().getLog(this.getClass()).info(
            String.format("ProViewSnapshotGeneratorDatabricks: Starting threaded TBLPROPERTIES queries for %d views using Apache Commons Pool2", totalViews));

        try {
            // Create connection pool using Apache Commons Pool2
            poolManager = new ApachePoolDatabricksConnectionPool();
            // The size of this list sets the thread count and the round-robin modulus in
            // getFutures.
            List<Database> connectionPool = poolManager.createConnectionPool();
            
            // With no connections the work goes to the sequential path on the caller's database;
            // the finally block still closes the pool manager.
            if (connectionPool.isEmpty()) {
                Scope.getCurrentScope().getLog(this.getClass()).info(
                    "ProViewSnapshotGeneratorDatabricks: Threading failed to create connections, falling back to sequential processing");
                return getSequentialTblProperties(database, views);
            }

            Scope.getCurrentScope().getLog(this.getClass()).info(
                String.format("ProViewSnapshotGeneratorDatabricks: Using Apache Commons Pool2 threading with %d connections for %d views", 
                             connectionPool.size(), totalViews));

            // Create thread pool based on available connections
            threadPool = Executors.newFixedThreadPool(connectionPool.size());
            
            // Use atomic counters for thread-safe progress tracking
            AtomicInteger successCount = new AtomicInteger(0);
            // Shared by every task, so the every-50 progress log counts completions across all
            // threads.
            AtomicInteger progressCount = new AtomicInteger(0);
            
            // Create futures for all view threads, distributing views across connections
            List<Future<Void>> futures = getFutures(views, connectionPool, threadPool, result, progressCount, totalViews);

            // Wait for all threads to complete
            for (Future<Void> future : futures) {
                // Waits for each task in submission order. A task failure is ignored, but an
                // interrupt becomes a DatabaseException, which the catch below turns into a full
                // sequential rerun.
                handlePotentialException(future);
            }

            long endTime = System.currentTimeMillis();
            StringUtil.printTimingMessage(startTime, endTime, "Threaded view TBLPROPERTIES processing completed", 
                                        ProViewSnapshotGeneratorDatabricks.class);
            
            Scope.getCurrentScope().getLog(this.getClass()).info(
                String.format("ProViewSnapshotGeneratorDatabricks: Completed threaded TBLPROPERTIES queries - %d/%d successful using %d connections",
                             successCount.get(), totalViews, connectionPool.size()));
                             
        } catch (Exception e) {
            Scope.getCurrentScope().getLog(this.getClass()).warning(
                String.format("Threading failed with exception: %s, falling back to sequential processing", e.getMessage()));
            // Any exception from pool creation, thread setup or waiting discards partial threaded
            // results and queries every view again on the main database.
            return getSequentialTblProperties(database, views);
        } finally {
            // Clean up resources in proper order
            if (threadPool != null) {
                try {
                    // Stops intake and waits up to 30 seconds for running tasks before forcing
                    // them to stop.
                    threadPool.shutdown();
                    if (!threadPool.awaitTermination(30, TimeUnit.SECONDS)) {
                        threadPool.shutdownNow();
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag cleared by the exception before forcing
                    // shutdown.
                    Thread.currentThread().interrupt();
                    threadPool.shutdownNow();
                }
            }
            
            // Closed only after the thread pool is shut down, so tasks are no longer running when
            // their connections close.
            if (poolManager != null) {
                try {
                    poolManager.closeConnectionPool();
                } catch (Exception e) {
                    Scope.getCurrentScope().getLog(this.getClass()).warning(
                        String.format("Error closing Apache Commons Pool2 connection pool: %s", e.getMessage()));
                }
            }
        }

        // Holds one entry per non-blank view name: properties text, or "" where the query failed.
        return result;
    }

    /**
     * Submits one task per non-blank view row and returns their futures in row order.
     */
    private List<Future<Void>> getFutures(List<Map<String, ?>> views, List<Database> connectionPool, java.util.concurrent.ExecutorService threadPool, Map<String, String> result, AtomicInteger progressCount, int totalViews) {
        List<Future<Void>> futures = new ArrayList<>();
        for (int i = 0; i < views.size(); i++) {
            Map<String, ?> viewRow = views.get(i);
            // Views are dealt round-robin to connections by index, e.g. with 3 connections view 4
            // uses connection 1. Skipped rows still consume an index. A task whose connection is
            // still busy with another view waits for it.
            Database threadDb = connectionPool.get(i % connectionPool.size()); // Distribute views across connections

            // Blank names are skipped here, but the index i has already chosen a connection.
            String viewName = (String) viewRow.get(VIEW_NAME);
            if (viewName == null || viewName.trim().isEmpty()) {
                continue;
            }
            // Read before submission so the task captures plain strings rather than the row map.
            String viewSchema = (String) viewRow.get(TABLE_SCHEMA);
            String viewCatalog = (String) viewRow.get(TABLE_CATALOG);

            // Submit task to thread pool using Apache Commons Pool2 connection
            Future<Void> future = threadPool.submit(() -> {
                // The lock is the Database object itself, so tasks dealt the same connection run
                // one after another while tasks on different connections overlap.
                synchronized (threadDb) {
                    handleTableProperties(threadDb, viewCatalog, viewSchema, viewName, result, progressCount, totalViews);
                }

                // Returning null satisfies Callable<Void>, which lets the Future carry any thrown
                // exception to handlePotentialException.
                return null; // Callable requires return value
            });

            // Futures are collected in the same order as the views list.
            futures.add(future);
        }
        return futures;
    }

    /**
     * Handle exceptions for a single future
     * @param future The future to check
     * @throws DatabaseException If an interruption occurs
     */
    private static void handlePotentialException(Future<Void> future) throws DatabaseException {
        try {
            // Blocks until the task finishes; a wrapped task exception lands in the generic catch
            // below.
            future.get(); // This will throw if the thread threw an exception
        } catch (InterruptedException e) {
            // Restores the interrupt flag before rethrowing, so callers further up can still see
            // the interrupt.
            Thread.currentThread().interrupt();
            throw new DatabaseException("View threading was interrupted", e);
        } catch (Exception e) {
            // Ignore individual thread failures and continue with other threads
            // The individual thread error is already logged in handleTableProperties
        }
    }

    private void handleTableProperties(Database threadDb, String viewCatalog, String viewSchema,
                                     String viewName, Map<String, String> result,
                                     AtomicInteger progressCount, int totalViews) {
        try {
            // threadDb is the pooled connection chosen for this view, so the query runs on it, not
            // on the main database.
            String properties = getTblPropertiesIndividual(threadDb, viewCatalog, viewSchema, viewName);
            // Keyed by view name only, which is what populateViewDetails looks up.
            result.put(viewName, properties);

            // Progress tracking with thread-safe incrementor
            int currentProgress = progressCount.incrementAndGet();
            // Logs at 50, 100, 150 and so on.
            if (currentProgress % 50 == 0) {
                Scope.getCurrentScope().getLog(this.getClass()).info(
                    String.format("ProViewSnapshotGeneratorDatabricks: Threading progress - loaded table properties for %d/%d views", 
                                 currentProgress, totalViews));
            }

        } catch (Exception e) {
            // An empty string is stored so the view counts as present and populateViewDetails does
            // not query it again.
            Scope.getCurrentScope().getLog(this.getClass()).warning(
                String.format(TBL_PROPERTIES_MESSAGE, viewName, e.getMessage()));
            // Continue with empty properties
            result.put(viewName, "");
        }
    }

    /**
     * Get TBLPROPERTIES using sequential individual SHOW TBLPROPERTIES queries
     */
    private Map<String, String> getSequentialTblProperties(Database database, List<Map<String, ?>> views) {
        // A plain HashMap is enough here because only the calling thread writes to it.
        Map<String, String> result = new HashMap<>();
        
        if (views.isEmpty()) {
            return result;
        }

        // Includes rows with blank names, which the loop skips, so the denominator can exceed the
        // number of views actually queried.
        int totalViews = views.size();
        // Counts attempts that reached the query, failures included; successCount counts only
        // queries that succeeded.
        int processedCount = 0;
        
        // Add timing for performance measurement
        long startTime = System.currentTimeMillis();
        int successCount = 0;
        
        Scope.getCurrentScope().getLog(this.getClass()).info(
            String.format("ProViewSnapshotGeneratorDatabricks: Starting sequential TBLPROPERTIES queries for %d views", totalViews));

        // Runs every query on the caller's database, one at a time, in row order.
        for (Map<String, ?> viewRow : views) {
            String viewName = (String) viewRow.get(VIEW_NAME);
            if (viewName == null || viewName.trim().isEmpty()) {
                continue;
            }
            
            try {
                String viewSchema = (String) viewRow.get(TABLE_SCHEMA);
                String viewCatalog = (String) viewRow.get(TABLE_CATALOG);
                String properties = getTblPropertiesIndividual(database, viewCatalog, viewSchema, viewName);
                result.put(viewName, properties);
                // Incremented only after the properties are stored, so failed queries are not
                // counted.
                successCount++;
            } catch (Exception e) {
                Scope.getCurrentScope().getLog(this.getClass()).warning(
                    String.format(TBL_PROPERTIES_MESSAGE, viewName, e.getMessage()));
                // Continue with empty properties
                result.put(viewName, "");
            }
            
            // Incremented after both success and failure, so the progress log reflects attempts,
            // not successes.
            processedCount++;
            
            // Progress tracking
            if (processedCount % 50 == 0) {
                // Example: 50 attempts of 200 views logs "50/200" and "25.0% complete".
                Scope.getCurrentScope().getLog(this.getClass()).info(
                    String.format("ProViewSnapshotGeneratorDatabricks: Sequential progress - loading table properties for %d/%d views (%.1f%% complete)", 
                               processedCount, totalViews, (processedCount * 100.0 / totalViews)));
            }
        }
        
        long endTime = System.currentTimeMillis();
        double totalTimeSeconds = (endTime - startTime) / 1000.0;
        // The rate divides all views, including skipped blank rows, by the elapsed seconds.
        double queriesPerSecond = totalViews / totalTimeSeconds;
        
        Scope.getCurrentScope().getLog(this.getClass()).info(
            String.format("ProViewSnapshotGeneratorDatabricks: Completed sequential TBLPROPERTIES queries - %d/%d successful in %.1fs (%.1f queries/sec)",
                         successCount, totalViews, totalTimeSeconds, queriesPerSecond));

        return result;
    }


    /**
     * Single-view snapshots bypass the bulk path; only the log line is added before delegating to
     * the parent class.
     */
    @Override
    protected DatabaseObject snapshotObject(DatabaseObject example, DatabaseSnapshot snapshot) throws DatabaseException {
        // Fallback to the individual view snapshot of the base class
        Scope.getCurrentScope().getLog(this.getClass()).fine(
            String.format("ProViewSnapshotGeneratorDatabricks: Falling back to individual snapshot for view %s", example.getName()));
        // The bulk query and the threaded TBLPROPERTIES loading run only through addTo.
        return super.snapshotObject(example, snapshot);
    }
}
