/*
 * Formats log lines and writes them under the fixed tag "DCP", prefixing each with the tags the
 * calling thread has pushed, oldest first. The tag stack is static and per thread, so every
 * instance shares it on that thread, and a tag that is never popped stays on every later line from
 * that thread.
 */
package com.amazon.dcp.framework;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Injectable logger taking format strings. Tags pushed on a thread prefix that thread's lines.
 */
public class DCPLog {
    static final String TAG = "DCP";

    /**
     * Each thread gets its own deque, created empty on first use, so tags pushed on one thread
     * never show up on another.
     */
    private static final ThreadLocal<Deque<String>> sTags = new ThreadLocal<Deque<String>>() {
        @Override
        protected Deque<String> initialValue() {
            return new ArrayDeque<String>();
        }
    };

    public void pushThreadLocalTag(String tag) {
        sTags.get().addLast(tag);
    }

    /** Removes the most recent push of that tag. */
    public void popThreadLocalTag(String tag) {
        // Earlier pushes of the same tag stay in place, and popping a tag that was never pushed
        // changes nothing.
        sTags.get().removeLastOccurrence(tag);
    }

    public void i(String format, Object... args) {
        Log.i(TAG, message(format, args));
    }

    public void i(Throwable t, String format, Object... args) {
        Log.i(TAG, message(format, args), t);
    }

    public void w(String format, Object... args) {
        Log.w(TAG, message(format, args));
    }

    public void e(String format, Object... args) {
        Log.e(TAG, message(format, args));
    }

    /**
     * The message is passed with no arguments, so it is used literally and a '%' in it is not
     * treated as a format specifier.
     */
    public void e(String message, Throwable t) {
        Log.e(TAG, message(message), t);
    }

    public void e(Throwable t, String format, Object... args) {
        Log.e(TAG, message(format, args), t);
    }

    public void wtf(String format, Object... args) {
        Log.wtf(TAG, message(format, args));
    }

    public void wtf(Throwable t, String format, Object... args) {
        Log.wtf(TAG, message(format, args), t);
    }

    private String message(String format, Object... args) {
        StringBuilder sb = new StringBuilder();
        for (String tag : sTags.get()) {
            sb.append('[').append(tag).append("] ");
        }
        // With no arguments the format is used as is. For example, tags "A" then "B" and message
        // "x" give "[A] [B] x".
        return sb.append(args.length == 0 ? format : String.format(format, args)).toString();
    }
}
