/*
 * Launches the app as a launcher would and draws the whole decor view into an ARGB bitmap using
 * native graphics. It writes the bitmap as PNG to target/screen.png under the working directory.
 * It then checks that the first screen shows tempo 120 and a Start button, and that the file is
 * not empty.
 */
package jp.gr.java_conf.jiraiya.a_tempo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

// アプリの起動: ランチャーから MainActivity を開き、最初の画面を target/screen.png に描く
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTestCase {
    @Test
    public void startsFromLauncherAndDrawsFirstScreen() throws Exception {
        View root = activity.getWindow().getDecorView();
        // The decor view's measured size sets the bitmap size. createBitmap throws if either side
        // is zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("First screen written to " + file);

        assertEquals("120", ((TextView) activity.findViewById(R.id.text_tempo)).getText().toString());
        assertEquals("Start", ((Button) activity.findViewById(R.id.btn_startstop)).getText().toString());
        assertTrue(file.length() > 0);
    }
}
