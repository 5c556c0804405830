/*
 * Fetches a JSON description of radar imagery from the range's param00 URL, finds the animation
 * frames inside it and downloads every image with Volley. get queues the list request; its
 * response drives getImages, which walks the JSON with the numbered paths in param03 to reach the
 * nowcast matching param01 and its image set matching param02. It then builds a RadarAnimation
 * whose frames each link the radar image plus the range's active transparencies. Progress, errors
 * and the finished animation go to the listener passed to get. The cancelled flag is shared by
 * every callback: once cancel sets it, later responses are dropped without reaching the listener.
 */
package au.com.soltedex.rainradar.data;

import android.graphics.Bitmap;
import android.widget.ImageView;

import au.com.soltedex.rainradar.Application;
import au.com.soltedex.rainradar.Globals;
import au.com.soltedex.rainradar.RandomUserAgentProvider;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.threeten.bp.Instant;
import org.threeten.bp.OffsetDateTime;

public class NZRadarDataRetriever implements IRadarDataRetriever {

    /**
     * Prefixed to each image path read from the JSON (path 12) to form a full URL; transparency
     * URLs built from param00 are used as given.
     */
    private String urlBase = "https://www.metservice.com";
    /**
     * Set by cancel and never cleared, so an instance stops reporting for good once cancelled.
     */
    private boolean cancelled;
    /**
     * Stored by get for cancel to notify, so get must run before cancel.
     */
    private IListener mListener;
    public NZRadarDataRetriever() {
        cancelled = false;
    }

