/*
 * Models one leg of a journey and derives display data at construction: a default mode for walk
 * legs, a provider name looked up from reference data, a readable title, and the fares that apply
 * to this leg. The constructor orders its steps so that each derived value reads fields that are
 * already set: service needs spd and ServiceProviderUid, the title needs Mode and service, and
 * fare matching needs fareey and fares_list. ValidFares entries pair a fare id with a leg id and
 * link a Leg to its Fares.
 */
package objects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class Leg implements Serializable {

	private String __type;
	private int Id;
	private int OriginLocationId;
	private int DestinationLocationId;
	private String DestinationLocationDescription;
	private String OriginLocationDescription;
	private String Polyline;
	private int DurationMinutes;
	private int WalkDistanceMetres;
	private boolean IsUnmapped;
	private String DepartTime;
	private String ArriveTime;
	private String Mode;
	private String TripUid;
	private String TripCode;
	private String TripSourceId;
	private String RouteName;
	private String RouteCode;
	private String RouteUid;
	private String ServiceProviderUid;
	private String Headsign;
	private String OriginStopSequenceNumber;
	private String DestinationStopSequenceNumber;
	private String TripStartTime;
	/**
	 * Set only for walk legs by generateJourneyTitle; it names the overall To value rather than
	 * this leg's destination, and stays null for other modes.
	 */
	private String journey_title_end;

    /**
     * Kept as an int and returned as-is by isWheelchairAccessible, not as a boolean.
     */
    private int WheelchairAccessible;


	/*
	 * this list contains the service provider reference data
	 */
	private ArrayList<ServiceProviderReferenceData> spd = new ArrayList<ServiceProviderReferenceData>();

    private String service;
	private String journey_title;
    private ArrayList<Fares> fares_list = new ArrayList<Fares>();
	/**
	 * Pairs of fare id and leg id; only entries whose leg equals this Id are used.
	 */
	private ArrayList<ValidFares> fareey = new ArrayList<ValidFares>();
	/**
	 * Fares matched to this leg during construction; they only decide the final fare_exist value
	 * and have no getter.
	 */
	private ArrayList<Fares> faress = new ArrayList<Fares>();
	private String From;
	private String To;
	private Boolean fare_exist;

	public Leg(String __types, int Ids, int OriginLocationIds, int DestinationLocationIds,
			String DestinationLocationDescriptions, String Polylines, int DurationMinutess, int WalkDistanceMetress,
			boolean IsUnmappeds, String DepartTimes, String ArriveTimes, String Modes, String TripUids,
			String TripCodes, String TripSourceIds, String RouteNames, String RouteCodes, String RouteUids,
			String ServiceProviderUids, String Headsigns, String OriginStopSequenceNumbers,
			String DestinationStopSequenceNumbers, String TripStartTimes, int WheelchairAccessibles,
			String OriginLocationDescriptions, ArrayList<ServiceProviderReferenceData> spds,
			ArrayList<Fares> fares,String from,String to,Boolean fare_exist,ArrayList<ValidFares> validFares) {
		this.From=from;
		this.To=to;
		this.__type = __types;
		this.Id = Ids;
		this.fareey=validFares;
		this.OriginLocationId = OriginLocationIds;
		this.DestinationLocationId = DestinationLocationIds;
		this.DestinationLocationDescription = DestinationLocationDescriptions;
		this.OriginLocationDescription = OriginLocationDescriptions;

		// Missing descriptions fall back to the journey-level from and to strings, so a title
		// normally has a place name.
		if(OriginLocationDescriptions==null) {
			this.OriginLocationDescription =from;
		}
		if(DestinationLocationDescriptions==null) {
			this.DestinationLocationDescription =to;
		}
		this.Polyline = Polylines;
		this.DurationMinutes = DurationMinutess;
		this.WalkDistanceMetres = WalkDistanceMetress;
		this.IsUnmapped = IsUnmappeds;
		this.DepartTime = DepartTimes;
		this.ArriveTime = ArriveTimes;
		this.spd = spds;

		// A leg whose type string names the walk-leg type and carries no mode is labelled Walk,
		// which sends it down the walk branch of generateJourneyTitle.
		if(__types.equalsIgnoreCase("WalkLeg:http://www.jeppesen.com/journeyplanner") && Modes==null) {

			this.Mode="Walk";
		}
		else {
			this.Mode=Modes;
		}
		this.TripUid = TripUids;
		this.TripCode = TripCodes;
		this.TripSourceId = TripSourceIds;
		this.RouteName = RouteNames;
		this.RouteCode = RouteCodes;
		this.RouteUid = RouteUids;
		this.ServiceProviderUid = ServiceProviderUids;
		this.Headsign = Headsigns;
		this.OriginStopSequenceNumber = OriginStopSequenceNumbers;
		this.DestinationStopSequenceNumber = DestinationStopSequenceNumbers;
		this.TripStartTime = TripStartTimes;
		this.WheelchairAccessible = WheelchairAccessibles;

        // Must run after spd and ServiceProviderUid are assigned above, or the lookup would find
        // nothing.
        this.service = this.getService();
		this.journey_title = "";
		this.fare_exist=fare_exist;
		this.fares_list=fares;
		this.generateJourneyTitle("to", "Service", "Take");

		// Example: with ValidFares (7, 3) and (9, 4) and this Id equal to 3, only the Fares whose
		// id is 7 is copied into faress, and only once even if it is listed twice.
		if (fare_exist) {

			for (ValidFares f : this.fareey) {
				if (f.getLeg() == this.Id) {
						for (Fares fs : this.fares_list) {
							if(fs.getId()==f.getId() && !this.faress.contains(fs))
							{
							this.faress.add(fs);
								}
							}

					}
				}
			}
		else
			{
			// When the caller says no fare exists, the fare list is emptied, so getFares_list
			// later returns nothing.
			this.fares_list= new ArrayList<Fares>();
			}
			// The constructor ends with fare_exist true only if at least one fare matched this
			// leg; an empty match turns a true flag false.
			if(null!=faress)
			{
			if(faress.size()>0)
			{

			}
			else
			{
				this.fare_exist=false;
			}
			}
			else
				this.fare_exist=false;
	}

	public Boolean getFare_exist() {
		return this.fare_exist;
	}

    /*
     * Returns null if fails to find service provider
     */
    public String getService() {
        String res = null;
        if (this.spd != null && this.spd.size() > 0) {
            for (ServiceProviderReferenceData provider : this.spd) {
                // The first provider whose uid equals this leg's ServiceProviderUid, ignoring
                // case, supplies the name.
                if (provider.getServiceProviderUid().equalsIgnoreCase(this.ServiceProviderUid)) {
                    res = provider.getName();
                    break;
                }
            }
        }
		return res;
    }

	public ArrayList<Fares> getFares_list() {
		// Recomputes the match on each call instead of returning faress; the result holds the
		// fares whose id is paired with this leg's Id, without duplicates, in ValidFares order and
		// then fares_list order.
		ArrayList<Fares> matching = new ArrayList<Fares>();
		for (ValidFares f : this.fareey) {
			if (f.getLeg() == this.Id) {


				for (Fares fs : this.fares_list) {
					if (fs.getId() == f.getId() && !matching.contains(fs)) {
						matching.add(fs);
					}
				}

			}
		}
		return matching;
	}

	public void generateJourneyTitle(String to, String Service, String Take) {
	    // Rebuilds the title from scratch, so a second call replaces it rather than appending; a
	    // null Mode leaves the title empty.
	    this.journey_title = "";
	    if(this.Mode!=null) {
			if(this.Mode.equalsIgnoreCase("Walk"))    {
				this.journey_title = this.journey_title + this.Mode;
			// The destination can still be null here only when both it and the To value were null,
			// and then the origin description is used.
			if(this.DestinationLocationDescription==null)
			{this.journey_title_end=this.journey_title+ " " + to + " " + this.To;
				this.journey_title = this.journey_title + " " + to + " " + this.OriginLocationDescription;
			}
				else
			{this.journey_title_end=this.journey_title+ " " + to + " " + this.To;
			this.journey_title = this.journey_title + " " + to + " " + this.DestinationLocationDescription;
			}
		} else if (this.Mode.equalsIgnoreCase("Bus") || this.Mode.equalsIgnoreCase("Coach")) {
				// Example: service "City Buses", RouteCode "12" and destination "Park" give "Take
				// City Buses, Service 12 to Park"; a null service prints as the word null.
				this.journey_title = Take + " " + this.service + ", Service " + this.RouteCode + " " + to + " " + this.DestinationLocationDescription;
			} else
				this.journey_title = Take + " " + this.Mode + " " + to + " " + this.DestinationLocationDescription;
		}
	}

	public ArrayList<ServiceProviderReferenceData> getSpd() {
		return this.spd;
	}
	public String getOriginLocationDescription()
	{
		return this.OriginLocationDescription;
	}
	public String getJourneyTitleEnd() {
		return this.journey_title_end;
	}
	public String getJourneyTitle() {
		return this.journey_title;
	}

    public String getServicest() {
        return this.service;
    }
	public String get__type() {
		return this.__type;
	}

	public int getId() {
		return this.Id;
	}

	public int getOriginLocationId() {
		return this.OriginLocationId;
	}

	public int getDestinationLocationId() {
		return this.DestinationLocationId;
	}

	public String getDestinationLocationDescription() {
		return this.DestinationLocationDescription;
	}

	public String getPolyline() {
		return this.Polyline;
	}

	public int getDurationMinutes() {
		return this.DurationMinutes;
	}

	public int getWalkDistanceMetres() {
		return this.WalkDistanceMetres;
	}

	public boolean isIsUnmapped() {
		return this.IsUnmapped;
	}

	public String getDepartTime() {
		return this.DepartTime;
	}

	public String getArriveTime() {
		return this.ArriveTime;
	}

	public String getMode() {
		return this.Mode;
	}

	public String getTripUid() {
		return this.TripUid;
	}

	public String getTripCode() {
		return this.TripCode;
	}

	public String getTripSourceId() {
		return this.TripSourceId;
	}

	public String getRouteName() {
		return this.RouteName;
	}

	public String getRouteCode() {
		return this.RouteCode;
	}

	public String getRouteUid() {
		return this.RouteUid;
	}

	public String getServiceProviderUid() {
		return this.ServiceProviderUid;
	}

	public String getHeadsign() {
		return this.Headsign;
	}

	public String getOriginStopSequenceNumber() {
		return this.OriginStopSequenceNumber;
	}

	public String getDestinationStopSequenceNumber() {
		return this.DestinationStopSequenceNumber;
	}

	public String getTripStartTime() {
		return this.TripStartTime;
	}

	public int isWheelchairAccessible() {
		return this.WheelchairAccessible;
	}

}
