/*
 * Mutable pair of a district id and a district name, both strings; nothing is validated and unset
 * fields stay null.
 */
package com.brivivia.models;

public class DistrictModel {
    String districtID;
    String districtName;

    public String getDistrictID() {
        return districtID;
    }

    public void setDistrictID(String districtID) {
        this.districtID = districtID;
    }

    public String getDistrictName() {
        return districtName;
    }

    public void setDistrictName(String districtName) {
        this.districtName = districtName;
    }
}
