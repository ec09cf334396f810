package liquibase.ext.databricks.snapshot.jvm;

import java.util.ArrayList;
import java.util.List;

import liquibase.Scope;
import liquibase.command.CommandScope;
import liquibase.command.core.helpers.DbUrlConnectionArgumentsCommandStep;
import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.ext.databricks.command.DatabricksSnapshotCommandStep;
import liquibase.integration.commandline.CommandLineUtils;
import liquibase.resource.ResourceAccessor;
import liquibase.ext.databricks.util.StringUtil;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.ObjectPool;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

/**
 * Manages a pool of database connections for threading optimization using Apache Commons Pool2.
 *
 * Uses GenericObjectPool from Apache Commons Pool2 for:
 * - Connection borrowing and returning
 * - Connection lifecycle management
 * - Connection reuse across threading workers
 *
 * Thread Configuration:
 * - Default: 8 threads when databricksThreadCount is not set
 * - At most 16 threads
 */
public class ApachePoolDatabricksConnectionPool {

    private static final int DEFAULT_THREAD_COUNT = 8; // Default when databricksThreadCount is not set
    private static final int MAX_THREAD_COUNT = 16;     // Safe upper limit for connection pool

    private final List<Database> connectionPool;
    private int threadCount;
    private ObjectPool<Database> pool;

    /**
     * Creates a new connection pool manager; the thread count is read later from the CommandScope.
     */
    public ApachePoolDatabricksConnectionPool() {
        this.connectionPool = new ArrayList<>();
    }

    /**
     * Creates a new connection pool manager with specified thread count.
     * @param threadCount Number of threads (connections) to create
     */
    public ApachePoolDatabricksConnectionPool(int threadCount) {
        // Clamps the count to 1..16, so 0 becomes 1 and 40 becomes 16. createConnectionPool uses
        // it when the CommandScope has no thread count; one set there, which may be 0, wins.
        this.threadCount = Math.min(Math.max(1, threadCount), MAX_THREAD_COUNT);
        this.connectionPool = new ArrayList<>();

        Scope.getCurrentScope().getLog(getClass()).info("Creating ApachePoolDatabricksConnectionPool with " + this.threadCount + " threads");
    }

