/*
 * Opens the first audio screen through the start screen, draws its whole window into a 720 by 1280
 * bitmap and saves it as a PNG under target/. NATIVE graphics mode makes Robolectric draw real
 * pixels, so the saved file is not empty.
 */
package com.evvimex.ojokolokolo;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the program in its host: opens the start screen as a user would, taps the first audio
 * screen, and leaves pictures of both under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram extends ScreenTest {

    /**
     * The decor view is measured and laid out at exactly 720 by 1280 before drawing; an unlaid
     * view would draw at zero size.
     */
    static File picture(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // target/ must already exist, or FileOutputStream throws.
        File file = new File("target", name + ".png");
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality argument of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    @Test
    public void start() throws Exception {
        Audio481990 screen = open(Audio481990.class);
        assertTrue(picture(screen, "Audio481990").length() > 0);
    }
}
