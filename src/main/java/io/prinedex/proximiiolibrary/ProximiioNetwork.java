/*
 * The manager is built with this network before its database is given, so the database is not
 * there yet while the manager's constructor runs.
 */
package io.prinedex.proximiiolibrary;

import android.content.Context;

import cz.msebera.android.httpclient.entity.StringEntity;

/**
 * The visitor's connection to the API: creates the network queue with its database and holds the
 * visitor ID and whether the visitor is logged in.
 */
class ProximiioNetwork {
    static String URL = ProximiioAPI.CURRENT_BASE_URL + "/core/";
    static String METRICS_URL = ProximiioAPI.CURRENT_BASE_URL + "/metrics/";

    private final ProximiioNetworkManager networkManager;
    private final String id;
    private boolean loggedIn;

    ProximiioNetwork(Context context, String id) {
        this.id = id;
        networkManager = new ProximiioNetworkManager(context, this);
        networkManager.setDatabase(new ProximiioDatabase(context));
    }

    static StringEntity getStringEntityFromJSON(String json) {
        // Makes a UTF-8 request body from JSON text; ProximiioDatabase uses it to rebuild stored
        // bodies.
        return new StringEntity(json, "UTF-8");
    }

    public String getID() {
        return id;
    }

    public ProximiioNetworkManager getNetworkManager() {
        return networkManager;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
        // The flag is kept here and pushed to the manager, so both change together when set
        // through this method.
        networkManager.setLoggedIn(loggedIn);
    }
}
