// Stand-in for the Databricks JDBC driver and the SQL warehouse behind it. No served package emulates
// a warehouse, so every jdbc:databricks: connection is handed on to an in-memory H2 database, one per
// catalog and shared by the whole JVM, and the Databricks SQL that the extension and Liquibase send is
// translated for it (see Warehouse). Like Databricks' driver, its column metadata has no defaults.
// Every answer comes from what was created through it.
package com.databricks.client.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Driver implements java.sql.Driver {

    static final String PREFIX = "jdbc:databricks:";
    private static final Pattern SCHEMA_AFTER_PORT = Pattern.compile(":\\d{1,5}/(\\w+)");

    static {
        try {
            DriverManager.registerDriver(new Driver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String catalog = parameter(url, info, "ConnCatalog", "main");
        String schema = parameter(url, info, "ConnSchema", null);
        if (schema == null) {
            Matcher matcher = SCHEMA_AFTER_PORT.matcher(url.split(";", 2)[0]);
            schema = matcher.find() ? matcher.group(1) : "default";
        }
        String user = info.getProperty("user", parameter(url, info, "UID", "token"));
        Warehouse warehouse = new Warehouse(catalog.toLowerCase(), user);
        Connection h2 = warehouse.open(schema.toLowerCase());
        return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{Connection.class},
                new ConnectionHandler(h2, warehouse, url));
    }

    private static String parameter(String url, Properties info, String name, String fallback) {
        for (String pair : url.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equalsIgnoreCase(name)) {
                return pair.substring(eq + 1);
            }
        }
        return info.getProperty(name, fallback);
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 2;
    }

    @Override
    public int getMinorVersion() {
        return 7;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() {
        return Logger.getLogger("com.databricks.client.jdbc");
    }

    private static Object forward(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** Column metadata as Databricks' driver gives it: without the columns' defaults. */
    private static ResultSet withoutDefaults(ResultSet columns) {
        return (ResultSet) Proxy.newProxyInstance(Driver.class.getClassLoader(), new Class[]{ResultSet.class}, (p, m, a) -> {
            boolean read = m.getName().startsWith("get") && a != null && a.length == 1 && !m.getName().equals("getMetaData");
            if (read && "COLUMN_DEF".equalsIgnoreCase(a[0] instanceof Integer
                    ? columns.getMetaData().getColumnLabel((Integer) a[0]) : String.valueOf(a[0]))) {
                return null;
            }
            return forward(columns, m, a);
        });
    }

    /** The connection: statements go through the warehouse; the metadata tells the Databricks URL. */
    private static final class ConnectionHandler implements InvocationHandler {
        private final Connection h2;
        private final Warehouse warehouse;
        private final String url;

        ConnectionHandler(Connection h2, Warehouse warehouse, String url) {
            this.h2 = h2;
            this.warehouse = warehouse;
            this.url = url;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            switch (method.getName()) {
                case "createStatement":
                    return statement(Statement.class, (Statement) forward(h2, method, args), null);
                case "prepareStatement":
                case "prepareCall":
                    String sql = (String) args[0];
                    if (warehouse.isCommand(sql)) {
                        return statement(PreparedStatement.class, null, sql);
                    }
                    args[0] = warehouse.translate(sql);
                    return forward(h2, method, args);
                case "nativeSQL":
                    return warehouse.translate((String) args[0]);
                case "getCatalog":
                    return warehouse.catalog();
                case "getMetaData":
                    DatabaseMetaData metaData = h2.getMetaData();
                    return Proxy.newProxyInstance(Driver.class.getClassLoader(), new Class[]{DatabaseMetaData.class},
                            (p, m, a) -> switch (m.getName()) {
                                case "getURL" -> url;
                                case "getUserName" -> warehouse.user();
                                case "getDatabaseProductName" -> "Databricks";
                                case "getConnection" -> proxy;
                                case "getColumns" -> withoutDefaults((ResultSet) forward(metaData, m, a));
                                default -> forward(metaData, m, a);
                            });
                case "unwrap":
                    return ((Class<?>) args[0]).isInstance(proxy) ? proxy : forward(h2, method, args);
                default:
                    return forward(h2, method, args);
            }
        }

        private Object statement(Class<? extends Statement> type, Statement h2Statement, String preparedCommand) {
            return Proxy.newProxyInstance(Driver.class.getClassLoader(), new Class[]{type},
                    new StatementHandler(h2Statement, warehouse, preparedCommand));
        }
    }

    /**
     * A statement: Databricks commands that H2 has no form for are carried out by the warehouse,
     * everything else is translated and handed on.
     */
    private static final class StatementHandler implements InvocationHandler {
        private final Statement h2;
        private final Warehouse warehouse;
        private final String preparedCommand;
        private ResultSet result;
        private int updateCount = -1;
        private boolean own;

        StatementHandler(Statement h2, Warehouse warehouse, String preparedCommand) {
            this.h2 = h2;
            this.warehouse = warehouse;
            this.preparedCommand = preparedCommand;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            boolean withSql = args != null && args.length > 0 && args[0] instanceof String
                    && (name.startsWith("execute") || name.equals("addBatch"));
            String sql = withSql ? (String) args[0] : preparedCommand;
            if (sql != null && name.startsWith("execute") && warehouse.isCommand(sql)) {
                own = true;
                result = warehouse.command(sql);
                updateCount = result == null ? 0 : -1;
                return switch (name) {
                    case "executeQuery" -> result;
                    case "execute" -> result != null;
                    default -> updateCount;
                };
            }
            if (own || h2 == null) {
                switch (name) {
                    case "getResultSet":
                        return result;
                    case "getUpdateCount":
                        return updateCount;
                    case "getMoreResults":
                        result = null;
                        updateCount = -1;
                        return false;
                    default:
                        // A prepared statement made for a Databricks command has no H2 statement
                        // behind it. Parameter setters, close and every other call here therefore
                        // do nothing and return false, zero or null, whereas a real Databricks
                        // driver's prepared statement keeps and binds the parameters it is given.
                        if (h2 == null) {
                            return defaultValue(method.getReturnType());
                        }
                }
            }
            if (withSql) {
                own = false;
                args[0] = warehouse.translate(sql);
            }
            return forward(h2, method, args);
        }

        private static Object defaultValue(Class<?> type) {
            if (type == boolean.class) {
                return false;
            }
            if (type == int.class || type == long.class) {
                return type == int.class ? (Object) 0 : (Object) 0L;
            }
            return null;
        }
    }
}
