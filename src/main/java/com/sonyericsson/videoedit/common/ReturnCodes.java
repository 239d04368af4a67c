package com.sonyericsson.videoedit.common;

/**
 * Return codes for the service, activity and communication between them.
 */
public final class ReturnCodes {

    /**
     * Private constructor no instance allowed.
     */
    private ReturnCodes() {
    }

    /** Return code: Initiation of service. */
    public static final int INIT_SUCCESS = 1;

    /** Return code: Initiation of service failed. */
    public static final int INIT_ERROR = 0;

    /** Return code: Initiation of engine failed. */
    public static final int INIT_ENGINE_ERROR = 2;

    /** Return code: Initiation of output parameter failed. */
    public static final int INIT_OUTPUT_PARAM_ERROR = 3;

    /** Return code: Initiation of encoding parameter failed. */
    public static final int INIT_ENCODING_PARAM_ERROR = 4;

    /** Return code: Error starting transcoding service. */
    public static final int ERROR_STARTING_SERVICE = 70;

    /** Return code: Error when retrieving media properties */
    public static final int ERROR_GET_MEDIA_PROPERTIES = 71;

    /** Return code: Error when stop encoding */
    public static final int ERROR_STOP_ENCODING = 72;

    /** Return code: Error when starting encoding */
    public static final int ERROR_START_ENCODING = 73;

    /** Return code: Error when sdcard is full */
    public static final int ERROR_SDCARD_FULL = 74;

    /** Return code: Error when sdcard is unavailable */
    public static final int ERROR_SDCARD_UNAVAILABLE = 75;

    /** Return code: Error ENCODING internal error from native side */
    public static final int ERROR_ENCODING_INTERNAL = 255;

}
