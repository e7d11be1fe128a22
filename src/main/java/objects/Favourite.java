/*
 * Stores a saved place: coordinates, a display name, a stop uid and an extra name line, all fixed
 * at construction. Being Serializable lets the lists in Favourites and RecentJourneys be written
 * with object streams.
 */
package objects;

import java.io.Serializable;

public class Favourite implements Serializable {
        private double lat;
        private double lon;
        private String location_name;
    private String stopuid;
    private String location_name_extra;

    public Favourite(double latitude,double lonitude, String location,String id,String extra) {
            this.lat=latitude;
            this.lon=lonitude;
            this.location_name=location;
        this.stopuid=id;
        this.location_name_extra=extra;

        }

    public String getLocation_name_extra() {
        return this.location_name_extra;
    }
    public double getLat() {
		return lat;
	}
    public double getLon() {
		return lon;

	}
	public String getLocation_name() {
		return location_name;

	}
    public String getstopuid() {
        return stopuid;
    }


}
