/*
 * Plain bean whose four private fields are each read by a getter and written by a one-argument
 * setter, so ReflectUtils.getSetterMethods keys them as id, title, authorName and pages.
 */
package com.github.talvero.easyjdbc;

public class Book {

    private int id;

    private String title;

    private String authorName;

    private Long pages;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public Long getPages() {
        return pages;
    }

    public void setPages(Long pages) {
        this.pages = pages;
    }
}
