/*
 * Tests the library against a SQLite file that is new for each test, in which the book table holds
 * two rows. They cover the ways to open a database, Druid pooling, mapping rows to Book beans and
 * to maps, underline resolution, type converters, and the query and transaction callbacks whose
 * results collect in a QueryResult. The count helper is shared by several tests to check what the
 * table holds.
 */
package com.github.talvero.easyjdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.druid.pool.DruidDataSource;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sqlite.SQLiteDataSource;

/**
 * The jobs that run on a SQLite file; each test starts with a table of two books.
 */
class EasyJdbcTest {

    /**
     * JUnit gives each test a new empty folder, so books.db starts fresh and the autoincrement ids
     * of the two books are 1 and 2.
     */
    @TempDir
    Path dir;

    EasyJdbc jdbc;

    @BeforeEach
    void createBooks() {
        jdbc = EasyJdbc.createForSQLite(dir.resolve("books.db").toString());
        jdbc.update("create table book (id integer primary key autoincrement, title text, author_name text, pages integer)");
        // One insert with six placeholders makes two rows: Dune gets id 1 and 412 pages, and Emma
        // gets id 2 and 474 pages. Later assertions depend on these values.
        jdbc.update("insert into book (title, author_name, pages) values (?, ?, ?), (?, ?, ?)",
                "Dune", "Frank Herbert", 412, "Emma", "Jane Austen", 474);
    }

    /**
     * Reads count(*) through its alias n. Callers compare the result with an int that is boxed to
     * Integer, so the column must come back as an Integer and not a Long.
     */
    static Object count(EasyJdbc easyJdbc) {
        return easyJdbc.queryForMap("select count(*) as n from book").get("n");
    }

    @Test
    void opensTheDatabaseEveryWay() {
        String url = "jdbc:sqlite:" + dir.resolve("books.db");
        // An unknown driver class makes the factory call itself throw, before any query is run.
        assertEquals(2, count(EasyJdbc.createForCustomDataBase("org.sqlite.JDBC", url)));
        assertThrows(RuntimeException.class, () -> EasyJdbc.createForCustomDataBase("no.such.Driver", url));
        assertEquals(2, count(new EasyJdbc(url)));
        assertThrows(NullPointerException.class, () -> new EasyJdbc((String) null));

        SQLiteDataSource dataSource = new SQLiteDataSource();
        dataSource.setUrl(url);
        EasyJdbc fromDataSource = new EasyJdbc(dataSource);
        assertEquals(2, count(fromDataSource));
        SQLiteDataSource other = new SQLiteDataSource();
        other.setUrl("jdbc:sqlite:" + dir.resolve("other.db"));
        // useDataSource swaps the source of an existing instance. other.db is an empty file with
        // no book table, so the next count fails.
        fromDataSource.useDataSource(other);
        assertThrows(RuntimeException.class, () -> count(fromDataSource));
    }

    @Test
    void poolsThroughDruidWithTheConfigAppliedBeforeItStarts() {
        jdbc.useDruidDataSource();
        assertEquals(2, jdbc.queryForList("select id, title from book", Book.class).size());

        AtomicReference<DruidDataSource> pool = new AtomicReference<>();
        // The callback gets the DataSource before use. A pooling count of 1 right after the call
        // shows that the initial size of 1 set here took effect.
        jdbc.useDruidDataSource(dataSource -> {
            pool.set((DruidDataSource) dataSource);
            pool.get().setInitialSize(1);
        });
        assertEquals(1, pool.get().getPoolingCount());
        assertEquals(2, count(jdbc));
    }

    @Test
    void fillsBeansThroughTheirSetters() {
        // The column unknown has no setter in Book, and the call still succeeds. The bound 2
        // selects Emma.
        Book book = jdbc.queryForObject("select id, title, 'x' as unknown from book where id = ?", Book.class, 2);
        assertEquals(2, book.getId());
        assertEquals("Emma", book.getTitle());
        // No matching row gives null. More than one row, as on the next line, throws instead.
        assertNull(jdbc.queryForObject("select id, title from book where id = ?", Book.class, 9));
        assertThrows(RuntimeException.class, () -> jdbc.queryForObject("select id, title from book", Book.class));

        List<Book> books = jdbc.queryForList("select id, title from book where id > ? order by id", Book.class, 0);
        assertEquals(2, books.size());
        assertEquals("Dune", books.get(0).getTitle());
    }

