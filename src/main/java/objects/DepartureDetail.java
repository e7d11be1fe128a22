/*
 * Holds one departure record as eight strings: a monitoring reference, recorded, expected and
 * aimed departure times, operator, direction, vehicle mode and published line name. The
 * constructor sets every value once, and the getters only read them, so an instance does not
 * change after it is built.
 */
package objects;

public class DepartureDetail {


    private String MonitoringRef=null;
    private String RecordedAtTime=null;
    private String ExpectedDepartureTime=null;
    private String AimedDepartureTime=null;
    private String OperatorRef=null;
    private String DirectionName=null;
    private String VehicleMode=null;
    private String PublishedLineName=null;
    /**
     * All eight parameters are Strings, so the compiler cannot catch two swapped arguments;
     * callers must pass them in exactly this order. Any argument may be null and is stored as
     * given.
     */
    public	DepartureDetail(String MonitoringRefs, String RecordedAtTimes, String ExpectedDepartureTimes
            , String AimedDepartureTimes, String OperatorRefs, String DirectionNames,
                            String VehicleModes, String PublishedLineNames
    )
    {
        this.MonitoringRef= MonitoringRefs;this.RecordedAtTime=RecordedAtTimes;
        this.ExpectedDepartureTime=ExpectedDepartureTimes;this.AimedDepartureTime=AimedDepartureTimes;
        this.OperatorRef=OperatorRefs;
        this.DirectionName=DirectionNames;this.VehicleMode=VehicleModes;
        this.PublishedLineName=PublishedLineNames;
    }
    public String getMonitoringRef()
    {
        return this.MonitoringRef;
    }
    public String getRecordedAtTime()
    {
        return this.RecordedAtTime;
    }
    public String getExpectedDepartureTime()
    {
        return this.ExpectedDepartureTime;
    }
    public String getAimedDepartureTime()
    {
        return this.AimedDepartureTime;
    }
    public String getOperatorRef()
    {
        return this.OperatorRef;
    }
    public String getDirectionName()
    {
        return this.DirectionName;
    }
    public String getVehicleMode()
    {
        return this.VehicleMode;
    }
    public String getPublishedLineName()
    {
        return this.PublishedLineName;
    }
}
