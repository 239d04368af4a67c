package com.sonyericsson.videoedit.ui;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.sonyericsson.videoedit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrimBarTest {

    @Test
    public void builtFromItsLayoutItShowsTheSetPointsOnItsLabels() {
        TrimBar bar = new TrimBar(RuntimeEnvironment.getApplication());
        bar.measure(View.MeasureSpec.makeMeasureSpec(304, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        bar.layout(0, 0, 304, bar.getMeasuredHeight());
        Canvas canvas = new Canvas(Bitmap.createBitmap(304, bar.getMeasuredHeight(), Bitmap.Config.ARGB_8888));
        bar.draw(canvas);
        bar.setDuration(60000);
        bar.setInPoint(5000);
        bar.setOutPoint(42000);
        bar.draw(canvas);

        TextView in = (TextView) bar.findViewById(R.id.in_point_time_text);
        TextView out = (TextView) bar.findViewById(R.id.out_point_time_text);
        assertEquals("00:00:05", in.getText().toString());
        assertEquals("00:00:42", out.getText().toString());
        assertEquals(View.VISIBLE, in.getVisibility());
        assertEquals(View.VISIBLE, bar.findViewById(R.id.out_point_time).getVisibility());
        assertEquals(5000, bar.getInPoint());
        assertEquals(42000, bar.getOutPoint());
    }
}
