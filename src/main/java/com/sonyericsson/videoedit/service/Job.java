package com.sonyericsson.videoedit.service;

import android.content.SharedPreferences;
import android.net.Uri;

/**
 * This class represents a job to do.
 *
 */
class Job {
    /**
     * Each key is suffixed with the job's index, so job 3 stores its id under "JOB_ID3" and all
     * jobs share one preferences file.
     */
    private static final String PREFS_CLIENT_PACKAGE_NAME = "CLIENT_PACKAGE_NAME";
    private static final String PREFS_JOB_ID = "JOB_ID";
    private static final String PREFS_ORIG_VIDEO_URI = "ORIG_VIDEO_URI";
    private static final String PREFS_RESULT_VIDEO_URI = "RESULT_VIDEO_URI";
    private static final String PREFS_PROGRESS_STATE = "PROGRESS_STATE";

    private String mClientPackageName;
    private String mJobId;
    private String mOrigVideoUri;
    private Uri mResultVideoUri;
    private int mProgressState;

    /**
     * Constructor.
     *
     * @param clientPackageName Client package name
     * @param jobId             The id of the job
     * @param uri               Adress of the original file
     */
    public Job(final String clientPackageName, final String jobId, final String uri) {
        // All three values must be non-null and non-empty. getFromPrefs relies on this check to
        // reject entries whose keys are missing.
        if (clientPackageName == null || clientPackageName.length() < 1) {
            throw new IllegalArgumentException("Illegal client package name.");
        }

        if (jobId == null || jobId.length() < 1) {
            throw new IllegalArgumentException("Illegal job id.");
        }

        if (uri == null || uri.length() < 1) {
            throw new IllegalArgumentException("Illegal uri.");
        }

        mClientPackageName = clientPackageName;
        mJobId = jobId;
        mOrigVideoUri = uri;
        mResultVideoUri = null;
        // A new job starts at NOT_STARTED (11), never at DOESNT_EXISTS (10).
        mProgressState = VideoEditService.JOB_PROGRESS_STATE_NOT_STARTED;
    }

    /**
     * Get the client package name of the job.
     *
     * @return the client package name
     */
    String getClientPackageName() {
        return mClientPackageName;
    }

    /**
     * Get the id of the job.
     *
     * @return the id of the job
     */
    String getJobId() {
        return mJobId;
    }

    /**
     * Get adress of the original video file of the job.
     *
     * @return adress of the original video file of the job
     */
    String getOrigVideoUri() {
        return mOrigVideoUri;
    }

    /**
     * Get adress of the result video file of the job.
     *
     * @return adress of the result video file of the job
     */
    Uri getResultVideoUri() {
        return mResultVideoUri;
    }

    /**
     * Set adress of the result video file of the job.
     *
     * @param uri adress of the result video file of the job
     */
    void setResultVideoUri(final Uri uri) {
        mResultVideoUri = uri;
    }

    /**
     * Get the progress state of the job.
     *
     * @return the progress state of the job
     */
    int getProgressState() {
        return mProgressState;
    }

    /**
     * Set the progress state of the job.
     *
     * @param progressState the progress state of the job
     */
    void setProgressState(final int progressState) {
        // Only NOT_STARTED..DONE (11..15) is accepted. This relies on those constants being
        // contiguous, and keeps a job from ever holding DOESNT_EXISTS (10).
        if (progressState < VideoEditService.JOB_PROGRESS_STATE_NOT_STARTED
                || progressState > VideoEditService.JOB_PROGRESS_STATE_DONE) {
            throw new IllegalArgumentException("Illegal progress state: " + progressState);
        }

        mProgressState = progressState;
    }

    /**
     * Saves the job values in Prefs.
     *
     * @param editor the shared prefernces editor
     * @param index  the index of the job
     */
    void saveToPrefs(final SharedPreferences.Editor editor, final int index) {
        editor.putString(PREFS_CLIENT_PACKAGE_NAME + index, mClientPackageName);
        editor.putString(PREFS_JOB_ID + index, mJobId);
        editor.putString(PREFS_ORIG_VIDEO_URI + index, mOrigVideoUri);
        // With no result, the key is left out. getFromPrefs then reads "" and leaves the result
        // null.
        if (mResultVideoUri != null) {
            editor.putString(PREFS_RESULT_VIDEO_URI + index, mResultVideoUri.toString());
        }
        editor.putInt(PREFS_PROGRESS_STATE + index, mProgressState);
    }

    /**
     * Retrive previously saved job. Will fail and return null
     * if illegal parameters are saved to the Prefs.
     *
     * @param prefs the shared prefernces
     * @param index the index of the job
     * @return a job or null
     */
    static final Job getFromPrefs(final SharedPreferences prefs, final int index) {
        // The "" defaults make a missing entry fail the constructor check, so that index yields
        // null.
        final String clientPackageName = prefs.getString(PREFS_CLIENT_PACKAGE_NAME + index, "");
        final String jobId = prefs.getString(PREFS_JOB_ID + index, "");
        final String origVideoUri = prefs.getString(PREFS_ORIG_VIDEO_URI + index, "");
        final String resultVideoUri = prefs.getString(PREFS_RESULT_VIDEO_URI + index, "");
        // If no state was saved, the job keeps the NOT_STARTED state set by the constructor.
        final int state = prefs.getInt(PREFS_PROGRESS_STATE + index,
                                            VideoEditService.JOB_PROGRESS_STATE_DOESNT_EXISTS);
        Job job = null;
        try {
            job = new Job(clientPackageName, jobId, origVideoUri);
            if (resultVideoUri.length() > 0) {
                job.setResultVideoUri(Uri.parse(resultVideoUri));
            }
            if (state != VideoEditService.JOB_PROGRESS_STATE_DOESNT_EXISTS) {
                job.setProgressState(state);
            }
        } catch (IllegalArgumentException e) {
            job = null;
        }

        return job;
    }
}
