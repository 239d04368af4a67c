package com.sonyericsson.videoedit.common;

/**
 * Debug switches.
 */
public final class Debug {

    /**
     * No instantiation
     */
    private Debug() {
    }

    /** Enable logging into logcat. */
    public static final boolean DOLOGGING = false;

    /** Enable touch logging used for debugging. */
    public static final boolean DO_TOUCH_LOGGING = false;

    /** Enable draw logging used for debugging. */
    public static final boolean DO_DRAW_LOGGING = false;

}
