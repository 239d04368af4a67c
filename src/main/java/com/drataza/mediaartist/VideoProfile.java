/*
 * Integer codes for video profile and level pairs across MPEG-4 Simple Profile, H.263 profile 0
 * and H.264 profile 0. The codes run consecutively from 0 to 27, with OUT_OF_RANGE as a separate
 * value well above them.
 */
package com.drataza.mediaartist;

public final class VideoProfile {
    public static final int MPEG4_SP_LEVEL_0 = 0;
    public static final int MPEG4_SP_LEVEL_0B = 1;
    public static final int MPEG4_SP_LEVEL_1 = 2;
    public static final int MPEG4_SP_LEVEL_2 = 3;
    public static final int MPEG4_SP_LEVEL_3 = 4;
    public static final int H263_PROFILE_0_LEVEL_10 = 5;
    public static final int H263_PROFILE_0_LEVEL_20 = 6;
    public static final int H263_PROFILE_0_LEVEL_30 = 7;
    public static final int H263_PROFILE_0_LEVEL_40 = 8;
    public static final int H263_PROFILE_0_LEVEL_45 = 9;
    /**
     * The MPEG-4 levels 4A and 5 are numbered after the H.263 codes, so one codec's codes do not
     * form a single contiguous range and cannot be checked with one min and max.
     */
    public static final int MPEG4_SP_LEVEL_4A = 10;
    public static final int MPEG4_SP_LEVEL_5 = 11;
    public static final int H264_PROFILE_0_LEVEL_1 = 12;
    public static final int H264_PROFILE_0_LEVEL_1b=13;
    public static final int H264_PROFILE_0_LEVEL_1_1 = 14;
    public static final int H264_PROFILE_0_LEVEL_1_2 = 15;
    public static final int H264_PROFILE_0_LEVEL_1_3 = 16;
    public static final int H264_PROFILE_0_LEVEL_2 =17;
    public static final int H264_PROFILE_0_LEVEL_2_1 = 18;
    public static final int H264_PROFILE_0_LEVEL_2_2 = 19;
    public static final int H264_PROFILE_0_LEVEL_3 = 20;
    public static final int H264_PROFILE_0_LEVEL_3_1 = 21;
    public static final int H264_PROFILE_0_LEVEL_3_2 = 22;
    public static final int H264_PROFILE_0_LEVEL_4 = 23;
    public static final int H264_PROFILE_0_LEVEL_4_1 = 24;
    public static final int H264_PROFILE_0_LEVEL_4_2 = 25;
    public static final int H264_PROFILE_0_LEVEL_5 = 26;
    public static final int H264_PROFILE_0_LEVEL_5_1 = 27;
    /**
     * 0xFF is 255, far above the highest listed code 27, leaving room for new codes below it
     * without a clash.
     */
    public static final int OUT_OF_RANGE = 0xFF;
}
