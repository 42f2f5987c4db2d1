package com.telnedex.lib.util;

/**
 * Index-based list where add, insert, remove and set report failure by returning false instead of
 * throwing. get has no such result, so how an out-of-range index is handled is left to the
 * implementation. insert and set take the element first and the index second, the reverse of
 * java.util.List.
 */
public interface BWList
{
    /**
     * Adds an element to the end of the list.
     * 
     * @param element The element to insert into the list.
     * 
     * @return              True if the element was added successfully, else false.
     */
    public boolean add( Object element );

    /**
     * Removes all elements from the list.
     */
    public void clear();

    /**
     * Gets the element at the location specified by the specified index.
     * 
     * @param index The index of the element to retrieve.
     * 
     * @return The element at the specified location.
     */
    public Object get( int index );

    /**
     * Inserts an object into the list at the location 
     * specified by the specified index.
     * 
     * @param element The object to add to the list.
     * @param index The list location to add the object to.
     * 
     * @return              True if the object was added successfully, 
     *                      else false.
     */
    public boolean insert( Object element, int index );

    /**
     * Removes the object located at the specified index in the list.
     * 
     * @param index The list location to remove the object from.
     * 
     * @return              True if the object was removed successfully, 
     *                      else false.
     */
    public boolean remove( int index );

    /**
     * Replaces the element at the specified location in the list 
     * with the specified element.
     * 
     * @param element The new element to add to the list.
     * @param index The list location to add the element to.
     * 
     * @return              True if the element was replaced successfully, 
     *                      else false.
     */
    public boolean set( Object element, int index );

    /**
     * Gets the number of elements in the list.
     * 
     * @return The number of elements in the list.
     */
    public int size();
}
