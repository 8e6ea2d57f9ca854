/*
 * Plain mutable holder for one settings record made of strings, longs and ints, including a depot
 * position kept as two ints. Each field has one getter and one setter that store or return it
 * unchanged, with no validation, defaults or copying, so unset fields read as null or zero.
 */
package cz.sytanor.android.asap.db;

public class UserSettings {

    private long created;
    private String company;
    private long companyId;
    private String phone;
    private String version;
    private long registered;
    private int ic;
    private String asapDevice;
    /**
     * Null until setSimId is called; nothing here derives it from the other fields.
     */
    private String simId;

    /**
     * Depot position is stored as plain ints with no range check; setDepoLat and setDepoLon values
     * come back exactly as given.
     */
    private int depoLat;
    private int depoLon;

    public String getSimId() {
        return simId;
    }

    public void setSimId(String simId) {
        this.simId = simId;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(long companyId) {
        this.companyId = companyId;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * Returns the value stored by setVersion, despite the differing method name.
     */
    public String getVerstion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public long getRegistered() {
        return registered;
    }

    public void setRegistered(long registered) {
        this.registered = registered;
    }

    public int getIc() {
        return ic;
    }

    public void setIc(int ic) {
        this.ic = ic;
    }

    public int getDepoLat() {
        return depoLat;
    }

    public void setDepoLat(int depoLat) {
        this.depoLat = depoLat;
    }

    public int getDepoLon() {
        return depoLon;
    }

    public void setDepoLon(int depoLon) {
        this.depoLon = depoLon;
    }

    public String getAsapDevice() {
        return asapDevice;
    }

    public void setAsapDevice(String asapDevice) {
        this.asapDevice = asapDevice;
    }
}
