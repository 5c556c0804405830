/*
 * Groups a state's id, full name and short name with its radar links.
 */
package au.com.soltedex.rainradar.data;

import java.util.ArrayList;

public class State {
	public String id;
	public String name;
	public String shortName;
	public ArrayList<RadarLink> radarLinks = new ArrayList<>();
}
