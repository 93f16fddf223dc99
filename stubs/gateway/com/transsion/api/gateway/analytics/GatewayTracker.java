/*
 * Stand-in for the gateway SDK's analytics tracker (see GateWaySdk): it sends nothing, and logs
 * each event with its bundle and id under the tag GatewayTracker, so that a run shows what was
 * tracked.
 */
package com.transsion.api.gateway.analytics;

import android.os.Bundle;
import android.util.Log;

public class GatewayTracker {

    private static final GatewayTracker INSTANCE = new GatewayTracker();

    public static GatewayTracker getInstance() {
        return INSTANCE;
    }

    public void track(String event, Bundle bundle, long id) {
        Log.i("GatewayTracker", event + " " + id + " " + bundle);
    }
}
