/*
 * Represents one candidate journey: its id, depart and arrive time strings, origin and destination
 * location ids, duration, number of changes, its Leg list, a fare map and the modes used. All
 * values come from the constructor and are returned as the same references, so callers that change
 * a returned list or map change this journey.
 */
package objects;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Journeys implements Serializable {
    private int id;
    private String depart_time;
    private String arrive_time;
    private int origin_location_id;
    private int destination_location_id;
    private int durationminutes;
    private int changecount;

    private ArrayList<Leg> legs = new ArrayList<Leg>();

    /**
     * Integer-to-Integer map passed in as valid_fares and handed back unchanged by getFares; this
     * class never looks anything up in it.
     */
    private Map<Integer, Integer> val_fares = new HashMap<>();
    private ArrayList<String> modes=new ArrayList<String>();

    public Journeys(int id, String depart_time, String arrive_time, int origin_location_id, int destination_location_id, int durationminutes, int changecount,ArrayList<Leg> legs,Map<Integer, Integer> valid_fares,ArrayList<String> modes ) {
        this.id = id;
        this.depart_time = depart_time;
        this.arrive_time = arrive_time;
        this.origin_location_id = origin_location_id;
        this.destination_location_id = destination_location_id;
        this.durationminutes = durationminutes;
        this.changecount = changecount;
        this.legs = legs;
        this.val_fares=valid_fares;
        this.modes=modes;
    }
    public ArrayList<String> getModes() {
        return this.modes;
    }
    public Map<Integer, Integer> getFares() {
    return this.val_fares;
}
    public int getId() {
        return this.id;
    }
    public String getDepartTime() {
        return this.depart_time;
    }
    public String getArriveTime() {
        return this.arrive_time;
    }
    public int getOriginLocation() {
        return this.origin_location_id;
    }
    public int getDestinationLocation() {
        return this.destination_location_id;
    }
    public int getDurationMins() {
        return this.durationminutes;
    }
    public int getChangeCount() {
        return this.changecount;
    }
    public ArrayList<Leg> getLegs() {
        return this.legs;
    }

    public long getDepartTimeInt() {
        Date date = null;
        // The pattern carries no time zone, so parsing uses the device's default zone and the
        // result is epoch milliseconds for that local time. A new formatter is built on each call,
        // so no SimpleDateFormat instance, which is not thread-safe, is shared between calls.
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd\'T\'HH:mm:ss");

        try {
            date = sdf1.parse(this.depart_time);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date.getTime();
    }

}
