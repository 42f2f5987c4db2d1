/*
 * Adapts a raw java.util.LinkedList to the BWList interface, turning each call into the matching
 * list operation. Each method checks mList for null first and then returns false, null or zero.
 * remove() turns an out-of-range index into a false result, while get, insert and set let
 * IndexOutOfBoundsException from LinkedList propagate.
 */
package com.telnedex.pal.util;

import com.telnedex.lib.util.BWList;

import java.util.LinkedList;

/**
 * BWList for Android. Based on native Java LinkedList
 */
public class BWListImp implements BWList {

    private LinkedList mList = new LinkedList();

    @Override
    public boolean add(Object object) {
        return (mList != null) ? mList.add(object) : false;
    }

    @Override
    public void clear() {
        if (mList != null) {
            mList.clear();
        }
    }

    @Override
    public Object get(int index) {
        return (mList != null) ? mList.get(index) : null;
    }

    @Override
    public boolean insert(Object object, int location) {
        boolean inserted = true;
        if (mList != null) {
            mList.add(location, object);
        } else {
            inserted = false;
        }
        return inserted;
    }

    @Override
    public boolean remove(int index) {
        boolean removed = false;
        if (mList != null) {
            try {
                mList.remove(index);
                removed = true;
            } catch (IndexOutOfBoundsException e) {
                removed = false;
            }

        }
        return removed;
    }

    @Override
    public boolean set(Object object, int index) {
        boolean added = true;
        if (mList != null) {
            // Replaces the element in place, so the list size does not change.
            mList.set(index, object);
        } else {
            added = false;
        }
        return added;
    }

    @Override
    public int size() {
        return (mList != null) ? mList.size() : 0;
    }
}
