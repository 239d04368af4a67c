/*
 * Integer frame-size codes. BasicEdit maps the input width and height to one of these, and clamps
 * any code above QCIF down to QCIF.
 */
package com.drataza.mediaartist;

public final class VideoFrameSize {

    /**
     * values returned by getVideoFrameSize
     */
    public static final int SQCIF = 0;
    public static final int QQVGA = 1;
    public static final int QCIF = 2;
    public static final int QVGA = 3;
    public static final int CIF = 4;
    public static final int VGA = 5;
    public static final int WVGA = 6;
    public static final int NTSC = 7;
    /**
     * Comparisons use the numeric values, not declaration order: HD1280 is 8 and HD1080 is 9.
     */
    public static final int HD1080 = 9 ;

    public static final int HD1280 = 8 ;
    public static final int HD960 = 10 ;
    public static final int k854_480 = 11;
    public static final int k640_360 = 12;
    public static final int V1080p = 13;

}
