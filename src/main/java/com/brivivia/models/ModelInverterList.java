/*
 * Mutable holder for one inverter entry: id, name and device id plus upload and download flags and
 * their dates, all strings behind plain getters and setters. The flags are text rather than
 * booleans, like the IS_FILE_UPLOADED and IS_FILE_DOWNLOADED TEXT columns that DatabaseHelper
 * defaults to '0', so a reader compares strings. Fields never set stay null.
 */
package com.brivivia.models;

public class ModelInverterList {
    String id;
    String name;
    String deviceId;
    String is_file_uploaded;
    String is_file_downloaded;
    String file_uploaded_date;
    String downloadDate;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getIs_file_uploaded() {
        return is_file_uploaded;
    }

    public void setIs_file_uploaded(String is_file_uploaded) {
        this.is_file_uploaded = is_file_uploaded;
    }

    public String getIs_file_downloaded() {
        return is_file_downloaded;
    }

    public void setIs_file_downloaded(String is_file_downloaded) {
        this.is_file_downloaded = is_file_downloaded;
    }

    public String getFile_uploaded_date() {
        return file_uploaded_date;
    }

    public void setFile_uploaded_date(String file_uploaded_date) {
        this.file_uploaded_date = file_uploaded_date;
    }

    public String getDownloadDate() {
        return downloadDate;
    }

    public void setDownloadDate(String downloadDate) {
        this.downloadDate = downloadDate;
    }
}
