/*
 * Plain holder for one district's name and its total, active and inactive site counts, all kept as
 * strings and read and written only through the getters and setters.
 */
package com.brivivia.models;

public class DistrictDetailsModel {
    String districtname;
    /**
     * Counts are held as text, so any parsing or arithmetic on them is left to the caller.
     */
    String toatlSites;
    String activeSites;
    String inActiveSites;

    public String getDistrictname() {
        return districtname;
    }

    public void setDistrictname(String districtname) {
        this.districtname = districtname;
    }

    public String getToatlSites() {
        return toatlSites;
    }

    public void setToatlSites(String toatlSites) {
        this.toatlSites = toatlSites;
    }

    public String getActiveSites() {
        return activeSites;
    }

    public void setActiveSites(String activeSites) {
        this.activeSites = activeSites;
    }

    public String getInActiveSites() {
        return inActiveSites;
    }

    public void setInActiveSites(String inActiveSites) {
        this.inActiveSites = inActiveSites;
    }

}
