/*
 * Runs SQL on short-lived connections and wraps what an EasyExecutor recorded in a QueryResult. An
 * instance is built from a JDBC URL with optional credentials, from the MySQL, SQLite or
 * custom-driver factories, or around a DataSource. getConnection uses the DataSource when one is
 * set and DriverManager otherwise. query and readOnlyQuery give a fresh executor to the caller's
 * callback on one connection and close the connection afterwards. transaction also turns off
 * auto-commit, commits on success and rolls back on any exception. Two static switches, shared by
 * all instances, control the default URL parameters and the underline flag passed to each
 * executor.
 */
package com.github.talvero.easyjdbc;

import com.alibaba.druid.pool.DruidDataSource;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.sql.DataSource;

public class EasyJdbc {

    private String jdbcUrl;

    /**
     * joinUrl appends this only when the caller passes no params and enableDefaultParams is still
     * true.
     */
    private static String defaultParams = "useUnicode=true&characterEncoding=utf8&useSSL=false&serverTimezone=Asia/Shanghai&rewriteBatchedStatements=true";

    /**
     * This is static, so disabling it affects every URL built afterwards but not instances already
     * created, whose URL is fixed at construction.
     */
    private static boolean enableDefaultParams = true;

    /**
     * This is read each time an executor is created, so enabling it affects later calls on every
     * instance.
     */
    private static boolean resolveUnderline;

    private String username;

    private String password;

    /**
     * Keyed first by the lower-cased database type name, then by the Java type; registerConvert
     * fills it and getConvert reads it.
     */
    private final Map<String, Map<Class<?>, ColumnConvert>> converts = new HashMap<>();

    private DataSource dataSource;

    /**
     * When true, the queryForX helpers put the connection into read-only mode; only createForMysql
     * turns it on.
     */
    private boolean defaultReadOnly;

    public EasyJdbc(String jdbcUrl) {
        this(jdbcUrl, null, null);
    }

    public EasyJdbc(String jdbcUrl, String username, String password) {
        if (jdbcUrl == null) {
            throw new NullPointerException("jdbcUrl is null");
        }
        this.jdbcUrl = jdbcUrl;
        this.username = username;
        this.password = password;
    }

