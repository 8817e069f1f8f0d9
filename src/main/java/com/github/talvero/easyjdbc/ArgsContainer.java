/*
 * Collects rows of positional arguments, one Object array per call to next, in insertion order;
 * build with arguments starts with one row, and getList returns the live list.
 */
package com.github.talvero.easyjdbc;

import java.util.ArrayList;
import java.util.List;

public class ArgsContainer {

    private List<Object[]> list = new ArrayList<>();

    public static ArgsContainer build() {
        return new ArgsContainer();
    }

    public static ArgsContainer build(Object ...args) {
        ArgsContainer argsContainer = new ArgsContainer();
        argsContainer.next(args);
        return argsContainer;
    }

    public ArgsContainer next(Object ...args) {
        list.add(args);
        return this;
    }

    public List<Object[]> getList() {
        return list;
    }
}
