package com.sonyericsson.videoedit.common;

/**
 * Constants for the service and activity used internally in VideoEdit
 * application.
 */
public class InternalConstants {

    /**
     * Intent extra key, with a value of type String, containing the original
     * video file uri.
     */
    public static final String INTENT_EXTRA_ORIG_FILE_URI = "origfileuri";

    /**
     * Intent extra key, with a value of type String, containing the calling
     * package name used to identify the sender of the intent.
     */
    public static final String INTENT_EXTRA_PACKAGENAME = "packagename";

    /**
     * Intent extra key, with a value of type int, returning the error code of
     * the transcoding result.
     */
    public static final String INTENT_EXTRA_ERROR = "error";

    /**
     * Intent extra key, with a value of type String, identifying one transcoding
     * job.
     */
    public static final String INTENT_EXTRA_JOB_ID = "job_id";

    /** Intent extra key, with a value of type int, returning progress update. */
    public static final String INTENT_EXTRA_PROGRESS = "progress";

    /** Intent extra key, with a value of type int, returning result of init. */
    public static final String INTENT_EXTRA_RESULT = "result";

    /** The error intent that the activity should respond to. */
    public static final String ERROR_INTENT = "com.sonyericsson.videoedit.ERROR";

    /** The complete intent that the activity should respond to. */
    public static final String COMPLETE_INTENT = "com.sonyericsson.videoedit.COMPLETE";

    /** The intent of the progress update. */
    public static final String PROGRESS_UPDATE_INTENT = "com.sonyericsson.videoedit.PROGRESS_UPDATE";

    /** The terminated intent that the activity should respond to. */
    public static final String TERMINATED_TRANSCODING_INTENT = "com.sonyericsson.videoedit.TERMINATED";

    /**
     * The intent of the init done result.
     */
    public static final String INIT_DONE_INTENT = "com.sonyericsson.videoedit.INIT_DONE";

    /** The video path key used to extract Intent extras. */
    public static final String KEY_VIDEO_PATH = "key_video_path";

    /** The video uri key used to extract Intent extras. */
    public static final String KEY_VIDEO_URI = "key_video_uri";

    /** The client packagename key used to extract Intent extras. */
    public static final String KEY_CLIENT_PACKAGENAME = "key_client_packagename";

    /** The file ending key used to extract Intent extras. */
    public static final String KEY_FILE_ENDING = "key_file_ending";

    /** The start mode key used to extract Intent extras. */
    public static final String KEY_START_MODE = "key_start_mode";

    /** The output format key used to extract Intent extras. */
    public static final String KEY_OUTPUT_FORMAT = "key_output_format";

    /** The trim in point key used to extract Intent extras. */
    public static final String KEY_TRIM_IN_POINT = "key_trim_in_point";

    /** The trim out point key used to extract Intent extras. */
    public static final String KEY_TRIM_OUT_POINT = "key_trim_out_point";

    /** The trim output size key used to extract Intent extras. */
    public static final String KEY_TRIM_OUTPUT_SIZE = "key_trim_output_size";

    /** The job Id key used to extract Intent extras. */
    public static final String KEY_JOB_ID = "key_job_id";

    /** Log tag */
    public static final String LOG_TAG = "VideoEditActivity";

    /** Log tag for the server side of the service. */
    public static final String LOG_TAG_SERVER = "VideoEditService";

    /** Log tag for the utilities. */
    public static final String LOG_TAG_UTILS = "VideoEditUtils";

    /** Constants for encoding quality. */
    public static final int VIDEO_BR_64_KBPS = 64000;       // bit rate 64kbps

    /** Constants for encoding quality. */
    public static final int AUDIO_BR_12_2_KBPS = 12200;      // bit rate 12.2kbps

    /** Constants for supported codec types. */
    public static final String DATA_TYPE_VIDEO = "video/*";

    /**
     * Minimum allowed trim duration, shorter than this is
     * considered as no trim has been done.
     */
    public static final int MINIMUM_ALLOWED_TRIM_DURATION = 250; // ms

    /** Message to cancel encoding. */
    public static final int MSG_CANCEL = 250;

}
