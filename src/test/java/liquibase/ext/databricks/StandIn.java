/*
 * Test helpers that open a JDBC connection from a databricks URL, let Liquibase choose the
 * database implementation for it, and then run raw SQL or queries through Liquibase's jdbc
 * executor for that database.
 */
package liquibase.ext.databricks;

import java.sql.DriverManager;
import java.util.List;
import java.util.Map;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.statement.core.RawParameterizedSqlStatement;

/**
 * Tests begin behind the licence wall: they open the stand-in's JDBC connection themselves and
 * hand it to Liquibase, which takes it for a Databricks database.
 */
public final class StandIn {

    private StandIn() {
    }

    public static Database open(String catalog, String schema) throws Exception {
        return DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(
                DriverManager.getConnection("jdbc:databricks://localhost:443/" + schema + ";ConnCatalog=" + catalog)));
    }

    public static Executor executor(Database database) {
        return Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
    }

    /**
     * Statements run one at a time in the given order, and the first one that throws stops the
     * rest.
     */
    public static void execute(Database database, String... sql) throws Exception {
        for (String statement : sql) {
            executor(database).execute(new RawParameterizedSqlStatement(statement));
        }
    }

    /**
     * Parameters bind to the ? markers by position, and each row comes back as a map from column
     * name to value.
     */
    public static List<Map<String, ?>> query(Database database, String sql, Object... parameters) throws Exception {
        return executor(database).queryForList(new RawParameterizedSqlStatement(sql, parameters));
    }
}
