package app.resources;

// Application-specific resource identification constants.
public final class ArrayIds {
    /**
     * Compile-time constant, so callers compile in 0x7f03000e and need recompiling after a change.
     */
    public static final int layoutId = 0x7f03000e;
}
