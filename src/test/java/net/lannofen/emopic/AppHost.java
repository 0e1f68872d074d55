/*
 * Launches the app as the launcher would, waits until the tab bar holds three children, and then
 * prints the activity, title, tab labels and all visible texts. Under native graphics mode it also
 * draws the whole window into a PNG file.
 */
package net.lannofen.emopic;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start in its host (README): launches MainActivity from the launcher intent, prints what
 * the screen shows and, under -Drobolectric.graphicsMode=NATIVE, writes it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.Host.class, RealTabHost.Spec.class})
public class AppHost {

    @Test
    public void start() throws Exception {
        final Activity activity = App.launch(null);
        // The wait's result is ignored, so after 10 seconds the screen is printed in whatever
        // state it reached.
        App.waitFor(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(android.R.id.tabs) != null
                        && ((android.view.ViewGroup) activity.findViewById(android.R.id.tabs)).getChildCount() == 3;
            }
        });
        // Runs the looper once more so work posted after the tabs appeared is done before
        // printing.
        App.idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("== screen: " + activity.getClass().getSimpleName());
        System.out.println("title: " + activity.getTitle());
        System.out.println("tabs: " + App.texts(activity.findViewById(android.R.id.tabs)));
        System.out.println("texts: " + App.texts(root));
        if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            // The bitmap takes the decor view's laid-out size.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            FileOutputStream out = new FileOutputStream(new File("target/screen.png"));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("screenshot: target/screen.png");
        }
    }
}