    @Test
    void resolvesUnderlinesIntoPropertyNames() {
        // This is a static call, so it is not tied to jdbc. Traced on the map below: author_name
        // becomes authorName, a__b becomes aB, and _id becomes Id.
        EasyJdbc.enableResolverUnderline();
        Book book = jdbc.queryForObject("select author_name from book where id = ?", Book.class, 1);
        assertEquals("Frank Herbert", book.getAuthorName());
        Map<String, Object> map = jdbc.queryForMap("select author_name, 1 as a__b, 2 as _id from book where id = ?", 2);
        assertEquals("Jane Austen", map.get("authorName"));
        assertEquals(1, map.get("aB"));
        assertEquals(2, map.get("Id"));
    }

    @Test
    void returnsRowsAsMaps() {
        Map<String, Object> map = jdbc.queryForMap("select id, title from book where id = ?", 1);
        assertEquals(1, map.get("id"));
        assertEquals("Dune", map.get("title"));
        // The desc order puts Emma, id 2, first.
        List<Map> maps = jdbc.queryForListMap("select title from book order by id desc");
        assertEquals("Emma", maps.get(0).get("title"));
        assertEquals(2, maps.size());
    }

    @Test
    void convertsColumnsByDatabaseTypeAndSetterType() {
        String sql = "select pages from book where id = ?";
        // The driver gives an Integer, which the Long setter does not take without a converter.
        assertThrows(ClassCastException.class, () -> jdbc.queryForObject(sql, Book.class, 1));
        // The converter is keyed by the database type name and the setter's parameter type. It
        // widens the Number, so 412 reaches setPages as 412L.
        jdbc.registerConvert("Integer", Long.class, (dbType, javaType, data, fieldName) -> ((Number) data).longValue());
        assertEquals(412L, jdbc.queryForObject(sql, Book.class, 1).getPages());

        // A second registration that differs only in the case of the type name is refused. The
        // first converter stays in place, so pages is still 412 and not 0.
        assertThrows(RuntimeException.class, () -> jdbc.registerConvert("INTEGER", Long.class, (dbType, javaType, data, fieldName) -> 0L));
        assertEquals(412L, jdbc.queryForObject(sql, Book.class, 1).getPages());
    }

    @Test
    void updateReturnsTheRowCount() {
        // Both rows match, since 412 and 474 are over 400.
        assertEquals(2, jdbc.update("update book set pages = ? where pages > ?", 500, 400));
    }

    @Test
    void queryKeepsEachResultInOrder() {
        // The results are kept in call order: the list, the Book and the map. The update's count
        // is not among them, so getAllData has three entries. The map reads pages as 1 because the
        // update ran earlier in the same callback.
        EasyJdbc.QueryResult result = jdbc.query(e -> {
            e.queryForList("select id, title from book", Book.class);
            e.update("update book set pages = ? where id = ?", 1, 1);
            e.queryForObject("select id, title from book where id = ?", Book.class, 1);
            e.queryForMap("select pages from book where id = ?", 1);
        });
        List<Object> all = result.getAllData();
        assertEquals(3, all.size());
        assertEquals(2, ((List<?>) all.get(0)).size());
        assertEquals("Dune", ((Book) all.get(1)).getTitle());
        assertEquals(1, result.getLastData(Map.class).get("pages"));
    }

    @Test
    void transactionCommitsAllOrNothing() {
        jdbc.transaction(e -> {
            e.update("insert into book (title) values (?)", "Ulysses");
            e.update("insert into book (title) values (?)", "Beloved");
        });
        assertEquals(4, count(jdbc));
        // The exception comes out as a RuntimeException and the "Lost" insert is undone, so the
        // count stays at 4.
        assertThrows(RuntimeException.class, () -> jdbc.transaction(e -> {
            e.update("insert into book (title) values (?)", "Lost");
            throw new IllegalStateException("callback fails");
        }));
        assertEquals(4, count(jdbc));
    }

    @Test
    void insertGivesTheKeyAndBatchUpdateRunsEveryRow() {
        // The new row is the third, so its generated key is 3.
        EasyJdbc.QueryResult result = jdbc.query(e -> e.insert("insert into book (title) values (?)", "Ulysses"));
        assertEquals(1, result.getAutoKeys().size());
        assertEquals(3, ((Number) result.getLastAutoKey()).intValue());

        // The container holds two argument rows, (10, 1) and (20, 2). Each row updates one book,
        // which gives {1, 1}, and the pages then sum to 10 + 20 = 30.
        result = jdbc.transaction(e -> e.batchUpdate("update book set pages = ? where id = ?", ArgsContainer.build(10, 1).next(20, 2)));
        assertArrayEquals(new int[] {1, 1}, result.getLastData(int[].class));
        assertEquals(30, jdbc.queryForMap("select sum(pages) as total from book").get("total"));
    }
}
