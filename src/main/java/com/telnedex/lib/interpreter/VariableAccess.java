package com.telnedex.lib.interpreter;

/**
 * Enum type describing the valid access types for XCoCos engine variables. A Java enum, so
 * VariableManager can switch on it. Ordinals run from CREATE 0 to CREATE_WRITE 4, so size()
 * returns 5.
 */
public enum VariableAccess {

    CREATE("CREATE"),
    READ("READ"),
    WRITE("WRITE"),
    DELETE("DELETE"),
    CREATE_WRITE("CREATE_WRITE");

    private final String mLabel;

    private VariableAccess(final String label) {
        this.mLabel = label;
    }

    public static VariableAccess get(final String label){
        // An unknown label returns null.
        for (final VariableAccess access : values()) {
            if (access.mLabel.equals(label)) {
                return access;
            }
        }
        return null;
    }

    public static int size() {
        return values().length;
    }

    public final int ord() {
        return ordinal();
    }

    @Override
    public final String toString() {
        return mLabel;
    }
}
