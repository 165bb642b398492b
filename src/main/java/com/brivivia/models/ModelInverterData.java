/*
 * One reading entry, built in a single constructor call from five strings. Only deviceId, accId,
 * value and createdDate have getters; id is stored but can be read only from within the package.
 */
package com.brivivia.models;

public class ModelInverterData {
    String id;
    String deviceId;
    String accId;
    String value;
    String createdDate;

    public ModelInverterData(String id, String deviceId, String accId, String value, String createdDate) {
        this.id = id;
        this.deviceId = deviceId;
        this.accId = accId;
        this.value = value;
        this.createdDate = createdDate;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getAccId() {
        return accId;
    }

    public String getValue() {
        return value;
    }

    public String getCreatedDate() {
        return createdDate;
    }
}
