package com.sonyericsson.videoedit;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app in its host on the clip given by -Dclip, as another app would with the edit or
 * share intent (-Daction=edit|share; for share -DoutputSize, -DoutputFormat (MMS when not given),
 * -DautoTrim, -DfinishIfH263, -DfileEnding), and saves a PNG of the screen. Run only when asked for: see README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void launch() throws Exception {
        File clip = new File(System.getProperty("clip", "src/test/resources/clips/sample.3gp")).getAbsoluteFile();
        boolean share = "share".equals(System.getProperty("action"));
        Intent intent = share ? Host.shareIntent(clip, Integer.getInteger("outputSize", 0))
                : Host.intent(Constants.INTENT_EDIT, clip);
        String format = System.getProperty("outputFormat");
        if (share && format != null) {
            intent.putExtra(VideoEditActivity.EXTRA_VIDEO_OUTPUT_FORMAT, format.isEmpty() ? null : format);
        }
        if (System.getProperty("autoTrim") != null) {
            intent.putExtra(Host.EXTRA_AUTOTRIM, Boolean.getBoolean("autoTrim"));
        }
        if (System.getProperty("finishIfH263") != null) {
            intent.putExtra(Host.EXTRA_FINISH_IF_H263, Boolean.getBoolean("finishIfH263"));
        }
        if (System.getProperty("fileEnding") != null) {
            intent.putExtra(Host.EXTRA_FILE_ENDING, System.getProperty("fileEnding"));
        }

        Host host = new Host();
        host.createService();
        host.start(intent, null);
        if (host.showEditor()) {
            // Long enough for the out slider's move to the maximum in share mode.
            host.run(VideoEditActivity.ANIMATION_DURATION / 20 + 20);
        }
        File png = new File("target/launcher/" + clip.getName() + "-" + (share ? "share" : "edit") + ".png");
        if (!host.activity.isFinishing()) {
            png.getParentFile().mkdirs();
            Bitmap bitmap = Bitmap.createBitmap(host.screen.getWidth(), host.screen.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            host.activity.getWindow().getDecorView().draw(canvas);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                // The display dims the screen behind the dialog and shows it centred.
                View decor = dialog.getWindow().getDecorView();
                WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
                if ((attributes.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                    canvas.drawColor(Color.argb((int) (attributes.dimAmount * 255), 0, 0, 0));
                }
                canvas.translate((bitmap.getWidth() - decor.getWidth()) / 2f, (bitmap.getHeight() - decor.getHeight()) / 2f);
                decor.draw(canvas);
                System.out.println("Dialog: showing");
            }
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen: " + png.getAbsolutePath());
        }
        System.out.println("Activity: " + host.state());
    }
}
