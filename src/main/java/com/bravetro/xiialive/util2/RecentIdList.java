package com.bravetro.xiialive.util2;

import java.util.LinkedList;

/**
 * Ids in the order last visited, most recent last; an id stands once.
 */
public final class RecentIdList {

    public final LinkedList<Integer> ids = new LinkedList<Integer>();

    public void addMostRecent(int id) {
        ids.remove(Integer.valueOf(id));
        ids.addLast(id);
    }
}
