/*
 * Runs the media engine's Java side the way the service uses it. Each test gets a service from a
 * fresh Host in setUp, waits for it to leave mode 0, and keeps the app's files directory, which is
 * then passed to every engine init and to Thumbnail.load. Engine events reach the listeners
 * through the main looper and are recorded as strings in mEvents, which awaitEvent polls while
 * idling that looper. The BasicEdit tests follow the call order init, parameters, start, stop,
 * release, and check that calls outside that order throw; the thumbnail test does the same for
 * open, getPixels and close.
 */
package com.drataza.mediaartist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sonyericsson.videoedit.Host;
import com.sonyericsson.videoedit.common.Utils;
import com.sonyericsson.videoedit.service.VideoEditServiceImp;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The engine's Java side, with the stand-in libraries that the service installs and loads. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    /**
     * JUnit builds a new instance for each test, so every test gets its own Host and with it its
     * own service and media store.
     */
    private final Host mHost = new Host();
    private VideoEditServiceImp mService;
    /**
     * Read only after the service has been created, so it holds the files directory of the
     * application the service runs in.
     */
    private String mFilesDir;
    /**
     * Entries are added in arrival order while the main looper is idled on the test thread, and
     * tests read the first, second-to-last and last entries, so the order matters.
     */
    private final List<String> mEvents = new ArrayList<String>();

    /**
     * The path is resolved against the working directory, so the tests must run from the module
     * root; EditorTest copies its clips from here as well.
     */
    public static File clip(String name) {
        return new File("src/test/resources/clips/" + name).getAbsoluteFile();
    }

    @Before
    public void loadTheEngineAsTheServiceDoes() throws Exception {
        mService = mHost.createService();
        // Polls up to 250 times at 20 ms, about five seconds, and stops early once the mode
        // changes; if it never changes, setUp still returns and the first test's MODE_IDLE
        // assertion fails instead.
        for (int i = 0; i < 250 && mService.getMode() == 0; i++) {
            Thread.sleep(20);
        }
        mFilesDir = mHost.app.getFilesDir().toString();
    }

    @Test
    public void theServiceLoadsTheEngineWhichReadsEachClip() throws Exception {
        assertEquals(VideoEditServiceImp.MODE_IDLE, mService.getMode());
        MediaProperties.Properties p = mService.getMediaProperties(clip("sample.3gp").getPath());
        assertEquals(0, p.fileType);
        assertEquals(176, p.width);
        assertEquals(144, p.height);
        assertEquals(4000, p.duration);
        assertEquals(4000, p.videoDuration);
        assertEquals(10f, p.averageFrameRate, 0.01f);
        assertEquals(1, p.videoFormat);
        assertEquals(2, p.audioFormat);
        assertEquals(8000, p.audioSamplingFrequency);
        p = mService.getMediaProperties(clip("sample.mp4").getPath());
        assertEquals(1, p.fileType);
        assertEquals(320, p.width);
        assertEquals(240, p.height);
        assertEquals(4000, p.duration);
        assertEquals(3, p.videoFormat);
        assertEquals(22050, p.audioSamplingFrequency);
        // A file that exists but holds no media and a path that doesn't exist both give null from
        // the service, while the static reader rejects a null path with an exception.
        assertNull(mService.getMediaProperties(new File("pom.xml").getAbsolutePath()));
        assertNull(mService.getMediaProperties("/no/such.3gp"));
        assertThrows(IllegalArgumentException.class, () -> MediaProperties.get(null));
    }

    private BasicEdit listenedEngine() {
        BasicEdit engine = new BasicEdit();
        // Each listener records a prefix ("complete", "error" or "progress") followed by its
        // values, and awaitEvent matches on that prefix.
        engine.setOnCompletionListener(task -> mEvents.add("complete " + task));
        engine.setOnErrorListener((task, error) -> mEvents.add("error " + task + " " + error));
        engine.setOnProgressUpdateListener((task, progress) -> mEvents.add("progress " + progress));
        return engine;
    }

    /** Lets the main looper deliver the engine's events until one that starts with end. */
    private void awaitEvent(String end) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds; each round idles the main looper so that
        // events posted to it are delivered on this thread. On timeout the loop just ends, and the
        // assertions that follow fail.
        for (int i = 0; i < 500 && mEvents.stream().noneMatch(e -> e.startsWith(end)); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void anEngineSetUpAsTheServiceDoesWritesTheCutWithProgress() throws Exception {
        BasicEdit engine = listenedEngine();
        File out = new File(mTemp.getRoot(), "out.3gp");
        engine.init(clip("keys.3gp").getPath(), out.getPath(), mFilesDir);
        engine.setOutputParams(new BasicEdit.OutputParams());
        BasicEdit.EncodingParams params = new BasicEdit.EncodingParams();
        params.beginCutTime = 1500;
        params.endCutTime = 2800;
        engine.setEncodingParams(params);
        assertEquals(2800, engine.getEncodingParams().endCutTime);
        engine.startEncoding();
        awaitEvent("complete");

        // The clip has a key frame each second: the cut starts at the one at 1000 ms.
        MediaProperties.Properties p = MediaProperties.get(out.getPath());
        // The expected 1800 ms is 2800 − 1000, with 100 ms of slack either way.
        assertEquals(1800, p.duration, 100);
        assertEquals(0, p.fileType);
        assertEquals(1, p.videoFormat);
        assertEquals(2, p.audioFormat);
        // Progress must open at 0, pass through at least one value from 10 to 99, and reach 100
        // just before the completion event, which must be recorded last.
        assertEquals("progress 0", mEvents.get(0));
        assertTrue(mEvents.stream().anyMatch(e -> e.matches("progress [1-9][0-9]")));
        assertEquals("progress 100", mEvents.get(mEvents.size() - 2));
        assertEquals("complete " + BasicEdit.TASK_ENCODING, mEvents.get(mEvents.size() - 1));
        // stopEncoding is accepted after completion, and release leaves the engine ready for
        // another init.
        engine.stopEncoding();
        engine.release();
        // The service reuses its engine for the next job.
        engine.init(clip("sample.mp4").getPath(), out.getPath(), mFilesDir);
        engine.release();
    }

    @Test
    public void anEngineRefusesCallsOutOfOrder() throws Exception {
        BasicEdit engine = listenedEngine();
        // Before init, each of these calls throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> engine.setOutputParams(new BasicEdit.OutputParams()));
        assertThrows(IllegalStateException.class, engine::startEncoding);
        assertThrows(IllegalStateException.class, () -> engine.startEncodingForSize(300000));
        assertThrows(IllegalStateException.class, engine::release);
        // A missing input fails init with FileNotFoundException, and the engine can still be
        // initialised on the next line.
        assertThrows(FileNotFoundException.class, () -> engine.init("/no/such.3gp", "/tmp/o", mFilesDir));
        engine.init(clip("sample.3gp").getPath(), new File(mTemp.getRoot(), "out.3gp").getPath(), mFilesDir);
        assertThrows(IllegalArgumentException.class, () -> engine.setEncodingParams(null));
        engine.release();
        // After release, reading the parameters is refused just as it is before init.
        assertThrows(IllegalStateException.class, engine::getEncodingParams);
    }

    @Test
    public void encodingForASizeCutsAtThirtySecondsAndKnowsItsFrameSizes() throws Exception {
        BasicEdit engine = listenedEngine();
        File out = new File(mTemp.getRoot(), "out.3gp");
        engine.init(clip("long.3gp").getPath(), out.getPath(), mFilesDir);
        // For long.3gp, a 300000-byte target makes the engine set the end cut at 30000 ms, and the
        // reported fileSize stays 0.
        engine.startEncodingForSize(300000);
        BasicEdit.EncodingParams params = engine.getEncodingParams();
        assertEquals(30000, params.endCutTime);
        assertEquals(0, params.fileSize);
        engine.stopEncoding();
        engine.release();

        engine.init(clip("sample.3gp").getPath(), out.getPath(), mFilesDir);
        // With the completion listener removed, no "complete" event is recorded, even after
        // stopEncoding and a further looper idle.
        engine.setOnCompletionListener(null);
        engine.startEncodingForSize(300000);
        // For the 4000 ms sample.3gp, the same target leaves endCutTime at 0, unlike the 30000 set
        // for long.3gp.
        assertEquals(0, engine.getEncodingParams().endCutTime);
        awaitEvent("progress 100");
        engine.stopEncoding();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mEvents.stream().noneMatch(e -> e.startsWith("complete")));
        engine.release();

        engine.init(clip("odd.mp4").getPath(), out.getPath(), mFilesDir);
        // odd.mp4 is refused for size-based encoding, and the engine must still be released
        // afterwards.
        assertThrows(IllegalArgumentException.class, () -> engine.startEncodingForSize(300000));
        engine.release();
    }

    @Test
    public void thumbnailPixelsFollowThePositionAndItReopensForANewSize() throws Exception {
        // The thumbnail library is installed into the app's files directory and loaded from there
        // before any Thumbnail is created.
        Utils.install(mHost.app, "libthumbnail_jni.so");
        Thumbnail.load(mFilesDir);
        Thumbnail thumbnail = new Thumbnail();
        // A missing file gives FileNotFoundException and a file that holds no media gives
        // RuntimeException; opening again while a clip is open gives IllegalStateException.
        assertThrows(FileNotFoundException.class, () -> thumbnail.open("/no/such.3gp"));
        assertThrows(RuntimeException.class, () -> thumbnail.open(new File("pom.xml").getAbsolutePath()));
        thumbnail.open(clip("sample.3gp").getPath());
        assertThrows(IllegalStateException.class, () -> thumbnail.open(clip("sample.3gp").getPath()));

        int[] start = new int[16];
        int[] later = new int[16];
        // getPixels returns the position it was asked for and fills a width × height buffer: 4 × 4
        // = 16 ints, or 2 × 2 = 4 shorts in the short[] form. Frames at 0 and 3000 ms must differ.
        assertEquals(0, thumbnail.getPixels(start, 4, 4, 0));
        assertEquals(3000, thumbnail.getPixels(later, 4, 4, 3000));
        assertFalse(Arrays.equals(start, later));
        short[] small = new short[4];
        assertEquals(3000, thumbnail.getPixels(small, 2, 2, 3000));
        assertNotEquals(0, small[3]);
        assertThrows(IllegalArgumentException.class, () -> thumbnail.getPixels(start, 4, 4, -1));

        // After close, a second close and any getPixels call are both refused.
        thumbnail.close();
        assertThrows(IllegalStateException.class, thumbnail::close);
        assertThrows(IllegalStateException.class, () -> thumbnail.getPixels(start, 4, 4, 0));
    }
}
