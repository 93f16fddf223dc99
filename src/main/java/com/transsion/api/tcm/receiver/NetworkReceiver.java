/*
 * Turns each broadcast it receives into a TcmService start: CONNECT when GatewayUtils reports a
 * connected network, and DISCONNECT otherwise.
 */
package com.transsion.api.tcm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.gateway.util.GatewayUtils;

/**
 * Connects the service when the network comes up and disconnects it when the network goes down.
 */
public class NetworkReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent's action is never read, so any broadcast this receiver gets triggers the
        // network check.
        if (GatewayUtils.isNetworkConnected(context)) {
            GatewayUtils.startTcmService(context, "TCM_SERVICE_ACTION_CONNECT");
        } else {
            GatewayUtils.startTcmService(context, "TCM_SERVICE_ACTION_DISCONNECT");
        }
    }
}