    /**
     * Creates a pool of database connections using Apache Commons Pool2.
     *
     * This method extracts connection parameters from the CommandScope and creates
     * a ObjectPool for efficient connection management across threading workers.
     *
     * @return List of configured Database instances ready for threading
     * @throws DatabaseException If connection creation fails
     */
    @SuppressWarnings("java:S3776")
    public List<Database> createConnectionPool() throws DatabaseException {
        long startTime = System.currentTimeMillis();

        try {
            // CommandScope-based connection creation for fresh, independent connections

            // Get CommandScope containing all connection parameters from original connection
            CommandScope originalCommandScope = Scope.getCurrentScope()
                .get(DatabricksSnapshotCommandStep.SNAPSHOT_COMMAND_SCOPE_KEY, CommandScope.class);

            if (originalCommandScope == null) {
                throw new DatabaseException("Original CommandScope not found in Scope. " +
                    "Threading optimization requires SnapshotCommandStep integration.");
            }

            // Get thread count from databricksThreadCount argument
            Integer configuredThreadCount = originalCommandScope.getArgumentValue(DatabricksSnapshotCommandStep.DATABRICKS_THREAD_COUNT_ARG);
            if (configuredThreadCount == null) {
                configuredThreadCount = threadCount > 0 ? threadCount : DEFAULT_THREAD_COUNT;
            }

            // Respect user's databricksThreadCount setting (including 0 for disabled threading)
            this.threadCount = Math.min(Math.max(0, configuredThreadCount), MAX_THREAD_COUNT);

            // Early return when threading is disabled (databricksThreadCount=0)
            if (threadCount == 0) {
                Scope.getCurrentScope().getLog(getClass()).info("ApachePoolDatabricksConnectionPool: Threading disabled (databricksThreadCount=0), falling back to sequential processing");
                // An empty list tells the caller to run sequentially. No pool is built, so
                // closeConnectionPool has nothing to release.
                return new ArrayList<>(); // Return empty list to indicate sequential processing
            }

            // Check if we have a URL available to create new connections from the CommandScope
            String url = originalCommandScope.getArgumentValue(DbUrlConnectionArgumentsCommandStep.URL_ARG);
            if (url == null) {
                Scope.getCurrentScope().getLog(getClass()).info("ApachePoolDatabricksConnectionPool: No URL available on CommandScope for creating independent connections, falling back to sequential processing");
                // Without a URL the factory cannot open new connections, so this also falls back
                // to sequential processing instead of failing.
                return new ArrayList<>(); // Return empty list to indicate sequential processing
            }

            // Only log if we're actually going to use threading
            Scope.getCurrentScope().getLog(getClass()).info("ApachePoolDatabricksConnectionPool: Using " + threadCount + " threads (configured: " + configuredThreadCount + ", max: " + MAX_THREAD_COUNT + ")");

            // Initialize Apache Commons Pool2 with proper configuration
            setupPool(originalCommandScope);

            Scope.getCurrentScope().getLog(getClass()).info("Creating " + threadCount + " database connections using Apache Commons Pool2...");

            // Borrow one connection per thread
            for (int i = 0; i < threadCount; i++) {
                try {

                    Database database = pool.borrowObject();
                    connectionPool.add(database);

                    Scope.getCurrentScope().getLog(getClass()).fine("Created database connection " + (i + 1) + "/" + threadCount);

                } catch (Exception e) {
                    // Clean up any connections created so far on failure
                    closeConnectionPool();
                    // Cleanup has already run, so the outer catch only wraps this exception again
                    // and closes an already cleared pool, which does no harm.
                    throw new DatabaseException("Failed to create database connection " + (i + 1) + "/" + threadCount + ": " + e.getMessage(), e);
                }
            }

            StringUtil.printTimingMessage(
                startTime,
                System.currentTimeMillis(),
                "Created " + this.connectionPool.size() + " Apache Commons Pool2 database connections for threading",
                ApachePoolDatabricksConnectionPool.class
            );

            // Returns a copy, so callers cannot change the list that closeConnectionPool walks.
            return new ArrayList<>(connectionPool);

        } catch (Exception e) {
            // Clean up any partial connections on failure
            closeConnectionPool();
            throw new DatabaseException("Failed to create Apache Commons Pool2 connection pool: " + e.getMessage(), e);
        }
    }

    private void setupPool(CommandScope originalCommandScope) throws Exception {
        // Initialize Apache Commons Pool2 with proper configuration
        GenericObjectPoolConfig<Database> config = new GenericObjectPoolConfig<>();
        config.setMaxTotal(threadCount);         // Maximum total connections
        config.setMaxIdle(threadCount);          // Maximum idle connections
        // minIdle only matters if the pool's evictor runs. Borrowing creates objects on demand in
        // any case.
        config.setMinIdle(1);                    // Minimum idle connections
        // Validation is off, so a connection that has gone stale is handed out as is and
        // validateObject is never called on borrow or return.
        config.setTestOnBorrow(false);          // Disable validation for performance
        config.setTestOnReturn(false);          // Disable validation for performance

        PooledDatabaseFactory factory = new PooledDatabaseFactory(originalCommandScope);
        this.pool = new GenericObjectPool<>(factory, config);

        Scope.getCurrentScope().getLog(getClass()).info("Initialized Apache Commons Pool2 with " + threadCount + " Database objects");
    }

    /**
     * Database factory for Apache Commons Pool2 that creates configured Database instances.
     */
    private static class PooledDatabaseFactory extends BasePooledObjectFactory<Database> {

        private final CommandScope originalCommandScope;

        public PooledDatabaseFactory(CommandScope originalCommandScope) {
            this.originalCommandScope = originalCommandScope;
        }

