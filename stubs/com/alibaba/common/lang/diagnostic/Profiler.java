/* Stand-in for an outside profiling library: per-thread nested timing entries. */
package com.alibaba.common.lang.diagnostic;

/**
 * Records nested timing entries for the current thread.
 */
public class Profiler {
    private static final ThreadLocal<Entry> ROOT = new ThreadLocal<Entry>();
    private static final ThreadLocal<Entry> CURRENT = new ThreadLocal<Entry>();

    /**
     * Starts a new root entry for this thread, dropping any earlier one.
     */
    public static void start(String message) {
        Entry root = new Entry(message, null);
        ROOT.set(root);
        CURRENT.set(root);
    }

    /**
     * Opens a child entry under the current one; does nothing when nothing is started.
     */
    public static void enter(String message) {
        Entry current = CURRENT.get();
        if (current != null) {
            CURRENT.set(new Entry(message, current));
        }
    }

    /**
     * Closes the current entry and returns to its parent.
     */
    public static void release() {
        Entry current = CURRENT.get();
        if (current != null) {
            current.endTime = System.currentTimeMillis();
            if (current.parent != null) {
                CURRENT.set(current.parent);
            }
        }
    }

    /**
     * Clears this thread's entries.
     */
    public static void reset() {
        ROOT.remove();
        CURRENT.remove();
    }

    /**
     * The root entry of this thread, or null when nothing is started.
     */
    public static Entry getEntry() {
        return ROOT.get();
    }

    /**
     * One timed step.
     */
    public static class Entry {
        private final String message;
        private final Entry parent;
        private final long startTime = System.currentTimeMillis();
        private long endTime = -1;

        Entry(String message, Entry parent) {
            this.message = message;
            this.parent = parent;
        }
    }
}
