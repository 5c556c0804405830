/*
 * Declares one callback that hands a view the radar links to display.
 */
package au.com.soltedex.rainradar.ui;

import au.com.soltedex.rainradar.data.RadarLink;

import java.util.ArrayList;

public interface INearestView {
    void displayRadarLinks(ArrayList<RadarLink> radarLinks);
}
