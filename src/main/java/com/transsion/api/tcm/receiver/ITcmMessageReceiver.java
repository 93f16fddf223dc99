package com.transsion.api.tcm.receiver;

import android.content.BroadcastReceiver;

/**
 * Extended by the app and handed to TcmSdk.registerMessageReceiver; receives
 * TCM_RECEIVER_ACTION_MESSAGE, TCM_CONNECTION_SUCCESS, TCM_CONNECTION_CLOSE and TCM_CONNECTION_FAIL.
 */
public abstract class ITcmMessageReceiver extends BroadcastReceiver {
}
