/*
 * Checks how the pool builds its list of Database connections from the snapshot CommandScope it
 * reads from the Liquibase scope. A thread count of zero, or no arguments at all, gives an empty
 * list; no scope at all is a DatabaseException; and a failure while opening closes the connections
 * already opened.
 */
package liquibase.ext.databricks.snapshot.jvm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.DriverManager;
import java.util.List;
import java.util.Map;

import liquibase.Scope;
import liquibase.command.CommandScope;
import liquibase.command.core.helpers.DbUrlConnectionArgumentsCommandStep;
import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.ext.databricks.command.DatabricksSnapshotCommandStep;

import org.junit.jupiter.api.Test;

class ApachePoolDatabricksConnectionPoolTest {

    /**
     * createConnectionPool looks up the command in the current scope under
     * SNAPSHOT_COMMAND_SCOPE_KEY, so it is run inside a child scope that holds it.
     */
    private static List<Database> pool(ApachePoolDatabricksConnectionPool pool, CommandScope command) throws Exception {
        return Scope.child(Map.of(DatabricksSnapshotCommandStep.SNAPSHOT_COMMAND_SCOPE_KEY, command), pool::createConnectionPool);
    }

    @Test
    void noThreadsOrNoUrlMeanSequentialAndNoCommandScopeIsAnError() throws Exception {
        CommandScope noThreads = new CommandScope("snapshot").addArgumentValue(DatabricksSnapshotCommandStep.DATABRICKS_THREAD_COUNT_ARG, 0)
                .addArgumentValue(DbUrlConnectionArgumentsCommandStep.URL_ARG, "jdbc:h2:mem:unused");
        // Zero threads gives an empty list even with a URL, and a scope with neither argument
        // gives one too.
        assertEquals(List.of(), pool(new ApachePoolDatabricksConnectionPool(), noThreads));
        assertEquals(List.of(), pool(new ApachePoolDatabricksConnectionPool(), new CommandScope("snapshot")));

        // Without a child scope there is no command to read, and the exception message must say
        // so.
        DatabaseException outside = assertThrows(DatabaseException.class, () -> new ApachePoolDatabricksConnectionPool().createConnectionPool());
        assertTrue(outside.getMessage().contains("Original CommandScope not found"), outside.getMessage());
    }

    @Test
    void aFailureToOpenClosesTheConnectionsAlreadyOpened() throws Exception {
        // the first connection creates the table; the second one's INIT fails on it
        String url = "jdbc:h2:mem:pool_failure;INIT=CREATE TABLE opened_once(id INT)";
        // H2 runs INIT for each new connection. With two threads the first creates the table and
        // the second fails because the table exists; the message counts connections from 1, giving
        // 2/2.
        CommandScope command = new CommandScope("snapshot").addArgumentValue(DatabricksSnapshotCommandStep.DATABRICKS_THREAD_COUNT_ARG, 2)
                .addArgumentValue(DbUrlConnectionArgumentsCommandStep.URL_ARG, url);
        ApachePoolDatabricksConnectionPool pool = new ApachePoolDatabricksConnectionPool();

        DatabaseException failure = assertThrows(DatabaseException.class, () -> pool(pool, command));
        assertTrue(failure.getMessage().contains("Failed to create database connection 2/2"), failure.getMessage());
        // A count of zero shows that the first connection was closed when the second failed.
        assertEquals(0, pool.getConnectionCount());
        // the in-memory database is gone with its last connection, so a new one starts empty
        DriverManager.getConnection(url).close();
    }
}
