/*
 * Fetches a radar animation in two stages over the shared Volley queue. get downloads a loop page
 * picked from the range ID, then getImages scans the page's script arrays with regular expressions
 * to build timestamped frames, adds overlay images for the range's transparency links, and
 * requests every image once. The listener gets ImageList progress, then Image progress, and
 * complete after each image request has answered. cancel sets a flag that every callback checks,
 * so late responses are dropped; it uses the listener stored by get, so it must follow get.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.threeten.bp.Instant;

public class AURadarDataRetriever implements IRadarDataRetriever {
    /**
     * Set by cancel and never cleared, so one instance serves one fetch.
     */
    private boolean cancelled = false;
    private IListener mListener;
    /**
     * Prefix added to the relative image paths taken from the page and to the overlay paths.
     */
    private String urlBase = "http://www.bom.gov.au";

    @Override
    public void get(final Range range, final IListener listener) {
        this.mListener = listener;
        listener.progress(IListener.ProgressEvent.ImageList, 0.0d);
        // IDs starting with IDR get their own loop page; every other ID shares the national loop
        // page.
        String url = range.id.startsWith("IDR") ? "http://www.bom.gov.au/products/" + range.id + ".loop.shtml" : "http://www.bom.gov.au/products/national_radar_sat.loop.shtml";
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Once cancelled, this response causes no progress, errors or image requests.
                if (cancelled) {
                    return;
                }
                listener.progress(IListener.ProgressEvent.ImageList, 100.0d);
                try {
                    // Parsing failures, such as a path without a dotted timestamp, reach the
                    // listener as list errors instead of leaving the callback.
                    getImages(range, response, listener);
                } catch (Exception e) {
                    listener.listError(e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (cancelled) {
                    return;
                }
                listener.listError(Utilities.volleyErrorToString(volleyError));
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // A new user agent is picked each time the headers are built.
                params.put("User-Agent", RandomUserAgentProvider.nextUserAgent());
                return params;
            }
        };
        // Timeout is 12 times Volley's default of 2500 ms, i.e. 30 s, with one retry whose timeout
        // the 1.0 backoff multiplier doubles.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(Globals.VOLLEY_DEFAULT_TIMEOUT_MS_MULTIPLIER * DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 1, 1.0f));
        Application.getVolleyRequestQueue().add(stringRequest);
    }

    @Override
    public void cancel() {
        this.cancelled = true;
        // mListener is only set in get, so get must have been called first.
        this.mListener.cancelled();
    }

    private void getImages(final Range range, String page, final IListener listener) {
        String secondPattern;
        String firstPattern;
        final RadarAnimation radarAnimation = new RadarAnimation();
        ArrayList<String> patterns = new ArrayList<>();
        // The first list makes one frame per match; IDE0003A also reads a second list whose images
        // are stacked onto those frames by position.
        if (range.id.startsWith("IDR")) {
            // Each pattern matches entries like name[n] = "path"; and captures the index and the
            // relative image path.
            firstPattern = range.param00 + "\\[(\\d+?)\\]\\s*=\\s*\"([^\"]+?)\";";
            secondPattern = null;
        } else if (range.id.equals("IDE0003A")) {
            firstPattern = range.param01 + "\\[(\\d+?)\\]\\s*=\\s*\"([^\"]+?)\";";
            secondPattern = range.param00 + "\\[(\\d+?)\\]\\s*=\\s*\"([^\"]+?)\";";
        } else if (range.id.equals("IDE0003B")) {
            firstPattern = range.param00 + "\\[(\\d+?)\\]\\s*=\\s*\"([^\"]+?)\";";
            secondPattern = null;
        } else {
            firstPattern = range.param01 + "\\[(\\d+?)\\]\\s*=\\s*\"([^\"]+?)\";";
            secondPattern = null;
        }
        if (firstPattern != null) {
            patterns.add(firstPattern);
        }
        if (secondPattern != null) {
            patterns.add(secondPattern);
        }
        int patternIndex = 0;
        for (String pattern : patterns) {
            int frameIndex = 0;
            // frameIndex counts the frames within the current list, so the second list must have
            // the same order and no more entries than the first.
            for (Matcher matcher = Pattern.compile(pattern).matcher(page); matcher.find(); ) {
                String path = matcher.group(2);
                String[] parts = path.split("\\.");
                // The timestamp is the second-to-last dot-separated part of the path, read as
                // YYYYMMDDhhmm in UTC and turned into YYYY-MM-DDThh:mm:00Z.
                String timestamp = parts[parts.length - 2];
                Instant time = Instant.parse(timestamp.substring(0, 4) + "-" + timestamp.substring(4, 6) + "-" + timestamp.substring(6, 8) + "T" + timestamp.substring(8, 10) + ":" + timestamp.substring(10, 12) + ":00.000Z");
                String imageUrl = this.urlBase + path;
                // Only the first list creates frames; a later list attaches each image to the
                // frame at the same position.
                if (patternIndex == 0) {
                    final RadarAnimationFrameImage radarAnimationFrameImage = new RadarAnimationFrameImage(imageUrl);
                    RadarAnimationFrame radarAnimationFrame = new RadarAnimationFrame(time);
                    radarAnimationFrame.radarAnimationFrameImageLinks.add(new RadarAnimationFrameImageLink(radarAnimationFrameImage));
                    radarAnimation.radarAnimationFrames.add(radarAnimationFrame);
                    radarAnimation.radarAnimationFrameImages.add(radarAnimationFrameImage);
                } else {
                    RadarAnimationFrameImage radarAnimationFrameImage = new RadarAnimationFrameImage(imageUrl);
                    radarAnimation.radarAnimationFrameImages.add(radarAnimationFrameImage);
                    radarAnimation.radarAnimationFrames.get(frameIndex).radarAnimationFrameImageLinks.add(new RadarAnimationFrameImageLink(radarAnimationFrameImage));
                }
                frameIndex++;
            }
            patternIndex++;
        }
        int underlayCount = 0;
        for (TransparencyLink transparencyLink : range.transparencyLinks) {
            // Mandatory overlays are always added; optional ones only when selected.
            if (!transparencyLink.transparency.optional || transparencyLink.transparency.selected) {
                String imageUrl = null;
                if (range.id.startsWith("IDR")) {
                    if (transparencyLink.transparency.id.equals("observations")) {
                        // Each match overwrites imageUrl, so only the last entry of that list is
                        // used, as one image shared by all frames.
                        Matcher matcher = Pattern.compile(range.param01 + "\\[(\\d+?)\\]\\s*=\\s*\"([^\"]+?)\";").matcher(page);
                        while (matcher.find()) {
                            imageUrl = this.urlBase + matcher.group(2);
                        }
                    } else {
                        String transparencyRangeId = range.id;
                        // For IDR ranges ending in I, the overlay file uses the same ID with a
                        // final 3 instead.
                        if (transparencyRangeId.endsWith("I")) {
                            transparencyRangeId = transparencyRangeId.substring(0, transparencyRangeId.length() - 1) + "3";
                        }
                        imageUrl = this.urlBase + "/products/radar_transparencies/" + transparencyRangeId + "." + transparencyLink.transparency.id + ".png";
                    }
                } else if (transparencyLink.transparency.id.equals("background")) {
                    imageUrl = this.urlBase + "/products/radar_transparencies/IDE00035.background.png";
                }
                if (imageUrl != null) {
                    // One image object is linked into every frame, so it is downloaded once.
                    final RadarAnimationFrameImage transparencyFrameImage = new RadarAnimationFrameImage(imageUrl);
                    radarAnimation.radarAnimationFrameImages.add(transparencyFrameImage);
                    for (RadarAnimationFrame radarAnimationFrame : radarAnimation.radarAnimationFrames) {
                        // Negative z-order overlays go under the radar images, inserted at
                        // underlayCount so they keep their listing order; others are appended on
                        // top.
                        if (transparencyLink.transparency.zOrder < 0) {
                            radarAnimationFrame.radarAnimationFrameImageLinks.add(underlayCount, new RadarAnimationFrameImageLink(transparencyFrameImage));
                        } else {
                            radarAnimationFrame.radarAnimationFrameImageLinks.add(new RadarAnimationFrameImageLink(transparencyFrameImage));
                        }
                    }
                    if (transparencyLink.transparency.zOrder < 0) {
                        underlayCount++;
                    }
                }
            }
        }
        // Each listed image, radar or overlay, gets one request; both callbacks add to the shared
        // responseCount on the animation.
        for (final RadarAnimationFrameImage radarAnimationFrameImage : radarAnimation.radarAnimationFrameImages) {
            ImageRequest imageRequest = new ImageRequest(radarAnimationFrameImage.url, new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap bitmap) {
                    if (cancelled) {
                        return;
                    }
                    radarAnimationFrameImage.bitmap = bitmap;
                    // Failures count as responses too, so complete fires once every image has
                    // answered, with failed images left without a bitmap.
                    radarAnimation.responseCount++;
                    // e.g. 3 answers out of 12 images reports 25 percent.
                    listener.progress(IListener.ProgressEvent.Image, ((double) radarAnimation.responseCount / radarAnimation.radarAnimationFrameImages.size()) * 100.0d);
                    if (radarAnimation.responseCount == radarAnimation.radarAnimationFrameImages.size()) {
                        radarAnimation.consolidateImages();
                        listener.complete(radarAnimation);
                    }
                }
            }, 0, 0, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.RGB_565, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    if (cancelled) {
                        return;
                    }
                    radarAnimation.responseCount++;
                    listener.progress(IListener.ProgressEvent.Image, ((double) radarAnimation.responseCount / radarAnimation.radarAnimationFrameImages.size()) * 100.0d);
                    // An error is reported for this image while counting carries on, so the fetch
                    // still completes.
                    listener.imageError(Utilities.volleyErrorToString(volleyError));
                    if (radarAnimation.responseCount == radarAnimation.radarAnimationFrameImages.size()) {
                        radarAnimation.consolidateImages();
                        listener.complete(radarAnimation);
                    }
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("User-Agent", RandomUserAgentProvider.nextUserAgent());
                    return params;
                }
            };
            imageRequest.setRetryPolicy(new DefaultRetryPolicy(Globals.VOLLEY_DEFAULT_TIMEOUT_MS_MULTIPLIER * DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 1, 1.0f));
            Application.getVolleyRequestQueue().add(imageRequest);
        }
        // With no image to get, the animation is passed on at once.
        if (radarAnimation.radarAnimationFrameImages.isEmpty()) {
            listener.complete(radarAnimation);
        }
    }
}
