/*
 * Checks the More tab, the settings it leads to and the help screen through the running app under
 * Robolectric. startOnMore opens the app and selects the More tab. The tests then read row texts
 * and accessory views from the RecyclerViews, click rows, and assert on the intents started, on
 * values saved through Settings, and on the requests StandInServer records when a radar is opened
 * afterwards. frameRateShown and ticks read what the settings and frame-rate rows display, so the
 * tests can compare it before and after a choice.
 */
package au.com.soltedex.rainradar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import au.com.soltedex.rainradar.ui.ExtendedAccessoryView;
import au.com.soltedex.rainradar.ui.MainActivity;
import au.com.soltedex.rainradar.ui.RecyclerViewViewHolderItem;
import au.com.soltedex.rainradar.ui.Settings;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MoreTest {

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
    }

    /**
     * Starts the app, switches to the More tab and runs pending looper work so the tab's list is
     * built before the caller reads it.
     */
    private static MainActivity startOnMore() {
        MainActivity main = App.start();
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_more);
        App.idle();
        return main;
    }

    @Test
    public void theMoreTabShowsTheVersionAndStartsEachLink() {
        MainActivity main = startOnMore();
        RecyclerView more = App.list(main, "more");
        // Section headers are rows in upper case between their items, so row indices count them
        // too: 1 is Version, 3 to 5 are the links, and 7 is Settings.
        assertEquals("[GENERAL, Version, SUPPORT / FEEDBACK, Email Us, Rate, Privacy Policy, SETTINGS, Settings]", App.texts(more).toString());
        // Row 1's accessory is a TextView holding the version name, with the version code in
        // brackets.
        View version = ((RecyclerViewViewHolderItem<?>) App.holder(more, 1)).mAccessoryView;
        assertEquals("1.0.15 (24)", ((TextView) version).getText().toString());

        App.click(more, 3);
        // getNextStartedActivity hands back started intents one per call in launch order, so each
        // click is checked before the next.
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@soltedex.com.au", mail.getDataString());
        App.click(more, 4);
        Intent rate = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=au.com.soltedex.rainradarnz", rate.getDataString());
        App.click(more, 5);
        assertEquals("https://www.soltedex.com.au/privacy-policy", shadowOf(main).getNextStartedActivity().getDataString());

        // Row 7 opens the settings fragment instead of starting an activity.
        App.click(more, 7);
        assertTrue(App.fragment(main, "settings").isVisible());
    }

    @Test
    public void settingsChooseTheFrameRateAndTheOverlays() {
        MainActivity main = startOnMore();
        App.click(App.list(main, "more"), 7);
        RecyclerView settings = App.list(main, "settings");
        // Row 1 shows the frame rate in seconds per frame, and row 3 holds the Towns overlay
        // switch.
        assertEquals("[RADAR, Frame Rate (sec/frame), OVERLAYS, Towns]", App.texts(settings).toString());
        // With nothing saved, 0.4 seconds per frame is shown.
        assertEquals("0.4", frameRateShown(settings));

        // An overlay switched off is saved and left out of the next download
        Switch towns = (Switch) ((RecyclerViewViewHolderItem<?>) App.holder(settings, 3)).mAccessoryView;
        // Towns starts checked, so one click turns it off.
        assertTrue(towns.isChecked());
        towns.performClick();
        // The second argument is the default, so reading false proves a value was stored; an
        // absent value would return true.
        assertFalse(Settings.getTransparencySelected("towns", true));

        // The frame-rate list ticks the active rate; a tap saves another
        App.click(settings, 1);
        // Opening the Frame Rate row shows its own list, tagged frame_rate.
        RecyclerView rates = App.list(main, "frame_rate");
        assertEquals("[0.2, 0.4, 0.6, 0.8, 1.0]", App.texts(rates).toString());
        // The default 0.4 is the second of the five rates, so only index 1 is ticked.
        assertEquals("[false, true, false, false, false]", ticks(rates));
        // Index 3 is 0.8. The tick moves there, and the settings row shows the new rate.
        App.click(rates, 3);
        assertEquals(0.8f, Settings.getFrameRate(), 0f);
        assertEquals("[false, false, false, true, false]", ticks(rates));
        assertEquals("0.8", frameRateShown(settings));

        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_list);
        App.idle();
        // Taking a sublist from this size leaves out the requests made before this point.
        int requests = StandInServer.requests.size();
        // Opens row 0, link 0. Its requests must include the underlay but no towns overlay, since
        // Towns was switched off.
        View radar = App.openRadar(main, 0, 0);
        App.awaitFrames(main);
        String asked = StandInServer.requests.subList(requests, StandInServer.requests.size()).toString();
        assertTrue(asked, asked.contains("/underlays/topography_northland_300km.png"));
        assertFalse(asked, asked.contains("/overlays/towns_"));
        // Only the second call's result is checked: 0.8 seconds per frame gives 800 ms, against
        // 400 ms at the default.
        App.nextFrame(radar);
        assertEquals(800, App.nextFrame(radar));
    }

    @Test
    public void helpShowsTheBundledPageAndItsBackArrowPopsIt() throws Exception {
        MainActivity main = App.start();
        // onHelpClicked is called directly, then the looper runs to show the help fragment.
        main.onHelpClicked();
        App.idle();
        View help = App.fragment(main, "help").getView();
        WebView page = help.findViewById(R.id.web_view);
        // The page comes from the app's assets; the next line checks that the asset exists and
        // that its first byte is not end of stream.
        assertEquals("file:///android_asset/help/index.html", shadowOf(page).getLastLoadedUrl());
        assertTrue(main.getAssets().open("help/index.html").read() > 0);
        // The toolbar's up arrow pops the help fragment, so no fragment tagged help remains.
        App.navigateUp(help);
        assertNull(App.fragment(main, "help"));
    }

    private static String frameRateShown(RecyclerView settings) {
        // The accessory of settings row 1 is an ExtendedAccessoryView, whose mTextView holds the
        // displayed rate.
        return ((ExtendedAccessoryView) ((RecyclerViewViewHolderItem<?>) App.holder(settings, 1)).mAccessoryView).mTextView.getText().toString();
    }

    /** Which rows show the blue tick. */
    private static String ticks(RecyclerView rates) {
        // A row counts as ticked when the centre pixel of its accessory image has any opacity, so
        // a fully transparent image of the same size reads as false.
        List<Boolean> ticks = new ArrayList<>();
        for (int i = 0; i < rates.getAdapter().getItemCount(); i++) {
            ImageView tick = (ImageView) ((RecyclerViewViewHolderItem<?>) App.holder(rates, i)).mAccessoryView;
            Bitmap bitmap = ((BitmapDrawable) tick.getDrawable()).getBitmap();
            // Only the alpha of the middle pixel is read; its colour is ignored.
            ticks.add(Color.alpha(bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2)) > 0);
        }
        return ticks.toString();
    }
}
