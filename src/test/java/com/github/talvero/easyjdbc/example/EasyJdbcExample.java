/*
 * Opens or creates a SQLite file and adds three books in one transaction: a single insert, then a
 * two-row batch. It prints the last generated key and the batch's row counts. It then turns on
 * underline resolution and prints every book, first as Book beans and then row 1 as a map.
 */
package com.github.talvero.easyjdbc.example;

import com.github.talvero.easyjdbc.ArgsContainer;
import com.github.talvero.easyjdbc.Book;
import com.github.talvero.easyjdbc.EasyJdbc;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * A short run through the library on a SQLite file: the path given as the first argument, else one
 * in a new temporary folder.
 */
public class EasyJdbcExample {

    public static void main(String[] args) throws IOException {
        // With no argument, each run gets a new temporary folder. A given path is reused, and "if
        // not exists" lets reruns keep adding rows.
        String file = args.length > 0 ? args[0] : Files.createTempDirectory("easyjdbc").resolve("books.db").toString();
        EasyJdbc jdbc = EasyJdbc.createForSQLite(file);
        jdbc.update("create table if not exists book (id integer primary key autoincrement, title text, author_name text)");

        EasyJdbc.QueryResult result = jdbc.transaction(e -> {
            e.insert("insert into book (title, author_name) values (?, ?)", "Dune", "Frank Herbert");
            e.batchInsert("insert into book (title, author_name) values (?, ?)",
                    ArgsContainer.build("Emma", "Jane Austen").next("Ulysses", "James Joyce"));
        });
        System.out.println("generated key of the insert: " + result.getLastAutoKey());
        // The batch result has one count per argument row.
        System.out.println("rows of the batch: " + Arrays.toString(result.getLastData(int[].class)));

        // Switched on before the query, so author_name becomes authorName, the key ReflectUtils
        // gives setAuthorName.
        EasyJdbc.enableResolverUnderline();
        for (Book book : jdbc.queryForList("select id, title, author_name from book order by id", Book.class)) {
            System.out.println("book " + book.getId() + ": " + book.getTitle() + " by " + book.getAuthorName());
        }
        System.out.println("as a map: " + jdbc.queryForMap("select id, title, author_name from book where id = ?", 1));
    }
}
