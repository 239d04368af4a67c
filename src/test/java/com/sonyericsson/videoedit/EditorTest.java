/*
 * Drives VideoEditActivity from start to finish through Host. A test creates the service, starts
 * the activity with a calling app's intent for a copy of a sample clip, and lets Host act as the
 * media player and the display, running 20 ms frames. It then works the trim bar, the video view,
 * dialogs and buttons with touches and clicks. Results are read from the TrimBar's points, the
 * activity's thumbnail fields and views, or the finished activity's result code and intent through
 * assertFinished. Several tests start the activity more than once on one Host; each start replaces
 * Host's activity and controller, so the helpers always act on the newest one.
 */
package com.sonyericsson.videoedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.drm.DrmManagerClient;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.drataza.mediaartist.EngineTest;
import com.sonyericsson.videoedit.common.Utils;
import com.sonyericsson.videoedit.ui.TrimBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.nio.file.Files;

/** The editor's jobs, with the activity started as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    /**
     * view, text, bar and assertFinished all read this Host's current activity.
     */
    private final Host mHost = new Host();

    /** The sample clip, copied where the output may be written beside it. */
    File clip(String name) throws Exception {
        File copy = new File(mTemp.getRoot(), name);
        // The copy is made only the first time a name is asked for in a test, so later calls and
        // the intents built from them refer to the same file.
        if (!copy.exists()) {
            Files.copy(EngineTest.clip(name).toPath(), copy.toPath());
        }
        return copy;
    }

    VideoEditActivity open(Intent intent) {
        // The service is created and its binder registered before the activity starts, so the
        // activity's bind can reach it. If showEditor fails, Host.state() becomes the assertion
        // message and shows how the activity ended.
        mHost.createService();
        mHost.start(intent, null);
        assertTrue(mHost.state(), mHost.showEditor());
        return mHost.activity;
    }

    Host hostOf() {
        return mHost;
    }

    View view(int id) {
        return mHost.activity.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    TrimBar bar() {
        return mHost.activity.mTrimBar;
    }

    /** The time at a slider's inner edge, as the bar converts it: in slider's right, out slider's left. */
    int timeAt(int x) {
        // Removes the in slider's width, the in-point button's width and the 2 px gap checked in
        // editOpensTheEditorOnTheClip, then scales pixels to milliseconds by 4000 / bar width,
        // since the sample clip lasts 4000 ms. For example, with a 30 px slider, a 40 px button
        // and a 400 px bar, x = 122 gives (122 − 30 − 40 − 2) × 10 = 500 ms; the int cast
        // truncates.
        return (int) ((x - view(R.id.progress_in_point_slider).getWidth() - view(R.id.in_point).getWidth() - 2)
                * (4000f / bar().getProgressBarWidth()));
    }

    void assertFinished(int result, String action, String category) {
        // The activity's state string is the message, so a failure shows whether the activity is
        // still showing or how it finished.
        assertTrue(mHost.state(), mHost.activity.isFinishing());
        Intent data = shadowOf(mHost.activity).getResultIntent();
        assertEquals(result, shadowOf(mHost.activity).getResultCode());
        assertEquals(action, data.getAction());
        // A null category skips the category check, for results that carry none.
        if (category != null) {
            assertTrue(data.getCategories().contains(category));
        }
        assertEquals(mHost.caller, data.getStringExtra("packagename"));
        // Every result must echo the caller's package and the job id from the intent that started
        // the activity.
        assertEquals(mHost.activity.getIntent().getStringExtra(Host.EXTRA_JOB_ID), data.getStringExtra("job_id"));
    }

    @Test
    public void editOpensTheEditorOnTheClip() throws Exception {
        open(Host.intent(Constants.INTENT_EDIT, clip("sample.3gp")));
        // The 4000 ms clip opens fully selected, with each slider 2 px inside its button and the
        // first thumbnail taken at position 0.
        assertEquals(4000, bar().getOutPointMax());
        assertEquals(0, bar().getInPoint());
        assertEquals(4000, bar().getOutPoint());
        assertEquals(view(R.id.in_point).getRight() + 2, view(R.id.progress_in_point_slider).getLeft());
        assertEquals(view(R.id.out_point).getLeft() - 2, view(R.id.progress_out_point_slider).getRight());
        assertEquals("00:00:04", text(R.id.trim_duration_text));
        assertEquals(0, mHost.activity.mLastThumbnailPosition);
        assertEquals(View.VISIBLE, view(R.id.picview).getVisibility());
        // The clip's first frame has a red bar near its top left corner, as FFmpeg decodes it.
        Bitmap thumbnail = mHost.activity.mBitmap;
        // Samples the same relative spot, 27/176 across and 5/144 down of the 176 × 144 clip, so
        // the check holds at whatever size the bitmap is scaled to.
        int red = thumbnail.getPixel(thumbnail.getWidth() * 27 / 176, thumbnail.getHeight() * 5 / 144);
        assertEquals(0xFF, Color.alpha(red));
        assertTrue(Integer.toHexString(red), Color.red(red) > 0xC0 && Color.green(red) < 0x40 && Color.blue(red) < 0x40);
        assertEquals("Save", text(R.id.button_save_trim));
        // Save stays disabled until the selection changes.
        assertFalse(view(R.id.button_save_trim).isEnabled());
    }

    @Test
    public void draggingTheSlidersTrimsTheClip() throws Exception {
        open(Host.intent(Constants.INTENT_EDIT, clip("sample.3gp")));
        View in = view(R.id.progress_in_point_slider);
        View out = view(R.id.progress_out_point_slider);
        // Copied so the check after the drag compares against the first frame, whatever the
        // activity later does with mBitmap.
        Bitmap start = mHost.activity.mBitmap.copy(Bitmap.Config.ARGB_8888, false);
        mHost.drag(in, 60);
        // The in point must equal the time at the slider's right edge, and a 60 px drag is
        // expected to move it past 1000 ms.
        assertEquals(timeAt(in.getRight()), bar().getInPoint());
        assertTrue(bar().getInPoint() > 1000);
        assertEquals(View.VISIBLE, view(R.id.in_point_time).getVisibility());
        assertEquals(Utils.formatDuration(bar().getInPoint()), text(R.id.in_point_time_text));
        // The thumbnail is refreshed some frames after the drag, so 30 frames run before checking
        // that it shows the in point and differs from the first frame.
        mHost.run(30);
        assertEquals(bar().getInPoint(), mHost.activity.mLastThumbnailPosition);
        assertFalse(start.sameAs(mHost.activity.mBitmap));
        assertEquals(0xFF, Color.alpha(mHost.activity.mBitmap.getPixel(0, 0)));
        assertEquals("00:00:03", text(R.id.trim_duration_text));
        assertTrue(view(R.id.button_save_trim).isEnabled());

        // The out slider, dragged by its time label past the in slider, stops at it.
        mHost.drag(out, -40);
        mHost.drag(view(R.id.out_point_time), -200);
        assertEquals(in.getRight(), out.getLeft());
        assertEquals(bar().getInPoint(), bar().getOutPoint());
        // An empty selection, with in equal to out, disables Save again.
        assertFalse(view(R.id.button_save_trim).isEnabled());
        mHost.run(30);
        // The thumbnail follows the slider moved last, which here is the out slider.
        assertEquals(bar().getOutPoint(), mHost.activity.mLastThumbnailPosition);
    }

    @Test
    public void tappingTheVideoPlaysTheSelectionAndPausesAtItsEnd() throws Exception {
        open(Host.intent(Constants.INTENT_EDIT, clip("sample.3gp")));
        // Pulling the out slider 60 px left puts the out point inside the clip, so playback must
        // stop there and not at the clip's end.
        mHost.drag(view(R.id.progress_out_point_slider), -60);
        int outPoint = bar().getOutPoint();
        mHost.tap(view(R.id.my_video));
        assertTrue(mHost.videoView().isPlaying());
        assertEquals(View.INVISIBLE, view(R.id.picview).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.playview).getVisibility());
        mHost.run(40);
        assertEquals(View.VISIBLE, view(R.id.indicator_time).getVisibility());
        int progress = bar().getVideoCurrentPosition();
        // Host.frame moves a playing video on by 20 ms per frame, so after 40 frames the position
        // lies between 0 and the out point.
        assertTrue(progress > 0 && progress < outPoint);
        assertEquals(Utils.formatDuration(progress), text(R.id.indicator_time_text));

        // 200 frames at 20 ms each cover the full 4000 ms clip, which is enough to reach any out
        // point; the position must stop exactly at outPoint.
        mHost.runUntil(() -> !mHost.videoView().isPlaying(), 200);
        assertEquals(outPoint, mHost.videoView().getCurrentPosition());
        assertEquals(View.VISIBLE, view(R.id.playview).getVisibility());

        // Played again, a second tap pauses, and the thumbnail is refreshed where it stopped.
        mHost.tap(view(R.id.my_video));
        // Ten frames of playback pass between the two taps, so the pause lands at a position the
        // thumbnail check can compare against.
        mHost.run(10);
        mHost.tap(view(R.id.my_video));
        assertFalse(mHost.videoView().isPlaying());
        mHost.run(30);
        assertEquals(bar().getVideoCurrentPosition(), mHost.activity.mLastThumbnailPosition);
    }

    @Test
    public void theIndicatorIsDraggedBetweenTheSlidersDuringPlayback() throws Exception {
        open(Host.intent(Constants.INTENT_EDIT, clip("sample.3gp")));
        mHost.drag(view(R.id.progress_in_point_slider), 40);
        mHost.tap(view(R.id.my_video));
        mHost.run(20);
        View indicator = view(R.id.indicator_time_text_bg);
        // Dragged 150 px left, the indicator is held at the in point, within 30 ms; dragged 80 px
        // right, it moves past the in point.
        mHost.drag(indicator, -150);
        assertEquals(bar().getInPoint(), bar().getVideoCurrentPosition(), 30);
        mHost.drag(indicator, 80);
        int position = bar().getVideoCurrentPosition();
        assertTrue(position > bar().getInPoint());
        // The snap buttons take the indicator's position as in or out point.
        mHost.tap(view(R.id.out_point));
        assertEquals(position, bar().getOutPoint());
        mHost.tap(view(R.id.my_video));
        // Playback resumes for 15 frames, about 300 ms, before the in-point button takes the
        // indicator's new position.
        mHost.run(15);
        mHost.tap(view(R.id.in_point));
        assertTrue(bar().getInPoint() > 0);
        assertEquals(bar().getVideoCurrentPosition(), bar().getInPoint());
    }

    @Test
    public void shareForMmsLimitsTheSelectionToWhatFitsTheSize() throws Exception {
        open(Host.shareIntent(clip("sample.mp4"), 20000));
        int max = Utils.getMaxTrimDuration(20000);
        assertEquals("Trim", text(R.id.button_save_trim));
        // For a 20000-byte MMS share, the selection animates; ANIMATION_DURATION / 20 frames at 20
        // ms each, plus 20 spare frames, let it settle with the out point at
        // getMaxTrimDuration(20000).
        mHost.run(VideoEditActivity.ANIMATION_DURATION / 20 + 20);
        assertEquals(max, bar().getOutPoint());
        assertTrue(view(R.id.button_save_trim).isEnabled());
        assertEquals(View.INVISIBLE, view(R.id.mms_length_exceeded).getVisibility());

        mHost.drag(view(R.id.progress_out_point_slider), 80);
        View out = view(R.id.progress_out_point_slider);
        int[] at = new int[2];
        out.getLocationOnScreen(at);
        // Reads the screen pixel 4 px left of the out slider's vertical centre, which must take
        // the colour checked here once the selection exceeds what fits.
        assertEquals(0xFFE03030, mHost.screen.getPixel(at[0] - 4, at[1] + out.getHeight() / 2));
        assertEquals(View.VISIBLE, view(R.id.mms_length_exceeded).getVisibility());
        // While the selection is over the limit, the duration text loses its ColorDrawable
        // background and Save is disabled; pulling the slider back restores both.
        assertFalse(view(R.id.trim_duration_text).getBackground() instanceof ColorDrawable);
        assertFalse(view(R.id.button_save_trim).isEnabled());

        mHost.drag(view(R.id.progress_out_point_slider), -80);
        assertEquals(View.INVISIBLE, view(R.id.mms_length_exceeded).getVisibility());
        assertTrue(view(R.id.trim_duration_text).getBackground() instanceof ColorDrawable);
        assertTrue(view(R.id.button_save_trim).isEnabled());
    }

    AlertDialog autoTrimDialog() {
        return mHost.activity.mAutoTrimDlg;
    }

    @Test
    public void autoTrimAsksForALongClipAndStartsAShortOneAtOnce() throws Exception {
        open(Host.shareIntent(clip("sample.mp4"), 20000).putExtra(Host.EXTRA_AUTOTRIM, true));
        // With auto-trim on, a clip too long for 20000 bytes first opens a dialog; the neutral
        // button closes it and leaves the editor with the out point at the size limit.
        assertTrue(autoTrimDialog().isShowing());
        mHost.click(autoTrimDialog().getButton(DialogInterface.BUTTON_NEUTRAL));
        mHost.run(VideoEditActivity.ANIMATION_DURATION / 20 + 20);
        assertFalse(autoTrimDialog().isShowing());
        assertEquals(Utils.getMaxTrimDuration(20000), bar().getOutPoint());

        // Taken through its lifecycle to destroy before the next start; the later starts below
        // simply replace the already finished activity.
        mHost.controller.pause().stop().destroy();
        mHost.start(Host.shareIntent(clip("sample.mp4"), 20000).putExtra(Host.EXTRA_AUTOTRIM, true), null);
        assertTrue(mHost.showEditor());
        mHost.click(autoTrimDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        // The negative button finishes at once as a user cancel, with no category.
        assertFinished(Activity.RESULT_CANCELED, Constants.INTENT_USER_CANCELED_ACTION, null);

        mHost.start(Host.shareIntent(clip("sample.mp4"), 20000).putExtra(Host.EXTRA_AUTOTRIM, true), null);
        assertTrue(mHost.showEditor());
        mHost.click(autoTrimDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        // The positive button starts a job on the service, so its mode is no longer 1; the
        // activity then finishes with RESULT_OK and the complete action, within 400 frames.
        assertTrue(mHost.service.getMode() != 1);
        mHost.runUntil(() -> mHost.activity.isFinishing(), 400);
        assertFinished(Activity.RESULT_OK, Constants.INTENT_COMPLETE_ACTION, null);

        // Within the default 300000 bytes, the job starts as soon as the clip is prepared.
        mHost.start(Host.shareIntent(clip("sample.mp4"), 0).putExtra(Host.EXTRA_AUTOTRIM, true), null);
        // prepare is used rather than showEditor, because the job may finish the activity before
        // any thumbnail is drawn.
        assertTrue(mHost.prepare());
        assertTrue(mHost.service.getMode() != 1);
        mHost.runUntil(() -> mHost.activity.isFinishing(), 400);
        assertFinished(Activity.RESULT_OK, Constants.INTENT_COMPLETE_ACTION, null);
    }

    @Test
    public void finishIfH263ReturnsAnH263ClipAsItIs() throws Exception {
        mHost.createService();
        File clip = clip("sample.3gp");
        mHost.start(Host.shareIntent(clip, 0).putExtra(Host.EXTRA_FINISH_IF_H263, true), null);
        // sample.3gp is returned at once with its own file URI as result data, without the editor
        // being shown; sample.mp4, below, opens the editor instead.
        mHost.run(20);
        assertFinished(Activity.RESULT_OK, Constants.INTENT_COMPLETE_ACTION, null);
        assertEquals(android.net.Uri.fromFile(clip), shadowOf(mHost.activity).getResultIntent().getData());

        mHost.start(Host.shareIntent(clip("sample.mp4"), 0).putExtra(Host.EXTRA_FINISH_IF_H263, true), null);
        assertTrue(mHost.showEditor());
        // A share without an output size takes 300000 bytes.
        mHost.back();
        assertEquals(300000, shadowOf(mHost.activity).getResultIntent().getBundleExtra(Host.EXTRA_STATE)
                .getInt("key_trim_output_size"));
    }

    @Test
    public void cancelAndBackFinishAndTheStateBundleRestoresTheTrim() throws Exception {
        File clip = clip("sample.3gp");
        open(Host.intent(Constants.INTENT_EDIT, clip));
        // Cancel finishes as a user cancel and returns the clip's file URI as a string under
        // origfileuri.
        mHost.click(view(R.id.button_cancel));
        assertFinished(Activity.RESULT_CANCELED, Constants.INTENT_USER_CANCELED_ACTION, null);
        assertEquals(android.net.Uri.fromFile(clip).toString(), shadowOf(mHost.activity).getResultIntent().getStringExtra("origfileuri"));

        mHost.start(Host.intent(Constants.INTENT_EDIT, clip), null);
        assertTrue(mHost.showEditor());
        mHost.drag(view(R.id.progress_in_point_slider), 50);
        mHost.drag(view(R.id.progress_out_point_slider), -50);
        int in = bar().getInPoint();
        int out = bar().getOutPoint();
        // Back after trimming returns the in point in the state bundle under key_trim_in_point.
        mHost.back();
        assertFinished(Activity.RESULT_CANCELED, Constants.INTENT_USER_CANCELED_ACTION, null);
        Bundle state = shadowOf(mHost.activity).getResultIntent().getBundleExtra(Host.EXTRA_STATE);
        assertEquals(in, state.getInt("key_trim_in_point"));

        // Given back in the starting intent, the bundle restores both points after a few frames.
        mHost.start(Host.intent(Constants.INTENT_EDIT, clip).putExtra(Host.EXTRA_STATE, state), null);
        assertTrue(mHost.showEditor());
        mHost.run(5);
        assertEquals(in, bar().getInPoint());
        assertEquals(out, bar().getOutPoint());

        // recreate saves instance state and restarts with the same intent, and the trim must
        // survive that too.
        mHost.recreate();
        assertTrue(mHost.showEditor());
        mHost.run(5);
        assertEquals(in, bar().getInPoint());
        assertEquals(out, bar().getOutPoint());
    }

    @Test
    public void aStateBundleOfAnotherClipIsNotRestored() throws Exception {
        open(Host.intent(Constants.INTENT_EDIT, clip("sample.3gp")));
        mHost.drag(view(R.id.progress_in_point_slider), 50);
        mHost.back();
        Bundle state = shadowOf(mHost.activity).getResultIntent().getBundleExtra(Host.EXTRA_STATE);

        mHost.start(Host.intent(Constants.INTENT_EDIT, clip("sample.mp4")).putExtra(Host.EXTRA_STATE, state), null);
        assertTrue(mHost.showEditor());
        // The bundle came from sample.3gp, so for sample.mp4 the in point stays 0, and the
        // thumbnail width follows the new clip's 320 px.
        assertEquals(0, bar().getInPoint());
        assertEquals(320, mHost.activity.mThumbnailWidth);
    }

    @Test
    public void badStartsFinishWithTheirError() throws Exception {
        mHost.createService();
        File clip = clip("sample.3gp");
        // Each of these finishes at once with the video-input error: no job id, no data URI, a
        // file that doesn't exist, and an output format other than the MMS one.
        Intent[] bad = {
            Host.intent(Constants.INTENT_EDIT, clip).putExtra(Host.EXTRA_JOB_ID, (String) null),
            Host.intent(Constants.INTENT_EDIT, clip).setData(null),
            Host.intent(Constants.INTENT_EDIT, new File(mTemp.getRoot(), "gone.3gp")),
            Host.shareIntent(clip, 0).putExtra(VideoEditActivity.EXTRA_VIDEO_OUTPUT_FORMAT, "other"),
        };
        for (Intent intent : bad) {
            mHost.start(intent, null);
            assertFinished(Activity.RESULT_CANCELED, Constants.INTENT_ERROR_ACTION, Constants.INTENT_ERROR_CATEGORY_VIDEO_INPUT);
        }
        // A start with no calling package gives the same error; the caller is set back afterwards
        // for the rest of the test.
        mHost.caller = null;
        mHost.start(Host.intent(Constants.INTENT_EDIT, clip), null);
        assertFinished(Activity.RESULT_CANCELED, Constants.INTENT_ERROR_ACTION, Constants.INTENT_ERROR_CATEGORY_VIDEO_INPUT);
        mHost.caller = Host.CALLER;

        mHost.start(Host.intent(Constants.INTENT_EDIT, clip), null);
        mHost.frame();
        // After one frame, the test waits for the activity to install the video view's error
        // listener, then calls it the way the player would on an unknown error; this must finish
        // the activity with the playback category.
        mHost.runUntil(() -> shadowOf(mHost.videoView()).getOnErrorListener() != null, 100);
        shadowOf(mHost.videoView()).getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertFinished(Activity.RESULT_CANCELED, Constants.INTENT_ERROR_ACTION,
                Constants.INTENT_ERROR_CATEGORY_MEDIAPLAYER_PLAYBACK);
    }

    /** The device's DRM agent, which takes OMA DRM content (.dcf) as protected. */
    @Implements(DrmManagerClient.class)
    public static class ShadowDrmAgent {
        @Implementation
        protected boolean canHandle(String path, String mimeType) {
            // Only canHandle is replaced, and it looks at the path's suffix alone, so any file
            // named .dcf counts as protected.
            return path.endsWith(".dcf");
        }
    }

    @Test
    @Config(shadows = ShadowDrmAgent.class)
    public void protectedMediaFinishesAsContentProtected() throws Exception {
        mHost.createService();
        File clip = clip("sample.3gp");
        File protectedClip = new File(clip.getParent(), "sample.dcf");
        Files.copy(clip.toPath(), protectedClip.toPath());
        // The .dcf copy finishes as content-protected, while the same bytes under the .3gp name
        // still open the editor.
        mHost.start(Host.intent(Constants.INTENT_EDIT, protectedClip), null);
        assertFinished(Activity.RESULT_CANCELED, Constants.INTENT_ERROR_ACTION,
                Constants.INTENT_ERROR_CATEGORY_CONTENT_PROTECTED);
        mHost.start(Host.intent(Constants.INTENT_EDIT, clip), null);
        assertTrue(mHost.showEditor());
    }

    @Test
    public void aServiceThatStaysNotReadyEndsTheStart() throws Exception {
        // The engine library can't be installed where a folder takes its name.
        new File(mHost.app.getFilesDir(), "libbasicedit_jni.so").mkdirs();
        mHost.createService();
        mHost.start(Host.intent(Constants.INTENT_EDIT, clip("sample.3gp")), null);
        // The service never leaves mode 0, and within 400 frames the activity gives up with the
        // internal-service error.
        mHost.runUntil(() -> mHost.activity.isFinishing(), 400);
        assertEquals(0, mHost.service.getMode());
        assertFinished(Activity.RESULT_CANCELED, Constants.INTENT_ERROR_ACTION,
                Constants.INTENT_ERROR_CATEGORY_INTERNAL_SERVICE);
    }
}
