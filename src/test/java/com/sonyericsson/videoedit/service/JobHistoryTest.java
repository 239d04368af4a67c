/*
 * Checks that JobHistory holds at most ten jobs, keyed by package, job id and original video URI,
 * and drops the oldest first. It also checks that saving to shared preferences lets a new instance
 * restore them. The second test writes preference entries by hand to see how stored states and
 * missing fields are read back.
 */
package com.sonyericsson.videoedit.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JobHistoryTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void keepsTenJobsOldestOutFirstAndRestoresThem() {
        JobHistory history = new JobHistory(mContext);
        // Eleven adds against a limit of ten, so job0, the first one added, is the one evicted.
        for (int i = 0; i < 11; i++) {
            history.addJob(new Job("pkg", "job" + i, "file:///c" + i));
        }
        assertNull(history.getJob("pkg", "job0", "file:///c0"));
        Job last = history.getJob("pkg", "job10", "file:///c10");
        last.setProgressState(VideoEditService.JOB_PROGRESS_STATE_DONE);
        last.setResultVideoUri(Uri.parse("content://media/external/video/media/7"));
        // State and result URI are set only on the live Job from getJob, so they can reach the
        // restored instance only through this save.
        history.saveToPrefs();

        JobHistory restored = new JobHistory(mContext);
        assertNotNull(restored.getJob("pkg", "job1", "file:///c1"));
        Job job = restored.getJob("pkg", "job10", "file:///c10");
        assertEquals(VideoEditService.JOB_PROGRESS_STATE_DONE, job.getProgressState());
        assertEquals("content://media/external/video/media/7", job.getResultVideoUri().toString());
        // All three keys must match: the same package and id with a null URI finds nothing.
        assertNull(restored.getJob("pkg", "job1", null));

        restored.removeJob("pkg", "job1", "file:///c1");
        // Neither removeJob nor clear is followed by saveToPrefs, yet fresh instances no longer
        // see the jobs, so both calls write to preferences themselves.
        assertNull(new JobHistory(mContext).getJob("pkg", "job1", "file:///c1"));
        restored.clear();
        assertNull(new JobHistory(mContext).getJob("pkg", "job2", "file:///c2"));
    }

    @Test
    public void aSavedJobWithAnIllegalStateOrNoIdIsDropped() {
        // Entries use index-suffixed keys under a count. Entry 2 has no JOB_ID, and entries 0 and
        // 1 differ only in id and stored state.
        mContext.getSharedPreferences("VIDEO_EDIT_SERVICE_PREFS", 0).edit()
                .putInt("PREFS_COUNT", 3)
                .putString("CLIENT_PACKAGE_NAME0", "pkg").putString("JOB_ID0", "a")
                .putString("ORIG_VIDEO_URI0", "u").putInt("PROGRESS_STATE0", 10)
                .putString("CLIENT_PACKAGE_NAME1", "pkg").putString("JOB_ID1", "b")
                .putString("ORIG_VIDEO_URI1", "u").putInt("PROGRESS_STATE1", 16)
                .putString("CLIENT_PACKAGE_NAME2", "pkg").putString("ORIG_VIDEO_URI2", "u")
                .commit();
        JobHistory history = new JobHistory(mContext);
        assertEquals(VideoEditService.JOB_PROGRESS_STATE_NOT_STARTED, history.getJob("pkg", "a", "u").getProgressState());
        assertNull(history.getJob("pkg", "b", "u"));
        // A stored state of 10 is read back as not started, yet passing 10 to setProgressState
        // throws.
        assertThrows(IllegalArgumentException.class, () -> history.getJob("pkg", "a", "u").setProgressState(10));
    }
}
