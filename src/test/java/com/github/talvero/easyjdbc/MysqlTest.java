/*
 * Tests against a MySQL-protocol server on localhost. Each test recreates easyjdbc_book with the
 * single row Dune. One test checks the URL that each createForMysql overload builds by reading it
 * back from the Druid pool. Others check that readOnlyQuery refuses writes and that batchInsert
 * reports one generated key per row.
 */
package com.github.talvero.easyjdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.druid.pool.DruidDataSource;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The jobs that run on the local MariaDB (root, empty password, database test) through the MySQL
 * driver.
 */
class MysqlTest {

    /**
     * This is the query string the factories append after the database name when no parameters are
     * given.
     */
    static final String DEFAULT_PARAMS = "?useUnicode=true&characterEncoding=utf8&useSSL=false&serverTimezone=Asia/Shanghai&rewriteBatchedStatements=true";

    EasyJdbc jdbc;

    @BeforeEach
    void createBooks() {
        jdbc = EasyJdbc.createForMysql("localhost", "root", "", "test");
        // Dropping the table restarts auto_increment, so Dune always has id 1 and batch rows get 2
        // and 3.
        jdbc.update("drop table if exists easyjdbc_book");
        jdbc.update("create table easyjdbc_book (id int primary key auto_increment, title varchar(100))");
        jdbc.update("insert into easyjdbc_book (title) values (?)", "Dune");
    }

    /**
     * Reads the URL from the pool given to the callback. This works only if the callback runs
     * before useDruidDataSource returns, since the AtomicReference carries the value out of the
     * lambda.
     */
    static String url(EasyJdbc easyJdbc) {
        AtomicReference<String> url = new AtomicReference<>();
        easyJdbc.useDruidDataSource(dataSource -> url.set(((DruidDataSource) dataSource).getUrl()));
        return url.get();
    }

    @Test
    void createForMysqlBuildsTheUrlOfEachForm() {
        // Parameters are passed without the leading ?, and port 3306 is filled in when none is
        // given.
        EasyJdbc pooled = EasyJdbc.createForMysql("localhost", "root", "", "test", "useSSL=false");
        assertEquals("jdbc:mysql://localhost:3306/test?useSSL=false", url(pooled));
        assertEquals("Dune", pooled.queryForMap("select title from easyjdbc_book").get("title"));
        assertEquals("jdbc:mysql://db:3307/shop?a=1", url(EasyJdbc.createForMysql("db", 3307, "u", "p", "shop", "a=1")));
        // With a port but no parameters, DEFAULT_PARAMS is appended. Without a port as well, the
        // port becomes 3306.
        assertEquals("jdbc:mysql://db:3307/shop" + DEFAULT_PARAMS, url(EasyJdbc.createForMysql("db", 3307, "u", "p", "shop")));
        assertEquals("jdbc:mysql://db:3306/shop" + DEFAULT_PARAMS, url(EasyJdbc.createForMysql("db", "u", "p", "shop")));

        // This is a static switch. After it, the four-argument form appends nothing after the
        // database name.
        EasyJdbc.disableDefaultParams();
        assertEquals("jdbc:mysql://db:3306/shop", url(EasyJdbc.createForMysql("db", "u", "p", "shop")));
    }

    @Test
    void readOnlyQueryReadsAndRefusesWrites() {
        assertEquals("Dune", jdbc.readOnlyQuery(e -> e.queryForMap("select title from easyjdbc_book")).getLastData(Map.class).get("title"));
        // The delete is refused, and the following check shows the row is still there.
        assertThrows(RuntimeException.class, () -> jdbc.readOnlyQuery(e -> e.update("delete from easyjdbc_book")));
        assertEquals(1, jdbc.queryForListMap("select id from easyjdbc_book").size());
    }

    @Test
    void batchInsertGivesOneKeyPerRow() {
        EasyJdbc.QueryResult result = jdbc.transaction(e -> e.batchInsert("insert into easyjdbc_book (title) values (?)",
                ArgsContainer.build("Emma").next("Ulysses")));
        // Dune holds key 1, so the two batch rows get keys 2 and 3, which come back as BigInteger.
        assertEquals(Arrays.asList(BigInteger.valueOf(2), BigInteger.valueOf(3)), result.getAutoKeys());
        assertEquals(BigInteger.valueOf(3), result.getLastAutoKey(BigInteger.class));
        assertEquals(2, result.getLastData(int[].class).length);
    }
}
