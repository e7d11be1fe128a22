/*
 * Serializable wrapper around a list of Favourite; the constructor keeps the caller's list itself,
 * so later changes to that list show here.
 */
package objects;

import java.io.Serializable;
import java.util.ArrayList;

public class Favourites implements Serializable {
    private ArrayList<Favourite> favourites = new ArrayList<Favourite>();

    public Favourites(ArrayList<Favourite> favourites) {
        this.favourites = favourites;

    }
    public ArrayList<Favourite> getFavourites() {
        return favourites;
    }

}
