package com.drataza.mediaartist;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * This Class is in charge of doing a simple transcoding of a video file
 */
public class BasicEdit extends CallbackListeners {

    /**
     * Constructor
     */
    public BasicEdit() {

        // Callbacks are delivered on the thread of this looper: the creating thread's own looper
        // if it has one, otherwise the main looper. If neither exists, the handler stays null and
        // every native notification is dropped.
        Looper looper;

        if ((looper = Looper.myLooper()) != null)
            mEventHandler = new EventHandler(this, looper);

        else if ((looper = Looper.getMainLooper()) != null)
            mEventHandler = new EventHandler(this, looper);
        else
            mEventHandler = null;
    }

    /**
     * Event types
     */
    private static final int MESSAGE_COMPLETE = 1;
    /**
     * These codes are private to EventHandler. Each onX method posts exactly one of them.
     */
    private static final int MESSAGE_ERROR = 2;
    private static final int MESSAGE_PROGRESS_UPDATE = 3;
    private static final int MESSAGE_WARNING = 4;
    public static final int TASK_ENCODING = 1;

    /**
     * This method is called by the native code. It is used to send completion notifications to the
     * application.
     */
    private void onCompletion(int iTask) {

        // This may be invoked on a native thread. Posting a message moves the listener call onto
        // the looper thread. With no handler, nothing is reported.
        if (mEventHandler != null) {
            Message m = mEventHandler.obtainMessage(MESSAGE_COMPLETE, iTask, 0, null);
            mEventHandler.sendMessage(m);
        }
    }

    /**
     * This method is called by the native code. It is used to send error notifications to the
     * application.
     */
    private void onError(int iTask, int iError) {
        if (mEventHandler != null) {
            Message m = mEventHandler.obtainMessage(MESSAGE_ERROR, iTask, iError, null);
            mEventHandler.sendMessage(m);
        }
    }

    /**
     * This method is called by the native code. It is used to send progress notifications to the
     * application.
     */
    private void onProgressUpdate(int iTask, int iProgress) {
        if (mEventHandler != null) {
            Message m = mEventHandler.obtainMessage(MESSAGE_PROGRESS_UPDATE, iTask, iProgress, null);
            mEventHandler.sendMessage(m);
        }
    }

    /**
     * This method is called by the native code. It is used to send warning notifications to the
     * application.
     */
    private void onWarning(int iTask, int iWarning) {
        if (mEventHandler != null) {
            Message m = mEventHandler.obtainMessage(MESSAGE_WARNING, iTask, iWarning, null);
            mEventHandler.sendMessage(m);
        }
    }

