/*
 * Stand-in for the maker's separate gateway SDK, which no registry serves: only the members that
 * this library calls. It logs what it is given and does no gateway work.
 */
package com.transsion.api.gateway;

import android.content.Context;
import android.util.Log;

import com.transsion.api.gateway.config.WorkMode;

public class GateWaySdk {

    public static void init(Context context, String appId) {
        Log.i("GateWaySdk", "init " + context.getPackageName());
    }

    public static void setWorkMode(WorkMode mode) {
        Log.i("GateWaySdk", "work mode " + mode);
    }
}