    @Override
    public void get(final Range range, final IListener listener) {
        mListener = listener;
        // Reports 0 for the list step, then 100 once the JSON arrives, before image progress
        // starts.
        listener.progress(IListener.ProgressEvent.ImageList, 0);
        String url = range.param00;
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (!cancelled) {
                            listener.progress(IListener.ProgressEvent.ImageList, 100);
                            try {
                                // Any exception while walking the JSON or building requests
                                // reaches listError instead of escaping the callback; causes
                                // include a missing path, a wrong cast or an unparseable time.
                                getImages(range, response, listener);
                            }
                            catch (Exception e) {
                                listener.listError(e);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        if (!cancelled) {
                            listener.listError(Utilities.volleyErrorToString(volleyError));
                        }
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> params = new HashMap<>();
                        // Each request is sent with a randomly chosen user agent
                        params.put("User-Agent", RandomUserAgentProvider.nextUserAgent());
                        return params;

                    }
                };
        // Increase the timeout for requests on radar data
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(Globals.VOLLEY_DEFAULT_TIMEOUT_MS_MULTIPLIER * DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 1, 1.0f));
        // The timeout is VOLLEY_DEFAULT_TIMEOUT_MS_MULTIPLIER * DEFAULT_TIMEOUT_MS (2500 ms), with
        // one retry and no backoff growth.
        Application.getVolleyRequestQueue().add(stringRequest);
    }

    @Override
    public void cancel() {
        // Only sets the flag and notifies the listener; callbacks of requests still in flight
        // check the flag and return.
        this.cancelled = true;
        mListener.cancelled();
    }

    // A path is a comma-separated list of alternatives tried in order until one resolves;
    // a numeric entry selects a value by its position.
    private LinkedTreeMap getLinkedTreeMapFromLinkedTreeMap(LinkedTreeMap lm, String path) {
        // Tries each alternative until one gives a non-null map. E.g. path "current, 0" first
        // looks up key current and, if that is absent or null, takes the map's first value.
        // Positions follow Gson's insertion-ordered LinkedTreeMap, so they match JSON field order.
        // An index past the end throws ArrayIndexOutOfBoundsException, a value that is not an
        // object throws ClassCastException, and the result is null when every alternative yields
        // null.
        LinkedTreeMap result = null;
        ArrayList<String> parts = new ArrayList<>();
        String[] temp = path.split(",");
        for (String t : temp) {
            parts.add(t.trim());
        }
        while (result==null && parts.size()>0) {
            String part = parts.get(0);
            try {
                Integer index = Integer.parseInt(part);
                result = (LinkedTreeMap)(lm.values().toArray())[index];
            }
            catch (NumberFormatException ex) {
                result = (LinkedTreeMap) lm.get(part);
            }
            parts.remove(0);
        }
        return result;
    }

    /**
     * Same walk as above, but the target must be a JSON array, which Gson delivers as an
     * ArrayList.
     */
    private ArrayList<LinkedTreeMap> getArrayListFromLinkedTreeMap(LinkedTreeMap lm, String path) {
        ArrayList<LinkedTreeMap> result = null;
        ArrayList<String> parts = new ArrayList<>();
        String[] temp = path.split(",");
        for (String t : temp) {
            parts.add(t.trim());
        }
        while (result==null && parts.size()>0) {
            String part = parts.get(0);
            try {
                Integer index = Integer.parseInt(part);
                result = (ArrayList) (lm.values().toArray())[index];
            }
            catch (NumberFormatException ex) {
                result = (ArrayList) lm.get(part);
            }
            parts.remove(0);
        }
        return result;
    }

    /**
     * Every alternative must be numeric and is used as a list index; a non-numeric part throws
     * NumberFormatException here because nothing catches it.
     */
    private LinkedTreeMap getLinkedTreeMapFromArrayList(ArrayList<LinkedTreeMap> lm, String path) {
        LinkedTreeMap result = null;
        ArrayList<String> parts = new ArrayList<>();
        String[] temp = path.split(",");
        for (String t : temp) {
            parts.add(t.trim());
        }
        while (result==null && parts.size()>0) {
            String part = parts.get(0);

            result = lm.get(Integer.parseInt(part));

            parts.remove(0);
        }
        return result;
    }

    /**
     * Same walk for a leaf value, which must be a JSON string: Gson turns JSON numbers into
     * Double, so the cast would fail.
     */
    private String getStringFromLinkedTreeMap(LinkedTreeMap lm, String path) {
        String result = null;
        ArrayList<String> parts = new ArrayList<>();
        String[] temp = path.split(",");
        for (String t : temp) {
            parts.add(t.trim());
        }
        while (result==null && parts.size()>0) {
            String part = parts.get(0);
            try {
                Integer index = Integer.parseInt(part);
                result = (String)(lm.values().toArray())[index];
            }
            catch (NumberFormatException ex) {
                result = (String) lm.get(part);
            }
            parts.remove(0);
        }
        return result;
    }

    /**
     * Expects param03 to supply paths 0 to 13; a missing index gives a null path, split on it
     * throws, and the request ends in listError.
     */
    private void getImages(final Range range, String response, final IListener listener) {

        final RadarAnimation radarAnimation = new RadarAnimation();

        // param03 holds " $ "-separated "index: path" entries describing how to walk the JSON response
        HashMap<Integer, String> paramHashMap = new HashMap<Integer, String>();
        String[] paramStrings = range.param03.split(" \\$ ");
        for (String paramString : paramStrings) {
            // Only the text between the first and second colon is kept as the path, so a path
            // cannot contain a colon; e.g. "4 : a, b" maps 4 to "a, b", while an entry with no
            // colon throws.
            String[] parts = paramString.split(":");
            String key = parts[0].trim();
            String value = parts[1].trim();
            paramHashMap.put(Integer.parseInt(key), value);
        }
        Gson gson = new Gson();
        // Gson parses into nested LinkedTreeMaps and ArrayLists, keeping JSON field order, which
        // numeric path entries rely on.
        LinkedTreeMap map = gson.fromJson(response, LinkedTreeMap.class);

        // Look for the correct nowcast map...
        LinkedTreeMap nowcastMap = map;
        // Paths 0 to 3 descend through four objects, 4 picks an array, 5 an element of it, 6 an
        // object, and 7 the array of nowcasts to search.
        nowcastMap = getLinkedTreeMapFromLinkedTreeMap(nowcastMap, paramHashMap.get(0));
        nowcastMap = getLinkedTreeMapFromLinkedTreeMap(nowcastMap, paramHashMap.get(1));
        nowcastMap = getLinkedTreeMapFromLinkedTreeMap(nowcastMap, paramHashMap.get(2));
        nowcastMap = getLinkedTreeMapFromLinkedTreeMap(nowcastMap, paramHashMap.get(3));
        ArrayList<LinkedTreeMap> nowcastList = getArrayListFromLinkedTreeMap(nowcastMap, paramHashMap.get(4));
        nowcastMap = getLinkedTreeMapFromArrayList(nowcastList, paramHashMap.get(5));
        nowcastMap = getLinkedTreeMapFromLinkedTreeMap(nowcastMap, paramHashMap.get(6));
        ArrayList<LinkedTreeMap> nowcastMaps = getArrayListFromLinkedTreeMap(nowcastMap, paramHashMap.get(7));

        // Reset so that if no nowcast matches param01 it stays null; the lookup on it below then
        // throws and the request ends in listError.
        nowcastMap = null;
        for (LinkedTreeMap lm : nowcastMaps) {
            // Path 8 names each nowcast's id field.
            String id = getStringFromLinkedTreeMap(lm, paramHashMap.get(8));
            if (id.equals(range.param01)) {
                nowcastMap = lm;
                break;
            }
        }

        // With the nowcast data look for the correct nowcastImages array
        ArrayList<LinkedTreeMap> nowcastImages = getArrayListFromLinkedTreeMap(nowcastMap, paramHashMap.get(9));
        LinkedTreeMap nowcastImageMap = null;
        for (LinkedTreeMap lm : nowcastImages) {
            String id = getStringFromLinkedTreeMap(lm, paramHashMap.get(10));
            if (id.equals(range.param02)) {
                nowcastImageMap = lm;
                break;
            }
        }

        // Deal with the imagesToAnimate list
        ArrayList<LinkedTreeMap> radarImagesToAnimate = getArrayListFromLinkedTreeMap(nowcastImageMap, paramHashMap.get(11));
        for (LinkedTreeMap imageToAnimate : radarImagesToAnimate) {
            // Paths 12 and 13 give each frame's relative image path and its time text, which must
            // carry a UTC offset for OffsetDateTime.parse.
            String radarUri = urlBase + getStringFromLinkedTreeMap(imageToAnimate, paramHashMap.get(12));
            String radarTimeText = getStringFromLinkedTreeMap(imageToAnimate, paramHashMap.get(13));
            OffsetDateTime radarOffsetDateTime = OffsetDateTime.parse(radarTimeText);
            Instant radarTime = radarOffsetDateTime.toInstant();

            // Each frame starts with one link, to its radar image; the image is also listed in
            // radarAnimationFrameImages so that it gets downloaded.
            final RadarAnimationFrameImage radarAnimationFrameImage = new RadarAnimationFrameImage(radarUri);
            RadarAnimationFrame radarAnimationFrame = new RadarAnimationFrame(radarTime);
            RadarAnimationFrameImageLink radarAnimationFrameImageLink = new RadarAnimationFrameImageLink(radarAnimationFrameImage);
            radarAnimationFrame.radarAnimationFrameImageLinks.add(radarAnimationFrameImageLink);
            radarAnimation.radarAnimationFrames.add(radarAnimationFrame);
            radarAnimation.radarAnimationFrameImages.add(radarAnimationFrameImage);
        }

        // Build the list of underlays. Add the images to the list of urls and add them to each animation frame image link in the correct order
        // Adding the underlays takes into account that the underlay zorder might be negative, in which case it is inserted at the beginning.
        int underlayCount = 0;
        for (final TransparencyLink transparencyLink : range.transparencyLinks) {
            // Non-optional transparencies are always drawn; optional ones only when selected.
            if (!transparencyLink.transparency.optional || transparencyLink.transparency.selected) {
                String mapImage = transparencyLink.transparency.param00 + range.id + ".png";
                if (mapImage != null) {
                    // One image object is shared by all frames, so it is downloaded once, while
                    // every frame gets its own link to it.
                    final RadarAnimationFrameImage underlayFrameImage = new RadarAnimationFrameImage(mapImage);
                    radarAnimation.radarAnimationFrameImages.add(underlayFrameImage);
                    for (RadarAnimationFrame radarAnimationFrame : radarAnimation.radarAnimationFrames) {
                        // Underlays are inserted at underlayCount, after earlier underlays and
                        // before the radar image; the rest are appended. E.g. links A(-2), B(-1),
                        // C(3) take a frame from [radar] to [A, radar], [A, B, radar], then [A, B,
                        // radar, C]. The order follows transparencyLinks, not the zOrder values.
                        if (transparencyLink.transparency.zOrder < 0) {
                            radarAnimationFrame.radarAnimationFrameImageLinks.add(underlayCount, new RadarAnimationFrameImageLink(underlayFrameImage));
                        } else {
                            radarAnimationFrame.radarAnimationFrameImageLinks.add(new RadarAnimationFrameImageLink(underlayFrameImage));
                        }
                    }

                    if (transparencyLink.transparency.zOrder < 0) {
                        underlayCount++;
                    }
                }
            }
        }

        // Now go and get the images. The RadarAnimation is passed on when all are complete (or have failed).
        for (final RadarAnimationFrameImage radarAnimationFrameImage : radarAnimation.radarAnimationFrameImages) {
            // Width and height limits of 0 keep the decoded size; RGB_565 stores 2 bytes per pixel
            // with no alpha channel.
            ImageRequest imageRequest = new ImageRequest(radarAnimationFrameImage.url,
                    new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap response) {
                            if (!cancelled) {
                                radarAnimationFrameImage.bitmap = response;
                                // responseCount counts successes and failures alike, so complete
                                // fires after the last response even if some images failed,
                                // leaving their bitmap unset.
                                radarAnimation.responseCount++;
                                // E.g. the third response of twelve images reports 25.0.
                                double percentComplete = (double) radarAnimation.responseCount / radarAnimation.radarAnimationFrameImages.size() * 100.0;
                                listener.progress(IListener.ProgressEvent.Image, percentComplete);
                                if (radarAnimation.responseCount == radarAnimation.radarAnimationFrameImages.size()) {
                                    radarAnimation.consolidateImages();
                                    listener.complete(radarAnimation);
                                }
                            }
                        }
                    },
                    0,
                    0,
                    ImageView.ScaleType.CENTER_CROP,
                    Bitmap.Config.RGB_565,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (!cancelled) {
                                // Failures also advance the count, so one missing image cannot
                                // hold back completion.
                                radarAnimation.responseCount++;
                                double percentComplete = (double) radarAnimation.responseCount / radarAnimation.radarAnimationFrameImages.size() * 100.0;
                                listener.progress(IListener.ProgressEvent.Image, percentComplete);
                                listener.imageError(Utilities.volleyErrorToString(error));
                                if (radarAnimation.responseCount == radarAnimation.radarAnimationFrameImages.size()) {
                                    radarAnimation.consolidateImages();
                                    listener.complete(radarAnimation);
                                }
                            }
                        }
                    })
            {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("User-Agent", RandomUserAgentProvider.nextUserAgent());
                    return params;

                }
            };
            imageRequest.setRetryPolicy(new DefaultRetryPolicy(Globals.VOLLEY_DEFAULT_TIMEOUT_MS_MULTIPLIER * DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 1, 1.0f));
            // Add the request to the RequestQueue.
            Application.getVolleyRequestQueue().add(imageRequest);
        }
        // With no image to get, the animation is passed on at once.
        if (radarAnimation.radarAnimationFrameImages.isEmpty()) {
            listener.complete(radarAnimation);
        }
    }
}
