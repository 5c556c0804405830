/*
 * Tests AURadarDataRetriever on its own, without the UI. range builds a Range with transparency
 * layers, and get starts a retrieval and waits until the Recorder's last event is complete or a
 * list error; the tests then inspect the RadarAnimation it was handed. Each frame's image links
 * are read in order as URLs, so the assertions pin the layering order and how range and layer ids
 * become addresses. StandInServer.requests shows what was fetched, and a count taken before a
 * retrieval isolates that retrieval's requests. The third test cancels a retrieval right after
 * starting it and checks which callbacks still arrive.
 */
package au.com.soltedex.rainradar.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import au.com.soltedex.rainradar.App;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.threeten.bp.ZoneOffset;
import org.threeten.bp.format.DateTimeFormatter;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AURadarDataRetrieverTest {
    /**
     * Base that every image address in these tests is expected to start with.
     */
    private static final String BOM = "http://www.bom.gov.au";

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
    }

    @Test
    public void aRadarLoopIsLayeredInPageOrderAndEachAddressFetchedOnce() {
        // Layers with zOrder below 0 sit under the radar image and those above 0 over it.
        // locations and observations are optional and selected; range is optional and not
        // selected.
        Range range = range("IDR023", "theImageNames", "theObservationNames",
                layer("background", -2, false, false), layer("topography", -1, false, false),
                layer("locations", 1, true, true), layer("range", 2, true, false), layer("observations", 3, true, true));
        int requests = StandInServer.requests.size();
        // Requests are counted first so that only this retrieval's requests are checked later.
        Recorder recorder = get(range);

        assertEquals("complete", recorder.last());
        RadarAnimation animation = recorder.animation;
        assertEquals(RadarAnimation.ResponseCode.Success, animation.responseCode);
        // One frame for each of FRAMES radar images.
        assertEquals(StandInServer.FRAMES, animation.radarAnimationFrames.size());
        String lastObservation = null;
        for (int i = 0; i < animation.radarAnimationFrames.size(); i++) {
            RadarAnimationFrame frame = animation.radarAnimationFrames.get(i);
            // Frame time formatted in UTC as year, month, day, hour and minute; this stamp is
            // expected in the radar image name.
            String stamp = DateTimeFormatter.ofPattern("yyyyMMddHHmm").withZone(ZoneOffset.UTC).format(frame.instant);
            if (i > 0) {
                // Consecutive frames are 360 seconds, six minutes, apart.
                assertEquals(6 * 60, frame.instant.getEpochSecond() - animation.radarAnimationFrames.get(i - 1).instant.getEpochSecond());
            }
            // Per frame the links are: 0 background, 1 topography, 2 radar image, 3 locations, 4
            // observations. The unselected range layer yields no link.
            List<String> urls = urls(frame);
            lastObservation = urls.get(4);
            assertEquals(BOM + "/products/radar_transparencies/IDR023.background.png", urls.get(0));
            assertEquals(BOM + "/products/radar_transparencies/IDR023.topography.png", urls.get(1));
            assertEquals(BOM + "/radar/IDR023.T." + stamp + ".png", urls.get(2));
            assertEquals(BOM + "/products/radar_transparencies/IDR023.locations.png", urls.get(3));
            assertNotNull(frame.bitmap);
        }
        // The observations image is stamped with the last frame's time, and frame 0 links the same
        // address, so every frame shares one observations image.
        assertEquals(BOM + "/products/radar_obs/IDR023.obs." + DateTimeFormatter.ofPattern("yyyyMMddHHmm").withZone(ZoneOffset.UTC)
                .format(animation.radarAnimationFrames.get(StandInServer.FRAMES - 1).instant) + ".png", lastObservation);
        assertEquals(urls(animation.radarAnimationFrames.get(0)).get(4), lastObservation);

        // Six radar images, three layers and one observations image, each asked for once
        List<String> asked = new ArrayList<>(StandInServer.requests.subList(requests, StandInServer.requests.size()));
        assertEquals(11, asked.size());
        for (RadarAnimationFrameImage image : animation.radarAnimationFrameImages) {
            // Each image of the animation is requested exactly once, even though every frame links
            // the shared layers.
            assertEquals(image.url, 1, Collections.frequency(asked, image.url));
        }
        // Pixel (256, 60) of the composed first frame shows the land colour.
        App.assertColour(StandInServer.LAND, animation.radarAnimationFrames.get(0).bitmap.getPixel(256, 60));
    }

    @Test
    public void theNationalPageFillsEachFrameFromBothLists() {
        // The id IDE0003A does not appear as such in the addresses: layers and radar images use
        // IDE00035, and satellite images use IDE00135.
        Range range = range("IDE0003A", "theSatelliteNames", "theImageNames", layer("background", -1, false, false), layer("locations", 1, false, false));
        RadarAnimation animation = get(range).animation;
        assertEquals(StandInServer.FRAMES, animation.radarAnimationFrames.size());
        for (RadarAnimationFrame frame : animation.radarAnimationFrames) {
            List<String> urls = urls(frame);
            // Three links per frame, in order: background, radar image, satellite image. The
            // locations layer adds none here.
            assertEquals(3, urls.size());
            assertEquals(BOM + "/products/radar_transparencies/IDE00035.background.png", urls.get(0));
            assertTrue(urls.get(1), urls.get(1).startsWith(BOM + "/radar/IDE00035.T."));
            assertTrue(urls.get(2), urls.get(2).startsWith(BOM + "/satellite/IDE00135.visible."));
        }

        // A Doppler wind range ("I") takes the layers of its radar's "3" range
        Range wind = range("IDR02I", "theImageNames", "theObservationNames", layer("topography", -1, false, false));
        assertEquals(BOM + "/products/radar_transparencies/IDR023.topography.png", urls(get(wind).animation.radarAnimationFrames.get(0)).get(0));
    }

    @Test
    public void aPageItCannotReadIsAListErrorAndACancelledLoopIsSilent() {
        // An id with no page answers 404, reported through listError with the code first.
        Recorder unreadable = get(range("IDRnone", "theImageNames", "theObservationNames"));
        assertTrue(unreadable.last(), unreadable.last().startsWith("listError 404"));

        Recorder recorder = new Recorder();
        AURadarDataRetriever retriever = new AURadarDataRetriever();
        retriever.get(range("IDR023", "theImageNames", "theObservationNames"), recorder);
        // Cancels straight after get, before the list arrives.
        retriever.cancel();
        // Waits 1.5 s and runs the looper so any late callbacks would be recorded.
        App.sleep(1500);
        App.idle();
        // Only the first image-list progress at 0.0 and the cancelled call arrive; no complete or
        // error follows.
        assertEquals("[progress ImageList 0.0, cancelled]", recorder.events.toString());
    }

    /**
     * Builds a range with one TransparencyLink per layer, in argument order.
     */
    private static Range range(String id, String param00, String param01, Transparency... layers) {
        Range range = new Range();
        range.id = id;
        range.param00 = param00;
        range.param01 = param01;
        for (Transparency layer : layers) {
            TransparencyLink link = new TransparencyLink();
            link.transparency = layer;
            range.transparencyLinks.add(link);
        }
        return range;
    }

    /**
     * Sets zOrder, optional and selected exactly as given.
     */
    private static Transparency layer(String id, int zOrder, boolean optional, boolean selected) {
        Transparency transparency = new Transparency();
        transparency.id = id;
        transparency.zOrder = zOrder;
        transparency.optional = optional;
        transparency.selected = selected;
        return transparency;
    }

    private static List<String> urls(RadarAnimationFrame frame) {
        List<String> urls = new ArrayList<>();
        for (RadarAnimationFrameImageLink link : frame.radarAnimationFrameImageLinks) {
            urls.add(link.radarAnimationFrameImage.url);
        }
        return urls;
    }

    /**
     * Blocks through App.await until the recorder ends with complete or listError; an image error
     * alone does not end the wait.
     */
    private static Recorder get(Range range) {
        Recorder recorder = new Recorder();
        new AURadarDataRetriever().get(range, recorder);
        App.await(() -> recorder.last().startsWith("complete") || recorder.last().startsWith("listError"));
        return recorder;
    }

    /** Writes down every callback of a retriever. */
    private static class Recorder implements IRadarDataRetriever.IListener {
        /**
         * Callback names in arrival order, each followed by its detail.
         */
        final List<String> events = new ArrayList<>();
        RadarAnimation animation;

        String last() {
            // Returns an empty string when nothing has arrived, so the startsWith checks in get
            // work before the first callback.
            return events.isEmpty() ? "" : events.get(events.size() - 1);
        }

        @Override
        public void cancelled() {
            events.add("cancelled");
        }

        @Override
        public void complete(RadarAnimation radarAnimation) {
            animation = radarAnimation;
            events.add("complete");
        }

        @Override
        public void imageError(Exception exc) {
            events.add("imageError " + exc);
        }

        @Override
        public void imageError(String str) {
            events.add("imageError " + str);
        }

        @Override
        public void listError(Exception exc) {
            events.add("listError " + exc);
        }

        @Override
        public void listError(String str) {
            events.add("listError " + str);
        }

        @Override
        public void progress(ProgressEvent progressEvent, double d) {
            // Other progress events are ignored, which is why the cancelled test sees a single
            // progress entry.
            if (progressEvent == ProgressEvent.ImageList) {
                events.add("progress ImageList " + d);
            }
        }
    }
}
