/*
 * Integer rendering-mode codes; BasicEdit's size-targeted encode sets its output mode to CROPPING.
 */
package com.drataza.mediaartist;

public final class MediaRendering {
    /**
     * MediaRendering
     */
    public static final int RESIZING = 0;
    public static final int CROPPING = 0x01;
    public static final int BLACK_BORDERS = 0x02;
}
