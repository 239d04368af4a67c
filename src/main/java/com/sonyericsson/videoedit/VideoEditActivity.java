package com.sonyericsson.videoedit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.drataza.mediaartist.MediaProperties;
import com.drataza.mediaartist.Thumbnail;
import com.sonyericsson.videoedit.common.InternalConstants;
import com.sonyericsson.videoedit.common.ResultBuilder;
import com.sonyericsson.videoedit.common.ReturnCodes;
import com.sonyericsson.videoedit.common.Utils;
import com.sonyericsson.videoedit.common.VideoInfo;
import com.sonyericsson.videoedit.service.VideoEditService;
import com.sonyericsson.videoedit.service.VideoEditServiceImp;
import com.sonyericsson.videoedit.ui.TrimBar;
import com.sonyericsson.videoedit.ui.TrimBarListener;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.IntBuffer;
import java.util.concurrent.locks.ReentrantLock;

public class VideoEditActivity extends Activity  implements MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, TrimBarListener {
    private static final String FILE_ENDING_3GP = "3gp";

    private static final String FILE_ENDING_MP4 = "mp4";

    private static final String EXTRA_VIDEO_FILE_ENDING = "com.sonyericsson.videoedit.VIDEO_CONTAINER_FORMAT";

    public static final String EXTRA_VIDEO_OUTPUT_FORMAT = "com.sonyericsson.videoedit.VIDEO_OUTPUT_FORMAT";

    public static final String EXTRA_VIDEO_OUTPUT_SIZE = "com.sonyericsson.videoedit.VIDEO_OUTPUT_SIZE";

    private static final String EXTRA_VIDEO_EDIT_JOB_ID = "com.sonyericsson.videoedit.VIDEO_EDIT_JOB_ID";

    /** Input file should not be manually trimmed */
    private static final String EXTRA_VIDEO_AUTOTRIM = "com.sonyericsson.videoedit.VIDEO_AUTOTRIM";

    /** If video is H.263 then do not go into manual edit mode just return the original file. */
    private static final String EXTRA_VIDEO_EDIT_FINISH_IF_H263 = "com.sonyericsson.videoedit.FINISH_IF_H263";

    /** Mode for handling the editing of one video clip */
    public static final int EDIT_MODE = 1;
    /** Mode for handling the transcoding of one video clip */
    public static final int SHARE_MODE = 2;

    /** The maximum allowed height of the thumbnail image */
    private static final int MAX_THUMBNAIL_HEIGHT = 420;
    /** The maximum allowed width of the thumbnail image */
    private static final int MAX_THUMBNAIL_WIDTH = 560;

    /** The handler's delay of messages routed to the VideoProgressHandler */
    private static final int DELAY_VIDEO_PROGRESS_REFRESH = 200;
    /** The various messages that can be created and sent to handlers */
    private static final int MSG_VIDEO_PROGRESS_REFRESH = 220;
    /** The message to request the latest thumbnail from the thumbnail handler */
    private static final int MSG_THUMBNAIL_REFRESH = 210;
    /** The message delay used for the ThumbnailHandler */
    private static final int MSG_DELAY_NORMAL = 200;
    private static final int MSG_DELAY_LONG = 500;
    private static final int MSG_DELAY_NONE = 0;

    /* Animation values */
    public static final int ANIMATION_DURATION = 3000;
    private static final int ANIMATION_UPDATE_INTERVALL = 20; //msec

    public static final int MEDIAPLAYER_PREPARED = 30;
    private static final int MEDIAPLAYER_IDLE = 10;
    private static final int MEDIAPLAYER_ERROR = 90;
    private static final int MEDIAPLAYER_PAUSED = 70;
    private static final int MEDIAPLAYER_PREPARING = 40;
    private static final int MEDIAPLAYER_STARTED = 50;
    private static final int MEDIAPLAYER_END = 100;

    /** The name of the native thumbnail library */
    private static final String THUMBNAIL_JNI = "libthumbnail_jni.so";
    /** Progress value used when a progress update carries no value */
    private static final int PROGRESS_ERROR_VALUE = -2;

    /** ProgressDialog ID */
    private static final int PROGRESS_DLG = 11;
    private static final int AUTO_TRIM_DLG = 13;
    int mLastThumbnailPosition = -1;
    int mCurrentEndTime;
    /** Keep which was the old trimbar inPoint time */
    private int mOldTrimBarInPointTime = -1;
    /** Keep which was the old trimbar outPoint time */
    private int mOldTrimBarOutPointTime = -1;

    private static boolean mIsTestMode = false;

    /** The trimbar to display the video trimbar range */
    TrimBar mTrimBar = null;
    /** The textview to display the total duration for the video clip */
    private TextView mTrimDurationText = null;
    /** The video view of this activity */
    VideoView mVideoView = null;

    /** The URI of the original video that is to be modified */
    private Uri mOrigVideoUri = null;
    /** This is the path to the file that is the input to video edit */
    private String mOrigVideoPath = null;
    /** The client package name of the package that gave the video edit intent */
    private String mClientPackageName = null;
    /** Used to get the video edit updates aimed at this activity */
    private String mJobId = null;

    /** The output format */
    private String mOutputFormat = null;
    /** If video file is H263 then return */
    private boolean mFinishIfH263 = false;
    /** Stored encoding type */
    private String mFileEnding = null;

    /** The video edit service class reference */
    VideoEditService mServiceBinder = null;
    /** The VideoEditService mServiceConnection for connecting to the service */
    private VideoEditServiceConnection mServiceConnection = null;
    /** Flag for the service mServiceBinder connection status */
    boolean mIsServiceBound = false;

    /** Int buffer that holds the thumbnail data */
    IntBuffer mArgb8888 = null;
    /** The height of the thumbnails */
    int mThumbnailHeight = 0;
    /** The width of the thumbnails */
    int mThumbnailWidth = 0;

    /** Broadcastreceiver for receiving the progress update from the Video Edit service */
    private ServiceBroadcastReceiver mServiceBroadcastReceiver  = null;
    /** Dialog for showing the progress of the transcoding job on screen */
    ProgressDialog mProgressDlg  = null;
    /** Dialog for check with user if auto trim */
    AlertDialog mAutoTrimDlg  = null;
    /** Save the current progress value of the progress dialog */
    private int mProgressDlgProgress = -1;

    /** Maximum trim duration for the output video file */
    private int mMaxTrimDuration = 0;

    private boolean mIsMMSExceeded = false;
    private boolean mIsDurationTextBGUpdated = false;
    private boolean mIsExceededDurationTextBGUpdated = false;

    /** The latest thumbnail requested via the MSG_THUMBNAIL_REFRESH message, this is used to keep
        track of the latest requeste and ignore all previously requested thumbnails if a new one is present.
        */
    private int mLatestThumbnailRequestPosition = 0;

    /** The thread and handler that will update the videoview video progress position */
    private VideoProgressHandler mVideoProgressHandler = null;
    /** The thread and handler that will update the thumbnail position */
    private ThumbnailHandler mThumbnailHandler = null;

    /** The thumbnail engine, can be null if the class has not been initialised yet.*/
    Thumbnail mThumbnailEngine = null;
    /** The current bitmap that the thumbnail engine outputs */
    Bitmap mBitmap = null;
    /** The imageview containing the thumbnail */
    ImageView mThumbnailView =  null;

    /** Boolean that is true if the thumbnail has been initialised, i.e. an image has been found for the video. */
    private boolean mThumbnailInitialized = false;

    /** Save trim button */
    private Button mSaveTrimButton = null;
    /** Cancel button */
    private Button mCancelButton = null;
    /** Play image */
    private ImageView mPlayIcon = null;
    /** Max length is exceded */
    private TextView mMMSExceededText = null;

    /** Output size */
    private int mOutputSize = 0;
    /** External filename */
    private String mOutputFilename = null;

    private boolean mIsAutoTrim = false;

    int mMPState = MEDIAPLAYER_IDLE;

    private boolean mIsAnimationModeEnable = false;
    private boolean mHasAnimationRun = false;

    private static final int DEFAULT_MMS_SIZE = 300000;

    private Bundle mVideoEditState = null;

    /** Trim in point */
    private int mTrimInPoint = -1;

    /** Trim out point */
    private int mTrimOutPoint = -1;

    /** The current mode that determines which controls to be visible */
    private int mStartMode;

    private Instrumentation.ActivityResult mActivityTestResult = null;

    /** The lock used when accessing the thumbnail engine */
    private final ReentrantLock mThumbnailLock = new ReentrantLock();

