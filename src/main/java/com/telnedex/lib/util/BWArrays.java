package com.telnedex.lib.util;

import java.util.Vector;

/**
 * Sorting and binary search behind one interface. In the sort methods the order comes entirely
 * from the caller's BWComparator.
 */
public interface BWArrays
{

	/**
	 * binarySearch(Object[], Object) takes no comparator, so an order produced here with a custom
	 * BWComparator is not passed on to that search.
	 */
	public void sort( Vector list, BWComparator c );
	
	public void sort( Object[] list, BWComparator c );

	// Note: it is assumed the 'list' is already sorted before binarySearch is called
	public int binarySearch( char[] list, char item );
	
	// Note: it is assumed the 'list' is already sorted before binarySearch is called
	public int binarySearch( Object[] list, Object item );

    /**
     * An interface used to compare instances of a common class.
     */
    public interface BWComparator
    {
        /**
         * Compares two objects.
         * 
         * @param o1 The first object.
         * 
         * @param o2 The second object.
         * 
         * @return If o1 &lt; o2, a negative integer is returned. If o1 &gt; o2, a positive integer is returned. If o1 &equals; o2, 0 is returned.
         * 
         * @throws ClassCastException Thrown if either object is not the expected class type.
         */
        public int compare( Object o1, Object o2 );

        /**
         * Compares this BWComparator with the specified object for equality. 
         * 
         * @param obj the Object to be compared for equality with this BWComparator.
         * @return true if the specified object is equal to this BWComparator.
         */
        public boolean equals( Object obj );
    }

}
