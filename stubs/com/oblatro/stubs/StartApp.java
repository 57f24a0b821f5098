package com.oblatro.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ViewAnimator;

import com.oblatro.OblatroActivity;
import com.oblatro.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/**
 * The start command (mvn test -Dtest=StartApp): runs the app under Robolectric, its Android host,
 * with the music service stand-in on the demo library, and writes a screenshot of the first screen.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        MusicService server = AndroidHost.startServer(AndroidHost.DEMO_LIBRARY);
        try {
            OblatroActivity activity = new AndroidHost().startApp();
            ViewAnimator screens = (ViewAnimator) activity.findViewById(R.id.mainViewAnimator);
            AndroidHost.settle(() -> screens.getCurrentView() != null);
            View root = activity.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target/screenshot.png").getAbsoluteFile();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot of " + screens.getCurrentView().getClass().getSimpleName() + ": " + file);
        } finally {
            server.stop();
        }
    }
}
