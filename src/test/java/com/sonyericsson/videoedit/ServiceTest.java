/*
 * Drives the video edit service through whole jobs in a Robolectric host. Each test copies a
 * sample clip into a temporary folder, opens the editor on it, presses Save, and steps the host
 * until the service reaches a mode or the activity finishes. A receiver registered by listen()
 * records the service's INIT_DONE, ERROR and TERMINATED broadcasts as short strings, so tests can
 * assert on the codes they carry. The helpers need an order: clip() sets mClip, which uri() and
 * output() then read. Outcomes are checked through the activity's result intent, the host's media
 * store rows and the service's job history.
 */
package com.sonyericsson.videoedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore.Video.VideoColumns;

import com.drataza.mediaartist.BasicEdit;
import com.drataza.mediaartist.EngineTest;
import com.sonyericsson.videoedit.service.VideoEditService;
import com.sonyericsson.videoedit.service.VideoEditServiceImp;
import com.sonyericsson.videoedit.common.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** The service's jobs, bound as the app binds it, with the engine stand-ins loaded by its own code. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServiceTest {

    /**
     * A fresh folder per test holds the copied clip and the outputs written beside it, so a test
     * may overwrite the clip or plant files at the output path without touching the shared
     * samples.
     */
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    /**
     * One host per test; its service, activity, controller and media store are read by every
     * helper below.
     */
    private final Host mHost = new Host();
    /** What the service broadcast, with the job state when it was received. */
    private final List<String> mBroadcasts = new ArrayList<String>();
    /**
     * Set by clip(), so clip() must run before uri() or output().
     */
    private File mClip;

    private void listen() {
        // The three actions share the 27-character prefix com.sonyericsson.videoedit., which the
        // receiver strips.
        IntentFilter filter = new IntentFilter("com.sonyericsson.videoedit.INIT_DONE");
        filter.addAction("com.sonyericsson.videoedit.ERROR");
        filter.addAction("com.sonyericsson.videoedit.TERMINATED");
        mHost.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // For example, INIT_DONE with result 1 and no error extra is recorded as INIT_DONE
                // 1 -1, because a missing extra reads as -1.
                mBroadcasts.add(intent.getAction().substring(27) + " " + intent.getIntExtra("result", -1)
                        + " " + intent.getIntExtra("error", -1));
            }
        }, filter);
    }

    private File clip(String name) throws Exception {
        mClip = new File(mTemp.getRoot(), name);
        // The editor and service work on this copy, so a test may rewrite it or link files beside
        // it.
        Files.copy(EngineTest.clip(name).toPath(), mClip.toPath());
        return mClip;
    }

    private String uri() {
        // This file URI string is the key the service files the job under, and the value the
        // result returns as origfileuri.
        return Uri.fromFile(mClip).toString();
    }

    /** The editor on a copy of the clip, with the in point moved so that Save is enabled. */
    private void edit(Intent intent) {
        // Registered before the service is created, so broadcasts sent during its setup are
        // recorded too.
        listen();
        mHost.createService();
        mHost.start(intent, null);
        // The host's state string is the failure message, showing where the editor stopped.
        assertTrue(mHost.state(), mHost.showEditor());
        mHost.drag(mHost.activity.findViewById(R.id.progress_in_point_slider), 30);
    }

    /** The output that Save will write now, as the activity names it. */
    private File output(int fileType) {
        // The name carries the current date and time, so it is taken just before Save; file type 0
        // gives a .3gp ending.
        return new File(mClip.getParent(), Utils.generateOutputFileName(mClip.getPath(), "video", fileType));
    }

    private void save() {
        mHost.click(mHost.activity.findViewById(R.id.button_save_trim));
    }

    private void runUntilEncoding() {
        mHost.runUntil(() -> mHost.service.getMode() == VideoEditService.MODE_ENCODING, 300);
        // This assert is what turns encoding that never started within 300 steps into a failure
        // here.
        assertEquals(VideoEditService.MODE_ENCODING, mHost.service.getMode());
    }

    private void runUntilIdle() {
        mHost.runUntil(() -> mHost.service.getMode() == VideoEditService.MODE_IDLE, 300);
        // A few more steps after the mode change, so that work posted when the job ended has run
        // before the checks.
        mHost.run(5);
    }

    private Intent result(int code, String action) {
        // The activity must be finishing before its result code and intent are read.
        assertTrue(mHost.state(), mHost.activity.isFinishing());
        assertEquals(code, shadowOf(mHost.activity).getResultCode());
        Intent intent = shadowOf(mHost.activity).getResultIntent();
        assertEquals(action, intent.getAction());
        return intent;
    }

    @Test
    public void saveEncodesBesideTheOriginalAndStoresTheResult() throws Exception {
        edit(Host.intent(Constants.INTENT_EDIT, clip("sample.3gp")));
        // Moving the out point back shortens the trim, so the output's duration can be checked
        // against it.
        mHost.drag(mHost.activity.findViewById(R.id.progress_out_point_slider), -60);
        File out = output(0);
        int in = mHost.activity.mTrimBar.getInPoint();
        int outPoint = mHost.activity.mTrimBar.getOutPoint();
        save();
        assertTrue(mHost.activity.mProgressDlg.isShowing());
        List<Integer> progress = new ArrayList<Integer>();
        // Samples the dialog's progress once per frame until the activity finishes, capped at 400
        // frames so a stuck job still ends the loop.
        while (!mHost.activity.isFinishing() && progress.size() < 400) {
            mHost.frame();
            progress.add(mHost.activity.mProgressDlg.getProgress());
        }
        // A sample strictly between 0 and 100 shows the dialog was updated during encoding, not
        // only at its end.
        assertTrue(progress.stream().anyMatch(p -> p > 0 && p < 100));
        assertEquals(100, (int) progress.get(progress.size() - 1));
        // The first broadcast is the init reply, with result 1 and no error extra.
        assertEquals("INIT_DONE 1 -1", mBroadcasts.get(0));

        Intent result = result(Activity.RESULT_OK, Constants.INTENT_COMPLETE_ACTION);
        // The result points at the media store row the service inserted for the output.
        assertEquals("content://media/external/video/media/1", result.getData().toString());
        assertEquals(uri(), result.getStringExtra("origfileuri"));
        assertEquals(Host.JOB_ID, result.getStringExtra("job_id"));
        assertTrue(out.exists());
        ContentValues row = mHost.mediaStore.rows.get(0);
        assertEquals("video/mp4", row.getAsString(VideoColumns.MIME_TYPE));
        assertEquals(out.getPath(), row.getAsString(VideoColumns.DATA));
        assertEquals(out.length(), (long) row.getAsLong(VideoColumns.SIZE));
        // The same modification time is stored in seconds for DATE_ADDED and in milliseconds for
        // DATE_TAKEN.
        assertEquals(out.lastModified() / 1000, (long) row.getAsLong(VideoColumns.DATE_ADDED));
        assertEquals(out.lastModified(), (long) row.getAsLong(VideoColumns.DATE_TAKEN));
        // The clip's one key frame is at 0 ms: the trimmed output runs from there to the out point.
        assertEquals(outPoint, (int) row.getAsInteger(VideoColumns.DURATION), 100);
        // Confirms the out-point drag took effect, so the duration check is about a trimmed clip.
        assertTrue(outPoint < 4000);
        assertEquals(Utils.extractFileName(out.getPath()), row.getAsString(VideoColumns.TITLE));
        assertEquals(out.getName(), row.getAsString(VideoColumns.DISPLAY_NAME));
        assertEquals("176x144", row.getAsString(VideoColumns.RESOLUTION));
        assertTrue(in > 0);
        // The job ended done with that row, and the editor took it out of the history.
        assertEquals(VideoEditService.JOB_PROGRESS_STATE_DOESNT_EXISTS, mHost.service.getJobState(Host.CALLER, Host.JOB_ID, uri()));
    }

    @Test
    public void trimForMmsEncodesWithTheMmsParameters() throws Exception {
        listen();
        mHost.createService();
        // A share intent for 20000 bytes with a 3gp ending and no output format, so the MMS
        // parameters apply.
        mHost.start(Host.shareIntent(clip("sample.mp4"), 20000).putExtra(Host.EXTRA_FILE_ENDING, "3gp"), null);
        assertTrue(mHost.showEditor());
        // Runs the host long enough for the share editor's out-slider animation to end before
        // Save.
        mHost.run(170);
        File out = output(0);
        save();
        mHost.runUntil(() -> mHost.activity.isFinishing(), 400);
        result(Activity.RESULT_OK, Constants.INTENT_COMPLETE_ACTION);
        // The MMS parameters give an H.263 stream, which the stored row names by its MIME type.
        assertEquals("video/h263", mHost.mediaStore.rows.get(0).getAsString(VideoColumns.MIME_TYPE));
        assertEquals(out.getPath(), mHost.mediaStore.rows.get(0).getAsString(VideoColumns.DATA));
    }

    @Test
    public void cancellingAnEncodingJobStopsItAndTheServiceTakesTheNext() throws Exception {
        edit(Host.intent(Constants.INTENT_EDIT, clip("sample.3gp")));
        File out = output(0);
        save();
        runUntilEncoding();
        // While encoding, the service reports this caller, job and URI as its current job, in
        // progress.
        assertTrue(mHost.service.isBusyWithThisJob(Host.CALLER, Host.JOB_ID, uri()));
        assertEquals(VideoEditService.JOB_PROGRESS_STATE_IN_PROGRESS, mHost.service.getJobState(Host.CALLER, Host.JOB_ID, uri()));
        // The job is removed from the history first, so after the cancel nothing is left under
        // this key.
        mHost.service.removeJob(Host.CALLER, Host.JOB_ID, uri());
        mHost.click(mHost.activity.mProgressDlg.getButton(DialogInterface.BUTTON_NEGATIVE));
        mHost.run(5);

        // The cancel is broadcast as TERMINATED with neither extra; the partial output is deleted
        // and the editor is usable again.
        assertTrue(mBroadcasts.contains("TERMINATED -1 -1"));
        assertFalse(mHost.activity.mProgressDlg != null && mHost.activity.mProgressDlg.isShowing());
        assertTrue(mHost.activity.findViewById(R.id.button_save_trim).isEnabled());
        assertFalse(out.exists());
        assertEquals(VideoEditService.JOB_PROGRESS_STATE_DOESNT_EXISTS, mHost.service.getJobState(Host.CALLER, Host.JOB_ID, uri()));
        assertEquals(VideoEditService.MODE_IDLE, mHost.service.getMode());

        // A second Save on the same editor runs a new job to a normal result, so the service took
        // work again after the cancel.
        save();
        mHost.runUntil(() -> mHost.activity.isFinishing(), 400);
        result(Activity.RESULT_OK, Constants.INTENT_COMPLETE_ACTION);
    }

    @Test
    public void anEditorBackAfterTheJobEndedTakesItsOutcome() throws Exception {
        edit(Host.intent(Constants.INTENT_EDIT, clip("sample.3gp")));
        save();
        runUntilEncoding();
        // The editor goes away while the job encodes, so the job finishes with no activity
        // present.
        mHost.controller.pause().stop().destroy();
        runUntilIdle();
        assertEquals(VideoEditService.JOB_PROGRESS_STATE_DONE, mHost.service.getJobState(Host.CALLER, Host.JOB_ID, uri()));
        Uri video = mHost.service.getJobResultVideo(Host.CALLER, Host.JOB_ID, uri());
        // A new editor on the same clip finds the finished job in the history and returns its
        // video once prepared, without the editor being used.
        mHost.start(Host.intent(Constants.INTENT_EDIT, mClip), null);
        mHost.prepare();
        assertEquals(video, result(Activity.RESULT_OK, Constants.INTENT_COMPLETE_ACTION).getData());

        // A job that failed while the editor was away.
        mHost.start(Host.intent(Constants.INTENT_EDIT, mClip), null);
        assertTrue(mHost.showEditor());
        mHost.drag(mHost.activity.findViewById(R.id.progress_in_point_slider), 30);
        // Linking the output name to /dev/full makes writes to it fail for lack of space, so this
        // job ends in error while no editor is present.
        Files.createSymbolicLink(output(0).toPath(), Paths.get("/dev/full"));
        save();
        mHost.controller.pause().stop().destroy();
        runUntilIdle();
        mHost.start(Host.intent(Constants.INTENT_EDIT, mClip), null);
        mHost.prepare();
        assertTrue(result(Activity.RESULT_CANCELED, Constants.INTENT_ERROR_ACTION)
                .hasCategory(Constants.INTENT_ERROR_CATEGORY_TRANSCODING));

        // A job initiated but not started is aborted.
        assertTrue(mHost.service.initEncoder(Host.CALLER, Host.JOB_ID, uri(), 0, 2000, 0,
                VideoEditService.UNCHANGED_FORMAT, "video_x.3gp"));
        // initEncoder alone only brings the service to MODE_INITIATED; nothing is encoded until
        // startEncoding().
        mHost.runUntil(() -> mHost.service.getMode() == VideoEditService.MODE_INITIATED, 100);
        assertEquals(VideoEditService.JOB_PROGRESS_STATE_INITIATED, mHost.service.getJobState(Host.CALLER, Host.JOB_ID, uri()));
        // A new editor on the clip aborts the waiting job: the service goes idle and the history
        // drops it.
        mHost.start(Host.intent(Constants.INTENT_EDIT, mClip), null);
        assertTrue(mHost.showEditor());
        assertEquals(VideoEditService.MODE_IDLE, mHost.service.getMode());
        assertEquals(VideoEditService.JOB_PROGRESS_STATE_DOESNT_EXISTS, mHost.service.getJobState(Host.CALLER, Host.JOB_ID, uri()));
    }

    @Test
    public void aClipTheEngineCannotOpenFailsTheInit() throws Exception {
        edit(Host.intent(Constants.INTENT_EDIT, clip("sample.3gp")));
        // The clip is replaced after the editor opened it, so only the service's init meets the
        // bad data.
        Files.write(mClip.toPath(), "not a video any more".getBytes());
        save();
        mHost.runUntil(() -> mHost.activity.isFinishing(), 100);
        // The init reply carries result 2 here, not the 1 of a good init.
        assertTrue(mBroadcasts.contains("INIT_DONE 2 -1"));
        assertTrue(result(Activity.RESULT_CANCELED, Constants.INTENT_ERROR_ACTION)
                .hasCategory(Constants.INTENT_ERROR_CATEGORY_INIT_TRANSCODING));
        // A failed init leaves no job in the history.
        assertEquals(VideoEditService.JOB_PROGRESS_STATE_DOESNT_EXISTS, mHost.service.getJobState(Host.CALLER, Host.JOB_ID, uri()));
    }

    @Test
    public void anEngineErrorFailsTheJob() throws Exception {
        edit(Host.intent(Constants.INTENT_EDIT, clip("sample.3gp")));
        // The engine can't write where a folder takes the output's name.
        output(0).mkdir();
        save();
        mHost.runUntil(() -> mHost.activity.isFinishing(), 300);
        assertTrue(mBroadcasts.contains("ERROR -1 255"));
        assertTrue(result(Activity.RESULT_CANCELED, Constants.INTENT_ERROR_ACTION)
                .hasCategory(Constants.INTENT_ERROR_CATEGORY_TRANSCODING));

        // An engine that throws when it is started fails the job and leaves the service free.
        assertTrue(mHost.service.initEncoder(Host.CALLER, "job-2", uri(), 0, 2000, 0, VideoEditService.UNCHANGED_FORMAT, "x.3gp"));
        mHost.runUntil(() -> mHost.service.getMode() == VideoEditService.MODE_INITIATED, 100);
        // Reflection reaches the private engine field; releasing the engine before startEncoding
        // is what makes the start fail.
        Field engine = VideoEditServiceImp.class.getDeclaredField("mEngine");
        engine.setAccessible(true);
        ((BasicEdit) engine.get(mHost.service)).release();
        mHost.service.startEncoding();
        runUntilIdle();
        // This failure is broadcast with its own error code, and the history keeps the job in
        // state ERROR.
        assertTrue(mBroadcasts.contains("ERROR -1 73"));
        assertEquals(VideoEditService.JOB_PROGRESS_STATE_ERROR, mHost.service.getJobState(Host.CALLER, "job-2", uri()));
        // No wake lock is left held after the failed start, and the next initEncoder is accepted.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(mHost.service.initEncoder(Host.CALLER, "job-3", uri(), 0, 2000, 0, VideoEditService.UNCHANGED_FORMAT, "x.3gp"));
    }

    @Test
    public void aFullDiskCancelsTheJobWithAToast() throws Exception {
        edit(Host.intent(Constants.INTENT_EDIT, clip("sample.3gp")));
        // Writes through this link fail for lack of space.
        Files.createSymbolicLink(output(0).toPath(), Paths.get("/dev/full"));
        save();
        // Waits for the broadcast and not for finishing, because this error leaves the activity
        // open.
        mHost.runUntil(() -> mBroadcasts.contains("ERROR -1 74"), 300);
        mHost.run(5);
        // Instead of returning a result, the editor shows the no-space toast, hides the progress
        // dialog and stays open.
        assertEquals(mHost.app.getString(R.string.videoedit_no_space_txt), ShadowToast.getTextOfLatestToast());
        assertFalse(mHost.activity.mProgressDlg.isShowing());
        assertFalse(mHost.activity.isFinishing());
        assertEquals(VideoEditService.JOB_PROGRESS_STATE_ERROR, mHost.service.getJobState(Host.CALLER, Host.JOB_ID, uri()));
        assertEquals(VideoEditService.MODE_IDLE, mHost.service.getMode());
    }

    @Test
    public void removedMediaAbortsTheJobAndStopsTheService() throws Exception {
        edit(Host.intent(Constants.INTENT_EDIT, clip("sample.3gp")));
        File out = output(0);
        save();
        runUntilEncoding();
        // A second job while this one runs is refused with the progress.
        assertFalse(mHost.service.initEncoder("other", "job-2", uri(), 0, 1000, 0, VideoEditService.UNCHANGED_FORMAT, "x.3gp"));
        // The refusal toast gives the running job's progress as a whole percentage.
        assertTrue(ShadowToast.getTextOfLatestToast().matches("Another video is being saved: \\d+% done"));

        // Unmounting the folder that holds the clip and output aborts the running job.
        mHost.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(mTemp.getRoot())));
        mHost.run(5);
        assertTrue(mBroadcasts.contains("ERROR -1 75"));
        assertFalse(out.exists());
        assertTrue(result(Activity.RESULT_CANCELED, Constants.INTENT_ERROR_ACTION)
                .hasCategory(Constants.INTENT_ERROR_CATEGORY_SDCARD_UNAVAILABLE));
        // After the abort the service stops itself.
        assertTrue(shadowOf(mHost.service).isStoppedBySelf());
    }

    @Test
    public void librariesThatCannotBeInstalledLeaveTheServiceNotReady() throws Exception {
        listen();
        // A directory under the library's file name makes installing that file fail.
        new File(mHost.app.getFilesDir(), "libmediaproperties_jni.so").mkdirs();
        mHost.createService();
        // Polls up to 50 times, sleeping 20 ms of real time and stepping a frame, until the first
        // broadcast arrives.
        for (int i = 0; i < 50 && mBroadcasts.isEmpty(); i++) {
            Thread.sleep(20);
            mHost.frame();
        }
        assertEquals("ERROR -1 70", mBroadcasts.get(0));
        // The service stays NOT_READY: it refuses jobs and answers no media properties, even for a
        // valid clip.
        assertEquals(VideoEditService.MODE_NOT_READY, mHost.service.getMode());
        assertFalse(mHost.service.initEncoder(Host.CALLER, Host.JOB_ID, "file:///a.3gp", 0, 1000, 0,
                VideoEditService.UNCHANGED_FORMAT, "x.3gp"));
        assertNull(mHost.service.getMediaProperties(EngineTest.clip("sample.3gp").getPath()));
    }

    @Test
    public void theHistoryAnswersForTheJobsRunAndOutlivesTheService() throws Exception {
        listen();
        clip("sample.3gp");
        VideoEditServiceImp service = mHost.createService();
        // Lets the new service finish its setup before it is given jobs.
        runUntilIdle();
        // Null and the empty string are each refused for the caller, the job id and the clip URI.
        String[] bad = {null, ""};
        for (String value : bad) {
            assertFalse(service.initEncoder(value, Host.JOB_ID, uri(), 0, 1000, 0, VideoEditService.UNCHANGED_FORMAT, "o.3gp"));
            assertFalse(service.initEncoder(Host.CALLER, value, uri(), 0, 1000, 0, VideoEditService.UNCHANGED_FORMAT, "o.3gp"));
            assertFalse(service.initEncoder(Host.CALLER, Host.JOB_ID, value, 0, 1000, 0, VideoEditService.UNCHANGED_FORMAT, "o.3gp"));
        }
        // Also refused: a clip file that does not exist, no output name, a negative start, an end
        // equal to the start, a negative sixth argument and no output format.
        assertFalse(service.initEncoder(Host.CALLER, Host.JOB_ID, "file:///no/such.3gp", 0, 1000, 0, VideoEditService.UNCHANGED_FORMAT, "o.3gp"));
        assertFalse(service.initEncoder(Host.CALLER, Host.JOB_ID, uri(), 0, 1000, 0, VideoEditService.UNCHANGED_FORMAT, null));
        assertFalse(service.initEncoder(Host.CALLER, Host.JOB_ID, uri(), -1, 1000, 0, VideoEditService.UNCHANGED_FORMAT, "o.3gp"));
        assertFalse(service.initEncoder(Host.CALLER, Host.JOB_ID, uri(), 1000, 1000, 0, VideoEditService.UNCHANGED_FORMAT, "o.3gp"));
        assertFalse(service.initEncoder(Host.CALLER, Host.JOB_ID, uri(), 0, 1000, -1, VideoEditService.UNCHANGED_FORMAT, "o.3gp"));
        assertFalse(service.initEncoder(Host.CALLER, Host.JOB_ID, uri(), 0, 1000, 0, null, "o.3gp"));
        // None of the refused calls left a job behind.
        assertEquals(VideoEditService.JOB_PROGRESS_STATE_DOESNT_EXISTS, service.getJobState(Host.CALLER, Host.JOB_ID, uri()));

        assertTrue(service.initEncoder(Host.CALLER, Host.JOB_ID, uri(), 0, 1000, 0, VideoEditService.UNCHANGED_FORMAT, "o.3gp"));
        assertTrue(service.getJobState(Host.CALLER, Host.JOB_ID, uri()) != VideoEditService.JOB_PROGRESS_STATE_DOESNT_EXISTS);
        mHost.runUntil(() -> service.getMode() == VideoEditService.MODE_INITIATED, 100);
        service.startEncoding();
        mHost.runUntil(() -> service.getMode() == VideoEditService.MODE_ENCODING, 100);
        // Removing a job that is encoding does not stop it: the service stays busy with it and
        // still records it as done.
        service.removeJob(Host.CALLER, Host.JOB_ID, uri());
        assertTrue(service.isBusyWithThisJob(Host.CALLER, Host.JOB_ID, uri()));
        runUntilIdle();
        assertFalse(service.isBusyWithThisJob(Host.CALLER, Host.JOB_ID, uri()));
        assertEquals(VideoEditService.JOB_PROGRESS_STATE_DONE, service.getJobState(Host.CALLER, Host.JOB_ID, uri()));
        Uri video = service.getJobResultVideo(Host.CALLER, Host.JOB_ID, uri());
        assertEquals("content://media/external/video/media/1", video.toString());
        // Media removed while the service is idle leaves the stored output alone.
        mHost.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(mTemp.getRoot())));
        mHost.run(5);
        // o.3gp was written beside the clip in the unmounted folder, and it survives.
        assertTrue(new File(mTemp.getRoot(), "o.3gp").exists());

        // A new service instance after destroy still answers from the history, so the history is
        // kept outside the service object.
        mHost.serviceController.destroy();
        VideoEditServiceImp again = Robolectric.buildService(VideoEditServiceImp.class).create().get();
        assertEquals(VideoEditService.JOB_PROGRESS_STATE_DONE, again.getJobState(Host.CALLER, Host.JOB_ID, uri()));
        assertEquals(video, again.getJobResultVideo(Host.CALLER, Host.JOB_ID, uri()));
        // Removing the job on the new instance clears its stored result.
        again.removeJob(Host.CALLER, Host.JOB_ID, uri());
        assertNull(again.getJobResultVideo(Host.CALLER, Host.JOB_ID, uri()));
    }
}
