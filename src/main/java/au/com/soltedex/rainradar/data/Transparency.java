/*
 * Describes an overlay layer; Range.shouldDisplayLegend reads legendImage and selected to decide
 * whether to show a legend.
 */
package au.com.soltedex.rainradar.data;

public class Transparency {
	public String id;
	public int zOrder;
	public boolean optional;
	public String displayText;
	public String param00;
	public String param01;
	public LegendImage legendImage; //Can be null
	public boolean selected;
}
