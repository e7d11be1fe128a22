/*
 * Declares private arrive and depart time strings with no accessors.
 */
package objects;

public class Trips {
	
	private String arrivetime;
    private String departtime;

}
