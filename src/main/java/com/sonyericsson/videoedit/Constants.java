package com.sonyericsson.videoedit;

/**
 * Constants for VideoEdit application.
 */
public interface Constants {

    /**
     * The intent that the activity should respond to.
     */
    public static final String INTENT_EDIT = "com.sonyericsson.videoedit.EDIT";

    /**
     * The share intent that the activity should respond to.
     */
    public static final String INTENT_SHARE = "com.sonyericsson.videoedit.SHARE";

    /** Intent to send as user response to the activity. */
    public static final String INTENT_USER_CANCELED_ACTION =
                    "com.sonyericsson.videoedit.CANCELED";

    /** Intent to send as error response to the activity. */
    public static final String INTENT_ERROR_ACTION =
                    "com.sonyericsson.videoedit.ERROR";

    /** Intent to send as complete response to the activity. */
    public static final String INTENT_COMPLETE_ACTION =
                    "com.sonyericsson.videoedit.COMPLETE";

    /** Intent category (MediaPlayer playback error). */
    public static final String INTENT_ERROR_CATEGORY_MEDIAPLAYER_PLAYBACK =
                    "com.sonyericsson.videoedit.VIDEO_PLAYBACK_ERROR";
    /** Intent category (Init transcoding error). */
    public static final String INTENT_ERROR_CATEGORY_INIT_TRANSCODING =
                    "com.sonyericsson.videoedit.INIT_TRANSCODING_ERROR";
    /** Intent category (Transcoding error). */
    public static final String INTENT_ERROR_CATEGORY_TRANSCODING =
                    "com.sonyericsson.videoedit.TRANSCODING_ERROR";
    /** Intent category (Video input error). */
    public static final String INTENT_ERROR_CATEGORY_VIDEO_INPUT =
                    "com.sonyericsson.videoedit.VIDEO_INPUT_ERROR";
    /** Intent category (Internal service error). */
    public static final String INTENT_ERROR_CATEGORY_INTERNAL_SERVICE =
                    "com.sonyericsson.videoedit.INTERNAL_SERVICE_ERROR";
    /** Intent category (SDCard memory full error). */
    public static final String INTENT_ERROR_CATEGORY_SDCARD_MEMORY_FULL =
                    "com.sonyericsson.videoedit.SDCARD_MEMORY_FULL_ERROR";
    /** Intent category (SD card unavailable). */
    public static final String INTENT_ERROR_CATEGORY_SDCARD_UNAVAILABLE =
                    "com.sonyericsson.videoedit.SDCARD_UNAVAILABLE";
    /** Intent category (Content protected (DRM)). */
    public static final String INTENT_ERROR_CATEGORY_CONTENT_PROTECTED =
                    "com.sonyericsson.videoedit.CONTENT_PROTECTED";
}
