package com.telnedex.lib.interpreter;

import java.util.Hashtable;

/**
 * Enum type describing the valid access types for XCoCos engine variables.
 */
public final class VariableAccess {

    /**
     * These statics must stay above the constants. Static fields initialize in textual order, and
     * each constant's constructor uses them. Ordinals run from CREATE 0 to CREATE_WRITE 4, so
     * size() returns 5.
     */
    private static int mSize = 0;
    private static int mNextOrd = 0;
    private static Hashtable mMap = new Hashtable();

    public static final VariableAccess CREATE = new VariableAccess("CREATE");
    public static final VariableAccess READ = new VariableAccess("READ");
    public static final VariableAccess WRITE = new VariableAccess("WRITE");
    public static final VariableAccess DELETE = new VariableAccess("DELETE");
    public static final VariableAccess CREATE_WRITE = new VariableAccess("CREATE_WRITE");

    private final String mLabel;
    private final int mOrd;

    private VariableAccess(final String label) {
        this(label, mNextOrd);
    }

    private VariableAccess(final String label, final int ord) {
        this.mLabel = label;
        this.mOrd = ord;

        ++mSize;
        mNextOrd = ord + 1;
        mMap.put(label, this);
    }

    public static VariableAccess get(final String label){
        // An unknown label returns null.
        return (VariableAccess) mMap.get(label);
    }

    public static int size() {
        return mSize;
    }

    @Override
    protected final Object clone() throws CloneNotSupportedException {
        // Blocks copies, so each constant stays the only instance with its label and == comparison
        // holds.
        throw new CloneNotSupportedException();
    }

    public final int ord() {
        return mOrd;
    }

    @Override
    public final String toString() {
        return mLabel;
    }
}
