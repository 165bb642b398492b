/*
 * Holds one tehsil entry: its own ID, its name and the ID of its district, all as strings with
 * plain getters and setters.
 */
package com.brivivia.models;

public class TehsilListModel {
    /**
     * Links this entry to its parent district; nothing here checks that such a district exists.
     */
    String districtID;
    String tehsilName;
    String tehsilID;

    public String getTehsilID() {
        return tehsilID;
    }

    public void setTehsilID(String tehsilID) {
        this.tehsilID = tehsilID;
    }

    public String getDistrictID() {
        return districtID;
    }

    public void setDistrictID(String districtID) {
        this.districtID = districtID;
    }

    public String getTehsilName() {
        return tehsilName;
    }

    public void setTehsilName(String tehsilName) {
        this.tehsilName = tehsilName;
    }
}
