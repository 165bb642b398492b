/*
 * Key and value strings set by the constructor and read through getters; there are no setters.
 */
package com.brivivia.models;

public class ModelCommunication {
    String key;
    String value;

    public ModelCommunication(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
