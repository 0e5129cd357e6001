package com.velnenor.centralappsbrasil.model;

import java.util.List;

/* The apps descriptor as Gson reads it */
public class JsonContainer {
    private List<App> apps;
    /**
     * Null when the descriptor has no publicity block, as with {"apps":[]}.
     */
    private Publicity publicity;

    public List<App> getApps() {
        return apps;
    }
    public Publicity getPublicity() {
        return publicity;
    }
}
