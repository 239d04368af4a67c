package com.sonyericsson.videoedit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.VideoView;

import com.drataza.mediaartist.MediaProperties;
import com.sonyericsson.videoedit.service.VideoEditServiceImp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part, as Android and a calling app play it on a device, for the launcher and the
 * tests: the service built and bound, the activity started with the caller's intent, the display's
 * frames and the media player's part. Nothing of the app is replaced.
 */
public final class Host {

    /** The calling app's package. */
    public static final String CALLER = "com.example.caller";
    public static final String JOB_ID = "job-1";
    public static final String EXTRA_JOB_ID = "com.sonyericsson.videoedit.VIDEO_EDIT_JOB_ID";
    public static final String EXTRA_AUTOTRIM = "com.sonyericsson.videoedit.VIDEO_AUTOTRIM";
    public static final String EXTRA_FINISH_IF_H263 = "com.sonyericsson.videoedit.FINISH_IF_H263";
    public static final String EXTRA_FILE_ENDING = "com.sonyericsson.videoedit.VIDEO_CONTAINER_FORMAT";
    public static final String EXTRA_STATE = "com.sonyericsson.videoedit.VIDEO_EDIT_STATE";

    public final Application app = RuntimeEnvironment.getApplication();
    public ServiceController<VideoEditServiceImp> serviceController;
    public VideoEditServiceImp service;
    public ActivityController<VideoEditActivity> controller;
    public VideoEditActivity activity;
    /** The last frame the display drew. */
    public Bitmap screen;

    /** Creates the service as the system does on the first bind, and hands its binder to bindService. */
    public VideoEditServiceImp createService() {
        serviceController = Robolectric.buildService(VideoEditServiceImp.class).create();
        service = serviceController.get();
        ComponentName component = new ComponentName(app, VideoEditServiceImp.class);
        shadowOf(app).setComponentNameAndServiceForBindService(component,
                service.onBind(new Intent().setComponent(component)));
        return service;
    }

    /** The intent a calling app sends for the clip. */
    public static Intent intent(String action, File clip) {
        return new Intent(action).setData(Uri.fromFile(clip)).putExtra(EXTRA_JOB_ID, JOB_ID);
    }

    /** The share intent for MMS with the given output size (0: none). */
    public static Intent shareIntent(File clip, int outputSize) {
        Intent intent = intent(Constants.INTENT_SHARE, clip)
                .putExtra(VideoEditActivity.EXTRA_VIDEO_OUTPUT_FORMAT, "com.sonyericsson.videoedit.OUTPUT_FORMAT_MMS");
        return outputSize > 0 ? intent.putExtra(VideoEditActivity.EXTRA_VIDEO_OUTPUT_SIZE, outputSize) : intent;
    }

    /** Starts the activity as the system does for the caller's intent, up to resumed and visible. */
    public VideoEditActivity start(Intent intent, Bundle savedState) {
        controller = Robolectric.buildActivity(VideoEditActivity.class, intent);
        activity = controller.get();
        shadowOf(activity).setCallingPackage(CALLER);
        controller.create(savedState).start();
        if (savedState != null) {
            controller.restoreInstanceState(savedState);
        }
        controller.postCreate(savedState).resume().visible();
        return activity;
    }

    /** One display frame: 20 ms pass on the main looper, then the window is drawn. */
    public void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        if (!activity.isFinishing()) {
            activity.getWindow().getDecorView().draw(new Canvas(screen()));
        }
        try {
            // The app's and the engine's own threads run in real time.
            Thread.sleep(4);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private Bitmap screen() {
        android.view.View decor = activity.getWindow().getDecorView();
        if (screen == null || screen.getWidth() != decor.getWidth() || screen.getHeight() != decor.getHeight()) {
            screen = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                    Bitmap.Config.ARGB_8888);
        }
        return screen;
    }

    /** Runs frames until the condition holds or the activity finishes; false after maxFrames. */
    public boolean runUntil(BooleanSupplier condition, int maxFrames) {
        for (int i = 0; i < maxFrames; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            frame();
        }
        return condition.getAsBoolean();
    }

    public void run(int frames) {
        runUntil(() -> false, frames);
    }

    public VideoView videoView() {
        return (VideoView) activity.findViewById(R.id.my_video);
    }

    /**
     * The media player's part: after the screen's first draw, once the activity gave the video view
     * its URI, the player has opened the file, knows its duration and calls the prepared listener.
     */
    public boolean prepare() {
        frame();
        if (!runUntil(() -> activity.isFinishing()
                || (videoView() != null && shadowOf(videoView()).getVideoURIString() != null), 400)
                || activity.isFinishing()) {
            return false;
        }
        String path = Uri.parse(shadowOf(videoView()).getVideoURIString()).getPath();
        shadowOf(videoView()).setDuration(MediaProperties.get(path).duration);
        shadowOf(videoView()).getOnPreparedListener().onPrepared(new MediaPlayer());
        return true;
    }

    /** Prepares the player and runs until the thumbnail is drawn or the activity finishes. */
    public boolean showEditor() {
        return prepare() && runUntil(() -> activity.isFinishing() || activity.mLastThumbnailPosition >= 0, 400)
                && !activity.isFinishing();
    }

    /** Where the activity stands: showing, or finished with its result. */
    public String state() {
        if (!activity.isFinishing()) {
            return "showing";
        }
        Intent result = shadowOf(activity).getResultIntent();
        return "finished: result " + shadowOf(activity).getResultCode()
                + (result == null ? "" : ", action " + result.getAction() + ", categories "
                + result.getCategories() + ", data " + result.getData());
    }
}
