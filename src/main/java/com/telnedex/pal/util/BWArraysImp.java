/*
 * Adapts the BWArrays utilities to java.util: searches go straight to Arrays.binarySearch, and
 * sorts wrap the BWComparator in ArraysComparator so that Collections.sort and Arrays.sort can
 * order elements with it.
 */
package com.telnedex.pal.util;

import com.telnedex.lib.util.BWArrays;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

/**
 * BWArrays implementation for Android
 * 
 */
public class BWArraysImp implements BWArrays {

    /**
     * The array must already be sorted in ascending order; a missing key gives -(insertion point)
     * - 1, so for {a, c} and key b the result is -2.
     */
    @Override
    public int binarySearch(char[] a, char key) {
        return Arrays.binarySearch(a, key);
    }

    @Override
    public int binarySearch(Object[] a, Object key) {
        return Arrays.binarySearch(a, key);
    }

    @Override
    public void sort(Vector a, BWComparator c) {
        Collections.sort(a, new ArraysComparator(c));

    }

    @Override
    public void sort(Object[] a, BWComparator c) {
        Arrays.sort(a, new ArraysComparator(c));
    }

    /**
     * Forwards each compare call unchanged, so the ordering and its consistency rules come
     * entirely from the wrapped BWComparator.
     */
    static class ArraysComparator implements Comparator {

        private final BWComparator mComparator;

        public ArraysComparator(BWComparator comparator) {
            mComparator = comparator;

        }

        @Override
        public int compare(Object element0, Object element1) {
            return mComparator.compare(element0, element1);
        }

    }
}
