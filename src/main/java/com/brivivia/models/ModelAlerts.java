/*
 * Alert record whose message, creation time and location strings are set once by the constructor;
 * it has getters but no setters, and null arguments pass through unchecked.
 */
package com.brivivia.models;

public class ModelAlerts {
    String message;
    String createdOn;
    String location;

    public ModelAlerts(String message, String createdOn, String location) {
        this.message = message;
        this.createdOn = createdOn;
        this.location = location;
    }

    public String getMessage() {
        return message;
    }

    public String getCreatedOn() {
        return createdOn;
    }

    public String getLocation() {
        return location;
    }
}
