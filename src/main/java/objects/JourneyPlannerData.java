/*
 * Bundles a journey-planning result: the candidate Journeys, the fares they refer to, from and to
 * values, a date, location names, a display time and a depart value. Everything is fixed at
 * construction; the only behaviour is that getJourney_list sorts the journeys by departure time
 * before returning them.
 */
package objects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

public class JourneyPlannerData implements Serializable{
    private ArrayList<Journeys> journey_list = new ArrayList<Journeys>();
    private ArrayList<Fares> fares_list = new ArrayList<Fares>();
    private String from;
    private String to;
    private String date;
    private String to_location;
    private String from_location;
    private String display_time;
    private int depart;

    public JourneyPlannerData(ArrayList<Journeys> journey_list,ArrayList<Fares> fares,String from,String to,String date,String to_location,String from_location,String display_time,int depart){
        this.journey_list=journey_list;
        this.fares_list=fares;
        this.from=from;
        this.to=to;
        this.date=date;
        this.to_location=to_location;
        this.from_location=from_location;
        this.display_time=display_time;
        this.depart=depart;
    }


    public ArrayList<Journeys> getJourney_list()
    {
        if(journey_list.size()>0) {
            // Sorts the stored list in place on every call, comparing departure times as plain
            // strings; the order is chronological only when all times share one fixed-width,
            // largest-unit-first format such as the one Journeys.getDepartTimeInt parses.
            Collections.sort(journey_list, (j1, j2) -> j1.getDepartTime().compareTo(j2.getDepartTime()));
        }
        return this.journey_list;
    }
    public ArrayList<Fares> getFares_list()
    {
        return this.fares_list;
    }
    public String getFrom()
    {
        return this.from;
    }
    public String getTo()
    {
        return this.to;
    }
    public String getDate()
    {
        return this.date;
    }
    public String getTo_location()
    {
        return this.to_location;
    }
	public String getFrom_location() {
		return this.from_location;
	}
    public String getDisplay_time() {
        return this.display_time;
    }
    public int getDepart()
    {
    return this.depart;
    }


}
