package com.renroren.util;

import android.util.SparseArray;

/**
 * Keeps objects that cannot go into a Bundle under int keys, for the life of the process.
 */
public class Registry {
    private static final Registry defaultRegistry = new Registry();
    private final SparseArray<Object> objects = new SparseArray<>();
    private int nextKey = 1;

    public static Registry getDefault() {
        return defaultRegistry;
    }

    public synchronized int store(Object object) {
        int key = nextKey++;
        objects.put(key, object);
        return key;
    }

    /**
     * Gives the object stored under key and forgets it; null if there is none.
     */
    public synchronized Object take(int key) {
        Object object = objects.get(key);
        objects.remove(key);
        return object;
    }
}
