/*
 * Runs one video cut and re-encode job at a time through the native BasicEdit engine, as a bound
 * Android service whose binder hands clients this instance. A client calls initEncoder and then,
 * once background init has reached MODE_INITIATED, startEncoding. Library loading, engine setup
 * and the start of encoding are posted to a private HandlerThread. The synchronized mode field
 * decides which calls are accepted. Results, progress and errors go out as broadcasts built by
 * ResultBuilder, jobs are tracked in a JobHistory saved on destroy, and a finished clip is
 * inserted into MediaStore.
 */
package com.sonyericsson.videoedit.service;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Binder;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.drataza.mediaartist.BasicEdit;
import com.drataza.mediaartist.CallbackListeners;
import com.drataza.mediaartist.MediaProperties;
import com.drataza.mediaartist.MediaRendering;
import com.drataza.mediaartist.VideoFrameSize;
import com.sonyericsson.videoedit.R;
import com.sonyericsson.videoedit.common.InternalConstants;
import com.sonyericsson.videoedit.common.ResultBuilder;
import com.sonyericsson.videoedit.common.ReturnCodes;
import com.sonyericsson.videoedit.common.Utils;
import com.sonyericsson.videoedit.common.VideoInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class is the service needed in order to perform the encoding.
 */
public class VideoEditServiceImp extends Service implements
        CallbackListeners.OnCompletionListener, CallbackListeners.OnErrorListener,
        CallbackListeners.OnWarningListener, CallbackListeners.OnProgressUpdateListener,
        VideoEditService {

    private static final String BASIC_EDIT_LIB = "libbasicedit_jni.so"; // Name for the BasicEdit library file
    /**
     * installLibraries extracts this file and BASIC_EDIT_LIB from the package into getFilesDir(),
     * and loadLibraries loads both from there; all four steps must succeed before the mode leaves
     * MODE_NOT_READY.
     */
    private static final String MEDIA_PROPERTIES_LIB = "libmediaproperties_jni.so";
    /**
     * getMimeType writes one of these two types into the MediaStore row: the H.263 type for MMS
     * output and MP4 for every other format.
     */
    public static final String MIME_VIDEO_MP4 = "video/mp4";
    public static final String MIME_VIDEO_H263 = "video/h263";


    /****************** Members *********************/
    private BasicEdit mEngine = null;
    /**
     * The binder only returns this instance, so bound clients call the public methods below
     * directly.
     */
    private final IBinder mBinder = new VideoEditServiceBinder();

    // 0 = libraries not loaded, 1 = idle, 2 = initiating, 3 = ready to encode, 4 = encoding
    private int mMode = MODE_NOT_READY;
    /**
     * Runs init and encoding start off the main thread. stopEncoding, abortInit and onDestroy quit
     * it and null it, and initEncoder creates a new one if it is null.
     */
    private VideoEditServiceHandler mVideoEditServiceHandler = null;

    /**
     * Set only by setOutputFormat. It selects the MMS output and encoding parameters and the MIME
     * type stored for the result.
     */
    private boolean mIsMMSOutput;
    /**
     * Source video path resolved from the client's content URI; written only when
     * verifyAndSetEncodeParametersAndServiceMode accepts a job.
     */
    private String mFilePath = null;
    /**
     * Source's date taken, copied into the output's MediaStore row when it is greater than zero.
     */
    private long mOrigDateTaken = 0;
    /**
     * Validation requires 0 <= mBeginCutTime < mEndCutTime. For example, 0 and 5000 are accepted,
     * while 5000 and 5000 are rejected.
     */
    private int mBeginCutTime = 0;
    private int mEndCutTime = 0;
    /**
     * After setOutputFormat this holds MMS_FORMAT or UNCHANGED_FORMAT; any other requested value
     * falls back to UNCHANGED_FORMAT.
     */
    private String mOutputFormat = null;
    /**
     * Last value reported by the engine; the busy toast also shows it and picks its plural form
     * from it.
     */
    private int mProgress = 0;
    /**
     * Accepted when zero or more, and passed unchanged as EncodingParams.fileSize.
     */
    private int mMaxFileSize = 0;

    /**
     * Output path built in doBackgroundInit. broadcastError deletes the file it names, and
     * OnCompletion clears it once the result is stored.
     */
    private String mNewFilePath = null;
    private String mNewFileName = null;

    /**
     * Properties of the source clip, read in doBackgroundInit; the non-MMS output copies its
     * fileType.
     */
    private MediaProperties.Properties mMediaProperties = null;

    /**
     * Partial wake lock, created only after the libraries load. Until then it is null and
     * setServiceForeground skips it.
     */
    private PowerManager.WakeLock mWakeLock = null;
    /**
     * A single flag, not a count: any onBind or onRebind sets it and any onUnbind clears it.
     */
    private boolean mHasClients = false;

    private JobHistory mJobHistory = null;
    /**
     * The job being initiated or encoded. Completion, error, stop and abort set it back to null.
     */
    private Job mCurrentJob = null;

    private MediaBroadcastReciever mMediaBroadcastReciever = null;

    /********************************************/
    /*                                          */
    /*          Service Handling Methods        */
    /*                                          */
    /********************************************/

    /**
     * Returns the binder for the service
     *
     * @return IBinder Interface
     */
    public IBinder onBind(Intent intent) {
        // A bound client keeps stopServiceIfIdleAndNoclients from stopping the service.
        mHasClients = true;
        return mBinder;
    }

    /**
     * Handle service unbound. If not used, stop service from running.
     *
     * @param intent The intent that was used to bind to this service,
     *               as given to Context.bindService.
     */
    public boolean onUnbind(Intent intent) {
        mHasClients = false;
        stopServiceIfIdleAndNoclients();
        // Returning true makes the system call onRebind, rather than onBind, when a client binds
        // again later.
        return true;
    }

    public void onRebind(Intent intent) {
        super.onRebind(intent);
        mHasClients = true;
    }

    /**
     * The onCreate function is where we create the Looper thread
     */
    public void onCreate() {
        // The history must exist before any client call, because initEncoder and the job queries
        // use it without a null check.
        mJobHistory = new JobHistory(this);

        if (mVideoEditServiceHandler == null) {
            mVideoEditServiceHandler = createVideoEditServiceHandler();
        }

        registerMediaReceiver();

        // Extraction and loading run on the handler thread, so the mode stays MODE_NOT_READY until
        // they finish. Until then initEncoder rejects every job. If a step fails the service stays
        // in that mode for good.
        mVideoEditServiceHandler.post(new Runnable() {
            public void run() {
                if (installLibraries() && loadLibraries()) {
                    setMode(MODE_IDLE);
                    PowerManager pm = (PowerManager) VideoEditServiceImp.this.getSystemService(Context.POWER_SERVICE);
                    // The wake lock is created only on this success path; setServiceForeground
                    // acquires and releases it.
                    mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VideoEditService");
                }
            }
        });
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // Starting the service does nothing extra, and the system is not asked to recreate it
        // after it is killed.
        return START_NOT_STICKY;
    }

    /* Install the necessary libraries to be able to use them in this process */
    private boolean installLibraries() {
        // Both libraries are tried even if the first fails, so a double failure broadcasts two
        // errors.
        boolean ret = true;
        try {
            Utils.installFromZIP(this, BASIC_EDIT_LIB);
        } catch (IOException e) {
            ret = false;
            Log.e(InternalConstants.LOG_TAG_SERVER, e + " starting video edit engine " + e.getMessage());
            // No job can exist yet during onCreate, so this error broadcast carries null client,
            // job and URI fields.
            broadcastError(ReturnCodes.ERROR_STARTING_SERVICE, mCurrentJob);
        }
        try {
            Utils.installFromZIP(this, MEDIA_PROPERTIES_LIB);
        } catch (IOException e) {
            ret = false;
            Log.e(InternalConstants.LOG_TAG_SERVER, e + " starting video edit engine " + e.getMessage());
            broadcastError(ReturnCodes.ERROR_STARTING_SERVICE, mCurrentJob);
        }
        return ret;
    }

    /* Load the necessary libraries to be able to use them in this process */
    private boolean loadLibraries() {
        boolean ret = true;
        try {
            // If BasicEdit.load throws, MediaProperties.load is skipped; either failure leaves the
            // service unusable.
            String filesDir = getFilesDir().toString();
            BasicEdit.load(filesDir);
            MediaProperties.load(filesDir);
        } catch (IllegalArgumentException e) {
            ret = false;
            Log.e(InternalConstants.LOG_TAG_SERVER, e + " starting video edit engine " + e.getMessage());
            broadcastError(ReturnCodes.ERROR_STARTING_SERVICE, mCurrentJob);
        } catch (FileNotFoundException e) {
            ret = false;
            Log.e(InternalConstants.LOG_TAG_SERVER, e + " starting video edit engine " + e.getMessage());
            broadcastError(ReturnCodes.ERROR_STARTING_SERVICE, mCurrentJob);
        }
        return ret;
    }

    /* Cleanup the handler thread */
    private void cleanupHandlerThread(VideoEditServiceHandler handler) {
        if (handler != null) {
            // Pending init and encoding runnables are removed first, so a torn-down job cannot
            // start afterwards.
            handler.removeCallbacks(mDoBackgroundInitiation);
            handler.removeCallbacks(mDoBackgroundProcessing);

            Looper looper = handler.getLooper();
            if (looper != null) {
                // The looper quits after its current message. join then waits at most 500 ms for
                // the thread to end, and an interrupt just ends the wait.
                looper.quit();
                Thread thread = looper.getThread();
                if (thread != null) {
                    try {
                        thread.join(500);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
    }

    /* Create a handler thread */
    private VideoEditServiceHandler createVideoEditServiceHandler() {
        HandlerThread handlerThread = new HandlerThread("VideoEditServiceHandler");
        // The thread must be started before getLooper, which returns the looper only for a live
        // thread.
        handlerThread.start();
        return new VideoEditServiceHandler(handlerThread.getLooper(), this);
    }

    /* Does stop the service if it is idle and has no clients */
    protected void stopServiceIfIdleAndNoclients() {
        // Only MODE_IDLE counts as idle. MODE_NOT_READY, initiating, initiated and encoding all
        // keep the service running.
        if (getMode() == MODE_IDLE && mHasClients == false) {
            stopSelf();
        }
    }

    /**
     * Implements the Service onDestroy method
     */
    public void onDestroy() {
        // Leaves the foreground and releases the wake lock if it is held, before the handler
        // thread is torn down.
        setServiceForeground(false);

        if (mVideoEditServiceHandler != null) {
            cleanupHandlerThread(mVideoEditServiceHandler);
            mVideoEditServiceHandler = null;
        }

        unregisterMediaReceiver();

        if (mJobHistory != null) {
            // The history is saved to preferences, where the next service finds it.
            mJobHistory.saveToPrefs();
            mJobHistory = null;
        }

        super.onDestroy();
    }

    /****************** BroadcastReceiver Handling *******************/

    /* Send intent for result of engine initialization */
    private void broadcastInitResult(String clientPackageName, String jobId,
                                     String origVideoUri, int result) {
        // Sent for failures as well as success; result carries the ReturnCodes value from
        // doBackgroundInit.
        Intent intent = ResultBuilder.createInternalInitResult(clientPackageName, jobId,
                origVideoUri, result);
        sendBroadcast(intent);
    }

    /* Send intent for video encoding progress update. Does fire a broadcast. */
    private void broadcastProgress(int progress, Job job) {
        // Progress with no current job is dropped silently.
        if (job != null) {
            Intent intent = ResultBuilder.createInternalProgressUpdate(
                    job.getClientPackageName(), job.getJobId(),
                    job.getOrigVideoUri(), progress);
            sendBroadcast(intent);
        }
    }

    /* Send intent for job terminated. Does fire a broadcast. */
    private void broadcastTerminated(Job job) {
        if (job != null) {
            Intent intent = ResultBuilder.createInternalTerminatedResult(
                    job.getClientPackageName(), job.getJobId(),
                    job.getOrigVideoUri());
            sendBroadcast(intent);
        }
    }

    /* Send intent for error occurred during encoding process. Does fire a broadcast.*/
    private void broadcastError(int errorType, Job job) {
        Intent intent;
        // Every error report first deletes whatever file mNewFilePath names: the output of a job
        // that has not completed.
        if (mNewFilePath != null) {
            Utils.deleteFile(mNewFilePath);
        }

        // With no job, the error still goes out, with null package, job id and URI.
        if (job != null) {
            intent = ResultBuilder.createInternalErrorIntent(
                    job.getClientPackageName(), job.getJobId(),
                    job.getOrigVideoUri(), errorType);
        } else {
            intent = ResultBuilder.createInternalErrorIntent(
                    null, null, null, errorType);
        }
        sendBroadcast(intent);
    }

    /* Send intent for successfully finished video encoding process. Does fire a broadcast. */
    private void broadcastComplete(Uri newUri, Job currentJob) {
        // The media scanner request for the new item is sent before the client's success intent.
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, newUri));

        if (currentJob != null) {
            Intent intent = ResultBuilder.createInternalSuccessIntent(
                    currentJob.getClientPackageName(), currentJob.getJobId(),
                    currentJob.getOrigVideoUri(), newUri);
            sendBroadcast(intent);
        }
    }

    /* Set the output format for the encoded video clip */
    private void setOutputFormat(String outFormat) {
        // A null format leaves both mOutputFormat and mIsMMSOutput as they were. Example: "xyz"
        // becomes UNCHANGED_FORMAT with mIsMMSOutput false.
        if (outFormat != null) {
            mIsMMSOutput = false;
            if (outFormat.equals(MMS_FORMAT)) {
                mOutputFormat = outFormat;
                mIsMMSOutput = true;
            } else if (outFormat.equals(UNCHANGED_FORMAT)) {
                mOutputFormat = outFormat;
            } else {
                // unknown value, just revert to default one
                mOutputFormat = UNCHANGED_FORMAT;
            }
        }
    }


    protected void setServiceForeground(boolean foreground) {
        if (foreground) {
            // Foreground with notification id 1 keeps the process running during a long encode.
            // The wake lock below keeps the CPU awake for the same span.
            startForeground(1, new Notification());
        } else {
            stopForeground(true);
        }
        if (mWakeLock != null) {
            // The isHeld checks keep acquire and release paired, so repeated calls do not stack
            // holds on the lock.
            if (foreground && !mWakeLock.isHeld()) {
                mWakeLock.acquire();
            } else if (!foreground && mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        }
    }

    /********************************************/
    /*                                          */
    /*       VideoEditService Implementation    */
    /*                                          */
    /********************************************/

    /**
     * Init encoder with a set of parameters and make preparation for video encoding.
     *
     * @param clientPackage Package name for the client
     * @param jobId         The id for this job
     * @param uri           uri to the video to be encoded
     * @param beginCutTime  The cut begin time for encoding
     * @param endCutTime    The cut end time
     * @param maxFileSize   The max size of the output video file in bytes
     * @param outFormat     Output format of the encoded video
     * @return boolean true if all parameters is correct and service has changed to busy, false
     * otherwise
     */
    public boolean initEncoder(String clientPackage, String jobId, String uri, int beginCutTime,
                               int endCutTime, int maxFileSize, String outFormat, String outFileName) {
        boolean ret = false;
        // Validation only passes in MODE_IDLE, so a second job sent while one is active is refused
        // here.
        boolean verifyParams = verifyAndSetEncodeParametersAndServiceMode(clientPackage, jobId, uri,
                beginCutTime, endCutTime, maxFileSize, outFormat, outFileName);

        if (verifyParams) {
            // The mode is set on the caller's thread, before background init runs, so a concurrent
            // initEncoder sees a busy service at once.
            setMode(MODE_INITIATING);

            setServiceForeground(true);

            mCurrentJob = new Job(clientPackage, jobId, uri);
            mCurrentJob.setProgressState(JOB_PROGRESS_STATE_NOT_STARTED);
            // The job enters the history in state NOT_STARTED, so getJobState can report it before
            // init finishes.
            mJobHistory.addJob(mCurrentJob);

            mBeginCutTime = beginCutTime;
            mEndCutTime = endCutTime;
            mNewFileName = outFileName;
            mMaxFileSize = maxFileSize;

            setOutputFormat(outFormat);

            // The handler is null after stopEncoding or abortInit, so a new handler thread is made
            // for the next job.
            if (mVideoEditServiceHandler != null) {
                mVideoEditServiceHandler.post(mDoBackgroundInitiation);
            } else {
                mVideoEditServiceHandler = createVideoEditServiceHandler();
                mVideoEditServiceHandler.post(mDoBackgroundInitiation);
            }
            ret = true;
        }
        return ret;
    }

    /* Check that the parameters can be accepted before encoding begins and set the service mode */
    private boolean verifyAndSetEncodeParametersAndServiceMode(String clientPackage,
                                                               String jobId, String uri,
                                                               int beginCutTime, int endCutTime,
                                                               int maxFileSize, String outFormat,
                                                               String outFileName) {
        // In any mode but MODE_IDLE, the busy toast is the only effect and false is returned.
        if (getMode() == MODE_IDLE) {
            if (uri != null && uri.length() > 0) {
                // The content URI is resolved to a file path, and the date taken is read through
                // the content resolver.
                VideoInfo vi = Utils.getVideoInfoFromUri(getContentResolver(), Uri.parse(uri));
                String path = vi.getPath();
                // Every argument is checked: a valid resolved path, a non-empty package and job
                // id, a non-null file name and format, 0 <= begin < end, and a file size of zero
                // or more.
                if (Utils.validPath(path) && clientPackage != null && clientPackage.length() > 0
                        && jobId != null && jobId.length() > 0
                        && outFileName != null && beginCutTime >= 0
                        && beginCutTime < endCutTime && maxFileSize >= 0
                        && outFormat != null) {
                    // Path and date are stored only when all checks pass, so a rejected call
                    // leaves the previous job's values.
                    mOrigDateTaken = vi.getDateTaken();
                    mFilePath = path;
                    return true;
                }
            }
        }
        else {
            try {
                // Toast duration comes from a resource. A missing resource is logged, the toast is
                // skipped, and the call is still rejected.
                int time = getApplicationContext().getResources().getInteger(R.integer.toast_delay);
                String toastText = getApplicationContext().getResources().getQuantityString(R.plurals.videoedit_service_running_txt, mProgress, mProgress);
                Toast.makeText(this, toastText, time).show();
            } catch (Resources.NotFoundException e) {
                Log.e(InternalConstants.LOG_TAG_SERVER, e + " while initiating video encoding with busy " + e.getMessage());
            }
        }
        return false;
    }

    /**
     * Start the video encoding.
     */
    public void startEncoding() {
        // A call before background init reaches MODE_INITIATED is ignored silently. Clients should
        // wait for the init result broadcast.
        if (getMode() == MODE_INITIATED && mVideoEditServiceHandler != null) {
            mVideoEditServiceHandler.post(mDoBackgroundProcessing);
        }
    }

    /**
     * Stop the encoding if it is running and return to idle
     */
    public void stopEncoding() {
        // Only MODE_ENCODING is handled here; abortInit covers the initiating states.
        if (getMode() == MODE_ENCODING) {
            setServiceForeground(false);

            try {
                // The terminated broadcast and the deletion of the partial output follow only a
                // clean stop. If the stop throws, broadcastError deletes the same file and reports
                // ERROR_STOP_ENCODING.
                mEngine.stopEncoding();
                broadcastTerminated(mCurrentJob);
                Utils.deleteFile(mNewFilePath);

            } catch (IllegalStateException e) {
                Log.e(InternalConstants.LOG_TAG_SERVER, e + " while stop encoding " + e.getMessage());
                broadcastError(ReturnCodes.ERROR_STOP_ENCODING, mCurrentJob);

            } catch (RuntimeException e) {
                Log.e(InternalConstants.LOG_TAG_SERVER, e + " while stop encoding " + e.getMessage());
                broadcastError(ReturnCodes.ERROR_STOP_ENCODING, mCurrentJob);
            }
            if (mCurrentJob != null) {
                // Unlike OnError, a stopped job is removed from the history, so getJobState then
                // returns JOB_PROGRESS_STATE_DOESNT_EXISTS.
                mJobHistory.removeJob(mCurrentJob.getClientPackageName(),
                        mCurrentJob.getJobId(), mCurrentJob.getOrigVideoUri());
                mCurrentJob = null;
            }
            // Dropping the engine makes doBackgroundInit build a new one, with fresh listeners,
            // for the next job.
            mEngine = null;

            if (mVideoEditServiceHandler != null) {
                cleanupHandlerThread(mVideoEditServiceHandler);
                mVideoEditServiceHandler = null;
            }
            setMode(MODE_IDLE);
        }
    }

    /**
     * Returns the current mode of the service.
     */
    public synchronized int getMode() {
        return mMode;
    }

    /* Sets the current mode of the service. */
    private synchronized void setMode(int mode) {
        // Only the assignment has an effect; the switch below does nothing in any case.
        mMode = mode;

        switch (mMode) {
            case MODE_NOT_READY:
                break;
            case MODE_IDLE:
                break;
            case MODE_INITIATING:
                break;
            case MODE_INITIATED:
                break;
            case MODE_ENCODING:
                break;
        }
    }

    /**
     * Get media properties for given file.
     *
     * @return properties if successful.Otherwise null.
     */
    public MediaProperties.Properties getMediaProperties(String filePath) {
        MediaProperties.Properties properties = null;

        // Returns null for a null path, before the libraries are loaded, or when
        // MediaProperties.get throws.
        if (filePath != null && getMode() != MODE_NOT_READY) {
            try {
                properties = MediaProperties.get(filePath);
            } catch (IllegalArgumentException e) {
                Log.e(InternalConstants.LOG_TAG_SERVER, "Error when trying to get media properties. " + e);
                properties = null;
            } catch (IllegalStateException e) {
                Log.e(InternalConstants.LOG_TAG_SERVER, "Error when trying to get media properties. " + e);
                properties = null;
            } catch (RuntimeException e) {
                Log.e(InternalConstants.LOG_TAG_SERVER, "Error when trying to get media properties. " + e);
                properties = null;
            }
        }
        return properties;
    }

    /* Initiate parameters of the BasicEdit engine before a video encoding process begins */
    private int doBackgroundInit() {
        // Each step runs only while the result is still INIT_SUCCESS, so the first failure decides
        // the code sent to the client in the init broadcast.
        int result = ReturnCodes.INIT_SUCCESS;
        // mFilePath is null only when no job has ever passed validation; that case reports
        // INIT_ERROR.
        if (mFilePath != null) {

            // A new engine is created, and the service registered as its listener, only when none
            // is held.
            if (mEngine == null) {
                mEngine = new BasicEdit();
                mEngine.setOnCompletionListener(this);
                mEngine.setOnErrorListener(this);
                mEngine.setOnWarningListener(this);
                mEngine.setOnProgressUpdateListener(this);
            }

            try {
                // Source properties are read first because both parameter steps below depend on
                // them.
                mMediaProperties = MediaProperties.get(mFilePath);

                // The output path is the source directory from Utils.getDirFromPath joined to the
                // client's file name, so the result is written next to the source.
                mNewFilePath = Utils.getDirFromPath(mFilePath) + mNewFileName;
                mEngine.init(mFilePath, mNewFilePath, getFilesDir().toString());
            } catch (IllegalStateException e) {
                Log.e(InternalConstants.LOG_TAG_SERVER, e + " while iniating encoding " + e.getMessage());
                result = ReturnCodes.INIT_ENGINE_ERROR;
            } catch (IllegalArgumentException e) {
                Log.e(InternalConstants.LOG_TAG_SERVER, e + " while iniating encoding " + " " + e.getMessage());
                result = ReturnCodes.INIT_ENGINE_ERROR;
            } catch (FileNotFoundException e) {
                Log.e(InternalConstants.LOG_TAG_SERVER, e + " while iniating encoding " + " " + e.getMessage());
                result = ReturnCodes.INIT_ENGINE_ERROR;
            } catch (RuntimeException e) {
                Log.e(InternalConstants.LOG_TAG_SERVER, e + " while iniating encoding " + " " + e.getMessage());
                result = ReturnCodes.INIT_ENGINE_ERROR;
            }

            if (result == ReturnCodes.INIT_SUCCESS) {
                try {
                    // Output parameters are set only after a successful engine init; a failure
                    // here gives INIT_OUTPUT_PARAM_ERROR.
                    BasicEdit.OutputParams outputParams = getOutputParams(mMediaProperties, mIsMMSOutput);
                    mEngine.setOutputParams(outputParams);
                } catch (IllegalArgumentException e) {
                    Log.e(InternalConstants.LOG_TAG_SERVER, e + " while iniating encoding output params" + e.getMessage());
                    result = ReturnCodes.INIT_OUTPUT_PARAM_ERROR;
                } catch (IllegalStateException e) {
                    Log.e(InternalConstants.LOG_TAG_SERVER, e + " while iniating encoding output params " + " " + e.getMessage());
                    result = ReturnCodes.INIT_OUTPUT_PARAM_ERROR;
                } catch (RuntimeException e) {
                    Log.e(InternalConstants.LOG_TAG_SERVER, e + " while iniating encoding output params " + " " + e.getMessage());
                    result = ReturnCodes.INIT_OUTPUT_PARAM_ERROR;
                }
            }

            if (result == ReturnCodes.INIT_SUCCESS) {
                // Cut range, size limit and MMS bitrates are applied last; a failure gives
                // INIT_ENCODING_PARAM_ERROR.
                BasicEdit.EncodingParams encodingParams = getEncodingParams(mMediaProperties, mBeginCutTime, mEndCutTime, mMaxFileSize, mIsMMSOutput);
                if (encodingParams != null) {
                    try {
                        mEngine.setEncodingParams(encodingParams);
                    } catch (IllegalStateException e) {
                        Log.e(InternalConstants.LOG_TAG_SERVER, e + " while iniating encoding params " + " " + e.getMessage());
                        result = ReturnCodes.INIT_ENCODING_PARAM_ERROR;
                    } catch (RuntimeException e) {
                        Log.e(InternalConstants.LOG_TAG_SERVER, e + " while iniating encoding params " + " " + e.getMessage());
                        result = ReturnCodes.INIT_ENCODING_PARAM_ERROR;
                    }
                }
            }

            // MODE_INITIATED is what lets startEncoding post the encoding runnable. After a
            // failure the job stays in the history in state ERROR, and mCurrentJob keeps pointing
            // at it.
            if (result == ReturnCodes.INIT_SUCCESS) {
                setJobProgressState(JOB_PROGRESS_STATE_INITIATED, mCurrentJob);
                setMode(MODE_INITIATED);
            } else {
                setJobProgressState(JOB_PROGRESS_STATE_ERROR, mCurrentJob);
                setMode(MODE_IDLE);
            }
        } else {
            Log.e(InternalConstants.LOG_TAG_SERVER, "Failed to initiate engine. Not a valid video file, " + mFilePath);
            result = ReturnCodes.INIT_ERROR;
            setJobProgressState(JOB_PROGRESS_STATE_ERROR, mCurrentJob);
            setMode(MODE_IDLE);
        }
        return result;
    }

    /* Start encoding the clip */
    void backgroundProcessing() {
        try {
            setJobProgressState(JOB_PROGRESS_STATE_IN_PROGRESS, mCurrentJob);
            // The mode is set to MODE_ENCODING before the engine starts, so a stopEncoding call
            // during the start is acted on. The outcome then arrives through OnCompletion or
            // OnError.
            setMode(MODE_ENCODING);
            mEngine.startEncoding();

        } catch (RuntimeException e) {
            // IllegalStateException, the engine's usual failure, is a RuntimeException too.
            Log.e(InternalConstants.LOG_TAG_SERVER, e + " while encoding " + " " + e.getMessage());
            broadcastError(ReturnCodes.ERROR_START_ENCODING, mCurrentJob);
            // As OnError does, the failed job is released so the service can take the next one.
            setServiceForeground(false);
            setJobProgressState(JOB_PROGRESS_STATE_ERROR, mCurrentJob);
            mCurrentJob = null;
            setMode(MODE_IDLE);
            stopServiceIfIdleAndNoclients();
        }
    }

    /* Get a new instance of EncodingParams with the encoding parameters set */
    private BasicEdit.EncodingParams getEncodingParams(MediaProperties.Properties properties, int beginCutTime, int endCutTime, int fileSize, boolean isMMS) {
        BasicEdit.EncodingParams encodingParams = new BasicEdit.EncodingParams();
        if (encodingParams != null) {

            // For MMS, fixed audio and video bitrates come from InternalConstants; otherwise both
            // bitrates are passed as zero.
            if (isMMS) {
                encodingParams.audioBitrate = InternalConstants.AUDIO_BR_12_2_KBPS;
                encodingParams.videoBitrate = InternalConstants.VIDEO_BR_64_KBPS;
            } else {
                encodingParams.audioBitrate = 0;
                encodingParams.videoBitrate = 0;
            }

            encodingParams.beginCutTime = beginCutTime;
            encodingParams.endCutTime = endCutTime;
            // fileSize can be zero, since validation allows a max size of zero or more.
            encodingParams.fileSize = fileSize;
            // timeScale is always passed as zero.
            encodingParams.timeScale = 0;
        }

        return encodingParams;
    }

    /* Get a new instance of OutputParams with the encoding parameters set */
    private BasicEdit.OutputParams getOutputParams(MediaProperties.Properties properties, boolean isMMS) {
        BasicEdit.OutputParams outputParams = new BasicEdit.OutputParams();

        // MMS output sets fixed container, codec, QCIF frame size, 8000 audio sampling frequency
        // and frame rate 4, with black borders. Other output keeps the source's fileType and uses
        // cropping.
        if (isMMS) {
            outputParams.fileType = 0;

            outputParams.mediaRendering = MediaRendering.BLACK_BORDERS;

            outputParams.audioFormat = 1;
            outputParams.audioSamplingFrequency = 8000;

            outputParams.videoFormat = 1;
            outputParams.videoFrameSize = VideoFrameSize.QCIF;
            outputParams.videoFrameRate = 4;
        } else {
            outputParams.audioFormat = 254;
            // properties holds the value read in doBackgroundInit; this step runs only if that
            // read did not throw.
            outputParams.fileType = properties.fileType;
            outputParams.mediaRendering = MediaRendering.CROPPING;
            outputParams.videoFormat = 254;
        }

        return outputParams;
    }


    /********************************************/
    /*                                          */
    /*             BasicEdit Callbacks          */
    /*                                          */
    /********************************************/

    /* Does handle the callback from the native library */
    public void OnCompletion(int type) {
        // Stop foreground
        setServiceForeground(false);

        // A failed release is logged, and the engine is then dropped so the next init builds a new
        // one.
        if (mEngine != null) {
            try {
                mEngine.release();

            } catch (IllegalStateException e) {
                Log.e(InternalConstants.LOG_TAG_SERVER, e + " while completed encoding  " + e.getMessage());
                mEngine = null;

            } catch (RuntimeException e) {
                Log.e(InternalConstants.LOG_TAG_SERVER, e + " while completed encoding  " + e.getMessage());
                mEngine = null;
            }
        }

        // The job is finished as far as the mode is concerned, even though the result row is
        // stored after this.
        setMode(MODE_IDLE);
        stopServiceIfIdleAndNoclients();

        // The job is marked DONE before the MediaStore insert; the resulting URI is attached to it
        // just after.
        setJobProgressState(JOB_PROGRESS_STATE_DONE, mCurrentJob);

        // The URI is null when the output path is invalid or its properties cannot be read. That
        // null is recorded in the job and sent in the success broadcast.
        Uri newUri = storeResultInDatabase();
        setResultVideoUriInJob(newUri, mCurrentJob);

        broadcastComplete(newUri, mCurrentJob);

        mCurrentJob = null;
        // The stored output is no longer this service's to delete on a later error.
        mNewFilePath = null;
    }

    /* Store the information about the resulting file in the media storage */
    protected Uri storeResultInDatabase() {
        Uri newUri = null;

        // Properties are read only for a valid path, and a null result skips the insert entirely.
        MediaProperties.Properties properties = Utils.validPath(mNewFilePath)
                ? getMediaProperties(mNewFilePath)
                : null;

        if (properties != null) {
            File videoFile = new File(mNewFilePath);
            ContentValues v = new ContentValues(10);
            v.put(MediaStore.Video.VideoColumns.MIME_TYPE, getMimeType());
            v.put(MediaStore.Video.VideoColumns.DATA, mNewFilePath);
            // lastModified is in milliseconds and these two columns are in seconds. For example,
            // 5500 ms is stored as 5.
            v.put(MediaStore.Video.VideoColumns.DATE_ADDED, videoFile.lastModified() / 1000);
            v.put(MediaStore.Video.VideoColumns.DATE_MODIFIED, videoFile.lastModified() / 1000);

            // DATE_TAKEN stays in milliseconds: the source's date when it is positive, otherwise
            // the output file's modification time.
            v.put(MediaStore.Video.VideoColumns.DATE_TAKEN, mOrigDateTaken > 0 ? mOrigDateTaken : videoFile.lastModified());

            // The size is stored as a decimal string of the file length in bytes.
            v.put(MediaStore.Video.VideoColumns.SIZE, Long.valueOf(videoFile.length()).toString());

            v.put(MediaStore.Video.VideoColumns.DURATION, properties.duration);
            v.put(MediaStore.Video.VideoColumns.TITLE, Utils.extractFileName(mNewFilePath));
            v.put(MediaStore.Video.VideoColumns.DISPLAY_NAME, videoFile.getName());
            // Resolution is stored as "widthxheight", for example "640x480".
            v.put(MediaStore.Video.VideoColumns.RESOLUTION, properties.width + "x" + properties.height);
            // The row is inserted into the external video collection, and its URI becomes the
            // job's result.
            newUri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
        }
        return newUri;
    }

    /* Get the MIME type for the current output format */
    private String getMimeType() {
        return mIsMMSOutput ? MIME_VIDEO_H263 : MIME_VIDEO_MP4;
    }



    /* Does handle the error callback from the native library */
    public void OnError(int type, int error) {
        // Stop foreground
        setServiceForeground(false);
        try {
            // A stop that throws IllegalStateException drops the engine; the error is reported
            // either way.
            mEngine.stopEncoding();

        } catch (IllegalStateException e) {
            Log.e(InternalConstants.LOG_TAG_SERVER, e + " while detected error and stop encoding  " + e.getMessage());
            mEngine = null;
        }
        // Engine error code 136 is reported as ERROR_SDCARD_FULL, and every other code as
        // ERROR_ENCODING_INTERNAL. broadcastError also deletes the partial output.
        if (error == 136) {
            broadcastError(ReturnCodes.ERROR_SDCARD_FULL, mCurrentJob);
        } else {
            broadcastError(ReturnCodes.ERROR_ENCODING_INTERNAL, mCurrentJob);
        }
        // Unlike stopEncoding, the failed job stays in the history, in state ERROR, for later
        // queries.
        setJobProgressState(JOB_PROGRESS_STATE_ERROR, mCurrentJob);
        mCurrentJob = null;
        setMode(MODE_IDLE);
        stopServiceIfIdleAndNoclients();
    }

    /* Does handle the warning callback from the native library */
    public void OnWarning(int type, int warning) {
        // NOP
    }

    /* Does handle the progress callback from the native library */
    public void OnProgressUpdate(int type, int progress) {
        // Stored so that a refused initEncoder can show the running job's progress in its toast.
        mProgress = progress;
        broadcastProgress(mProgress, mCurrentJob);
    }

    public void abortInit() {
        // Initiating and initiated jobs are torn down here. An encoding job goes to stopEncoding,
        // and the idle and not-ready modes do nothing.
        if (getMode() == MODE_INITIATING || getMode() == MODE_INITIATED) {
            setServiceForeground(false);

            // The handler thread is torn down first, so a queued init or encoding runnable cannot
            // start after the abort.
            if (mVideoEditServiceHandler != null) {
                cleanupHandlerThread(mVideoEditServiceHandler);
                mVideoEditServiceHandler = null;
            }

            if (mEngine != null) {
                try {
                    // A terminated broadcast is sent only when an engine exists. An abort before
                    // background init has created one sends none.
                    broadcastTerminated(mCurrentJob);
                    mEngine.release();
                } catch (IllegalStateException e) {
                    Log.e(InternalConstants.LOG_TAG_SERVER, e + " while aborting initiated encoding  " + e.getMessage());
                } catch (RuntimeException e) {
                    Log.e(InternalConstants.LOG_TAG_SERVER, e + " while aborting initiated encoding  " + e.getMessage());
                }
            }

            if (mCurrentJob != null) {
                // The aborted job leaves the history, just as a stopped one does.
                mJobHistory.removeJob(mCurrentJob.getClientPackageName(),
                        mCurrentJob.getJobId(), mCurrentJob.getOrigVideoUri());
                mCurrentJob = null;
            }
            mEngine = null;
            setMode(MODE_IDLE);
        } else if (getMode() == MODE_ENCODING) {
            stopEncoding();
        }
    }

    /* Get the job progress state for this job */
    public int getJobState(String clientPackageName, String jobId, String origVideoUri) {
        // Jobs are keyed by package, job id and original URI together; an unknown triple gives
        // JOB_PROGRESS_STATE_DOESNT_EXISTS.
        Job job = mJobHistory.getJob(clientPackageName, jobId, origVideoUri);
        if (job != null) {
            return job.getProgressState();
        } else {
            return JOB_PROGRESS_STATE_DOESNT_EXISTS;
        }
    }

    /* Remove job from history if not currently running */
    public void removeJob(String clientPackageName, String jobId, String origVideoUri) {
        Job job = mJobHistory.getJob(clientPackageName, jobId, origVideoUri);
        if (job != null) {
            int progressState = job.getProgressState();
            // A job that is initiated or in progress is kept. A job not started is removable even
            // while its initiation is still queued.
            if (progressState == JOB_PROGRESS_STATE_NOT_STARTED
                    || progressState == JOB_PROGRESS_STATE_ERROR
                    || progressState == JOB_PROGRESS_STATE_DONE) {
                mJobHistory.removeJob(clientPackageName, jobId, origVideoUri);
            }
        }
    }

    /* Check for matching job id if currently running */
    public boolean isBusyWithThisJob(String clientPackageName, String jobId, String origVideoUri) {
        boolean ret = false;
        // All three fields must match with equals, so a null argument never matches the current
        // job.
        if (mCurrentJob != null
                && mCurrentJob.getClientPackageName().equals(clientPackageName)
                && mCurrentJob.getJobId().equals(jobId)
                && mCurrentJob.getOrigVideoUri().equals(origVideoUri)) {
            ret = true;
        }
        return ret;
    }

    /* Get the result video uri for a job */
    public Uri getJobResultVideo(String clientPackageName, String jobId, String origVideoUri) {
        Uri res = null;
        Job job = mJobHistory.getJob(clientPackageName, jobId, origVideoUri);
        if (job != null) {
            res = job.getResultVideoUri();
        }
        return res;
    }


    private void setJobProgressState(int state, Job job) {
        // Null-tolerant helper: terminal paths call it with mCurrentJob, which can be null.
        if (job != null) {
            job.setProgressState(state);
        }
    }

    private void setResultVideoUriInJob(Uri uri, Job job) {
        if (job != null) {
            job.setResultVideoUri(uri);
        }
    }

    /* Register media broadcast receiver */
    private void registerMediaReceiver() {
        if (mMediaBroadcastReciever == null) {
            // Created and registered only once; onDestroy unregisters it and clears the field.
            mMediaBroadcastReciever = new MediaBroadcastReciever();
            // Connect it to the intent filter and add it to the service
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            // The media eject and unmount intents carry a file-scheme URI. Without this data
            // scheme the filter would not match them.
            intentFilter.addDataScheme("file");
            registerReceiver(mMediaBroadcastReciever, intentFilter);
        }
    }

    /* De-register media broadcast receiver */
    private void unregisterMediaReceiver() {
        if (mMediaBroadcastReciever != null) {
            unregisterReceiver(mMediaBroadcastReciever);
            mMediaBroadcastReciever = null;
        }
    }


    /********************************************/
    /*                                          */
    /*          Internal interfaces             */
    /*                                          */
    /********************************************/

    public class VideoEditServiceBinder extends Binder {

        /* Return this service instance so clients can call public methods */
        public VideoEditServiceImp getService() {
            return VideoEditServiceImp.this;
        }
    }


    /********************************************/
    /*                                          */
    /*              Runnables                   */
    /*                                          */
    /********************************************/

    /* Does the background initiation */
    private final Runnable mDoBackgroundInitiation = new Runnable() {
        public void run() {
            // The init result goes to the job that requested it, even when init failed with an
            // error code.
            int result = doBackgroundInit();

            if (mCurrentJob != null) {
                broadcastInitResult(mCurrentJob.getClientPackageName(), mCurrentJob.getJobId(),
                        mCurrentJob.getOrigVideoUri(), result);
            }
        }
    };

    /* Does the background processing */
    private final Runnable mDoBackgroundProcessing = new Runnable() {
        public void run() {
            // Posted by startEncoding, so the engine start runs on the handler thread as well.
            backgroundProcessing();
        }
    };

    private class MediaBroadcastReciever extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // abortInit or stopEncoding clears mCurrentJob for an active job, so the storage error
            // that follows usually carries null job fields. The service then calls stopSelf
            // whether or not clients are bound.
            if (action.equals(Intent.ACTION_MEDIA_EJECT)
                    || action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                /* need to stop, since media is no longer mounted */
                abortInit();
                broadcastError(ReturnCodes.ERROR_SDCARD_UNAVAILABLE, mCurrentJob);
                VideoEditServiceImp.this.stopSelf();
            }
        }
    }
}
