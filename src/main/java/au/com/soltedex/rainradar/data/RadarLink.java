/*
 * Links a radar to an optional state under a display name. getId gives the radar id alone, or
 * joins it to the state id, as in "A-B".
 */
package au.com.soltedex.rainradar.data;

public class RadarLink {
	public Radar radar;
	public State state;
	public String name;
	public boolean primary;
	public int selectedRangeIndex = 0;

	public String getId() {
		String id = radar.id;
		if (state != null) {
			id += "-" + state.id;
		}
		return id;
	}
}
