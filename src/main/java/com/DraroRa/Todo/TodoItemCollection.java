/*
 * Each method holds the collection's lock, so adds and reads never interleave.
 */
package com.DraroRa.Todo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The items of one todo list, in document order. */
public class TodoItemCollection implements Iterable<TodoItem> {
    private final List<TodoItem> mItems = new ArrayList<TodoItem>();

    public synchronized void add(TodoItem item) {
        mItems.add(item);
    }

    public synchronized int size() {
        return mItems.size();
    }

    @Override
    public synchronized Iterator<TodoItem> iterator() {
        // Iterates a copy taken under the lock, so later adds never disturb a running loop.
        return new ArrayList<TodoItem>(mItems).iterator();
    }
}
