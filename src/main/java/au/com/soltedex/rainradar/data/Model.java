/*
 * Builds the app's in-memory radar catalogue from a bundled XML resource and keeps
 * location-derived distances on it. load parses the document in a fixed order (legend images,
 * transparencies, radars with their ranges, states with their radar links, then top-level radar
 * links) because each later section resolves ids against maps filled by an earlier one. The
 * resulting objects are shared: a Radar is referenced by every RadarLink that names it, so
 * distance and bearing written by onLocationChanged are seen through all of those links. load must
 * run before onLocationChanged, which walks nearestRadarLinks and radarLinks as load left them.
 */
package au.com.soltedex.rainradar.data;

import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.preference.PreferenceManager;

import au.com.soltedex.rainradar.Application;
import au.com.soltedex.rainradar.R;
import au.com.soltedex.rainradar.ui.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@SuppressWarnings("ConstantConditions")
public class Model {

    /**
     * Scales Location.distanceTo, which returns metres; at 1.0 the stored distances stay in
     * metres.
     */
    private static final float DISTANCE_MULTIPLIER = 1.0f;

    /**
     * Keyed by legend id; transparencies and ranges look entries up here by their legendImageId
     * and get null for an unknown id.
     */
    public LinkedHashMap<String, LegendImage> legendImages;
    /**
     * Keyed by transparency id in document order; each range's transparencyLinks resolve against
     * it.
     */
    public LinkedHashMap<String, Transparency> transparencies;
    /**
     * Holds only the transparencies marked optional, in reverse document order once load finishes.
     */
    public ArrayList<Transparency> editableTransparencies;
    /**
     * Keyed by radar id; radar links from both the state and the top-level sections point at these
     * same instances.
     */
    public LinkedHashMap<String, Radar> radars;
    public ArrayList<State> states;
    public ArrayList<RadarLink> radarLinks;
    /**
     * Filled by load in the order of the ids passed to it, skipping ids that match no radar link.
     */
    public ArrayList<RadarLink> favourites;
    /**
     * Holds the primary links of every state plus each top-level link whose radar id is not
     * NATIONAL; onLocationChanged re-sorts it nearest first.
     */
    public ArrayList<RadarLink> nearestRadarLinks;

    /**
     * Null until onLocationChanged is first called.
     */
    public Location mLastKnownLocation;
    public State mSelectedState;
    public RadarLink mSelectedRadarLink;

    public Model() {

        this.legendImages = new LinkedHashMap<>();
        this.transparencies = new LinkedHashMap<>();
        this.editableTransparencies = new ArrayList<>();
        this.radars = new LinkedHashMap<>();
        this.states = new ArrayList<>();
        this.radarLinks = new ArrayList<>();
        this.favourites = new ArrayList<>();
        this.nearestRadarLinks = new ArrayList<>();


        mLastKnownLocation = null;
        mSelectedState = null;
        mSelectedRadarLink = null;
    }