    /**
     * jdbcUrl, username and password stay null here, so every connection comes from the given
     * DataSource.
     */
    public EasyJdbc(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public static void disableDefaultParams() {
        enableDefaultParams = false;
    }

    public static void enableResolverUnderline() {
        resolveUnderline = true;
    }

    public static EasyJdbc createForMysql(String host, String username, String password, String databaseName) {
        return createForMysql(host, 3306, username, password, databaseName);
    }

    public static EasyJdbc createForMysql(String host, String username, String password, String databaseName, String params) {
        return createForMysql(host, 3306, username, password, databaseName, params);
    }

    public static EasyJdbc createForMysql(String host, int port, String username, String password, String databaseName) {
        return createForMysql(host, port, username, password, databaseName, null);
    }

    /**
     * Tries the newer driver class first and falls back to the older one; if neither loads, the
     * RuntimeException from loadClass propagates.
     */
    public static EasyJdbc createForMysql(String host, int port, String username, String password, String databaseName, String params) {
        try {
            loadClass("com.mysql.cj.jdbc.Driver");
        } catch (Exception e) {
            loadClass("com.mysql.jdbc.Driver");
        }
        EasyJdbc easyJdbc = new EasyJdbc(joinUrl("mysql", host, port, databaseName, params), username, password);
        easyJdbc.defaultReadOnly = true;
        return easyJdbc;
    }

    public static EasyJdbc createForSQLite(String filePath) {
        loadClass("org.sqlite.JDBC");
        return new EasyJdbc("jdbc:sqlite:" + filePath);
    }

    public static EasyJdbc createForCustomDataBase(String className, String jdbcUrl) {
        return createForCustomDataBase(className, jdbcUrl, null, null);
    }

    public static EasyJdbc createForCustomDataBase(String className, String jdbcUrl, String username, String password) {
        loadClass(className);
        return new EasyJdbc(jdbcUrl, username, password);
    }

    /**
     * Loading a JDBC driver class runs its static initializer, which registers it with
     * DriverManager; a missing class becomes an unchecked RuntimeException.
     */
    private static Class<?> loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * With params a=1 the URL ends in /app?a=1 whatever the switch says; with null params and
     * defaults disabled, nothing follows the database name.
     */
    private static String joinUrl(String databaseType, String host, int port, String databaseName, String params) {
        StringBuilder sb = new StringBuilder("jdbc:" + databaseType + "://" + host + ":" + port + "/" + databaseName);
        if (params == null && enableDefaultParams) {
            sb.append("?").append(defaultParams);
        } else if (params != null) {
            sb.append("?").append(params);
        }
        return sb.toString();
    }

    public void useDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public void useDruidDataSource() {
        useDruidDataSource(null);
    }

    /**
     * The callback runs before init, so its settings are in place when the pool starts; if init
     * fails, the exception is rethrown unchecked and the previous dataSource is kept.
     */
    public void useDruidDataSource(Consumer<DataSource> config) {
        DruidDataSource dataSource = new DruidDataSource();
        dataSource.setUrl(jdbcUrl);
        dataSource.setUsername(username);
        dataSource.setPassword(password);
        if (config != null) {
            config.accept(dataSource);
        }
        try {
            dataSource.init();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        this.dataSource = dataSource;
    }

    /**
     * The type name is lower-cased so lookups ignore case; a second convert for the same pair
     * throws and leaves the first one registered.
     */
    public void registerConvert(String dbType, Class<?> javaType, ColumnConvert convert) {
        dbType = dbType.toLowerCase();
        if (!converts.containsKey(dbType)) {
            converts.put(dbType, new HashMap<>());
        }
        ColumnConvert result = converts.get(dbType).putIfAbsent(javaType, convert);
        if (result != null) {
            throw new RuntimeException("convert exists");
        }
    }

    /**
     * Returns null when no convert is registered for the pair.
     */
    public ColumnConvert getConvert(String dbType, Class<?> javaType) {
        dbType = dbType.toLowerCase();
        return converts.getOrDefault(dbType, Collections.emptyMap()).get(javaType);
    }

    private Connection getConnection() {
        try {
            if (dataSource != null) {
                return dataSource.getConnection();
            }
            return DriverManager.getConnection(jdbcUrl, username, password);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Close failures are rethrown unchecked, and callers run this in finally blocks, so such a
     * failure replaces any exception already propagating.
     */
    private void releaseConnection(Connection connection) {
        try {
            connection.close();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public <T> T queryForObject(String sql, Class<T> clazz, Object ...args) {
        // Each helper runs one executor call and returns the last recorded result cast to the
        // requested type, or null if nothing was recorded.
        return query(e -> e.queryForObject(sql, clazz, args), defaultReadOnly).getLastData(clazz);
    }

    public <T> List<T> queryForList(String sql, Class<T> clazz, Object ...args) {
        return query(e -> e.queryForList(sql, clazz, args), defaultReadOnly).getLastData(List.class);
    }


    public Map<String, Object> queryForMap(String sql, Object ...args) {
        return query(e -> e.queryForMap(sql, args), defaultReadOnly).getLastData(Map.class);
    }

    public List<Map> queryForListMap(String sql, Object ...args) {
        return query(e -> e.queryForListMap(sql, args), defaultReadOnly).getLastData(List.class);
    }

    public int update(String sql, Object ...args) {
        // The holder is needed because a lambda cannot assign a local; the update runs inside
        // transaction, so it is committed before the count is returned.
        AtomicInteger row = new AtomicInteger();
        transaction(e -> row.set(e.update(sql, args)));
        return row.intValue();
    }

    public QueryResult readOnlyQuery(Consumer<EasyExecutor> consumer) {
        return query(consumer, true);
    }

    public QueryResult query(Consumer<EasyExecutor> consumer) {
        return query(consumer, false);
    }

    /**
     * Passing false does not reset the flag, so the connection keeps whatever read-only state it
     * already had.
     */
    private QueryResult query(Consumer<EasyExecutor> consumer, boolean readOnly) {
        Connection connection = getConnection();
        try {
            if (readOnly) {
                connection.setReadOnly(true);
            }
            return getQueryResult(consumer, connection);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            releaseConnection(connection);
        }
    }

    public QueryResult transaction(Consumer<EasyExecutor> consumer) {
        Connection connection = getConnection();
        try {
            // Auto-commit is turned off before the callback runs, so all of its statements belong
            // to one transaction.
            connection.setAutoCommit(false);
            QueryResult queryResult = getQueryResult(consumer, connection);
            connection.commit();
            return queryResult;
        } catch (Exception e) {
            try {
                connection.rollback();
            } catch (SQLException ex) {
                throw new RuntimeException(ex);
            }
            throw new RuntimeException(e);
        } finally {
            releaseConnection(connection);
        }
    }

    private QueryResult getQueryResult(Consumer<EasyExecutor> consumer, Connection connection) {
        EasyExecutor easyExecutor = new EasyExecutor(connection, this);
        // The static flag is copied into each executor, so changing it later does not affect an
        // executor already running.
        easyExecutor.resolveUnderline = resolveUnderline;
        consumer.accept(easyExecutor);
        // History and generated keys are read after the callback returns.
        return new QueryResult(easyExecutor.getHistoryData(), easyExecutor.getAutoKeys());
    }

    public static class QueryResult {

        List<Object> list;

        List<Serializable> autoKeys;


        private QueryResult(List<Object> list) {
            this.list = list;
            autoKeys = Collections.emptyList();
        }

        private QueryResult(List<Object> list, List<Serializable> autoKeys) {
            this.list = list;
            this.autoKeys = autoKeys;
        }

        public List<Object> getAllData() {
            return list;
        }

        /**
         * Returns null for an empty list, so null can also mean that nothing was recorded.
         */
        public Object getLastData() {
            return list.size() > 0 ? list.get(list.size() - 1) : null;
        }

        /**
         * Class.cast lets null through and throws ClassCastException when the last value is of
         * another type.
         */
        public <T> T getLastData(Class<T> clazz) {
            return clazz.cast(getLastData());
        }

        public List<Serializable> getAutoKeys() {
            return autoKeys;
        }

        public Object getLastAutoKey() {
            // Returns null when no generated keys were collected.
            return autoKeys.isEmpty() ? null : autoKeys.get(autoKeys.size() - 1);
        }

        public <T> T getLastAutoKey(Class<T> clazz) {
            return clazz.cast(getLastAutoKey());
        }
    }
}
