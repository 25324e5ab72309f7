/*
 * Launches the app against the test server and lets it run for about five seconds in 100 ms idle
 * steps. It then draws the activity's decor view into a bitmap, saves it as target/start.png and
 * prints the activity's class name and the texts on screen. Native graphics mode makes the drawing
 * produce real pixels.
 */
package app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: the stand-in server, then the app as Android starts it; after a few
 * seconds it saves a screenshot to target/start.png and prints the texts on the screen.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {
    @Test
    public void start() throws Exception {
        ActivityController<?> controller = launch();
        for (int i = 0; i < 50; i++) idle(100);
        View root = controller.get().getWindow().getDecorView();
        // The size comes from the laid-out decor view; if the width or height were still zero,
        // createBitmap would throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target", "start.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen of " + controller.get().getClass().getName() + ":\n" + screenText(root));
    }
}
