/*
 * Drives TrimBar, a view whose in and out sliders mark a trimmed range of a video, through
 * measure, layout and draw calls on an offscreen canvas. Times set in milliseconds become slider
 * pixel positions only when the bar is drawn, and only after an earlier draw has given it a width.
 * For that reason each test draws once before setting times and again afterwards. A listener
 * records each reported change as a text line, so the tests can count events, and the last test
 * reads back real pixels to check the playback fill.
 */
package com.sonyericsson.videoedit.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.sonyericsson.videoedit.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

@RunWith(RobolectricTestRunner.class)
public class TrimBarTest {

    private TrimBar mBar;
    private Canvas mCanvas;
    /**
     * Each listener call is stored as which and action joined by a space, matching the strings the
     * tests build from TrimBar's constants.
     */
    private final List<String> mEvents = new ArrayList<String>();

    /** A bar built from its layout, laid out 304 pixels wide and drawn once. */
    @Before
    public void drawABar() {
        mBar = new TrimBar(RuntimeEnvironment.getApplication());
        layOut();
        mCanvas = new Canvas(Bitmap.createBitmap(304, mBar.getMeasuredHeight(), Bitmap.Config.ARGB_8888));
        mBar.setListener((which, action) -> mEvents.add(which + " " + action));
    }

    private void layOut() {
        // Width is fixed at 304 pixels, while the height is left unspecified so the bar chooses
        // it, and the canvas is sized from that result.
        mBar.measure(View.MeasureSpec.makeMeasureSpec(304, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        mBar.layout(0, 0, 304, mBar.getMeasuredHeight());
    }

    private View view(int id) {
        return mBar.findViewById(id);
    }

    /** Where the progress bar starts: one slider width in from the bar's background. */
    private int barStart() {
        // The in slider rests at the in-point label's width plus 2, as the third test checks, so
        // the bar begins one slider width past that.
        return view(R.id.in_point).getWidth() + 2 + view(R.id.progress_in_point_slider).getWidth();
    }

    @Test
    public void theSetPointsMoveTheSlidersAndShowOnTheirLabels() {
        mBar.draw(mCanvas);
        mBar.setDuration(60000);
        mBar.setInPoint(15000);
        mBar.setOutPoint(42000);
        mBar.draw(mCanvas);

        TextView in = (TextView) view(R.id.in_point_time_text);
        assertEquals("00:00:15", in.getText().toString());
        assertEquals("00:00:42", ((TextView) view(R.id.out_point_time_text)).getText().toString());
        assertEquals(View.VISIBLE, in.getVisibility());
        assertEquals(View.VISIBLE, view(R.id.out_point_time).getVisibility());
        assertEquals(15000, mBar.getInPoint());
        assertEquals(42000, mBar.getOutPoint());
        // Milliseconds to pixels: the in slider's right edge and the out slider's left edge.
        assertEquals(barStart() + mBar.getProgressBarWidth() / 4, view(R.id.progress_in_point_slider).getRight(), 1);
        assertEquals(barStart() + mBar.getProgressBarWidth() * 42 / 60, view(R.id.progress_out_point_slider).getLeft(), 1);
        assertTrue(mEvents.contains(TrimBar.CHANGED_IN_POINT + " " + TrimBar.CHANGED_ACTION_MOVED));
    }

    @Test
    public void theSlidersStopAtEachOtherAndOutOfRangeValuesAreDropped() {
        mBar.draw(mCanvas);
        mBar.setDuration(60000);
        mBar.setOutPoint(20000);
        mBar.draw(mCanvas);
        // An in point of 50000 lies past the out point, so the in slider stops against the out
        // slider while getInPoint still reports 50000. An out point of 70000 exceeds the duration
        // and is ignored.
        mBar.setInPoint(50000);
        mBar.setOutPoint(70000);
        mBar.draw(mCanvas);
        assertEquals(view(R.id.progress_out_point_slider).getLeft(), view(R.id.progress_in_point_slider).getRight());
        assertEquals(20000, mBar.getOutPoint());
        mBar.setDuration(10000);
        // Shrinking the duration below the out point pulls the out point down to the new duration.
        assertEquals(10000, mBar.getOutPoint());
        mBar.setInPoint(-5);
        mBar.draw(mCanvas);
        // A negative in point is ignored rather than clamped, so the earlier 50000 stays.
        assertEquals(50000, mBar.getInPoint());
    }

    @Test
    public void beforeTheBarHasAWidthTimesGiveNoPixels() {
        mBar.setDuration(60000);
        mBar.setInPoint(30000);
        mBar.draw(mCanvas);
        assertEquals(30000, mBar.getInPoint());
        // With no earlier draw, the slider stays at its resting position even though the in point
        // of 30000 is stored.
        assertEquals(view(R.id.in_point).getWidth() + 2, view(R.id.progress_in_point_slider).getLeft());
    }

    @Test
    public void theListenerHearsOnlyTransitionsOutOfAndBackInsideTheMaximum() {
        mBar.setMaxTrimDuration(10000);
        mBar.draw(mCanvas);
        mBar.setDuration(60000);
        mBar.draw(mCanvas);
        // Two draws of the same over-long selection still give only one outside event, because
        // only transitions are reported.
        mBar.draw(mCanvas);
        String outside = TrimBar.CHANGED_SELECTED_TRIM + " " + TrimBar.CHANGED_ACTION_OUTSIDE_BOUNDS;
        String inside = TrimBar.CHANGED_SELECTED_TRIM + " " + TrimBar.CHANGED_ACTION_INSIDE_BOUNDS;
        assertEquals(1, mEvents.stream().filter(outside::equals).count());
        mBar.setOutPoint(8000);
        mBar.draw(mCanvas);
        mBar.draw(mCanvas);
        assertEquals(inside, mEvents.get(mEvents.size() - 1));
        assertEquals(1, mEvents.stream().filter(inside::equals).count());
        // The slider moves in one frame, its selection is measured in the next.
        mBar.setOutPoint(30000);
        mBar.draw(mCanvas);
        mBar.draw(mCanvas);
        // Leaving the maximum a second time reports a second outside event.
        assertEquals(2, mEvents.stream().filter(outside::equals).count());
    }

    /**
     * Native graphics mode makes the drawn bitmap hold real pixel colours, so getPixel can be
     * checked.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void playbackInsideTheMaximumFillsTheSelectionUpToTheIndicator() {
        mBar.draw(mCanvas);
        mBar.setDuration(60000);
        mBar.setOutPoint(9000);
        mBar.draw(mCanvas);
        mBar.setMaxTrimDuration(10000);
        // The out point of 9000 lies within the 10000 maximum, so the selection counts as inside
        // bounds before playback is set.
        mBar.draw(mCanvas);
        mBar.setVideoProgress(6000);
        layOut();
        Bitmap screen = Bitmap.createBitmap(304, mBar.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        mBar.draw(new Canvas(screen));
        // This column is at 5000 ms, before the 6000 ms playback position and inside the 9000 ms
        // out point, so the playback colour should appear somewhere down it.
        int x = barStart() + mBar.getProgressBarWidth() * 5 / 60;
        int playback = RuntimeEnvironment.getApplication().getColor(R.color.trim_bar_video_playback);
        assertTrue(IntStream.range(0, screen.getHeight()).anyMatch(y -> screen.getPixel(x, y) == playback));
    }
}
