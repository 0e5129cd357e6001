package com.velnenor.centralappsbrasil.model;

/**
 * One entry of an advertisement's targets, as Gson reads it.
 */
public class Device {
    /* The device model, compared with Build.MODEL */
    private String device;

    public String getDevice() {
        return device;
    }
}
