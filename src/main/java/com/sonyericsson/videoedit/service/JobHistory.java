package com.sonyericsson.videoedit.service;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * JobHistory holds at a maximum {@link #NBR_OF_JOBS} of jobs.
 *
 */
class JobHistory {
    /**
     * At most this many jobs are kept. Adding one more evicts the oldest.
     */
    private static final int NBR_OF_JOBS = 10;
    private static final String PREFS_COUNT = "PREFS_COUNT";
    private static final String VIDEO_EDIT_SERVICE_PREFS = "VIDEO_EDIT_SERVICE_PREFS";

    private ArrayList<Job> mJobs;
    private final Context mContext;
    private final SharedPreferences mPrefs;

    /**
     * Constructor that retrieve saved jobs.
     *
     * @param context the context to get the service from
     */
    public JobHistory(final Context context) {
        mContext = context;
        mJobs = new ArrayList<Job>();
        mPrefs = mContext.getSharedPreferences(VIDEO_EDIT_SERVICE_PREFS, Context.MODE_PRIVATE);

        retrieveSettingsFromPrefs();
    }

    /**
     * Adds a job to the history.
     *
     * @param job the job to add
     */
    public void addJob(final Job job) {
        addJob(job, true);
    }

    /**
     * Adds a job to the history.
     *
     * @param job         the job to add
     * @param saveToPrefs true if should be saved to Prefs when added
     */
    private void addJob(final Job job, final boolean saveToPrefs) {
        if (job != null) {
            // The list is ordered oldest first, so dropping index 0 evicts the oldest job and
            // keeps the size at NBR_OF_JOBS or below.
            if (mJobs.size() >= NBR_OF_JOBS) {
                mJobs.remove(0);
            }
            mJobs.add(job);
            // Restoring passes false, so the file is not rewritten while it is still being read.
            if (saveToPrefs) {
                saveToPrefs();
            }
        }
    }

    /**
     * Retrives an added job. Null will be returned if job is not found.
     *
     * @param clientPackageName the package name of the client
     * @param jobId             the id of the job
     * @param uri               the adress of the original file
     * @return job a job or null
     */
    public Job getJob(final String clientPackageName, final String jobId, final String uri) {
        Job job = null;

        // If any argument is null, nothing matches and null is returned.
        if (clientPackageName != null && jobId != null && uri != null) {
            Job tempJob = null;
            boolean found = false;
            int count = mJobs.size();
            // The first match wins. addJob never checks for duplicates, so a later job with the
            // same three values is shadowed.
            for (int i = 0; i < count && !found; i++) {
                tempJob = mJobs.get(i);
                if (tempJob.getClientPackageName().equals(clientPackageName)
                        && tempJob.getJobId().equals(jobId)
                        && tempJob.getOrigVideoUri().equals(uri)) {
                    found = true;
                }
            }
            if (found) {
                job = tempJob;
            }

        }

        return job;
    }

    /**
     * Remove a job specified by the attributes.
     *
     * @param clientPackageName the package name of the client
     * @param jobId             the id of the job
     * @param uri               the adress of the original file
     */
    public void removeJob(final String clientPackageName, final String jobId, final String uri) {
        final Job job = getJob(clientPackageName, jobId, uri);
        if (job != null) {
            // Job does not override equals, so this removes exactly the instance that was found.
            mJobs.remove(job);
            saveToPrefs();
        }
    }

    /**
     * Clears the jobs from the history.
     */
    public void clear() {
        mJobs.clear();
        SharedPreferences.Editor editor = mPrefs.edit();
        // This wipes the whole preferences file, including the stored count.
        editor.clear();
        editor.commit();
    }

    /**
     * Saves the jobs to prefernces.
     */
    public void saveToPrefs() {
        SharedPreferences.Editor editor = mPrefs.edit();
        // Clearing first drops keys left over from higher indices, and result keys that are no
        // longer set. Jobs are renumbered 0..count-1 in list order.
        editor.clear();

        final int count = mJobs.size();
        editor.putInt(PREFS_COUNT, count);

        for (int i = 0; i < count; i++) {
            final Job job = mJobs.get(i);
            job.saveToPrefs(editor, i);
        }

        editor.commit();
    }

    /**
     * Gets previously saved jobs from preferenced and adds these.
     */
    private void retrieveSettingsFromPrefs() {
        // Entries that fail to load are skipped. The restored list can therefore be shorter, and
        // the next save renumbers the remaining jobs.
        int count = mPrefs.getInt(PREFS_COUNT, 0);

        for (int i = 0; i < count; i++) {
            final Job job = Job.getFromPrefs(mPrefs, i);
            if (job != null) {
                addJob(job, false);
            }
        }
    }

}