    // Parse the bundled radar definitions and resolve the supplied favourite radarlink ids, keeping their order
    public void load(ArrayList<String> favouriteids) {

        // Seeding every id with null fixes the map's iteration order to the caller's order: later
        // puts replace the value without moving the key, duplicate ids collapse to one entry, and
        // ids never matched stay null and are dropped at the end. Example: ids [b, a, x], with
        // links a then b found in the XML, give favourites [b, a].
        LinkedHashMap<String, RadarLink> favouriteRadarLinks = new LinkedHashMap<>();
        for (String id : favouriteids) {
            favouriteRadarLinks.put(id, null);
        }

        // Read once here to restore each radar link's saved range index under the key id +
        // "-RLSRI", defaulting to 0.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Application.getContext());

        InputStream stream = null;

        // Any failure inside is rethrown as AssertionError, an Error rather than an Exception.
        // This includes a missing required section (get(0) on an empty list), a missing numeric
        // attribute or a malformed number.
        try {

            stream = Application.getContext().getResources().openRawResource(R.raw.radars_nz);

            DocumentBuilder b = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document d = b.parse(stream);
            stream.close();

            Element root = d.getDocumentElement();

            //region LegendImages
            Element legendImagesElement = getChildElementsByTagName(root, "legendImages").get(0);
            // Only direct children are matched, and the first legendImages element under the root
            // is required.
            ArrayList<Element> legendImageElements = getChildElementsByTagName(legendImagesElement, "legendImage");
            for (int i = 0; i < legendImageElements.size(); i++) {
                Element legendImageElement = legendImageElements.get(i);
                LegendImage legendImage = new LegendImage();
                legendImage.id = legendImageElement.getAttribute("id");
                legendImage.leftDrawable = getLegendImage("legends/7_" + legendImage.id + "_l@2x.png");
                legendImage.rightDrawable = getLegendImage("legends/7_" + legendImage.id + "_r@2x.png");

                this.legendImages.put(legendImage.id, legendImage);
            }
            //endregion

            //region Transparencies
            Element transparenciesElement = getChildElementsByTagName(root, "transparencies").get(0);
            ArrayList<Element> transparencyElements = getChildElementsByTagName(transparenciesElement, "transparency");
            for (int i = 0; i < transparencyElements.size(); i++) {
                Element transparencyElement = transparencyElements.get(i);
                Transparency transparency = new Transparency();
                transparency.id = transparencyElement.getAttribute("id");
                // getAttribute returns an empty string for an absent attribute, so a missing
                // optional flag counts as not optional; Y is matched case-insensitively.
                transparency.optional = transparencyElement.getAttribute("optional").toUpperCase().equals("Y");
                // zorder is required; a missing or non-integer value aborts the whole load.
                transparency.zOrder = Integer.parseInt(transparencyElement.getAttribute("zorder"));            // Negative zOrder means the image is drawn beneath the radar image
                transparency.displayText = transparencyElement.getAttribute("displayText");
                if (transparencyElement.hasAttribute("legendImageId")) {
                    String id = transparencyElement.getAttribute("legendImageId");
                    transparency.legendImage = this.legendImages.get(id);
                }
                if (transparencyElement.hasAttribute("param00")) {
                    transparency.param00 = transparencyElement.getAttribute("param00");
                }
                if (transparencyElement.hasAttribute("param01")) {
                    transparency.param01 = transparencyElement.getAttribute("param01");
                }

                // The XML selected flag, true only for T in any case, is passed to
                // Settings.getTransparencySelected along with the id.
                transparency.selected = Settings.getTransparencySelected(transparency.id, transparencyElement.getAttribute("selected").toUpperCase().equals("T"));

                this.transparencies.put(transparency.id, transparency);
                if (transparency.optional) {
                    this.editableTransparencies.add(transparency);
                }
            }

            // Reversed after the loop so the optional list runs from the last declared
            // transparency to the first.
            Collections.reverse(this.editableTransparencies);
            //endregion

            //region Radars
            Element radarsElement = getChildElementsByTagName(root, "radars").get(0);
            // Radars must be parsed after transparencies, because each range's transparencyLinks
            // resolve ids against this.transparencies.
            ArrayList<Element> radarElements = getChildElementsByTagName(radarsElement, "radar");
            for (int i = 0; i < radarElements.size(); i++) {
                Element radarElement = radarElements.get(i);
                Radar radar = new Radar();
                radar.id = radarElement.getAttribute("id");
                radar.lat = Double.parseDouble(radarElement.getAttribute("lat"));
                radar.lon = Double.parseDouble(radarElement.getAttribute("lon"));
                // Gives a Location holding the radar's coordinates, which onLocationChanged
                // measures distance and bearing from.
                radar.location = new Location("");
                radar.location.setLatitude(radar.lat);
                radar.location.setLongitude(radar.lon);

                this.radars.put(radar.id, radar);

                // ranges and transparencyLinks are required under each radar and range, while
                // knownLocations below is optional.
                Element rangesElement = getChildElementsByTagName(radarElement, "ranges").get(0);
                ArrayList<Element> rangeElements = getChildElementsByTagName(rangesElement, "range");
                for (int j = 0; j < rangeElements.size(); j++) {
                    Element rangeElement = rangeElements.get(j);
                    Range range = new Range();
                    range.id = rangeElement.getAttribute("id");
                    range.name = rangeElement.getAttribute("name");
                    if (rangeElement.hasAttribute("imageProjection")) {
                        range.imageProjection = rangeElement.getAttribute("imageProjection");
                    }
                    if (rangeElement.hasAttribute("kmPerPixelX")) {
                        range.kmPerPixelX = Double.parseDouble(rangeElement.getAttribute("kmPerPixelX"));
                    }
                    if (rangeElement.hasAttribute("kmPerPixelY")) {
                        range.kmPerPixelY = Double.parseDouble(rangeElement.getAttribute("kmPerPixelY"));
                    }
                    if (rangeElement.hasAttribute("latOfUpperLeft")) {
                        String latOfUpperLeft = rangeElement.getAttribute("latOfUpperLeft");
                        // An attribute that is present but empty leaves the field unset instead of
                        // making parseDouble throw.
                        if (latOfUpperLeft != null && latOfUpperLeft.length() > 0) {
                            range.latOfUpperLeft = Double.parseDouble(latOfUpperLeft);
                        }
                    }
                    if (rangeElement.hasAttribute("lonOfUpperLeft")) {
                        String lonOfUpperLeft = rangeElement.getAttribute("lonOfUpperLeft");
                        if (lonOfUpperLeft != null && lonOfUpperLeft.length() > 0) {
                            range.lonOfUpperLeft = Double.parseDouble(lonOfUpperLeft);
                        }
                    }
                    if (rangeElement.hasAttribute("latOfLowerRight")) {
                        String latOfLowerRight = rangeElement.getAttribute("latOfLowerRight");
                        if (latOfLowerRight != null && latOfLowerRight.length() > 0) {
                            range.latOfLowerRight = Double.parseDouble(latOfLowerRight);
                        }
                    }
                    if (rangeElement.hasAttribute("lonOfLowerRight")) {
                        String lonOfLowerRight = rangeElement.getAttribute("lonOfLowerRight");
                        if (lonOfLowerRight != null && lonOfLowerRight.length() > 0) {
                            range.lonOfLowerRight = Double.parseDouble(lonOfLowerRight);
                        }
                    }
                    if (rangeElement.hasAttribute("legendImageId")) {
                        String id = rangeElement.getAttribute("legendImageId");
                        range.legendImage = this.legendImages.get(id);
                    }
                    // param00 and param01 are read unconditionally; absent ones become empty
                    // strings.
                    range.param00 = rangeElement.getAttribute("param00");
                    range.param01 = rangeElement.getAttribute("param01");
                    if (rangeElement.hasAttribute("param02")) {
                        range.param02 = rangeElement.getAttribute("param02");
                    }
                    if (rangeElement.hasAttribute("param03")) {
                        range.param03 = rangeElement.getAttribute("param03");
                    }

                    // The back-reference lets a range reach its radar.
                    range.radar = radar;
                    radar.ranges.add(range);

                    Element transparencyLinksElement = getChildElementsByTagName(rangeElement, "transparencyLinks").get(0);
                    ArrayList<Element> transparencyLinkElements = getChildElementsByTagName(transparencyLinksElement, "transparencyLink");
                    for (int k = 0; k < transparencyLinkElements.size(); k++) {
                        Element transparencyLinkElement = transparencyLinkElements.get(k);
                        TransparencyLink transparencyLink = new TransparencyLink();
                        String id = transparencyLinkElement.getAttribute("transparencyId");
                        // An unknown transparencyId leaves the link's transparency null.
                        transparencyLink.transparency = this.transparencies.get(id);

                        range.transparencyLinks.add(transparencyLink);
                    }

                    ArrayList<Element> knownLocations = getChildElementsByTagName(rangeElement, "knownLocations");
                    if (knownLocations.size()>0) {
                        Element knownLocationsElement = knownLocations.get(0);
                        ArrayList<Element> knownLocationElements = getChildElementsByTagName(knownLocationsElement, "knownLocation");
                        for (int k = 0; k < knownLocationElements.size(); k++) {
                            Element knownLocationElement = knownLocationElements.get(k);
                            KnownLocation knownLocation = new KnownLocation();
                            // All six knownLocation attributes are required and must parse as
                            // numbers.
                            knownLocation.xOffset = Double.parseDouble(knownLocationElement.getAttribute("xOffset"));
                            knownLocation.yOffset = Double.parseDouble(knownLocationElement.getAttribute("yOffset"));
                            knownLocation.lat = Double.parseDouble(knownLocationElement.getAttribute("lat"));
                            knownLocation.lon = Double.parseDouble(knownLocationElement.getAttribute("lon"));
                            knownLocation.location = new Location("");
                            knownLocation.location.setLatitude(knownLocation.lat);
                            knownLocation.location.setLongitude(knownLocation.lon);
                            knownLocation.kmPerPixelX = Double.parseDouble(knownLocationElement.getAttribute("kmPerPixelX"));
                            knownLocation.kmPerPixelY = Double.parseDouble(knownLocationElement.getAttribute("kmPerPixelY"));

                            range.knownLocations.add(knownLocation);
                        }
                    }
                }
            }
            //endregion

            //region States
            Element statesElement = getChildElementsByTagName(root, "states").get(0);

            // States come after radars since each radar link resolves radarId against this.radars.
            ArrayList<Element> stateElements = getChildElementsByTagName(statesElement, "state");

            for (int i = 0; i < stateElements.size(); i++) {
                Element stateElement = stateElements.get(i);

                State state = new State();
                state.id = stateElement.getAttribute("id");
                state.name = stateElement.getAttribute("name");
                state.shortName = stateElement.getAttribute("shortName");

                this.states.add(state);

                Element radarLinksElement = getChildElementsByTagName(stateElement, "radarLinks").get(0);
                ArrayList<Element> radarLinkElements = getChildElementsByTagName(radarLinksElement, "radarLink");
                for (int j = 0; j < radarLinkElements.size(); j++) {
                    Element radarLinkElement = radarLinkElements.get(j);
                    RadarLink radarLink = new RadarLink();
                    radarLink.radar = this.radars.get(radarLinkElement.getAttribute("radarId"));
                    radarLink.name = radarLinkElement.getAttribute("name");
                    // primary is true only for T, case-insensitive; only primary state links join
                    // nearestRadarLinks.
                    radarLink.primary = radarLinkElement.getAttribute("primary").toUpperCase().equals("T");
                    radarLink.state = state;

                    radarLink.selectedRangeIndex = prefs.getInt(radarLink.getId() + "-RLSRI", 0);

                    state.radarLinks.add(radarLink);
                    if (radarLink.primary) {
                        this.nearestRadarLinks.add(radarLink);
                    }
                    if (favouriteRadarLinks.containsKey(radarLink.getId())) {
                        favouriteRadarLinks.put(radarLink.getId(), radarLink);     // Ensures they're added in the right order
                    }
                }
            }
            //endregion

            //region National Radar
            Element radarLinksElement = getChildElementsByTagName(root, "radarLinks").get(0);
            // Top-level radar links form this.radarLinks and carry no state. Every one except the
            // NATIONAL radar also joins nearestRadarLinks, so its radarId must match a parsed
            // radar or the id check throws and the load fails.
            ArrayList<Element> radarLinkElements = getChildElementsByTagName(radarLinksElement, "radarLink");
            for (int j = 0; j < radarLinkElements.size(); j++) {
                Element radarLinkElement = radarLinkElements.get(j);
                RadarLink radarLink = new RadarLink();
                radarLink.radar = this.radars.get(radarLinkElement.getAttribute("radarId"));
                radarLink.name = radarLinkElement.getAttribute("name");
                radarLink.primary = radarLinkElement.getAttribute("primary").toUpperCase().equals("T");

                radarLink.selectedRangeIndex = prefs.getInt(radarLink.getId() + "-RLSRI", 0);

                this.radarLinks.add(radarLink);
                if (!radarLink.radar.id.equals("NATIONAL")) {
                    this.nearestRadarLinks.add(radarLink);
                }
                if (favouriteRadarLinks.containsKey(radarLink.getId())) {
                    favouriteRadarLinks.put(radarLink.getId(), radarLink);            // Ensures they're added in the right order
                }
            }
            //endregion

            for (RadarLink radarLink : favouriteRadarLinks.values()) {
                // Walking the map rather than the parse order keeps the caller's favourite order.
                if (radarLink != null) {
                    this.favourites.add(radarLink);
                }
            }
        }
        catch (Exception e) {
            throw new AssertionError("Unexpected error reading 'R.raw.radars_xx'. " + e.getLocalizedMessage());
        }
    }

