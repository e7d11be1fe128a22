/*
 * Describes one fare option: a numeric id, uid, identifier, description, provider name, amount
 * kept as text, and a restriction flag. It is Serializable so it can be written as part of Leg and
 * JourneyPlannerData object graphs.
 */
package objects;

import java.io.Serializable;

public class Fares implements Serializable {
	
	/**
	 * Leg compares this id with ValidFares.getId to decide which fares belong to a given leg.
	 */
	private int Id;
    private String FareUid;
    private String Identifier;
    private String Description;
    private String ProviderName;
    /**
     * Kept as a String, so no numeric parsing or rounding happens here.
     */
    private String Amount;
    private boolean IsRestricted;
    
    public Fares(int Ids, String FareUids, String Identifiers, String Descriptions, String ProviderNames, String Amounts, boolean IsRestricteds) {
    		this.Id=Ids;
    		this.FareUid=FareUids;
            this.Identifier=Identifiers;
            this.Description=Descriptions;
            this.ProviderName=ProviderNames;
            this.Amount=Amounts;
            this.IsRestricted=IsRestricteds;
    }
    
    public int getId()
    {
    	return this.Id;
    }
    public String getFareUid()
    {
    	return this.FareUid;
    }
    public String getIdentifier()
    {
    	return this.Identifier;
    }
    public String getDescription()
    {
    	return this.Description;
    }
    public String getProviderName()
    {
    	return this.ProviderName;
    }
    public String getAmount()
    {
    	return this.Amount;
    }
    public boolean isIsRestricted()
    {
    	return this.IsRestricted;
    }

}
