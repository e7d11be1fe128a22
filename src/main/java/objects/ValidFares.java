/*
 * Pairs a fare id with a leg id; the constructor takes the fare id first. Leg keeps the Fares
 * whose id appears beside its own leg id.
 */
package objects;

import java.io.Serializable;

public class ValidFares implements Serializable {
    private int id;
    private int leg;

    public ValidFares(int ids,int leg_id)
    {
        this.leg=leg_id;
        this.id=ids;
    }

    public int getId()
    {
        return this.id;
    }
    public int getLeg()
    {
        return this.leg;
    }

}
