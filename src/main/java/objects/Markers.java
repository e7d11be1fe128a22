/*
 * Holds the data for one map stop marker and lets Android pass it between components as a
 * Parcelable. The constructor derives titles by splitting the description on commas, and
 * writeToParcel writes the fields in a fixed order that CREATOR must read back in the same order.
 */
package objects;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Map marker for one stop. It carries its display data and can be written to a Parcel and read back.
 */
public class Markers implements Parcelable {
    private String[] titles;
    private int distance;
    private int duration;
    private String code;
    private String stopuid;
    private String description;
    private double latitude;
    private double lonitude;
    private String zone;
    private String supportedmodes;
    private String routes;
    private String position;
    private String bearing;
    /**
     * Latitude comes before longitude here; description must be non-null because it is split.
     */
    public Markers(int distances,int durations,String codes,String stopuids,String descriptions,double latitudes,double lonitudes,String zones,String sup,String route,String positions,String bearinge) {
            this.distance=distances;    this.duration=durations;this.code=codes;
        this.stopuid=stopuids;this.description=descriptions;
        // Example: description "High St,Stop B" gives titles ["High St", "Stop B"]; text with no
        // comma gives a one-element array.
        this.titles=descriptions.split(",");
        this.latitude=latitudes;this.lonitude=lonitudes;
		this.zone=zones;this.supportedmodes=sup;
		this.routes=route; this.position=positions;
        this.bearing=bearinge;
        }

    public String getBearing() {
        return this.bearing;
    }

    public String[] getTitles() {
		return this.titles;
	}
    public int getdistance() {
        return this.distance;
    }
    public int getduration() {
        return this.duration;
    }
    public String getcode() {
        return this.code;
    }
    public String getstopuid() {
        return this.stopuid;
    }
    public String getdescription() {
        return this.description;
    }
    public double getlatitude() {
		return this.latitude;
	}
	public double getlonitude() {
		return this.lonitude;
	}
	public String getzone() {
		return this.zone;
	}
	public String getsupportedmodes() {
		return this.supportedmodes;
	}
	public String getroutes() {
		return this.routes;
	}
	public String getPosition() {
		return this.position;
	}
	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This write order is a contract with createFromParcel: adding or moving a field here
		// needs the same change there, or every later value is read from the wrong position.
		dest.writeDouble(this.latitude);
		dest.writeDouble(this.lonitude);
        dest.writeInt(this.distance);
		dest.writeInt(this.duration);
        dest.writeString(this.code);
        dest.writeString(this.stopuid);
        dest.writeString(this.description);
        dest.writeString(this.zone);
		dest.writeString(this.supportedmodes);
		dest.writeString(this.routes);
        dest.writeStringArray(this.titles);
        dest.writeString(this.position);
        dest.writeString(this.bearing);
	}

	/**
	 * Reads a marker back in the order writeToParcel wrote it; the titles are split again from the
	 * description.
	 */
	public static final Creator<Markers> CREATOR = new Creator<Markers>() {
		@Override
		public Markers createFromParcel(Parcel in) {
			double lat = in.readDouble(), lon = in.readDouble();
			int distance = in.readInt(), duration = in.readInt();
			String code = in.readString(), stopuid = in.readString(), description = in.readString(),
					zone = in.readString(), sup = in.readString(), routes = in.readString();
			// The written titles array is read only to move the read position past it; its value
			// is discarded.
			in.createStringArray();
			// Java evaluates arguments left to right, so position is read before bearing, matching
			// the write order.
			return new Markers(distance, duration, code, stopuid, description, lat, lon, zone, sup, routes,
					in.readString(), in.readString());
		}

		@Override
		public Markers[] newArray(int size) {
			return new Markers[size];
		}
	};
	}
