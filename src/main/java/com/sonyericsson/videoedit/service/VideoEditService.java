package com.sonyericsson.videoedit.service;

import android.net.Uri;

import com.drataza.mediaartist.MediaProperties;

/**
 * Job.setProgressState accepts exactly the range
 * JOB_PROGRESS_STATE_NOT_STARTED..JOB_PROGRESS_STATE_DONE (11..15), and treats any value outside
 * it as illegal. Job.getFromPrefs uses JOB_PROGRESS_STATE_DOESNT_EXISTS (10) as the marker for "no
 * saved state". Because of this, the job state constants must stay contiguous and DOESNT_EXISTS
 * must stay outside that range. A new state added between them, or a renumbering, changes which
 * saved values are accepted on reload. A saved value that is no longer accepted causes the whole
 * job to be dropped from the history. These values are also stored as plain ints in shared
 * preferences, so changing a number alters how jobs saved earlier are read back. The same caution
 * applies to the container format strings, which callers pass as identifiers.
 */
public interface VideoEditService {
    /**
     * The service modes run from 0 to 4 in the order a job moves through them: not ready, idle,
     * initiating, initiated, encoding. getMode returns one of these values. abortInit moves the
     * service from initiating back to idle.
     */
    public static final int MODE_NOT_READY = 0;
    public static final int MODE_IDLE = 1;
    public static final int MODE_INITIATING = 2;
    public static final int MODE_INITIATED = 3;
    public static final int MODE_ENCODING = 4;

    /**
     * Container format value for MMS.
     * @see #initEncoder(String, String, String, int, int, int, String, String)
     */
    public static final String MMS_FORMAT = "com.sonyericsson.videoedit.OUTPUT_FORMAT_MMS";

    /**
     * Container format value meaning unchanged,
     * i.e. the same container format as original.
     * @see #initEncoder(String, String, String, int, int, int, String, String)
     */
    public static final String UNCHANGED_FORMAT = "com.sonyericsson.videoedit.OUTPUT_FORMAT_UNCHANGED";

    /**
     * State indicating that the job doesn't exist in the video editing service.
     *
     * @see #getJobState(String, String, String)
     */
    public static final int JOB_PROGRESS_STATE_DOESNT_EXISTS = 10;

    /**
     * State indicating that the job hasn't started yet.
     *
     * @see #getJobState(String, String, String)
     */
    public static final int JOB_PROGRESS_STATE_NOT_STARTED = 11;

    /**
     * State indicating that the job has been initiated and is not started
     * but still has work to do.
     *
     * @see #getJobState(String, String, String)
     */
    public static final int JOB_PROGRESS_STATE_INITIATED = 12;

    /**
     * State indicating that the job is in progress.
     *
     * @see #getJobState(String, String, String)
     */
    public static final int JOB_PROGRESS_STATE_IN_PROGRESS = 13;

    /**
     * State indicating that the job encountered an error
     * during initialize or encoding.
     *
     * @see #getJobState(String, String, String)
     */
    public static final int JOB_PROGRESS_STATE_ERROR = 14;

    /**
     * State indicating that the job is done.
     *
     * @see #getJobState(String, String, String)
     */
    public static final int JOB_PROGRESS_STATE_DONE = 15;

    /**
     * Initializes the encoder.
     *
     * @param clientPackageName name of the client package, e.g. use Context.getPackageName()
     * @param jobId             id of the job, which identifies a specific file
     * @param uri               path to the file, e.g.
     *                          ContentUri.fromFile(String path) or manager.getProjection()
     * @param height            the height of the edit
     * @param width             the width of the edit
     * @param bitRate           the bitrate of the edit, -1 if unchanged
     * @param fpx               the fps of the edit, -1 if unchanged
     * @param container         the container format of the edit, {@link #MMS_FORMAT} or
     *                          {@link #UNCHANGED_FORMAT}
     * @return true if successful
     */
    public boolean initEncoder(String clientPackageName, String jobId, String uri, int height,
            int width, int bitRate, String fpx, String container);

    /**
     * Start the encoding job.
     */
    public void startEncoding();

    /**
     * Stops the ongoing encoder job.
     */
    public void stopEncoding();

    /**
     * Interrupts the initiation of the encoding job and returns to the idle state.
     */
    public void abortInit();

    /**
     * Returns the mode of the service.
     * @return the service mode, one of {@link #MODE_NOT_READY}, {@link #MODE_IDLE},
     *         {@link #MODE_INITIATING}, {@link #MODE_INITIATED}, {@link #MODE_ENCODING}
     */
    public int getMode();

    /**
     * Return media info.
     *
     * @param inputUri  The path to the file, e.g.
     *                  ContentUri.fromFile(String path) or manager.getProjection().
     * @return Properties instance.
     */
    public MediaProperties.Properties getMediaProperties(String inputUri);

    /**
     * Returns the state of a job in the video editing service.
     * The states are defined in constants starting with <code>JOB_PROGRESS_STATE_</code>.
     *
     * @param clientPackageName The name of the client package, e.g.
     *                          use Context.getPackageName().
     * @param jobId             The id of the job, which identifies a specific file.
     * @param inputUri          The path to the file, e.g.
     *                          ContentUri.fromFile(String path) or
     *                          manager.getProjection().
     * @return                  The state of the job.
     */
    public int getJobState(String clientPackageName, String jobId, String inputUri);

    /**
     * Returns if the service is busy with job specified by the parameters.
     * @param clientPackageName The name of the client package, e.g.
     *                          use Context.getPackageName().
     * @param jobId             The id of the job, which identifies a specific file.
     * @param inputUri          The path to the file, e.g.
     *                          ContentUri.fromFile(String path) or
     *                          manager.getProjection().
     * @return                  <code>false</code> if the service is ready to receive a new job,
     *                          <code>true</code> if it is busy.
     */
     public boolean isBusyWithThisJob(String clientPackageName, String jobId, String inputUri);

    /**
     * Returns the result of a job if it is finished and succeeded.
     *
     * @param clientPackageName The name of the client package, e.g.
     *                          use Context.getPackageName().
     * @param jobId             The id of the job, which identifies a specific file.
     * @param inputUri          The path to the file, e.g.
     *                          ContentUri.fromFile(String path) or
     *                          manager.getProjection().
     * @return                  An Uri to the files result or <code>null</code>
     *                          if job doesn't exist or is not done.
     */
    public Uri getJobResultVideo(String clientPackageName, String jobId, String inputUri);

    /**
     * Removes a job from the video editing service.
     *
     * @param clientPackageName Name of the client package, e.g.
     *                          use Context.getPackageName().
     * @param jobId             Id of the job, which identifies a specific file.
     * @param inputUri          Path to the file, e.g.
     *                          ContentUri.fromFile(String path) or
     *                          manager.getProjection().
     */
    public void removeJob(String clientPackageName, String jobId, String inputUri);
}
