/*
 * Collects column definitions and table constraints in call order and joins them into one CREATE
 * TABLE statement on toString(); addColumn and addConstraint return the builder so calls chain.
 */
package com.amazon.dcp.framework;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a CREATE TABLE statement; toString() gives the statement.
 */
public class SQLTable {
    private final String mName;
    private final List<String> mParts = new ArrayList<String>();
    private final List<String> mConstraints = new ArrayList<String>();

    public SQLTable(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public SQLTable addColumn(String name, String definition) {
        mParts.add(name + " " + definition);
        return this;
    }

    public SQLTable addConstraint(String constraint) {
        mConstraints.add(constraint);
        return this;
    }

    @Override
    public String toString() {
        // Columns always come before constraints, whatever order the calls came in: columns "id
        // INTEGER" and "v TEXT" plus constraint "UNIQUE (v)" on table t give CREATE TABLE t (id
        // INTEGER, v TEXT, UNIQUE (v));
        List<String> all = new ArrayList<String>(mParts);
        all.addAll(mConstraints);
        return "CREATE TABLE " + mName + " (" + StringUtils.join(", ", all) + ");";
    }
}
