/*
 * Reference record for a service provider: uid, code and name, fixed at construction.
 * Leg.getService compares this uid with the leg's own provider uid, ignoring case, and uses the
 * name as the leg's service label.
 */
package objects;

import java.io.Serializable;

public class ServiceProviderReferenceData implements Serializable {

    private String ServiceProviderUid;
    private String Code;
    private String Name;
    public ServiceProviderReferenceData(String ServiceProviderUids,
                                        String Codes, String Names) {

        this.ServiceProviderUid = ServiceProviderUids;
        this.Code = Codes;
        this.Name = Names;
    }
    public String getServiceProviderUid()
    {
        return this.ServiceProviderUid;
    }
    public String getCode()
    {
        return this.Code;
    }
    public String getName()
    {

        return this.Name;
    }

}
