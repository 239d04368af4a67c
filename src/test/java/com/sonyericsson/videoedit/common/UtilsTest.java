/*
 * Checks the static helpers of Utils against fixed inputs, each test pinning a normal case and the
 * edge values where the helper gives up. The helpers cover hh:mm:ss durations, durations derived
 * from sizes, trim lengths, output file names, path parts, and video info read from a URI.
 */
package com.sonyericsson.videoedit.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void formatsDurationsAndDropsWhatDoesNotFit() {
        // 3723999 ms is 3723 whole seconds, that is 1 h 2 min 3 s; the leftover 999 ms are
        // dropped, not rounded.
        assertEquals("01:02:03", Utils.formatDuration(3723999));
        // Negative times and 100 hours or more, which would need three hour digits, both give
        // zeros; one millisecond less still fits.
        assertEquals("00:00:00", Utils.formatDuration(-5));
        assertEquals("00:00:00", Utils.formatDuration(100 * 3600 * 1000));
        assertEquals("99:59:59", Utils.formatDuration(100 * 3600 * 1000 - 1));
    }

    @Test
    public void sizeGivesTheDurationThatFitsIt() {
        assertEquals(31496, Utils.videoDuration(64000, 12200, 300000));
        // A negative second value or a zero first value gives 0.
        assertEquals(0, Utils.videoDuration(64000, -1, 300000));
        assertEquals(0, Utils.videoDuration(0, 12200, 300000));
        // getMaxTrimDuration(size) equals videoDuration with 70400 and 13420 as its first two
        // values, and a size of 0 gives 0.
        assertEquals(Utils.videoDuration(70400, 13420, 20000), Utils.getMaxTrimDuration(20000));
        assertEquals(0, Utils.getMaxTrimDuration(0));
    }

    @Test
    public void trimMustBeLongerThanTheMinimum() {
        // From a first value of 1000, 1250 is refused and 1251 accepted, so the span must exceed
        // 250; a second value below the first is refused.
        assertFalse(Utils.checkTrimSize(1000, 1250));
        assertTrue(Utils.checkTrimSize(1000, 1251));
        assertFalse(Utils.checkTrimSize(5000, 1000));
    }

    @Test
    public void outputNameTakesPrefixDateAndEnding() {
        // File type 1 gives .mp4 and a name of prefix, eight digits and six digits joined by
        // underscores; types 0 and 7 give .3gp, and a null path or prefix gives null.
        assertTrue(Utils.generateOutputFileName("/a/b.3gp", "video", 1).matches("video_\\d{8}_\\d{6}\\.mp4"));
        assertTrue(Utils.generateOutputFileName("/a/b.mp4", "video", 0).endsWith(".3gp"));
        assertTrue(Utils.generateOutputFileName("/a/b.mp4", "video", 7).endsWith(".3gp"));
        assertNull(Utils.generateOutputFileName(null, "video", 1));
        assertNull(Utils.generateOutputFileName("/a/b.mp4", null, 1));
    }

    @Test
    public void namesAndFoldersComeFromThePath() {
        // Only the folders and the last extension are removed; a name without a dot gives the
        // empty string.
        assertEquals("clip.take1", Utils.extractFileName("/sdcard/clip.take1.mp4"));
        assertEquals("", Utils.extractFileName("/sdcard/clip"));
        // The folder keeps its trailing slash, and a missing file or a null path is not valid.
        assertEquals("/sdcard/DCIM/", Utils.getDirFromPath("/sdcard/DCIM/a.mp4"));
        assertNull(Utils.getDirFromPath(null));
        assertFalse(Utils.validPath("/no/such/file"));
        assertFalse(Utils.validPath(null));
    }

    @Test
    public void fileUriGivesItsPathAndOtherSchemesNone() {
        VideoInfo file = Utils.getVideoInfoFromUri(RuntimeEnvironment.getApplication().getContentResolver(),
                Uri.parse("file:///sdcard/a.mp4"));
        // A file URI yields its path with no date taken; other schemes and a null URI give info
        // with a null path.
        assertEquals("/sdcard/a.mp4", file.getPath());
        assertEquals(0, file.getDateTaken());
        assertNull(Utils.getVideoInfoFromUri(null, Uri.parse("http://host/a.mp4")).getPath());
        assertNull(Utils.getVideoInfoFromUri(null, null).getPath());
        // A content URI outside the media store is not looked up.
        assertNull(Utils.getVideoInfoFromUri(null, Uri.parse("content://other/video/1")).getPath());
    }
}
