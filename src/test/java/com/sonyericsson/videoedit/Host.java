package com.sonyericsson.videoedit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import com.drataza.mediaartist.MediaProperties;
import com.sonyericsson.videoedit.service.VideoEditServiceImp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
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
    /** The package of the app that starts the activity; null for none. */
    public String caller = CALLER;

    /**
     * The system's media store as a legacy app (target below 29) sees it: it takes the file path
     * in _data, which Robolectric's own media provider refuses, and answers each row's type.
     */
    public static class MediaStoreProvider extends ContentProvider {
        public final List<ContentValues> rows = new ArrayList<ContentValues>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(new ContentValues(values));
            return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
        }

        @Override
        public String getType(Uri uri) {
            int row = Integer.parseInt(uri.getLastPathSegment()) - 1;
            return row < rows.size() ? rows.get(row).getAsString(MediaStore.Video.VideoColumns.MIME_TYPE) : null;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * On a device a broadcast's content URI is resolved to its type before receivers' filters are
     * matched; Robolectric matches the intent's own type only, so this supplies the media store's.
     */
    private final BroadcastReceiver mTypeResolver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String type = context.getContentResolver().getType(intent.getData());
            if (type != null) {
                context.sendBroadcast(new Intent(intent).setDataAndType(intent.getData(), type));
            }
        }
    };

    public MediaStoreProvider mediaStore;

    /** Creates the service as the system does on the first bind, and hands its binder to bindService. */
    public VideoEditServiceImp createService() {
        mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        IntentFilter untyped = new IntentFilter(Constants.INTENT_COMPLETE_ACTION);
        untyped.addDataScheme("content");
        app.registerReceiver(mTypeResolver, untyped);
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
        shadowOf(activity).setCallingPackage(caller);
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
        VideoView video = videoView();
        if (video != null && video.isPlaying()) {
            // The player's part: a playing video moves on with the clock.
            video.seekTo(video.getCurrentPosition() + 20);
        }
        if (activity != null && !activity.isFinishing()) {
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
        View decor = activity.getWindow().getDecorView();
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

    /** A touch at the view's centre plus (dx, 0), in screen coordinates, as the window gets it. */
    public void touch(View view, int action, int dx) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action,
                at[0] + view.getWidth() / 2f + dx, at[1] + view.getHeight() / 2f, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
        frame();
    }

    /** A finger that presses the view, moves by dx in steps and lifts. */
    public void drag(View view, int dx) {
        touch(view, MotionEvent.ACTION_DOWN, 0);
        int[] start = new int[2];
        view.getLocationOnScreen(start);
        for (int step = 1; step <= 10; step++) {
            int[] now = new int[2];
            view.getLocationOnScreen(now);
            touch(view, MotionEvent.ACTION_MOVE, start[0] + dx * step / 10 - now[0]);
        }
        int[] now = new int[2];
        view.getLocationOnScreen(now);
        touch(view, MotionEvent.ACTION_UP, start[0] + dx - now[0]);
    }

    /** A click on a button or a dialog's button, then a frame for the UI to handle it. */
    public void click(View view) {
        view.performClick();
        frame();
    }

    /** A tap: the finger goes down and up on the view. */
    public void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 0);
        touch(view, MotionEvent.ACTION_UP, 0);
    }

    /** The back key, pressed and released. */
    public void back() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        frame();
    }

    /** Recreates the activity as the system does on a configuration change: same intent, saved state. */
    public VideoEditActivity recreate() {
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved).pause().stop().destroy();
        return start(activity.getIntent(), saved);
    }

    public VideoView videoView() {
        if (activity == null) {
            return null;
        }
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
