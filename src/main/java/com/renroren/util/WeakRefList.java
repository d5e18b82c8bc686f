/*
 * Keeps weak references in insertion order; entries whose objects were collected stay in the list
 * until they are removed or expunge drains the reference queue. Lookups scan from the end and
 * match by identity first, then by equals, so the last matching entry wins. get returns null for a
 * collected entry, and size counts dead entries too.
 */
package com.renroren.util;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Serves as list of weak references
 */
public class WeakRefList<T> {
    private ArrayList<WeakReference<T>> refs = new ArrayList<>();
    private ReferenceQueue<T> queue = new ReferenceQueue<>();

    public WeakRefList() {
    }

    public void add(T obj) {
        // Registering with queue lets expunge find this reference after its object is collected.
        refs.add(new WeakReference<T>(obj, queue));
    }

    public void removeAt(int index) {
        refs.remove(index);
    }

    public int indexOf(T obj) {
        int result = -1;
        for (int i = refs.size()-1; i >= 0; --i) {
            T value = refs.get(i).get();
            // Identity comes first, so indexOf(null) returns the last dead entry, since a
            // collected reference yields null.
            if ( value == obj  ) {
                result = i;
                break;
            } else if ( value != null && obj != null ) {
                if ( value.equals(obj) ) {
                    result = i;
                    break;
                }
            }
        }
        return result;
    }

    public void remove(T value) {
        int i = indexOf(value);
        if ( i != -1 ) {
            removeAt(i);
        }
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        Iterator<WeakReference<T>> it = refs.iterator();
        if ( !it.hasNext() )
            return "[]";

        result.append('[');
        for (; ; ) {
            T value = it.next().get();
            if ( value != null ) {
                result.append(value.getClass().getSimpleName());
                result.append('@');
                result.append(Integer.toHexString(value.hashCode()));
            } else {
                // Collected entries print as DEAD, so the output shows how many dead references
                // remain.
                result.append("DEAD");
            }
            if ( !it.hasNext() )
                return result.append(']').toString();
            result.append(',').append(' ');
        }
    }

    public T get(int index) {
        return refs.get(index).get();
    }

    public boolean contains(T value) {
        return indexOf(value) >= 0;
    }

    /**
     * Removes each queued reference until poll returns null; ArrayList.remove(Object) compares
     * WeakReference by identity, so exactly that entry is removed.
     */
    public void expunge() {
        while ( true ) {
            Reference<? extends T> ref = queue.poll();
            if ( ref == null ) break;
            refs.remove(ref);
        }
    }

    public int size() {
        return refs.size();
    }
}