    /**
     * Listener fields are read when the message is handled, not when it is posted. A listener set
     * or cleared in between therefore applies to events already queued.
     */
    private class EventHandler extends Handler {
        public EventHandler(BasicEdit vc, Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // arg1 always carries the task id. arg2 carries the error, progress or warning code,
            // and is 0 for completion. Unknown codes are ignored.
            switch (msg.what) {
                case MESSAGE_COMPLETE:
                    if (mCompletionListener != null)
                        mCompletionListener.OnCompletion(msg.arg1);
                    break;

                case MESSAGE_ERROR:
                    if (mErrorListener != null)
                        mErrorListener.OnError(msg.arg1, msg.arg2);
                    break;

                case MESSAGE_PROGRESS_UPDATE:
                    if (mProgressUpdateListener != null)
                        mProgressUpdateListener.OnProgressUpdate(msg.arg1, msg.arg2);
                    break;

                case MESSAGE_WARNING:
                    if (mWarningListener != null)
                        mWarningListener.OnWarning(msg.arg1, msg.arg2);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Certain methods are asynchronous and the caller can set a callback to be notified of certain
     * events. */

    private OnCompletionListener mCompletionListener;
    private OnErrorListener mErrorListener;
    private OnProgressUpdateListener mProgressUpdateListener;
    private OnWarningListener mWarningListener;
    private EventHandler mEventHandler;

    /**
     * Context for this editor
     */
    private int mBasicEditContext;
    /**
     * Path to the library
     */
    private static String mLibraryPath = null;
    private static String TAG = "BasicEdit";
    /**
     * Set to true once the JNI library has been loaded
     *
     * @see load
     */
    private static boolean mJniLibAlreadyLoaded = false;

    /**
     * Semantics of the encoding parameters
     */
    public static class EncodingParams {
        public int videoBitrate;
        public int audioBitrate;
        public int beginCutTime;
        public int endCutTime;
        public int fileSize;
        public int timeScale;
        public AudioCodec audio_codec;
        public int bitPerSample;
        public int sampleRate;
        public int videoFrameFormatH;
        public int videoFrameRateH;
        public int videoWidthH;
        public int videoHeightH;
        public int animPercent;
        public AnimMode animModeV;
        public AnimMode animModeA;
    }

    /**
     * Audio codec of the encoding parameters
     */
    public enum AudioCodec { }

    /**
     * Animation mode of the video or audio track
     */
    public enum AnimMode { }

    /**
     * Contains the properties of input file
     */
    private MediaProperties.Properties mInputFileProperties;

    /**
     * Structure of the output parameters of the BasicEdit process
     */
    public static class OutputParams {
        public int fileType;
        public int videoFormat;
        public int videoFrameRate;
        public int videoFrameSize;
        public int audioFormat;
        public int audioSamplingFrequency;
        public int audioChannels;
        public int mediaRendering;
        public String outputFileName;
        public int maxOutputFileSize;
    }

    /**
     * Loads the required libraries for the BasicEdit core module to function
     */
    public static void load(String path) throws IllegalArgumentException, FileNotFoundException {
        Log.d(TAG, "Entering load function in BasicEdit");

        if (path == null) {
            throw new IllegalArgumentException("path is null");
        }

        File libpath = new File(path);

        if (!libpath.exists()) {
            throw new FileNotFoundException("path does not exist");
        }

        // The stored path always ends with the separator, e.g. "/system/lib" becomes
        // "/system/lib/". It is updated on every call, even after the library is loaded.
        mLibraryPath = libpath.getPath() + File.separator;

        // The library is loaded at most once per process. Later calls with a different path still
        // pass the checks but load nothing new.
        if (!mJniLibAlreadyLoaded) {
            Log.d(TAG, "load called for libbasicedit_jni.so");
            Log.i(TAG, "mJniLibAlreadyLoaded = " + mJniLibAlreadyLoaded);
            System.load(mLibraryPath.concat("libbasicedit_jni.so"));
            mJniLibAlreadyLoaded = true;
        }
    }

    /**
     * This method initializes the Media Artist basic editor core module with the input and output
     * file path.
     */
    private native void _init(String inputFile, int fileType, String outputFile, String tempFile)
            throws IllegalArgumentException, IllegalStateException, RuntimeException;

    /**
     * Initialize the BasicEdit object. This method must be called after load.
     */
    public void init(String inputFile, String outputFile, String tempFile)
            throws IllegalArgumentException, FileNotFoundException, IllegalStateException, RuntimeException {

        // Only the input file must exist. The output and temp paths are only checked for null.
        if (inputFile == null) {
            throw new IllegalArgumentException("inputFile is null");
        }

        File inputFilePath = new File(inputFile);

        if (!inputFilePath.exists()) {
            throw new FileNotFoundException("inputFilePath does not exist");
        }

        if (outputFile == null) {
            throw new IllegalArgumentException("outputFile is null");
        }

        if (tempFile == null) {
            throw new IllegalArgumentException("tempFile is null");
        }

        /* read the input file properties */
        mInputFileProperties = MediaProperties.get(inputFile);
        // Native methods throw UnsatisfiedLinkError if their library is not loaded.
        // MediaProperties.load and BasicEdit.load must both have run before this.
        _init(inputFile, mInputFileProperties.fileType, outputFile, tempFile);
    }

    /**
     * This method de-initializes the Media Artist basic editor core module.
     */
    public native void release()
            throws IllegalStateException, RuntimeException;

    /**
     * This method starts the transcoding process.
     */
    public native void startEncoding()
            throws IllegalStateException, RuntimeException;

    /**
     * This method stops the transcoding process currently in progress.
     */
    public native void stopEncoding()
            throws IllegalStateException, RuntimeException;

    /**
     * This method starts a transcoding process with default parameters such that the output file
     * size is as specified.
     */
    public void startEncodingForSize(int fileSize)
            throws IllegalStateException, RuntimeException {
        Log.d(TAG, "startEncodingForSize()");
        // The properties are set only by init, so a null value means init never completed.
        if (mInputFileProperties == null) {
            throw new IllegalStateException("not initialized");
        }

        OutputParams oParams = new OutputParams();
        EncodingParams eParams = new EncodingParams();

        eParams.videoBitrate = 0;
        eParams.audioBitrate = 0;
        eParams.beginCutTime = 0;

        eParams.fileSize = fileSize;
        eParams.timeScale = 0;

        oParams.fileType = mInputFileProperties.fileType;

        oParams.videoFormat = mInputFileProperties.videoFormat;
        oParams.videoFrameRate = (int) mInputFileProperties.averageFrameRate;
        // Only the exact resolutions listed in getVideoFrameSize are accepted. Anything else ends
        // here with IllegalArgumentException.
        int outVideoFrameSize = getVideoFrameSize();
        if (outVideoFrameSize > -1) {
            oParams.videoFrameSize = outVideoFrameSize;
        } else {
            throw new IllegalArgumentException("Input file type not supported !!!");
        }

        // This compares code numbers, not pixel counts. Every code above 2 becomes QCIF, including
        // CIF and the HD sizes, while SQCIF (0) and QQVGA (1) are kept.
        if (oParams.videoFrameSize > VideoFrameSize.QCIF) {
            oParams.videoFrameSize = VideoFrameSize.QCIF;
        }

        // The cast truncates the average rate, e.g. 29.97 becomes 29, and the rate is then capped
        // at 2.
        if (oParams.videoFrameRate > 2) {
            oParams.videoFrameRate = 2;
        }
        oParams.audioFormat = mInputFileProperties.audioFormat;
        oParams.audioSamplingFrequency = mInputFileProperties.audioSamplingFrequency;
        oParams.audioChannels = mInputFileProperties.audioChannels;
        oParams.mediaRendering = MediaRendering.CROPPING;

        // Audio formats 3 and 4 are replaced with format 2 at 48000 Hz stereo. All other formats
        // keep the input's rate and channel count.
        if ((oParams.audioFormat == 3) || (oParams.audioFormat == 4)) {
            oParams.audioFormat = 2;
            oParams.audioSamplingFrequency = 48000;
            oParams.audioChannels = 2;
        }

        Log.d(TAG, "startEncodingForSize() before setOutputParams");
        setOutputParams(oParams);

        // Durations are in milliseconds. Inputs of 30 s or more are cut at 30000; shorter ones
        // keep endCutTime 0.
        if (mInputFileProperties.videoDuration >= 30 * 1000) {
            eParams.endCutTime = 30 * 1000;
        }

        eParams.fileSize = fileSize;
        eParams.timeScale = 0;

        Log.d(TAG, "startEncodingForSize() before setEncodingParams");
        // Output params are applied before the encoding params.
        setEncodingParams(eParams);

        Log.d(TAG, "startEncodingForSize() before getEncodingParams");
        // The read-back object, not eParams, is what gets resubmitted. Whatever the native side
        // holds after the first set is kept, with only fileSize zeroed before encoding starts.
        eParams = getEncodingParams();
        eParams.fileSize = 0;

        Log.d(TAG, "startEncodingForSize() before setEncodingParams");
        setEncodingParams(eParams);

        Log.d(TAG, "startEncodingForSize() before startEncoding");
        startEncoding();
        Log.d(TAG, "startEncodingForSize() after startEncoding");
    }

    /**
     * This method sets the encoding parameters
     */
    public native void setEncodingParams(EncodingParams encodingParams)
            throws IllegalStateException, IllegalArgumentException;

    /**
     * This method gets the encoding parameters
     */
    public native EncodingParams getEncodingParams()
            throws IllegalStateException, RuntimeException;

    /*
     * This method sets the output parameters
     */
    public native void setOutputParams(OutputParams outputParams)
            throws IllegalStateException, IllegalArgumentException;

    /**
     * This method gets the version information about the BasicEdit class
     *
     * @throws RuntimeException
     */
    public static native Version getVersion()
            throws RuntimeException;

    /**
     * Passing null removes the listener, and events of that kind are then skipped.
     */
    public void setOnCompletionListener(OnCompletionListener l) {
        mCompletionListener = l;
    }

    public void setOnErrorListener(OnErrorListener l) {
        mErrorListener = l;
    }

    public void setOnProgressUpdateListener(OnProgressUpdateListener l) {
        mProgressUpdateListener = l;
    }

    public void setOnWarningListener(OnWarningListener l) {
        mWarningListener = l;
    }

    /**
     * Matching needs both width and height exactly, so a rotated input such as 144x176 does not
     * match QCIF and yields -1.
     */
    private int getVideoFrameSize() {

        int iVideoFrameSize;

        if (mInputFileProperties.width == 128 && mInputFileProperties.height == 96)
            iVideoFrameSize = VideoFrameSize.SQCIF;

        else if (mInputFileProperties.width == 160 && mInputFileProperties.height == 120)
            iVideoFrameSize = VideoFrameSize.QQVGA;

        else if (mInputFileProperties.width == 176 && mInputFileProperties.height == 144)
            iVideoFrameSize = VideoFrameSize.QCIF;

        else if (mInputFileProperties.width == 320 && mInputFileProperties.height == 240)
            iVideoFrameSize = VideoFrameSize.QVGA;

        else if (mInputFileProperties.width == 352 && mInputFileProperties.height == 288)
            iVideoFrameSize = VideoFrameSize.CIF;

        else if (mInputFileProperties.width == 640 && mInputFileProperties.height == 480)
            iVideoFrameSize = VideoFrameSize.VGA;

        else if (mInputFileProperties.width == 800 && mInputFileProperties.height == 480)
            iVideoFrameSize = VideoFrameSize.WVGA;

        else if (mInputFileProperties.width == 1280 && mInputFileProperties.height == 720)
            iVideoFrameSize = VideoFrameSize.HD1280;

        else if (mInputFileProperties.width == 1080 && mInputFileProperties.height == 720)
            iVideoFrameSize = VideoFrameSize.HD1080;

        else if (mInputFileProperties.width == 960 && mInputFileProperties.height == 720)
            iVideoFrameSize = VideoFrameSize.HD960;

        else if (mInputFileProperties.width == 854 && mInputFileProperties.height == 480)
            iVideoFrameSize = VideoFrameSize.k854_480;

        else if (mInputFileProperties.width == 640 && mInputFileProperties.height == 360)
            iVideoFrameSize = VideoFrameSize.k640_360;

        else if (mInputFileProperties.width == 1920 && mInputFileProperties.height == 1080)
            iVideoFrameSize = VideoFrameSize.V1080p;
        else
            iVideoFrameSize = -1; /* ERROR: input file is not supported */

        // The result is a VideoFrameSize code, or -1 when the resolution is not in the list.
        return iVideoFrameSize;
    }
}
