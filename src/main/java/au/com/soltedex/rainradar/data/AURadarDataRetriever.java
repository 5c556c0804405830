package au.com.soltedex.rainradar.data;

import android.graphics.Bitmap;
import android.widget.ImageView;

import au.com.soltedex.rainradar.Application;
import au.com.soltedex.rainradar.Globals;
import au.com.soltedex.rainradar.RandomUserAgentProvider;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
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

/**
 * Fetches the loop page for a range, scrapes image paths from it, then downloads every image and
 * reports one RadarAnimation.
 */
public class AURadarDataRetriever implements IRadarDataRetriever {
    private boolean cancelled = false;
    private IRadarDataRetriever.IListener mListener;
    private String urlBase = "http://www.bom.gov.au";

    @Override // au.com.soltedex.rainradar.data.IRadarDataRetriever
    public void get(final Range range, final IRadarDataRetriever.IListener listener) {
        this.mListener = listener;
        listener.progress(IRadarDataRetriever.IListener.ProgressEvent.ImageList, 0.0d);
        // Single-radar ids ("IDR…") have their own loop page; every other id uses the national
        // page.
        String str = range.id.startsWith("IDR") ? "http://www.bom.gov.au/products/" + range.id + ".loop.shtml" : "http://www.bom.gov.au/products/national_radar_sat.loop.shtml";
        StringRequest stringRequest = new StringRequest(0, str, new Response.Listener<String>() {
            @Override // com.android.volley.Response.Listener
            public void onResponse(String str2) {
                // After cancel, responses are dropped silently, so neither complete nor an error
                // reaches the listener.
                if (AURadarDataRetriever.this.cancelled) {
                    return;
                }
                listener.progress(IRadarDataRetriever.IListener.ProgressEvent.ImageList, 100.0d);
                try {
                    AURadarDataRetriever.this.getImages(range, str2, listener);
                } catch (Exception e) {
                    listener.listError(e);
                }
            }
        }, new Response.ErrorListener() {
            @Override // com.android.volley.Response.ErrorListener
            public void onErrorResponse(VolleyError volleyError) {
                if (AURadarDataRetriever.this.cancelled) {
                    return;
                }
                listener.listError(Utilities.volleyErrorToString(volleyError));
            }
        }) {
            @Override // com.android.volley.Request
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap hashMap = new HashMap();
                hashMap.put("User-Agent", RandomUserAgentProvider.nextUserAgent());
                return hashMap;
            }
        };
        // 30000 ms timeout, one retry, no backoff growth.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(Globals.VOLLEY_DEFAULT_TIMEOUT_MS_MULTIPLIER * 2500, 1, 1.0f));
        Application.getVolleyRequestQueue().add(stringRequest);
    }

    /**
     * Uses the listener stored by get, so it assumes get was called first.
     */
    @Override // au.com.soltedex.rainradar.data.IRadarDataRetriever
    public void cancel() {
        this.cancelled = true;
        this.mListener.cancelled();
    }

    private void getImages(final Range range, String str, final IRadarDataRetriever.IListener listener) {
        String str2;
        String str3;
        final RadarAnimation radarAnimation = new RadarAnimation();
        ArrayList<String> arrayList = new ArrayList();
        if (range.id.startsWith("IDR")) {
            // Each pattern matches script lines of the form name[n] = "path"; group 2 is the image
            // path.
            str3 = range.param00 + "\\[(\\d+?)\\]\\s*=\\s*\"([^\"]+?)\";";
            str2 = null;
        } else if (range.id.equals("IDE0003A")) {
            str3 = range.param01 + "\\[(\\d+?)\\]\\s*=\\s*\"([^\"]+?)\";";
            str2 = range.param00 + "\\[(\\d+?)\\]\\s*=\\s*\"([^\"]+?)\";";
        } else if (range.id.equals("IDE0003B")) {
            str3 = range.param00 + "\\[(\\d+?)\\]\\s*=\\s*\"([^\"]+?)\";";
            str2 = null;
        } else {
            str3 = range.param01 + "\\[(\\d+?)\\]\\s*=\\s*\"([^\"]+?)\";";
            str2 = null;
        }
        if (str3 != null) {
            arrayList.add(str3);
        }
        if (str2 != null) {
            arrayList.add(str2);
        }
        int i = 0;
        for (String str4 : arrayList) {
            int i2 = 0;
            // i2 is the frame index within the current list, so the second list must have the same
            // order and no more entries than the first.
            for (Matcher matcher = Pattern.compile(str4).matcher(str); matcher.find(); ) {
                matcher.group();
                matcher.group(0);
                matcher.group(1);
                String group = matcher.group(2);
                String[] split = group.split("\\.");
                // The timestamp is the second-to-last dot-separated part of the path, at least
                // twelve digits in the form yyyyMMddHHmm read as UTC; fewer digits or fewer dots
                // throw, which get reports as a list error.
                String str5 = split[split.length - 2];
                Instant parse = Instant.parse(str5.substring(0, 4) + "-" + str5.substring(4, 6) + "-" + str5.substring(6, 8) + "T" + str5.substring(8, 10) + ":" + str5.substring(10, 12) + ":00.000Z");
                String str6 = this.urlBase + group;
                if (i == 0) {
                    final RadarAnimationFrameImage radarAnimationFrameImage = new RadarAnimationFrameImage(str6);
                    RadarAnimationFrame radarAnimationFrame = new RadarAnimationFrame(parse);
                    radarAnimationFrame.radarAnimationFrameImageLinks.add(new RadarAnimationFrameImageLink(radarAnimationFrameImage));
                    radarAnimation.radarAnimationFrames.add(radarAnimationFrame);
                    radarAnimation.radarAnimationFrameImages.add(radarAnimationFrameImage);
                } else {
                    RadarAnimationFrameImage radarAnimationFrameImage2 = new RadarAnimationFrameImage(str6);
                    radarAnimation.radarAnimationFrameImages.add(radarAnimationFrameImage2);
                    radarAnimation.radarAnimationFrames.get(i2).radarAnimationFrameImageLinks.add(new RadarAnimationFrameImageLink(radarAnimationFrameImage2));
                }
                i2++;
            }
            i++;
        }
        int i3 = 0;
        for (TransparencyLink transparencyLink : range.transparencyLinks) {
            // Optional overlays are included only when selected; mandatory ones always are.
            if (!transparencyLink.transparency.optional || transparencyLink.transparency.selected) {
                String str7 = null;
                if (range.id.startsWith("IDR")) {
                    if (transparencyLink.transparency.id.equals("observations")) {
                        Matcher matcher2 = Pattern.compile(range.param01 + "\\[(\\d+?)\\]\\s*=\\s*\"([^\"]+?)\";").matcher(str);
                        // Keeps only the last match, so the final observations image in the page
                        // is used.
                        while (matcher2.find()) {
                            matcher2.group();
                            matcher2.group(0);
                            matcher2.group(1);
                            str7 = this.urlBase + matcher2.group(2);
                        }
                    } else {
                        String str8 = range.id;
                        // Ids ending in "I" share the overlays of the same id ending in "3".
                        if (str8.endsWith("I")) {
                            str8 = str8.substring(0, str8.length() - 1) + "3";
                        }
                        str7 = this.urlBase + "/products/radar_transparencies/" + str8 + "." + transparencyLink.transparency.id + ".png";
                    }
                } else if (transparencyLink.transparency.id.equals("background")) {
                    str7 = this.urlBase + "/products/radar_transparencies/IDE00035.background.png";
                }
                if (str7 != null) {
                    final RadarAnimationFrameImage radarAnimationFrameImage3 = new RadarAnimationFrameImage(str7);
                    radarAnimation.radarAnimationFrameImages.add(radarAnimationFrameImage3);
                    for (RadarAnimationFrame radarAnimationFrame2 : radarAnimation.radarAnimationFrames) {
                        // Negative z-order overlays go under the radar images, inserted at i3 so
                        // they keep their listing order; others are appended on top.
                        if (transparencyLink.transparency.zOrder < 0) {
                            radarAnimationFrame2.radarAnimationFrameImageLinks.add(i3, new RadarAnimationFrameImageLink(radarAnimationFrameImage3));
                        } else {
                            radarAnimationFrame2.radarAnimationFrameImageLinks.add(new RadarAnimationFrameImageLink(radarAnimationFrameImage3));
                        }
                    }
                    if (transparencyLink.transparency.zOrder < 0) {
                        i3++;
                    }
                }
            }
        }
        // One image object can be linked by several frames, so each URL is downloaded once.
        for (final RadarAnimationFrameImage radarAnimationFrameImage4 : radarAnimation.radarAnimationFrameImages) {
            ImageRequest imageRequest = new ImageRequest(radarAnimationFrameImage4.url, new Response.Listener<Bitmap>() {
                @Override // com.android.volley.Response.Listener
                public void onResponse(Bitmap bitmap) {
                    if (AURadarDataRetriever.this.cancelled) {
                        return;
                    }
                    radarAnimationFrameImage4.bitmap = bitmap;
                    // Failures count as responses too, so complete fires once every image has
                    // answered, with failed images left without a bitmap.
                    radarAnimation.responseCount++;
                    listener.progress(IRadarDataRetriever.IListener.ProgressEvent.Image, ((double) radarAnimation.responseCount / radarAnimation.radarAnimationFrameImages.size()) * 100.0d);
                    if (radarAnimation.responseCount == radarAnimation.radarAnimationFrameImages.size()) {
                        radarAnimation.consolidateImages();
                        listener.complete(radarAnimation);
                    }
                }
            }, 0, 0, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.RGB_565, new Response.ErrorListener() {
                @Override // com.android.volley.Response.ErrorListener
                public void onErrorResponse(VolleyError volleyError) {
                    if (AURadarDataRetriever.this.cancelled) {
                        return;
                    }
                    radarAnimation.responseCount++;
                    listener.progress(IRadarDataRetriever.IListener.ProgressEvent.Image, ((double) radarAnimation.responseCount / radarAnimation.radarAnimationFrameImages.size()) * 100.0d);
                    listener.imageError(Utilities.volleyErrorToString(volleyError));
                    if (radarAnimation.responseCount == radarAnimation.radarAnimationFrameImages.size()) {
                        radarAnimation.consolidateImages();
                        listener.complete(radarAnimation);
                    }
                }
            }) {
                @Override // com.android.volley.Request
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap hashMap = new HashMap();
                    hashMap.put("User-Agent", RandomUserAgentProvider.nextUserAgent());
                    return hashMap;
                }
            };
            imageRequest.setRetryPolicy(new DefaultRetryPolicy(Globals.VOLLEY_DEFAULT_TIMEOUT_MS_MULTIPLIER * 2500, 1, 1.0f));
            Application.getVolleyRequestQueue().add(imageRequest);
        }
        // With no image to get, the animation is passed on at once.
        if (radarAnimation.radarAnimationFrameImages.isEmpty()) {
            listener.complete(radarAnimation);
        }
    }
}
