/*
 * Serializable wrapper around a list of Favourite entries, kept as the caller's list without
 * copying.
 */
package objects;

import java.io.Serializable;
import java.util.ArrayList;

public class RecentJourneys implements Serializable {

	private ArrayList<Favourite> favourites = new ArrayList<Favourite>();
	public RecentJourneys(ArrayList<Favourite> favourites) {
		this.favourites = favourites;

	}
	public ArrayList<Favourite> getFavourites() {
		return favourites;
	}

}
