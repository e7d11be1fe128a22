/*
 * Holds one location suggestion: an id, a display name, the actual name and county, coordinates
 * kept as text, and a weighting id. Only the display name can change after construction, through
 * setName.
 */
package objects;

public class Suggestions {
	private String localz_id;
	private String name;
	private String actual_name;
	private String actual_county;
	/**
	 * Latitude and longitude stay Strings; callers must parse them before doing arithmetic.
	 */
	private String latitude;
	private String longitude;
	private String weighting_id;
	public Suggestions(String id,String names,String actual_names,String actual_counties,String latitudes,String longtitudes,
	String weights)
	{
		this.localz_id=id;
		this.name=names;
		this.actual_name=actual_names;
		this.actual_county=actual_counties;
		this.latitude=latitudes;
		this.longitude=longtitudes;
		this.weighting_id=weights;
	}
	public String getlocalz_id() {
		return this.localz_id;
	}
	
	public String getname() {
		return this.name;
	}
	public void setName(String st) {
		this.name=st;
	}
	
	public String getactual_name() {
		return this.actual_name;
	}
	public String getactual_county() {
		return this.actual_county;
	}
	public String getlatitude() {
		return this.latitude;
	}
	public String getlongitude() {
		return this.longitude;
	}
	public String getweighting_id() {
		return this.weighting_id;
	}


}
