/*
 * Holds a single firmware file name behind a getter and setter.
 */
package com.brivivia.models;

public class ModelFirmwareList {
    String FirmwareFileName;

    public String getFirmwareFileName() {
        return FirmwareFileName;
    }

    public void setFirmwareFileName(String firmwareFileName) {
        FirmwareFileName = firmwareFileName;
    }
}
