package au.com.soltedex.rainradar;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.fragment.app.Fragment;

import au.com.soltedex.rainradar.ui.MainActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * The app's start under Robolectric, as the README's start command runs it: launches
 * SplashActivity, starts the MainActivity it asks for, lets the main looper run for a few
 * seconds, prints which screen shows and writes a PNG of it to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInServer.start();
        MainActivity main = App.start();
        // Three seconds of looper time let the splash hand over and the first tab load.
        App.run(3000);

        StringBuilder shown = new StringBuilder(main.getClass().getSimpleName());
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            // Only visible fragments are listed, in the manager's order, joined with " > ".
            if (fragment.isVisible()) {
                shown.append(" > ").append(fragment.getClass().getSimpleName());
            }
        }
        System.out.println("Showing: " + shown);

        View screen = main.getWindow().getDecorView();
        // The decor view has its laid-out size by now. A zero size would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory. FileOutputStream does not create a
        // missing target directory.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
