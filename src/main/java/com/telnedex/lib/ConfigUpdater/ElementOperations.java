/*
 * Declares a container contract that addresses elements both by index and by name. Its get methods
 * may throw ElementNotFoundException when the element is absent.
 */
package com.telnedex.lib.ConfigUpdater;

import com.telnedex.lib.ConfigUpdater.ConfigUpdaterExceptions.ElementNotFoundException;

public interface ElementOperations {
    public void add(int i, Object obj);

    public void add(String name, Object obj);

    public Object get(int i) throws ElementNotFoundException;

    public Object get(String name) throws ElementNotFoundException;

    public boolean remove(int i);

    public boolean remove(String name);

    public void removeAll();

    public int size();
}