        @Override
        public Database create() throws Exception {

            String url = originalCommandScope.getArgumentValue(DbUrlConnectionArgumentsCommandStep.URL_ARG);
            String username = originalCommandScope.getArgumentValue(DbUrlConnectionArgumentsCommandStep.USERNAME_ARG);
            String password = originalCommandScope.getArgumentValue(DbUrlConnectionArgumentsCommandStep.PASSWORD_ARG);
            String driver = originalCommandScope.getArgumentValue(DbUrlConnectionArgumentsCommandStep.DRIVER_ARG);
            String driverPropertiesFile = originalCommandScope.getArgumentValue(DbUrlConnectionArgumentsCommandStep.DRIVER_PROPERTIES_FILE_ARG);
            String defaultSchemaName = originalCommandScope.getArgumentValue(DbUrlConnectionArgumentsCommandStep.DEFAULT_SCHEMA_NAME_ARG);
            String defaultCatalogName = originalCommandScope.getArgumentValue(DbUrlConnectionArgumentsCommandStep.DEFAULT_CATALOG_NAME_ARG);

            // Get resource accessor from current scope
            ResourceAccessor resourceAccessor = Scope.getCurrentScope().getResourceAccessor();

            // Create new Database instance using CommandLineUtils.createDatabaseObject
            // This creates a completely independent connection with all our extracted parameters
            return CommandLineUtils.createDatabaseObject(
                resourceAccessor,
                url,
                username,
                password,
                driver,
                defaultCatalogName,
                defaultSchemaName,
                false,
                false,
                null,
                driverPropertiesFile,
                null,
                null,
                null,
                null,
                null
            );
        }

        @Override
        public PooledObject<Database> wrap(Database database) {
            return new DefaultPooledObject<>(database);
        }

        @Override
        public void destroyObject(PooledObject<Database> pooledObject) throws Exception {
            Database database = pooledObject.getObject();
            if (database != null && database.getConnection() != null) {
                database.getConnection().close();
            }
        }

        @Override
        public boolean validateObject(PooledObject<Database> pooledObject) {
            Database database = pooledObject.getObject();
            try {
                return database != null && database.getConnection() != null && !database.getConnection().isClosed();
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * Gets the number of connections in the pool.
     * @return Number of connections
     */
    public int getConnectionCount() {
        return connectionPool.size();
    }

    /**
     * Closes all connections in the pool.
     * This should be called during shutdown to clean up resources.
     *
     * With Apache Commons Pool2, this also closes the pool and all pooled objects.
     */
    public void closeConnectionPool() {
        long startTime = System.currentTimeMillis();
        int closedConnections = 0;

        // Return all borrowed Database objects to the Apache Commons Pool2
        for (Database db : connectionPool) {
            if (db != null) {
                try {

                    // Return object to pool; closing the pool afterwards destroys it
                    if (this.pool != null) {
                        // A returned object sits idle until pool.close() below destroys it, and
                        // destroyObject then closes its connection.
                        pool.returnObject(db);
                    } else if (db.getConnection() != null) {
                        // Fallback: direct connection close
                        db.getConnection().close();
                    }
                    // Counts objects handed back or closed, not connections actually closed. A
                    // return that fails is logged and is not counted.
                    closedConnections++;
                } catch (Exception e) {
                    // Log but continue cleaning up other connections
                    Scope.getCurrentScope().getLog(getClass()).warning(
                        "Error returning database connection to pool: " + e.getMessage()
                    );
                }
            }
        }

        // The list is cleared even if some returns failed, so later calls never hand back the same
        // object twice.
        connectionPool.clear();

        // Close the Apache Commons Pool2
        if (this.pool != null) {
            try {

                pool.close();
                // pool stays non-null if close() throws, so isConnectionPoolReady still depends on
                // the list being empty.
                this.pool = null;
            } catch (Exception e) {
                Scope.getCurrentScope().getLog(getClass()).warning(
                    "Error closing Apache Commons Pool2: " + e.getMessage()
                );
            }
        }

        if (closedConnections > 0) {
            StringUtil.printTimingMessage(
                startTime,
                System.currentTimeMillis(),
                "Closed " + closedConnections + " Apache Commons Pool2 database connections",
                ApachePoolDatabricksConnectionPool.class
            );
        }
    }

    /**
     * Checks if the connection pool is ready for use.
     * @return true if the pool exists and contains at least one connection
     */
    public boolean isConnectionPoolReady() {
        // True only after a successful createConnectionPool and before closeConnectionPool.
        return !connectionPool.isEmpty() && this.pool != null;
    }
}
