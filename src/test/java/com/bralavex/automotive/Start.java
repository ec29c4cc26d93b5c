package com.bralavex.automotive;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's start, outside the test run (mvn -B -q test -Dtest=Start): the stand-in instrument
 * is paired, MainActivity is launched and connects, and the screen then shown is printed and
 * saved as target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {

    @Test
    public void start() throws IOException {
        connect();
        idle(1000);

        StringBuilder screen = new StringBuilder();
        for (TextView text : texts()) {
            // Empty views are skipped, and a view's line breaks become spaces, so each view
            // printed takes exactly one line.
            if (text.getText().length() > 0) {
                screen.append(text.getText().toString().replace('\n', ' ')).append('\n');
            }
        }
        System.out.println("Connected to " + instrument.device.getName() + ". The screen shows:\n" + screen);

        View decor = activity.getWindow().getDecorView();
        // The decor must be laid out by now, because createBitmap throws on a zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // Real pixels come only from the Robolectric native graphics mode set on this class.
        decor.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }
}
