/*
 * Checks the radar screen against StandInServer: opening a link shows its frames in turn, range
 * buttons switch ranges and are remembered, leaving early drops the download, and failures end in
 * dialogs. Tests open a radar through App.openRadar by row and link index, wait with
 * App.awaitFrames, and compare StandInServer's request log, or App.count of the list address,
 * before and after an action. errorsAreShownInADialog sets the static imagesDown switch on
 * StandInServer, and the @After method clears it so later tests get images again.
 */
package au.com.soltedex.rainradar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import au.com.soltedex.rainradar.data.RadarLink;
import au.com.soltedex.rainradar.ui.MainActivity;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RadarTest {
    /**
     * Address of the radar image list. App.count of it tells how many times the list was fetched.
     */
    private static final String LIST = StandInServer.METSERVICE + "/publicData/webdata/maps-radar";

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
    }

    @After
    public void imagesUp() {
        // Static state outlives a test, so it is reset after each one.
        StandInServer.imagesDown = false;
    }

    @Test
    public void aLinkLoopsItsFramesFromMetService() {
        MainActivity main = App.start();
        View radar = App.openRadar(main, 0, 1);
        assertEquals("Auckland", ((Toolbar) radar.findViewById(R.id.toolbar)).getTitle().toString());
        // Captured before awaitFrames so the same dialog can be checked once loading ends.
        Dialog progress = ShadowDialog.getLatestDialog();
        App.awaitFrames(main);
        // The progress HUD went away with the last image
        assertFalse(progress.isShowing());
        // List fetches so far; a refresh must add exactly one.
        int before = App.count(LIST);

        Bitmap first = App.shownFrame(radar);
        // Frames are 512 pixels wide, and the samples below fall inside that width.
        assertEquals(512, first.getWidth());
        // Underlay first, the radar's rain over it, the optional overlay on top
        App.assertColour(StandInServer.LAND, first.getPixel(256, 60));
        App.assertColour(StandInServer.MARK, first.getPixel(44, 44));
        assertTrue(App.countColour(first, StandInServer.RAIN) > 5000);
        String time = ((TextView) radar.findViewById(R.id.timeTextView)).getText().toString();
        // Two digits, a colon, two digits, then "ago".
        assertTrue(time, time.matches("\\d\\d:\\d\\d ago"));
        assertTrue(radar.findViewById(R.id.rainRateImageViewC).getVisibility() == View.VISIBLE);

        // Each next frame follows after the frame delay (0.4 s by default)
        App.nextFrame(radar);
        // assertNotSame checks that a different Bitmap object is shown after the step.
        assertNotSame(first, App.shownFrame(radar));
        assertEquals(400, App.nextFrame(radar));

        // A tap on the image hides the toolbars, a second shows them
        radar.findViewById(R.id.imageView).performClick();
        // The first tap hides the top toolbar, and the second makes toolbar3 visible again.
        assertEquals(View.INVISIBLE, radar.findViewById(R.id.toolbar).getVisibility());
        radar.findViewById(R.id.imageView).performClick();
        assertEquals(View.VISIBLE, radar.findViewById(R.id.toolbar3).getVisibility());

        // Refresh downloads again
        radar.findViewById(R.id.refreshButton).performClick();
        App.awaitFrames(main);
        // before + 1 means the refresh fetched the list exactly once more.
        assertEquals(before + 1, App.count(LIST));
    }

    @Test
    public void aRangeButtonSwitchesRangeAndIsRememberedForTheLink() {
        MainActivity main = App.start();
        // Row 2, link 1 has two range buttons, and its underlay address below names Christchurch.
        View radar = App.openRadar(main, 2, 1);
        App.awaitFrames(main);
        SegmentedGroup ranges = radar.findViewById(R.id.segmentedGroup);
        assertEquals(2, ranges.getChildCount());
        assertEquals("120 km", ((TextView) ranges.getChildAt(1)).getText().toString());

        int requests = StandInServer.requests.size();
        // The second button, index 1 at 120 km, starts a new download for that range.
        ranges.getChildAt(1).performClick();
        App.awaitFrames(main);
        List<String> asked = StandInServer.requests.subList(requests, StandInServer.requests.size());
        assertTrue(asked.toString(), asked.contains(StandInServer.METSERVICE + "/publicData/radar/underlays/topography_christchurch_120km.png"));
        RadarLink link = au.com.soltedex.rainradar.Application.getModel().mSelectedRadarLink;
        // The chosen index is saved in the default preferences under the link id followed by
        // -RLSRI; 0 is only the fallback when nothing was saved.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(main).getInt(link.getId() + "-RLSRI", 0));

        // On the next start the link opens on the range chosen last
        App.start();
        // After the restart, state 2, link 1 starts on range index 1, read back from the saved
        // preference.
        assertEquals(1, au.com.soltedex.rainradar.Application.getModel().states.get(2).radarLinks.get(1).selectedRangeIndex);
    }

    @Test
    public void leavingBeforeTheDownloadEndsDropsIt() {
        MainActivity main = App.start();
        App.openRadar(main, 0, 1);
        // The activity is destroyed while the download is still running.
        App.controller.pause().stop().destroy();
        // The answers come to a screen that is gone
        for (int i = 0; i < 150; i++) {
            // About three seconds of idle and sleep steps, 150 times 20 ms, let the late answers
            // arrive. The test passes if nothing throws.
            App.idle();
            App.sleep(20);
        }
    }

    @Test
    public void errorsAreShownInADialog() {
        MainActivity main = App.start();
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network, opening a radar shows the no-connection dialog and skips the
        // list request, so the count stays the same.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        int before = App.count(LIST);
        App.openRadar(main, 0, 0);
        assertEquals("No Internet Connection", App.dialogTitle());
        assertEquals(before, App.count(LIST));
        ShadowDialog.reset();
        // Restores the saved network so the later steps run online.
        shadowOf(connectivity).setActiveNetworkInfo(online);

        // The list request fails
        App.back(main);
        // Points the first range of state 0, link 0 at an address that answers 404, which the
        // dialog message must start with.
        au.com.soltedex.rainradar.Application.getModel().states.get(0).radarLinks.get(0).radar.ranges.get(0).param00 = LIST + "/missing";
        App.openRadar(main, 0, 0);
        // await polls until the dialog title appears, since the error arrives only after the
        // request.
        App.await(() -> "A Unexpected Error Occurred".equals(App.dialogTitle()));
        assertTrue(App.dialogMessage(), App.dialogMessage().startsWith("404"));
        ShadowDialog.reset();

        // Every image fails
        App.back(main);
        // When every image fails, the dialog title is No Images Available rather than the general
        // error.
        StandInServer.imagesDown = true;
        App.openRadar(main, 0, 1);
        App.await(() -> "No Images Available".equals(App.dialogTitle()));
    }
}