    /** A special handler for continuing the initialization of the app */
    private ContinueInitHandler mContinueInitHandler = null;

    /** Indicates if all initialization is finished or not */
    private boolean mInitDone;

    /**
     * The on click listener for the cancel button
     */
    private View.OnClickListener cancelButtonOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            String origVideoUri = null;
            if (mOrigVideoUri != null) {
                origVideoUri = mOrigVideoUri.toString();
            }

            Intent intent = ResultBuilder.createIntentWithAction(
                    Constants.INTENT_USER_CANCELED_ACTION, mClientPackageName,
                    mJobId, origVideoUri, null);
            setResultAndFinish(RESULT_CANCELED, intent, null, null);
        }
    };

    /**
     * The on click listener for the save trim button
     */
    private View.OnClickListener saveTrimButtonOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            startJob();
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mInitDone = false;
        mContinueInitHandler = new ContinueInitHandler();
        startAndConnectToService();
        mVideoEditState = getVideoEditState(savedInstanceState);
        
        Intent intent = getIntent();
        unpackIntent(intent);

        if (isBundleValid(mVideoEditState)) {
            setupStartFromStateBundle(mVideoEditState);
        }

        if (!isValidStartupParams()) {
            setResultAndFinish(RESULT_CANCELED, null, null, Constants.INTENT_ERROR_CATEGORY_VIDEO_INPUT);
        } else if (Utils.isDrm(mOrigVideoUri, this)) {
            // Application restrictions (DRM)
            setResultAndFinish(RESULT_CANCELED, null, null, Constants.INTENT_ERROR_CATEGORY_CONTENT_PROTECTED);
        } else {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            initUI();
        }
    }

    private boolean isValidStartupParams() {
        boolean valid;
        if (mClientPackageName == null || mClientPackageName.length() < 1) {
            Log.e(InternalConstants.LOG_TAG, "Client package name is invalid or not set. Aborting.");
            valid = false;
        } else if (mJobId == null || mJobId.length() < 1) {
            Log.e(InternalConstants.LOG_TAG, "Job id is invalid or not set. Aborting: " + mJobId);
            valid = false;
        } else if (mOrigVideoUri == null || mOrigVideoUri.toString().length() < 1) {
            Log.e(InternalConstants.LOG_TAG, "Uri is invalid or not set. Aborting.");
            valid = false;
        } else if (mOrigVideoPath == null || !Utils.validPath(mOrigVideoPath)) {
            Log.e(InternalConstants.LOG_TAG, "VideoPath is null.  Aborting.");
            valid = false;
        } else if (mStartMode == SHARE_MODE &&
        		(mOutputFormat == null || !mOutputFormat.equals(VideoEditService.MMS_FORMAT))) {
        	Log.e(InternalConstants.LOG_TAG, "Must specify output format " + EXTRA_VIDEO_OUTPUT_FORMAT);
        	valid = false;
        } else {
            valid = true;
        }
        return valid;
    }

    private boolean isBundleValid(Bundle bundle) {
        boolean retVal = false;
        if (bundle != null) {
            if (mClientPackageName != null &&
                mClientPackageName.equals(bundle.getString(InternalConstants.KEY_CLIENT_PACKAGENAME))) {
                retVal = true;
            }
            if (retVal) {
                if (mJobId != null &&
                    mJobId.equals(bundle.getString(InternalConstants.KEY_JOB_ID))) {
                    retVal = true;
                } else {
                    retVal = false;
                }
            }
            if (retVal) {
                if (mOrigVideoUri != null &&
                        mOrigVideoUri.toString().equals(bundle.getString(InternalConstants.KEY_VIDEO_URI))) {
                    retVal = true;
                } else {
                    retVal = false;
                }
            }
        }
        return retVal;
    }

    private void setupStartFromStateBundle(Bundle videoEditState) {
        if (videoEditState != null) {
            mTrimInPoint = videoEditState.getInt(InternalConstants.KEY_TRIM_IN_POINT, -1);
            mTrimOutPoint = videoEditState.getInt(InternalConstants.KEY_TRIM_OUT_POINT, -1);

            mOutputSize = videoEditState.getInt(InternalConstants.KEY_TRIM_OUTPUT_SIZE, 0);
            mFileEnding = videoEditState.getString(InternalConstants.KEY_FILE_ENDING);
            mOutputFormat = videoEditState.getString(InternalConstants.KEY_OUTPUT_FORMAT);
            if (mOutputFormat == null) {
                mOutputFormat = VideoEditService.UNCHANGED_FORMAT;
            }

            mOrigVideoPath = videoEditState.getString(InternalConstants.KEY_VIDEO_PATH);

            mMaxTrimDuration = Utils.getMaxTrimDuration(mOutputSize);
        }
    }

    private void unpackIntent(Intent intent) {
        if (intent != null) {
            mClientPackageName = getCallingPackage();

            mJobId = intent.getStringExtra(EXTRA_VIDEO_EDIT_JOB_ID);

            mOrigVideoUri = getVideoUriFromIntent(intent);
            final VideoInfo vi = Utils.getVideoInfoFromUri(getContentResolver(), mOrigVideoUri);
            mOrigVideoPath = vi != null ? vi.getPath() : null;

            mFinishIfH263 = intent.getBooleanExtra(EXTRA_VIDEO_EDIT_FINISH_IF_H263, false);

            mFileEnding = intent.getStringExtra(EXTRA_VIDEO_FILE_ENDING);

            mStartMode = getStartMode(intent);
            switch (mStartMode) {
            case EDIT_MODE:
                mOutputFormat = VideoEditService.UNCHANGED_FORMAT;
                break;
            case SHARE_MODE:
                mOutputFormat = intent.getStringExtra(EXTRA_VIDEO_OUTPUT_FORMAT);
                mOutputSize = intent.getIntExtra(EXTRA_VIDEO_OUTPUT_SIZE, 0);
                mIsAutoTrim = intent.getBooleanExtra(EXTRA_VIDEO_AUTOTRIM, false);

                if (mOutputFormat != null && mOutputFormat.equals(VideoEditService.MMS_FORMAT)) {
                    if (mOutputSize <= 0) {
                        mOutputSize = DEFAULT_MMS_SIZE;
                    }
                    mMaxTrimDuration = Utils.getMaxTrimDuration(mOutputSize);
                    mTrimOutPoint = mMaxTrimDuration;
                }
                break;
            default:
                break;
            }
        }
    }

    @Override
    public String getCallingPackage() {
        return mIsTestMode ? getPackageName() : super.getCallingPackage();
    }

    private int getStartMode(Intent intent) {
        String action = intent.getAction();
        int mode = EDIT_MODE;
        if (action != null) {
            if (action.equals(Constants.INTENT_EDIT)) {
                mode = EDIT_MODE;
            } else if (action.equals(Constants.INTENT_SHARE)) {
                mode = SHARE_MODE;
            }
        }
        return mode;
    }

    private Uri getVideoUriFromIntent(Intent intent) {
        Uri videoUri = null;
        if (intent != null) {
            videoUri = intent.getData();
        }
        return videoUri;
    }

    private Bundle getVideoEditState(Bundle savedInstanceState) {
        Bundle retBundle;
        if (savedInstanceState != null) {
            retBundle = savedInstanceState;
        } else {
            retBundle = getVideoEditStateFromIntent();
        }
        return retBundle;
    }

    private Bundle getVideoEditStateFromIntent() {
        Intent intent = getIntent();
        Bundle intentBundle = null;
        if (intent != null) {
            intentBundle = intent.getBundleExtra("com.sonyericsson.videoedit.VIDEO_EDIT_STATE");
        }
        return intentBundle;
    }

    private void printIntent(Intent intent) {
    }

    private void printBundle(Bundle bundle) {
    }

    private void setResultAndFinish(int result, Intent intent, Bundle videoEditState, String errCategory) {
        if (result == RESULT_CANCELED && intent == null) {
            String origVideoUri = null;
            if (mOrigVideoUri != null) {
                origVideoUri = mOrigVideoUri.toString();
            }
			intent = ResultBuilder.createIntentWithAction(
                    null, mClientPackageName,
                    mJobId, origVideoUri, null);
        }

        if (mProgressDlg != null && mProgressDlg.isShowing()) {
            mProgressDlg.dismiss();
        }

        mProgressDlgProgress = -1;

        if (mServiceBinder != null && mOrigVideoUri != null) {
            mServiceBinder.removeJob(mClientPackageName, mJobId, mOrigVideoUri.toString());
        }
        if (mIsServiceBound) {
            releaseServiceResources();
        }
        if (intent != null) {
            intent.putExtra("com.sonyericsson.videoedit.VIDEO_EDIT_STATE", videoEditState);
            if (errCategory != null) {
            	intent.addCategory(errCategory);
                intent.setAction(Constants.INTENT_ERROR_ACTION);
            }
        }
        setResult(result, intent);

        if (mIsTestMode) {
            mActivityTestResult = new Instrumentation.ActivityResult(result, intent);
        }
        finish();
    }

    protected Instrumentation.ActivityResult getActivityTestResult() {
        return mActivityTestResult;
    }

    private Bundle saveVideoEditStateBundle() {
        Bundle bundle = new Bundle(9);
        populateBundle(bundle);
        return bundle;
    }

    @Override
    protected void onSaveInstanceState(final Bundle outstate) {
        populateBundle(outstate);
        mVideoEditState = outstate;
        super.onSaveInstanceState(mVideoEditState);
    }

    private void populateBundle(Bundle bundle) {
        bundle.putInt(InternalConstants.KEY_TRIM_IN_POINT, mTrimInPoint);
        bundle.putInt(InternalConstants.KEY_TRIM_OUT_POINT, mTrimOutPoint);
        bundle.putInt(InternalConstants.KEY_TRIM_OUTPUT_SIZE, mOutputSize);
        bundle.putString(InternalConstants.KEY_OUTPUT_FORMAT, mOutputFormat);
        bundle.putString(InternalConstants.KEY_FILE_ENDING, mFileEnding);
        bundle.putString(InternalConstants.KEY_VIDEO_URI, mOrigVideoUri.toString());
        bundle.putString(InternalConstants.KEY_VIDEO_PATH, mOrigVideoPath);
        bundle.putInt(InternalConstants.KEY_START_MODE, mStartMode);
        bundle.putString(InternalConstants.KEY_CLIENT_PACKAGENAME, mClientPackageName);
        bundle.putString(InternalConstants.KEY_JOB_ID, mJobId);
    }

    /**
     * Called when the activity comes in foreground
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (!isFinishing()) {
            continueInitialization();
        }
    }

    /**
     * Continues initialization of the activity
     */
    private void continueInitialization() {
        if (!mInitDone && mServiceBinder != null) {
            registerServiceBroadcastReciever();

            if (mServiceBinder.getMode() == VideoEditService.MODE_NOT_READY) {
                // Service is not yet ready for calls.
                // Lets wait a very short time and then try again.
                mContinueInitHandler.sendEmptyMessageDelayed(MSG_DELAY_NONE, MSG_DELAY_NORMAL);
            } else {
                // Find out the encoding type and related properties.
                MediaProperties.Properties properties = null;
                if (mServiceConnection != null) {
                    properties = mServiceConnection.getMediaProperties(mOrigVideoPath);
                }

                if (properties == null) {
                    // Bad path, No such file.
                    setResultAndFinish(RESULT_CANCELED, null, null, Constants.INTENT_ERROR_CATEGORY_INTERNAL_SERVICE);
                } else if (mFinishIfH263 && properties.videoFormat == 1){
                    // If the file is already H.263 no need to transcode or trim.  Just return the original file.

                    Intent intent = ResultBuilder.createExternalSuccessIntent(mClientPackageName, mJobId, mOrigVideoUri.toString(), mOrigVideoUri);

                    setResultAndFinish(RESULT_OK, intent, null, null);
                } else {
                    mInitDone = true;
                    if (!initiateMediaPlayer()) {
                        // VideoView problems.
                        setResultAndFinish(RESULT_CANCELED, null, null, Constants.INTENT_ERROR_CATEGORY_MEDIAPLAYER_PLAYBACK);
                    } else {
                        if (mVideoProgressHandler == null) {
                            mVideoProgressHandler = createVideoProgressHandler();
                        }
                        if (mThumbnailHandler == null) {
                            mThumbnailHandler = createThumbnailHandler();
                        }
                        String origVideoUri = mOrigVideoUri.toString();
                        if (mServiceBinder != null) {
                            int jobStatus = mServiceBinder.getJobState(mClientPackageName, mJobId, origVideoUri);
                            if (jobStatus == VideoEditService.JOB_PROGRESS_STATE_DONE) {
                                Uri resultUri = mServiceBinder.getJobResultVideo(mClientPackageName, mJobId, origVideoUri);
                                Intent intent = ResultBuilder.createExternalSuccessIntent(mClientPackageName, mJobId, origVideoUri, resultUri);
                                mServiceBinder.removeJob(mClientPackageName, mJobId, origVideoUri);
                                setResultAndFinish(RESULT_OK, intent, null, null);
                                // We are completely done!
                                return;
                            } else if (jobStatus == VideoEditService.JOB_PROGRESS_STATE_ERROR) {
                                mServiceBinder.removeJob(mClientPackageName, mJobId, origVideoUri);
                                setResultAndFinish(RESULT_CANCELED, null, null, Constants.INTENT_ERROR_CATEGORY_TRANSCODING);
                                // We are completely done!
                                return;
                            } else {
                                int mode = mServiceBinder.getMode();
                                if (mode == VideoEditService.MODE_INITIATING || mode == VideoEditService.MODE_ENCODING) {
                                    if (mServiceBinder.isBusyWithThisJob(mClientPackageName, mJobId, origVideoUri)) {

                                        showDialog(PROGRESS_DLG);
                                    }
                                }
                                else if (mode == VideoEditService.MODE_INITIATED) {
                                    mServiceBinder.abortInit();
                                }
                            }
                        }
                        postThumbnailRefreshMsg(mTrimBar.getVideoCurrentPosition(), 0, true);
                    }
                }
            }
        }
    }

    /**
     * Tries to encode the file using the properties inside the basic preset.  If the clip is too long for MMS a dialog is shown.
     * @param clipDuration the duration of the current clip
     */
    private void tryAutoEncode(int clipDuration) {
    	if (clipDuration > mMaxTrimDuration) {
            showDialog(AUTO_TRIM_DLG);
    	} else  {
    		startJob();
    	}
    }

    /**
     * This method registers the BroadcastReceiver for the service that this activity should listen to.
     */
    private void registerServiceBroadcastReciever() {
        IntentFilter progressFilter = new IntentFilter(InternalConstants.PROGRESS_UPDATE_INTENT);
        IntentFilter initDoneFilter = new IntentFilter(InternalConstants.INIT_DONE_INTENT);
        IntentFilter errorFilter = new IntentFilter(InternalConstants.ERROR_INTENT);
        IntentFilter completeFilter = new IntentFilter(InternalConstants.COMPLETE_INTENT);
        IntentFilter terminatedFilter = new IntentFilter(InternalConstants.TERMINATED_TRANSCODING_INTENT);
        completeFilter.addDataScheme("content");
        try {
            completeFilter.addDataType(InternalConstants.DATA_TYPE_VIDEO);
            if (mServiceBroadcastReceiver == null) {
                mServiceBroadcastReceiver = new ServiceBroadcastReceiver();
                registerReceiver(mServiceBroadcastReceiver, initDoneFilter);
                registerReceiver(mServiceBroadcastReceiver, progressFilter);
                registerReceiver(mServiceBroadcastReceiver, errorFilter);
                registerReceiver(mServiceBroadcastReceiver, completeFilter);
                registerReceiver(mServiceBroadcastReceiver, terminatedFilter);
            }
        } catch (IntentFilter.MalformedMimeTypeException  e) {
            Log.e(InternalConstants.LOG_TAG, e + " while resume " + e.getMessage());
			setResultAndFinish(RESULT_CANCELED, null, null, Constants.INTENT_ERROR_CATEGORY_INTERNAL_SERVICE);
        }
    }

    /**
     * Posts a message to the thumbnail handler giving the desired video position to the loader. If the handler already
     * has a pending thumbnail message, then it will be overwritten with the latest position.
     */
    private void postThumbnailRefreshMsg(int position, int delayMillis, boolean forceThumbnail) {
        if (mThumbnailHandler != null) {
            mLatestThumbnailRequestPosition = position;

            if (forceThumbnail) {
                // Remove old messages from the handler
                mThumbnailHandler.removeMessages(MSG_THUMBNAIL_REFRESH);
                // Make sure the thumbnail is visible
                if (mThumbnailView.getVisibility() == View.INVISIBLE) {
                    mThumbnailView.setVisibility(View.VISIBLE);
                }
                // Make sure the play icon is visible
                if (mPlayIcon.getVisibility() == View.INVISIBLE) {
                    mPlayIcon.setVisibility(View.VISIBLE);
                }
            }
            if (!mThumbnailHandler.hasMessages(MSG_THUMBNAIL_REFRESH)) {
                Message msg = Message.obtain(mThumbnailHandler, MSG_THUMBNAIL_REFRESH);
                mThumbnailHandler.sendMessageDelayed(msg, delayMillis);
            }
        }
    }

    /**
     * Creates and starts a videoProgressHandler thread
     */
    private VideoProgressHandler createVideoProgressHandler() {
        // Setup the thread and handler that is used to update the videoview seeker bar.
        final HandlerThread handlerThread = new HandlerThread("VideoEditHandler");
        handlerThread.start();
        return new VideoProgressHandler(handlerThread.getLooper());
    }

    private ThumbnailHandler createThumbnailHandler() {
        // Setup the thread and handler that is used to update the thumbnail.
        final HandlerThread handlerThread = new HandlerThread("ThumbnailHandler");
        handlerThread.start();
        return new ThumbnailHandler(handlerThread.getLooper());
    }

    /**
     * Called when the activity goes into background
     */
    @Override
    protected void onPause() {
        super.onPause();

        // In case we have not finnished the initialization of the app
        mInitDone = false;

        //When application goes into background, stop all UI updates.
        removeMessagesFromVideoProgressHandler(mVideoProgressHandler);
        removeMessagesFromThumbnailHandler(mThumbnailHandler);
        if (mVideoView != null && isPlayerPreparedAndReady()) {
            mVideoView.stopPlayback();
            mMPState = MEDIAPLAYER_END;
        }
        if (mProgressDlg != null) {
            mProgressDlg.dismiss();
        }
    }

    /**
     * Removes all pending messages inside the videoProgress handler.
     */
    private void removeMessagesFromVideoProgressHandler(VideoProgressHandler handler) {
        if (handler != null) {
            handler.removeMessages(MSG_VIDEO_PROGRESS_REFRESH);
        }
    }

    private void removeMessagesFromThumbnailHandler(ThumbnailHandler handler) {
        if (handler != null) {
            handler.removeMessages(MSG_THUMBNAIL_REFRESH);
        }
    }

    /**
     * Called when the activity dies.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        releaseServiceResources();
        unregisterServiceBroadcastReciever();

        quitHandlerThread(mVideoProgressHandler);
        mVideoProgressHandler = null;
        quitHandlerThread(mThumbnailHandler);
        mThumbnailHandler = null;

        Thread closeThumbnailRunner = new Thread() {
            @Override
            public void run() {
                mThumbnailLock.lock();
                try {
                    if (mThumbnailEngine != null) {
                        mThumbnailEngine.close();
                        mThumbnailEngine = null;
                    }
                } catch (IllegalStateException  e) {
                    Log.e(InternalConstants.LOG_TAG, e + " while closing thumbnail engine " + e.getMessage());
                } finally {
                    mThumbnailLock.unlock();
                    mArgb8888 = null;
                    mBitmap = null;
                }
            }
        };
        closeThumbnailRunner.start();
    }

    private void unregisterServiceBroadcastReciever() {
        if (mServiceBroadcastReceiver != null) {
            unregisterReceiver(mServiceBroadcastReceiver);
            mServiceBroadcastReceiver = null;
        }
    }

    private void quitHandlerThread(Handler handler) {
        if (handler != null) {
            Looper looper = handler.getLooper();
            if (looper != null) {
                looper.quit();
                Thread thread = looper.getThread();
                if (thread != null) {
                    try {
                        thread.join(MSG_DELAY_LONG);
                    } catch (InterruptedException e) {
                        // Don't care
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        prepareToCancelActivity();
        super.onBackPressed();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dlgToReturn;

        switch (id) {
        case PROGRESS_DLG:
            mProgressDlg = new ProgressDialog(this);
            mProgressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

            mProgressDlg.setMessage(getText(R.string.videoedit_progress_dialog_txt));
            mProgressDlg.setCancelable(false);
            mProgressDlg.setProgress(mProgressDlgProgress);
            mProgressDlg.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.gui_cancel_txt),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            cancelTrimmingWithToast(null);
                            if (mIsAutoTrim) {
                                prepareToCancelActivity();
                            }
                        }
                    });
            dlgToReturn = mProgressDlg;
            break;
        case AUTO_TRIM_DLG:
            mAutoTrimDlg = new AlertDialog.Builder(this).create();
            mAutoTrimDlg.setMessage(getString(R.string.videoedit_convert_dialog_txt));
            mAutoTrimDlg.setCancelable(false);
            mAutoTrimDlg.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.gui_cancel_long_txt),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        	prepareToCancelActivity();
                        }
                    });
            mAutoTrimDlg.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.gui_manual_txt),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            mIsAutoTrim = false;
                            mAutoTrimDlg.dismiss();
                            if (!mHasAnimationRun) {
                                animateOutslider(mTrimOutPoint);
                            }
                        }
                    });
            mAutoTrimDlg.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.gui_auto_txt),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            startJob();
                        }
                    });
            mAutoTrimDlg.show();
            dlgToReturn = mAutoTrimDlg;
            break;
        default:
            dlgToReturn = null;
            break;
        }
        return dlgToReturn;
    }

    /**
     * Cancels current transcoding job and info text is displayed to user
     * This helper method can be called with text = null. Then no toast is shown
     * @param text message to display
     */
    private void cancelTrimmingWithToast(String text) {
    	if (text != null) {
    		final int time = getApplicationContext().getResources().getInteger(
                    R.integer.toast_delay);

            Toast.makeText(getBaseContext(), text, time).show();
    	}

        if (mServiceBinder != null) {
            if (mServiceBinder.getMode() == VideoEditService.MODE_INITIATING) {
                mServiceBinder.abortInit();
            } else if (mServiceBinder.getMode() == VideoEditService.MODE_ENCODING) {
                mServiceBinder.stopEncoding();
            }
        }
    }

    private boolean initiateMediaPlayer() {
        boolean retVal = true;
        try {
            mVideoView.setOnErrorListener(this);
            mVideoView.setOnPreparedListener(this);
            mVideoView.setVideoURI(mOrigVideoUri);
            mVideoView.requestFocus();
            mMPState = MEDIAPLAYER_PREPARING;
            final VideoEditTouchListener videoEditTouchListener = new VideoEditTouchListener();
            mVideoView.setOnTouchListener(videoEditTouchListener);
        } catch (Exception e) {
            Log.e(InternalConstants.LOG_TAG, e + " while initiating media player " + e.getMessage());
            retVal = false;
        }

        return retVal;
    }

      private void initUI() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.videoedit);

        mTrimBar = (TrimBar) findViewById(R.id.trim_bar);
        mTrimBar.setListener(this);

        mVideoView = (VideoView) findViewById(R.id.my_video);
        mThumbnailView = (ImageView) findViewById(R.id.picview);
        mTrimDurationText = (TextView) findViewById(R.id.trim_duration_text);

        mPlayIcon = (ImageView) findViewById(R.id.playview);
        mSaveTrimButton = (Button) findViewById(R.id.button_save_trim);
        mCancelButton = (Button) findViewById(R.id.button_cancel);
        mMMSExceededText = (TextView) findViewById(R.id.mms_length_exceeded);

        if (mStartMode == SHARE_MODE) {
            mSaveTrimButton.setText(R.string.videoedit_trim_txt);
            mTrimBar.setMaxTrimDuration(mMaxTrimDuration);
        } else if (mStartMode == EDIT_MODE) {
            mSaveTrimButton.setText(R.string.gui_save_txt);
        }

        mCancelButton.setText(R.string.gui_cancel_txt);

        mSaveTrimButton.setOnClickListener(saveTrimButtonOnClickListener);
        mCancelButton.setOnClickListener(cancelButtonOnClickListener);
    }

    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(InternalConstants.LOG_TAG, "Media player error, what: " + what + " extra: " + extra);
        mMPState = MEDIAPLAYER_ERROR;
        setResultAndFinish(RESULT_CANCELED, null, null, Constants.INTENT_ERROR_CATEGORY_MEDIAPLAYER_PLAYBACK);
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp == null) {
            setResultAndFinish(RESULT_CANCELED, null, null, Constants.INTENT_ERROR_CATEGORY_MEDIAPLAYER_PLAYBACK);
        } else {
            mMPState = MEDIAPLAYER_PREPARED;
            // Set the duration here since, when using setVideoURI, the duration will be -1 right after
            // the call to setVideoURI. This is ok thanks to that onPrepared is called.
            mTrimBar.setDuration(mVideoView.getDuration());
            setTrimDurationText(mVideoView.getDuration());
            mTrimBar.setInPoint(mTrimInPoint);
            updateSaveTrimButtonAndPlayIconStatusFromTrimPoints();
            if (!mThumbnailInitialized) {
                // Initialize the thumbnail engine
                mThumbnailInitialized = initThumbnail();
            }

            if (mStartMode == SHARE_MODE) {
				if(mIsAutoTrim) {
					if (mServiceBinder != null && mServiceBinder.getMode() == VideoEditService.MODE_IDLE) {
						tryAutoEncode(mVideoView.getDuration());
					}
				} else {
					if (!mHasAnimationRun) {
						animateOutslider(mTrimOutPoint);
					}
				}
            } else {
                mTrimBar.setOutPoint(mTrimOutPoint);
            }
        }
    }

    private void updateProgress(int progress) {
        if (mProgressDlg != null && progress != PROGRESS_ERROR_VALUE) {
            if (mProgressDlg.isShowing() == false && mProgressDlgProgress == -1 && progress == 0) {
                showDialog(PROGRESS_DLG);
            }
            mProgressDlgProgress = progress;
            mProgressDlg.setProgress(mProgressDlgProgress);
        }
    }

    private void updateInitDone(int result) {
        if (result == ReturnCodes.INIT_SUCCESS) {
            showDialog(PROGRESS_DLG);
            if (mProgressDlg != null) {
                mProgressDlg.setProgress(0);
            }

            if (mServiceBinder != null) {
                mServiceBinder.startEncoding();
            }
        } else {
            setResultAndFinish(RESULT_CANCELED, null, null, Constants.INTENT_ERROR_CATEGORY_INIT_TRANSCODING);
        }
    }

    private boolean isOurJob(Intent intent) {
        boolean retValue = false;

        String clientPackageName = intent.getStringExtra(InternalConstants.INTENT_EXTRA_PACKAGENAME);
        String jobId = intent.getStringExtra(InternalConstants.INTENT_EXTRA_JOB_ID);
        String origFileUri = intent.getStringExtra(InternalConstants.INTENT_EXTRA_ORIG_FILE_URI);

        if (clientPackageName != null && clientPackageName.equals(mClientPackageName)) {
            if (jobId != null && jobId.equals(mJobId)) {
                if (origFileUri != null && origFileUri.equals(mOrigVideoUri.toString())) {
                    retValue = true;
                }
            }
        }
        return retValue;
    }

    /** Posts a next runnable to mVideoProgressHandler (if it doesn't already have this message present) */
    private void postNextRefresh(int msg, long delay) {
        if (mVideoProgressHandler != null) {
            try {
                if (!mVideoProgressHandler.hasMessages(msg)) {
                    mVideoProgressHandler.sendEmptyMessageDelayed(msg, delay);
                }
            } catch (RuntimeException e) {
                 Log.e(InternalConstants.LOG_TAG, e + " while posting message id " + msg + " with delay " + delay + " " + e.getMessage());

                setResultAndFinish(RESULT_CANCELED, null, null, Constants.INTENT_ERROR_CATEGORY_INTERNAL_SERVICE);
            }
        }
    }

    private void playVideo(boolean inOutPointChanged) {
        if (mVideoView != null && isPlayerPreparedAndReady()) {
            final int mediaCurrentPos = mVideoView.getCurrentPosition();
            final int seekTime;
            if (inOutPointChanged || (mLastThumbnailPosition == mCurrentEndTime) || (mediaCurrentPos == mCurrentEndTime)) {
                seekTime = mTrimBar.getInPoint();
            } else {
                seekTime = mTrimBar.getVideoCurrentPosition();
            }

            if (mediaCurrentPos != seekTime) {
                try {
                    mVideoView.seekTo(seekTime);
                } catch (IllegalStateException e) {
                    Log.e(InternalConstants.LOG_TAG, e + " while trying to seek to " + seekTime + " in media player " + e.getMessage());
                    // Just return to the normal state. Ideally the order to seek, start was given too early (after setVideoURI).
                }
            }
            mThumbnailView.setVisibility(View.INVISIBLE);

            mCurrentEndTime = mTrimBar.getOutPoint();
            try {
                mVideoView.start();

                mMPState = MEDIAPLAYER_STARTED;

                mPlayIcon.setVisibility(View.INVISIBLE);
                mSaveTrimButton.setEnabled(false);

            } catch (IllegalStateException e) {
                Log.e(InternalConstants.LOG_TAG, e + " while trying to start at " + seekTime + " in media player " + e.getMessage());
                // Just return to the normal state. Ideally the order to seek, start was given too early (after setVideoURI).
            }
        }
        mThumbnailHandler.removeMessages(MSG_THUMBNAIL_REFRESH);
        postNextRefresh(MSG_VIDEO_PROGRESS_REFRESH, DELAY_VIDEO_PROGRESS_REFRESH);
    }

    private void pauseVideo() {
        if (mVideoView != null && isVideoPlaying()) {
            mVideoView.pause();
            mMPState = MEDIAPLAYER_PAUSED;

            mOldTrimBarInPointTime = mTrimBar.getInPoint();
            mOldTrimBarOutPointTime = mTrimBar.getOutPoint();

            updateSaveTrimButtonAndPlayIconStatusFromTrimPoints();
            mPlayIcon.requestLayout();
        }
    }

    /**
     * Returns whether or not the video is playing.
     * @return true if the video is playing false otherwise.
     */
    private boolean isVideoPlaying() {
        boolean isPlaying = false;
        if (mVideoView != null && isPlayerPreparedAndReady()) {
            isPlaying = mVideoView.isPlaying();
        }
        return isPlaying;
    }

    private boolean isPlayerPreparedAndReady() {
        boolean retVal = false;
        if (MEDIAPLAYER_PREPARED == mMPState || MEDIAPLAYER_STARTED == mMPState || MEDIAPLAYER_PAUSED == mMPState) {
            retVal = true;
        }

        return retVal;
    }

    /**
     *
     * @return true if in or out point is changed
     */
    private boolean haveInOutPointChanged() {
        boolean ret = false;

        int in =  mTrimBar.getInPoint();
        int out =  mTrimBar.getOutPoint();

        if (in > mOldTrimBarInPointTime ||
              in < mOldTrimBarInPointTime ||
              out > mOldTrimBarOutPointTime ||
              out < mOldTrimBarOutPointTime) {
            ret = true;
        }
        return ret;
    }

    /**
     * Starts the transcoding job for the current trim points.
     */
    private void startJob() {
        mSaveTrimButton.setEnabled(false);

        if (mServiceBinder != null && mServiceConnection != null) {
        	MediaProperties.Properties properties = mServiceConnection.getMediaProperties(mOrigVideoPath);
            if (properties == null) {
                // Bad path, No such file.
                setResultAndFinish(RESULT_CANCELED, null, null, Constants.INTENT_ERROR_CATEGORY_INTERNAL_SERVICE);
                return;
            } else {
                final int inPoint = mTrimBar.getInPoint();
                final int outPoint = mTrimBar.getOutPoint();

                mOutputFilename = Utils.generateOutputFileName(mOrigVideoPath,
                        getString(R.string.filename_prefix), isFileEndingSet() ? getFileEndingType() : properties.fileType);

                if (mServiceBinder.initEncoder(mClientPackageName, mJobId, mOrigVideoUri.toString(), inPoint, outPoint,
                        0, mOutputFormat, mOutputFilename)) {
                    showDialog(PROGRESS_DLG);
                    if (mProgressDlg != null) {
                        mProgressDlg.setProgress(0);
                    }
                }
            }
        }

        updateSaveTrimButtonAndPlayIconStatusFromTrimPoints();
    }

    private boolean isFileEndingSet() {
        return !TextUtils.isEmpty(mFileEnding);
    }

    private int getFileEndingType() {
        final int fileEndingType;
        if (FILE_ENDING_MP4.equalsIgnoreCase(mFileEnding)) {
            fileEndingType = 1;
        } else if (FILE_ENDING_3GP.equalsIgnoreCase(mFileEnding)) {
            fileEndingType = 0;
        } else {
            Log.w(InternalConstants.LOG_TAG, "Unsupported file ending: " + mFileEnding);
            fileEndingType = 0;
        }

        return fileEndingType;
    }

    /**
     * This method updates the thumbnail width and height by scaling them down according to the preset max values.
     */
    private void shrinkThumbnail() {
        float factor = (float) mThumbnailWidth / mThumbnailHeight;
        mThumbnailWidth = MAX_THUMBNAIL_WIDTH;
        mThumbnailHeight = (int) (mThumbnailWidth / factor);
        if (mThumbnailHeight > MAX_THUMBNAIL_HEIGHT) {
            mThumbnailHeight = MAX_THUMBNAIL_HEIGHT;
            mThumbnailWidth = (int) (mThumbnailHeight * factor);
        }
    }

    private boolean extractThumbnailDimensions() {
        boolean valid = false;
        if (mServiceConnection != null) {
        	MediaProperties.Properties properties = mServiceConnection.getMediaProperties(mOrigVideoPath);
            if (properties == null) {
                // Bad path, No such file.
                setResultAndFinish(RESULT_CANCELED, null, null, Constants.INTENT_ERROR_CATEGORY_INTERNAL_SERVICE);
            } else {
                mThumbnailWidth = properties.width;
                mThumbnailHeight = properties.height;

                // To save memory, the resolution of the thumbnail is reduced if it exceeds the max values
                if (mThumbnailHeight > MAX_THUMBNAIL_HEIGHT || mThumbnailWidth > MAX_THUMBNAIL_WIDTH) {
                    shrinkThumbnail();
                }
                if (mThumbnailHeight == 0 || mThumbnailWidth == 0) {
                    // No dimensions available, so get size from screen and set that as our thumbnail size
                    WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                    Display display = wm.getDefaultDisplay();
                    mThumbnailWidth = display.getWidth();
                    mThumbnailHeight = display.getHeight();
                    shrinkThumbnail();
                }
                valid = true;
            }
        }

        return valid;
    }

    /**
     * Init the thumbnail engine to make it possible to extract thumbnails from a video.
     * @return if the initialisation succeeded, returns false otherwise.
     */
    private boolean initThumbnail() {
        boolean ret = extractThumbnailDimensions();
        if (ret) {
            int size = mThumbnailHeight * mThumbnailWidth * 4;
            mArgb8888 = IntBuffer.allocate(size);

            try {
                Utils.install(this, THUMBNAIL_JNI);
            } catch (IOException e) {
                Log.e(InternalConstants.LOG_TAG, e + " while initiating thumbnail engine  " + e.getMessage());
                setResultAndFinish(RESULT_CANCELED, null, null, Constants.INTENT_ERROR_CATEGORY_INTERNAL_SERVICE);
                return false;
            }

            try {
                mThumbnailLock.lock();
                try {
                    if (mThumbnailEngine == null) {
						mThumbnailEngine = new Thumbnail();
					}
                    // Load needs context.getFilesDir().toString
					Thumbnail.load(getFilesDir().toString());
				} catch(final IllegalArgumentException  e) {
                	Log.e(InternalConstants.LOG_TAG, e + " while initiating thumbnail engine  " + e.getMessage());
                    setResultAndFinish(RESULT_CANCELED, null, null, Constants.INTENT_ERROR_CATEGORY_INTERNAL_SERVICE);
                    return false;
                } catch(final FileNotFoundException e) {
                	Log.e(InternalConstants.LOG_TAG, e + " while initiating thumbnail engine  " + e.getMessage());
                    setResultAndFinish(RESULT_CANCELED, null, null, Constants.INTENT_ERROR_CATEGORY_INTERNAL_SERVICE);
                    return false;
                }
                try {
                    mThumbnailEngine.open(mOrigVideoPath);
                } catch (final IllegalStateException e) {
                    setResultAndFinish(RESULT_CANCELED, null, null, Constants.INTENT_ERROR_CATEGORY_INTERNAL_SERVICE);
                    return false;
                	} catch (final IllegalArgumentException e) {
                    setResultAndFinish(RESULT_CANCELED, null, null, Constants.INTENT_ERROR_CATEGORY_INTERNAL_SERVICE);
                    return false;
                } catch (final FileNotFoundException e) {
                    setResultAndFinish(RESULT_CANCELED, null, null, Constants.INTENT_ERROR_CATEGORY_INTERNAL_SERVICE);
                    return false;
                } catch (final RuntimeException e) {
                    setResultAndFinish(RESULT_CANCELED, null, null, Constants.INTENT_ERROR_CATEGORY_INTERNAL_SERVICE);
                    return false;
                }
            } finally {
                mThumbnailLock.unlock();
            }
            // Create the bitmap using the buffers
            mBitmap = Bitmap.createBitmap(mThumbnailWidth, mThumbnailHeight, Bitmap.Config.ARGB_8888);
            // Set the bitmap in the imageview
            mThumbnailView.setImageBitmap(mBitmap);
        } else {
            setResultAndFinish(RESULT_CANCELED, null, null, Constants.INTENT_ERROR_CATEGORY_INTERNAL_SERVICE);
        }
        return ret;
    }

    private int getRoundedTrimDuration() {
        return (mTrimBar.getOutPoint() / 1000 - mTrimBar.getInPoint() / 1000) * 1000;
    }

    /** Handles changes of the trim bar indicators. */
    public void onChanged(int which, int action) {
        switch (which) {
        case TrimBar.CHANGED_IN_POINT:
            changeTrimbarPoint(action, mTrimBar.getInPoint());
            savePointValue(TrimBar.CHANGED_IN_POINT);
            updateSaveTrimButtonAndPlayIconStatusFromTrimPoints();
            break;
        case TrimBar.CHANGED_OUT_POINT:
            changeTrimbarPoint(action, mTrimBar.getOutPoint());
            savePointValue(TrimBar.CHANGED_OUT_POINT);
            updateSaveTrimButtonAndPlayIconStatusFromTrimPoints();
            break;
        case TrimBar.CHANGED_INDICATOR:
            changeTrimbarIndicator(action);
            break;
        case TrimBar.CHANGED_SELECTED_TRIM:
            if (TrimBar.CHANGED_ACTION_OUTSIDE_BOUNDS == action) {
                mIsMMSExceeded = true;
                setTrimDurationText(-1);
            } else if (TrimBar.CHANGED_ACTION_INSIDE_BOUNDS == action) {
                mIsMMSExceeded = false;
                setTrimDurationText(getRoundedTrimDuration());
            }
            updateSaveTrimButtonAndPlayIconStatusFromTrimPoints();
            break;
        default:
            break;
        }
    }

    private void savePointValue(int whichPoint) {
      if (TrimBar.CHANGED_IN_POINT == whichPoint) {
          mTrimInPoint = mTrimBar.getInPoint();
      } else {
          mTrimOutPoint = mTrimBar.getOutPoint();
      }
    }

    private void updateSaveTrimButtonAndPlayIconStatusFromTrimPoints() {
        boolean isOutPointValid = true;
        boolean isInPointValid = true;
        int trimOutPoint = mTrimBar.getOutPoint();
        int trimInPoint = mTrimBar.getInPoint();
        boolean isPlay = true;

      // In edit mode the untouched trim points are not valid
      if (mStartMode == EDIT_MODE) {
          if (trimOutPoint == mTrimBar.getOutPointMax()
              || trimOutPoint == -1) {
              isOutPointValid = false;
          }
          if (trimInPoint <= 0) {
              isInPointValid = false;
          }
      }

      if (!Utils.checkTrimSize(trimInPoint, trimOutPoint)) {
        isOutPointValid = false;
        isInPointValid = false;
      }

      if (trimInPoint == trimOutPoint) {
          isPlay = false;
      }

      if ((isInPointValid || isOutPointValid) == false
              || mIsMMSExceeded || mMPState == MEDIAPLAYER_STARTED) {
          mSaveTrimButton.setEnabled(false);
      } else {
          mSaveTrimButton.setEnabled(true);
      }

      mPlayIcon.setEnabled(isPlay);
      mPlayIcon.setVisibility(View.VISIBLE);
    }


    private void changeTrimbarIndicator(final int action) {
        switch (action) {
        case TrimBar.CHANGED_ACTION_PRESSED:
            pauseVideo();
            mThumbnailView.setVisibility(View.VISIBLE);
            break;
        case TrimBar.CHANGED_ACTION_MOVED:
            postThumbnailRefreshMsg(mTrimBar.getVideoCurrentPosition(), MSG_DELAY_NORMAL, false);
            break;
        case TrimBar.CHANGED_ACTION_RELEASED:
            postThumbnailRefreshMsg(mTrimBar.getVideoCurrentPosition(), MSG_DELAY_NONE, true);
            break;
        }
    }

    /**
     * This method updates the thumbnail view to reflect the current selected trim bar indicator
     * @param action the action performed on the indicator
     * @param videoPosition the video position of the indicator.
     */
    private void changeTrimbarPoint(int action, int videoPosition) {
        switch (action) {
            case TrimBar.CHANGED_ACTION_PRESSED:
                // Force removal of any old video progress
                mTrimBar.setVideoProgress(-1);
                pauseVideo();
                mThumbnailView.setVisibility(View.VISIBLE);
                break;
            case TrimBar.CHANGED_ACTION_MOVED:
                if (!mIsAnimationModeEnable) {
                    postThumbnailRefreshMsg(videoPosition, MSG_DELAY_NORMAL, false);
                }
                break;
            case TrimBar.CHANGED_ACTION_RELEASED:
                setTrimDurationText(getRoundedTrimDuration());
                if (!mIsAnimationModeEnable) {
                    // Post refresh time delay none will guarantee us that this thumbnail is displayed even if it looks same as previous.
                    postThumbnailRefreshMsg(videoPosition, MSG_DELAY_NONE, true);
                }
                break;
            case TrimBar.CHANGED_ACTION_CLICKED:
                mTrimBar.setVideoProgress(-1);
                pauseVideo();
                mOldTrimBarInPointTime = -1;
                mOldTrimBarOutPointTime = -1;
                break;
        }
        setTrimDurationText(getRoundedTrimDuration());
    }

    private void setTrimDurationText(int roundedTrimDuration) {
        if (mIsMMSExceeded) {
            if (!mIsExceededDurationTextBGUpdated) {
                mMMSExceededText.setVisibility(View.VISIBLE);

                mIsExceededDurationTextBGUpdated = true;
                mIsDurationTextBGUpdated = false;
                mTrimDurationText.setBackgroundDrawable(getResources()
                    .getDrawable(R.drawable.videoedit_trim_duration_time_exceeded));

                //Workaround because empty bg not work
                mTrimDurationText.setPadding(10, 0, 10, 0);
            }
        } else if (!mIsDurationTextBGUpdated) {
                mTrimDurationText.setBackgroundColor(getResources().
                                  getColor(R.color.activity_trim_length_text_bg));
                mMMSExceededText.setVisibility(View.INVISIBLE);
                mIsDurationTextBGUpdated = true;
                mIsExceededDurationTextBGUpdated = false;
        }
        mTrimDurationText.setText(Utils.formatDuration(roundedTrimDuration));
    }

    /**
     * This method is a non-user interactive animation that modifies the trimbar.
     * @param endPosition the ending position of the right block
     */
    private void animateOutslider(int endPosition) {
        setAnimationMode(true);
        mHasAnimationRun = true;

        int nbrOfUpdates = ANIMATION_DURATION / ANIMATION_UPDATE_INTERVALL;
        View decorView = getWindow().getDecorView();
        int startDuration = mVideoView.getDuration();
        int durationStep = (startDuration - endPosition)/ nbrOfUpdates;
        int tempOutpointTime;

        long delay = 0;
        for (int i = 0; i < nbrOfUpdates; i++) {
            tempOutpointTime = mVideoView.getDuration() - (durationStep * i);
            delay = i * ANIMATION_UPDATE_INTERVALL;
            decorView.postDelayed(new OutPointUpdater(tempOutpointTime, true),  delay);
        }
        // Make sure to end the animation at the right place.
        decorView.postDelayed(new OutPointUpdater(endPosition, true), ANIMATION_UPDATE_INTERVALL + delay);
        // Re-enable the handles of the trimbar again.
        decorView.postDelayed(new OutPointUpdater(false), 2 * ANIMATION_UPDATE_INTERVALL + delay);
    }

    /**
     * This runnable sets position of the outpoint and whether the trim bar is affected by user input or not.
     */
    private class OutPointUpdater implements Runnable {
        final int newPosition;
        final boolean isAnimationModeEnable;

        public OutPointUpdater(int newPosition, final boolean isAnimationModeEnable) {
            this.newPosition = newPosition;
            this.isAnimationModeEnable = isAnimationModeEnable;
        }

        public OutPointUpdater(final boolean isAnimationModeEnable) {
            this.newPosition = -1;
            this.isAnimationModeEnable = isAnimationModeEnable;
        }

        public void run() {
            setAnimationMode(isAnimationModeEnable);
            if (isAnimationModeEnable) {
                mTrimBar.setOutPoint(newPosition);
            }
        }
    }

    /**
     * This method starts the VideoEditService if it is not already started.
     */
    private void startAndConnectToService() {
        // Start service, does nothing if it is already started.
        final Intent serviceIntent = new Intent(this, VideoEditServiceImp.class);
        ComponentName cpn = startService(serviceIntent);
        if (cpn != null) {
            // Ok, we started the service but do we have a connection?
            mServiceConnection = new VideoEditServiceConnection();
            // Need to bind to it.
            if (!mIsServiceBound) {
                mIsServiceBound = bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
            }
        } else {
            // Could not start the service.
            Log.e(InternalConstants.LOG_TAG, "VideoEdit service failed to start!");
            setResultAndFinish(RESULT_CANCELED, null, null, Constants.INTENT_ERROR_CATEGORY_INTERNAL_SERVICE);
        }
    }

    /**
     * This method must be called when a connection to the Video Edit Service is to force unbind it.
     */
    private void releaseServiceResources() {
        if (mServiceConnection != null) {
            if (mIsServiceBound) {
                unbindService(mServiceConnection);
                mIsServiceBound = false;
                mServiceBinder = null;
            }
            mServiceConnection = null;
        }
    }

    /**
     * This helper class will handle periodic refresh of the video progress seekbar in the video controller.
     */
    private class VideoProgressHandler extends Handler {

        public VideoProgressHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message msg) {
            if (msg.what == MSG_VIDEO_PROGRESS_REFRESH) {
                runOnUiThread(new Runnable(){
                    public void run() {
                        // Time to next refresh.
                        int timeToNextRefresh = DELAY_VIDEO_PROGRESS_REFRESH;
                        if (isVideoPlaying()) {
                            int currentPos = mVideoView.getCurrentPosition();
                            // Stop one refresh interval before the end of the selected area.
                            if (currentPos + DELAY_VIDEO_PROGRESS_REFRESH < mCurrentEndTime) {
                                mTrimBar.setVideoProgress(currentPos);
                                postNextRefresh(MSG_VIDEO_PROGRESS_REFRESH, timeToNextRefresh);
                            } else {
                                // Ok, we have reached the end of the selected area of the trimbar.
                                mTrimBar.setVideoProgress(mCurrentEndTime);
                                pauseVideo();

                                mVideoView.seekTo(mCurrentEndTime);
                            }
                        } else {
                            mTrimBar.setVideoProgress(mCurrentEndTime);
                            mVideoView.seekTo(mCurrentEndTime);

                        }
                    }
                });
            }
        }
    }

    /**
     * This helper class extracts bitmaps from the video file when requested by handler callback. Ui is
     * then updated on the main thread by running a runnable.
     */
    private class ThumbnailHandler extends Handler {

        public ThumbnailHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message msg) {
            if (msg.what == MSG_THUMBNAIL_REFRESH) {
                if (MEDIAPLAYER_STARTED == mMPState) {
                    return;
                }
                getThumbnail();
            }
        }

        /** Returns true upon success */
        private boolean getThumbnail() {
            boolean retVal = true;
            if (mMPState != MEDIAPLAYER_STARTED && mThumbnailEngine != null && mThumbnailWidth != 0) {

                if (mArgb8888 != null && mBitmap != null) {
                    if (mLastThumbnailPosition != mLatestThumbnailRequestPosition) {
                        //
                        // Set the bitmap pixel data in the native layer
                        //
                        mThumbnailLock.lock();
                        try {
                            // Extract the thumbnail pixels and scale into the buffer
                            mThumbnailEngine.getPixels(mArgb8888.array(), mThumbnailWidth, mThumbnailHeight,
                                    mLatestThumbnailRequestPosition);
                            // Copy the pixels from the start of the buffer to the bitmap
                            mArgb8888.rewind();
                            mBitmap.copyPixelsFromBuffer(mArgb8888);
                            mLastThumbnailPosition = mLatestThumbnailRequestPosition;
                        } catch(IllegalArgumentException  e) {
                            Log.e(InternalConstants.LOG_TAG, e + " while updating thumbnail " + e.getMessage());
                            retVal = false;
                            setResultAndFinish(RESULT_CANCELED, null, null, Constants.INTENT_ERROR_CATEGORY_INTERNAL_SERVICE);
                            return retVal;
                        } catch(IllegalStateException  e) {
                            Log.e(InternalConstants.LOG_TAG, e + " while updating thumbnail " + e.getMessage());
                            retVal = false;
                            setResultAndFinish(RESULT_CANCELED, null, null, Constants.INTENT_ERROR_CATEGORY_INTERNAL_SERVICE);
                            return retVal;
                        } catch(RuntimeException e) {
                            Log.e(InternalConstants.LOG_TAG, e + " while updating thumbnail " + e.getMessage());
                            retVal = false;
                            setResultAndFinish(RESULT_CANCELED, null, null, Constants.INTENT_ERROR_CATEGORY_INTERNAL_SERVICE);
                            return retVal;
                        } finally {
                            mThumbnailLock.unlock();
                        }
                        // Update the UI from the main thread.
                        runOnUiThread(mSetBitmapRunnable);
                    }
                }
            } else {
                // Make sure the thumbnail position is not lost.
                postThumbnailRefreshMsg(mLatestThumbnailRequestPosition, MSG_DELAY_LONG, false);
            }
            return retVal;
        }
    }

    /**
     * This runnable calls thumbnail imageview to update the layout i.e. updating with a new bitmap. It runs on UI thread.
     */
    Runnable mSetBitmapRunnable = new Runnable() {
        public void run() {
            if (mBitmap != null && mThumbnailView != null && mThumbnailView.getVisibility() == View.VISIBLE) {
                mThumbnailView.invalidate();
            }
        }
    };

    /**
     * This class makes the connection to the video edit service. When connected it sets the serviceBinder to the
     * remote service. When disconnected it nulls the serviceBinder.
     */
    private class VideoEditServiceConnection  implements ServiceConnection {

        private MediaProperties.Properties mProperties = null;

        public void onServiceConnected(ComponentName name, IBinder service) {
            if (!isFinishing() && mServiceConnection != null && mIsServiceBound) {
                // Ok lets try to get the Service.
                mServiceBinder = ((VideoEditServiceImp.VideoEditServiceBinder)service).getService();
                mProperties = null;
                continueInitialization();
            }

        }
        public void onServiceDisconnected(ComponentName name) {
            mIsServiceBound = false;
            mServiceBinder = null;
            mProperties = null;
        }

        public MediaProperties.Properties getMediaProperties(String path) {
            if (mProperties == null && mServiceBinder != null && path != null) {
                mProperties = mServiceBinder.getMediaProperties(path);
            }
            return mProperties;
        }
    }

    /**
     * This broadcastReceiver handles the received intents from the video edit service. It handles
     * progress update intents and when the init is done and when the transcoding job is finshed.
     */
    public class ServiceBroadcastReceiver  extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action == null) {
                throw new RuntimeException("VideoEditActivity No action was specified in the progress intent.");
            }
            if (action.equals(InternalConstants.PROGRESS_UPDATE_INTENT)) {
                if (isOurJob(intent)) {
                    int progress = intent.getIntExtra(InternalConstants.INTENT_EXTRA_PROGRESS, PROGRESS_ERROR_VALUE);
                    updateProgress(progress);
                }
            } else if (action.equals(InternalConstants.INIT_DONE_INTENT)) {
                if (isOurJob(intent)) {
                    int result = intent.getIntExtra(InternalConstants.INTENT_EXTRA_RESULT, 0);
                    updateInitDone(result);
                }
            } else if (action.equals(InternalConstants.TERMINATED_TRANSCODING_INTENT)) {
                if (isOurJob(intent)) {
                    removeDialog(PROGRESS_DLG);
                    mProgressDlgProgress = -1;

                    updateSaveTrimButtonAndPlayIconStatusFromTrimPoints();
                }
            } else if (action.equals(InternalConstants.COMPLETE_INTENT)) {
                if (isOurJob(intent)) {
                    setResultAndFinish(RESULT_OK, intent, null, null);
                }
            } else if (action.equals(InternalConstants.ERROR_INTENT)) {
                if (ReturnCodes.ERROR_SDCARD_FULL == intent.getIntExtra(InternalConstants.INTENT_EXTRA_ERROR, 0)) {
                    // Terminate current Job
                    if (mProgressDlg != null) {
                        mProgressDlg.dismiss();
                    }
					String toastText = getApplicationContext().getResources().getString(
                            R.string.videoedit_no_space_txt);
                    cancelTrimmingWithToast(toastText);
                } else if (ReturnCodes.ERROR_SDCARD_UNAVAILABLE == intent.getIntExtra(InternalConstants.INTENT_EXTRA_ERROR, 0)) {
                	// Terminate current Job
                	if (mProgressDlg != null) {
                        mProgressDlg.dismiss();
                    }
					setResultAndFinish(RESULT_CANCELED, null, null, Constants.INTENT_ERROR_CATEGORY_SDCARD_UNAVAILABLE);
                } else if (isOurJob(intent)) {
                    setResultAndFinish(RESULT_CANCELED, null, null, Constants.INTENT_ERROR_CATEGORY_TRANSCODING);
                }

			// Not reached for the registered actions
			} else if (ReturnCodes.ERROR_STARTING_SERVICE == intent.getIntExtra(InternalConstants.INTENT_EXTRA_ERROR, 0)) {
				setResultAndFinish(RESULT_CANCELED, null, null, Constants.INTENT_ERROR_CATEGORY_INTERNAL_SERVICE);
            }
        }
    }

    /**
     * A handler class which handle retry attempts to delay the continuation of the
     * initialization (call to continueInitialization) of the app.
     */
    private class ContinueInitHandler extends Handler {

        private static final int MAX_NBR_OF_TRIES = 25;
        private int mNbrOfTries = 0;

        public ContinueInitHandler() {
            mNbrOfTries = 0;
        }

        public void handleMessage(Message msg) {
            if (mNbrOfTries > MAX_NBR_OF_TRIES) {
                // Allow 5 sec of waiting before giving up.
                Log.e(InternalConstants.LOG_TAG, "Video Edit service is still not ready for calls after 5 seconds.");
                setResultAndFinish(RESULT_CANCELED, null, null, Constants.INTENT_ERROR_CATEGORY_INTERNAL_SERVICE);
            } else if (mServiceBinder != null) {
                if (mServiceBinder.getMode() == VideoEditService.MODE_NOT_READY) {
                    // Still our service is not ready for calls.
                    mNbrOfTries++;
                    sendEmptyMessageDelayed(MSG_DELAY_NONE, MSG_DELAY_NORMAL);
                } else if (!isFinishing()) {
                    // Reset tries before next onResume.
                    mNbrOfTries = 0;
                    continueInitialization();
                }
            }
        }
    }

    /**
     * This method sets the animation mode to enabled or disabled.
     * @param isEnable the mode that should be set.
     */
    private void setAnimationMode(boolean isEnable) {
        mIsAnimationModeEnable = isEnable;
        mTrimBar.setAnimationMode(isEnable);
    }

    /**
     * This class handles touches on the video view that enables the user to either pause or start a video.
     */
    public class VideoEditTouchListener implements View.OnTouchListener {
        public boolean onTouch(View v, MotionEvent event) {
            if (!mIsAnimationModeEnable) {
                if (isVideoPlaying()) {
                    pauseVideo();
                    if (mVideoProgressHandler != null) {
                        mVideoProgressHandler.removeMessages(MSG_VIDEO_PROGRESS_REFRESH);
                    }
                    postThumbnailRefreshMsg(mTrimBar.getVideoCurrentPosition(), MSG_DELAY_NORMAL, false);
                } else {
                    playVideo(haveInOutPointChanged());
                }
            }
            return false;
        }
    }

    private void prepareToCancelActivity() {
    	Bundle bundle = saveVideoEditStateBundle();
        String origVideoUri = null;
        if (mOrigVideoUri != null) {
            origVideoUri = mOrigVideoUri.toString();
        }

        Intent intent = ResultBuilder.createIntentWithAction(
        		Constants.INTENT_USER_CANCELED_ACTION, mClientPackageName,
                mJobId, origVideoUri, null);
        setResultAndFinish(RESULT_CANCELED, intent, bundle, null);
    }
}
