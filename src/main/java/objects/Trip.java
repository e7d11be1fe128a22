/*
 * Declares eight null-initialised departure strings matching DepartureDetail's fields, with no
 * constructor or accessors to set or read them.
 */
package objects;

public class Trip {
		private String MonitoringRef=null;
		private String RecordedAtTime=null;
		private String ExpectedDepartureTime=null;
		private String AimedDepartureTime=null;
		private String OperatorRef=null;
		private String DirectionName=null;
		private String VehicleMode=null;
		private String PublishedLineName=null;
	}