    /**
     * Stores the new fix, then writes a distance in metres and a bearing onto each linked radar.
     * bearingTo returns -180 to 180 from the radar to the fix; adding 180 puts the stored value
     * between 0 and 360, e.g. -90 becomes 90.
     */
    public void onLocationChanged(Location location) {
        this.mLastKnownLocation = location;

        double distance;
        // Values are written on the shared Radar, so links that share a radar carry the same
        // distance.
        for (RadarLink radarLink : this.nearestRadarLinks) {
            distance = DISTANCE_MULTIPLIER * radarLink.radar.location.distanceTo(this.mLastKnownLocation);
            radarLink.radar.distanceToLastKnownLocation = (float) distance;

            radarLink.radar.bearingToLastKnownLocation = 180.0f + radarLink.radar.location.bearingTo(this.mLastKnownLocation);
        }

        // Sorts nearest first by the distances just written; Collections.sort is stable, so links
        // at equal distance keep their previous relative order.
        Collections.sort(this.nearestRadarLinks, new Comparator<RadarLink>() {
            @Override
            public int compare(RadarLink o1, RadarLink o2) {
                if (o1.radar.distanceToLastKnownLocation < o2.radar.distanceToLastKnownLocation) {
                    return -1;
                }
                else if (o1.radar.distanceToLastKnownLocation > o2.radar.distanceToLastKnownLocation) {
                    return 1;
                }
                return 0;
            }
        });

        // Repeated for the top-level links so the NATIONAL radar, absent from nearestRadarLinks,
        // also gets a distance; the other top-level links are the same objects as above and get
        // the same values again.
        for (RadarLink radarLink : this.radarLinks) {
            distance = DISTANCE_MULTIPLIER * radarLink.radar.location.distanceTo(this.mLastKnownLocation);
            radarLink.radar.distanceToLastKnownLocation = (float) distance;
            radarLink.radar.bearingToLastKnownLocation = 180.0f + radarLink.radar.location.bearingTo(this.mLastKnownLocation);
        }
    }

    /**
     * Unlike Element.getElementsByTagName, which searches all descendants, this returns only
     * direct element children with the exact tag, in document order. It gives an empty list when
     * none match, so callers that call get(0) require the section to exist.
     */
    private static ArrayList<Element> getChildElementsByTagName(Element e, String name) {

        ArrayList<Element> result = new ArrayList<>();
        NodeList nl = e.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node child = nl.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                Element childElement = (Element) child;
                if (childElement.getTagName().equals(name)) {
                    result.add(childElement);
                }
            }
        }
        return result;
    }

    /**
     * Opens an asset by path and decodes it; an IOException from a missing asset gives null, so
     * legend drawables may be null.
     */
    private Drawable getLegendImage(String name) {
        InputStream istr;
        Drawable result;
        AssetManager assets = Application.getContext().getAssets();
        try {
            istr = assets.open(name);
            result = Drawable.createFromStream(istr, null);

            istr.close();
        }
        catch (IOException e) {
            result = null;
        }

        return result;
    }
}
