package com.bravetro.xiialive.widget;

/**
 * Holds a list position, a length, an id and a flag. toString prints only the id and the position.
 */
public final class ListPosition {

    // item id
    public int itemId = 0;

    // items length
    public int length;

    // items position
    public int position;

    // x of the marker on the last draw, for touches
    public int x;

    // current flag state
    public int flag;

    public ListPosition(int id, int pos, int len) {
        super();
        itemId = id;
        length = len;
        position = pos;
        flag = 0;
    }

    @Override
    public final String toString() {
        return "id: " + itemId + ", position: " + position;
    }
}
