/*
 * Robolectric tests for favourites. The star on a radar screen adds and removes one, and the
 * Favourites tab lists them and opens the radar on a tap. Saved favourites come back in their
 * saved order after a restart, where a left swipe deletes one. Each test starts StandInServer and
 * then the app through App.start. The star's state is read from its bitmap, and the FAVOURITES
 * preference is read directly to check what was persisted.
 */
package au.com.soltedex.rainradar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import au.com.soltedex.rainradar.ui.MainActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    @Before
    public void setUp() throws Exception {
        // Runs before App.start in every test, so the server is up before the app starts
        // requesting.
        StandInServer.start();
    }

    @Test
    public void theStarAddsAndRemovesAFavourite() {
        MainActivity main = App.start();
        // Opens state row 0, link row 1 of the List tab; the checks below show this is Auckland,
        // with ranges 300 km and 120 km.
        View radar = App.openRadar(main, 0, 1);
        ImageButton star = radar.findViewById(R.id.favouriteButton);
        assertTrue(!filled(star));
        star.performClick();
        App.idle();
        assertTrue(filled(star));
        RecyclerView favourites = App.list(main, "favourites");
        // The favourites fragment is found by its tag, so its rows can be read without switching
        // to its tab.
        assertEquals("[Auckland]", App.texts(favourites).toString());
        assertEquals("300 km, 120 km", App.subTitle(favourites, 0));

        star.performClick();
        App.idle();
        assertTrue(!filled(star));
        assertEquals("[]", App.texts(favourites).toString());
        // Removing the last favourite saves an empty JSON array, not a missing key, so the default
        // null is not returned.
        assertEquals("[]", PreferenceManager.getDefaultSharedPreferences(main).getString("FAVOURITES", null));
    }

    @Test
    public void aTapInTheFavouritesTabOpensTheRadar() {
        MainActivity main = App.start();
        // State 2, link 1 is Christchurch, as the toolbar title checked below shows.
        star(main, 2, 1);
        // Pops the radar screen so the tab switch starts from the state's list.
        App.back(main);
        showFavourites(main);
        App.click(App.list(main, "favourites"), 0);
        assertEquals("Christchurch", ((Toolbar) App.fragment(main, "radar").getView().findViewById(R.id.toolbar)).getTitle().toString());
    }

    @Test
    public void favouritesComeBackInTheirSavedOrderAndASwipeRemovesOne() {
        MainActivity main = App.start();
        star(main, 2, 1);
        // The second back also pops the state's list, so star reopens a state from the List tab's
        // root.
        App.back(main);
        App.back(main);
        star(main, 0, 1);

        // Saved as Christchurch then Auckland, not in the order radars_nz.xml lists them
        main = App.start();
        // The second App.start builds a new activity, so this order is what was read back from the
        // saved preference.
        showFavourites(main);
        RecyclerView favourites = App.list(main, "favourites");
        assertEquals("[Christchurch, Auckland]", App.texts(favourites).toString());

        // Row 0 is Christchurch; after the swipe, only Auckland is left, both on screen and in the
        // saved JSON.
        swipeLeft(favourites, 0);
        assertEquals("[Auckland]", App.texts(favourites).toString());
        assertEquals("[\"auckland-upper_ni\"]", PreferenceManager.getDefaultSharedPreferences(main).getString("FAVOURITES", null));
    }

    /** Opens the radar and, once its frames are in, taps its star. */
    private static void star(MainActivity main, int state, int link) {
        View radar = App.openRadar(main, state, link);
        App.awaitFrames(main);
        // Waiting in awaitFrames first means the star is tapped on a radar screen whose first
        // frame is already shown.
        radar.findViewById(R.id.favouriteButton).performClick();
        App.idle();
    }

    private static void showFavourites(MainActivity main) {
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_favourites);
        App.idle();
    }

    /** The filled star is opaque white; the outline one is faint. */
    private static boolean filled(ImageButton star) {
        Bitmap bitmap = ((BitmapDrawable) star.getDrawable()).getBitmap();
        // Only the alpha of the centre pixel is tested; 255 marks the filled star.
        return Color.alpha(bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2)) == 255;
    }

    /** Drags the row most of the way across to the left with the finger, as a user swipes. */
    private static void swipeLeft(RecyclerView list, int position) {
        View row = App.holder(list, position).itemView;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // Starts at x 1000 within the 1080-wide layout that App.holder sets. Ten moves of 90 px
        // each reach x 100, a 900 px drag to the left.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1000, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Advancing the clock 10 ms before each move spreads the drag over time, as a real
            // finger does.
            App.run(10);
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 1000 - i * 90, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, y, 0));
        // Gives the swipe-away animation and its removal a second of clock time before the list is
        // read.
        App.run(1000);
    }
}
