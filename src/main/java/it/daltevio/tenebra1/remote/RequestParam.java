/*
 * Names the JSON keys used in requests and replies.
 */
package it.daltevio.tenebra1.remote;

import java.util.HashMap;

/**
 * Defines all the remote action parameters used by the app.
 */
public enum RequestParam {

    /**
     * Declaration order matters because ApiClient hashes values in this order, so reordering
     * constants changes every computed hash.
     */
    USR("usr"),
    PWD("pwd"),
    APPSERIES("appseries"),
    APPID("appid"),
    APPVERSION("appversion"),
    APPIDIMP("appidimp"),
    TIMESTAMP("timestamp"),
    TOKEN("token"),
    LANGUAGE("language"),
    DEVICEID("deviceid"),
    DEVICEMAIL("devicemail"),
    DEVICEMODEL("devicemodel"),
    DEVICEOS("deviceos"),
    PROFILES("profiles"),
    /**
     * Never part of the hash input; it carries the hash itself.
     */
    HASH("hash"),
    STATUS("status");


    private String key;

    private static final HashMap<String, RequestParam> BY_KEY = new HashMap<>();

    static {
        for (RequestParam e : values()) {
            BY_KEY.put(e.getKey(), e);
        }
    }

    RequestParam(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

}
