/*
 * Keeps an insertion-ordered map of string names to string values in two parallel Vectors, where
 * the value for the name at index i sits at index i of mValues. put, remove and clear change both
 * vectors together so the indexes stay aligned, and lookups use a linear indexOf over the names.
 * keys returns an Enumeration over the names in insertion order. Null keys, and null values in
 * put, are rejected with IllegalArgumentException.
 */
package com.telnedex.lib.interpreter;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

public final class PostVariables {

    // List of names
    Vector mNames = new Vector();

    // List of values
    private Vector mValues = new Vector();

    /**
     * Enumerates all the elements in the Names vector in PostVariables
     */
    class PostVariablesEnumerator implements Enumeration {

        // Private data
        private final PostVariables mVariables;
        private int mIndex;

        /**
         * Creates an Enumeration that enumerates all the entries in names vector
         * @param postVariables the variables whose names are enumerated
         */
        PostVariablesEnumerator(final PostVariables postVariables) {
            mVariables = postVariables;
            mIndex = 0;
        }

        @Override
        public boolean hasMoreElements() {
            // Reads the live names vector rather than a copy, so names added after keys() was
            // called are still enumerated.
            return mIndex < mVariables.mNames.size();
        }

        /**
         * Returns the next element, which is the variable name
         */
        @Override
        public Object nextElement() {
            Object next = null;
            if (hasMoreElements()) {
                next = mVariables.mNames.elementAt(mIndex++);
            } else {
                throw new NoSuchElementException();
            }
            return next;
        }
    }

    public final void clear() {
        mNames.clear();
        mValues.clear();
    }

    public final boolean containsKey(final String key) {
        if (key == null) {
            throw new IllegalArgumentException();
        }
        // indexOf compares with equals, so matching is by exact, case-sensitive string content.
        return mNames.indexOf(key) >= 0;
    }

    public final String get(final String key) {
        if (key == null) {
            throw new IllegalArgumentException();
        }

        int i = mNames.indexOf(key);
        // Since put rejects null values, a null result here always means the key is absent.
        return i >= 0 ? (String)mValues.elementAt(i) : null;
    }

    public final boolean isEmpty() {
        return mNames.isEmpty();
    }

    public final Enumeration keys() {
        return new PostVariablesEnumerator(this);
    }

    public final String put(final String key, final String value) {
        String oldValue = null;

        if (key == null || value == null) {
            throw new IllegalArgumentException();
        }

        int i = mNames.indexOf(key);

        // A new key is appended to the end of both vectors; an existing key keeps its position and
        // only its value is replaced.
        if (i == -1) {
            mNames.add(key);
            mValues.add(value);
        } else {
            // Vector.set returns the previous element, so put("a","1") then put("a","2") returns
            // "1".
            oldValue = (String)mValues.set(i, value);
        }

        return oldValue;
    }

    public final String remove(final String key) {
        String value = null;

        if (key == null) {
            throw new IllegalArgumentException();
        }

        int i = mNames.indexOf(key);
        if (i >= 0) {
            // Both removals use the same index, and later entries shift down by one in each
            // vector, so names and values stay paired.
            mNames.remove(i);
            value= (String)mValues.remove(i);
        }
        return value;
    }

    public final int size() {
        return mNames.size();
    }
}
