/*
 * Mutable holder of seven string fields for one device entry, filled through setters and read
 * through getters with no parsing or checks. Fields never set stay null, so a caller that treats
 * pv_today or consumed as a number must parse and null-check it.
 */
package com.brivivia.models;

public class DevicesListModel {
    String deviceId;
    String schoolName;
    String emis_id;
    String pv_today;
    String consumed;
    String date;
    String phone_no;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getSchoolName() {
        return schoolName;
    }

    public void setSchoolName(String schoolName) {
        this.schoolName = schoolName;
    }

    public String getEmis_id() {
        return emis_id;
    }

    public void setEmis_id(String emis_id) {
        this.emis_id = emis_id;
    }

    public String getPv_today() {
        return pv_today;
    }

    public void setPv_today(String pv_today) {
        this.pv_today = pv_today;
    }

    public String getConsumed() {
        return consumed;
    }

    public void setConsumed(String consumed) {
        this.consumed = consumed;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getPhone_no() {
        return phone_no;
    }

    public void setPhone_no(String phone_no) {
        this.phone_no = phone_no;
    }
}
