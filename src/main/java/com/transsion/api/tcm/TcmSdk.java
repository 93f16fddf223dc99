package com.transsion.api.tcm;

import app.gateway.socket.TcmSocketClient;
import app.gateway.util.DeviceIds;
import app.gateway.util.GatewayUtils;
import app.gateway.util.LogUtil;
import app.gateway.util.PrefStore;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.text.TextUtils;

import com.transsion.api.gateway.GateWaySdk;
import com.transsion.api.tcm.config.WorkMode;
import com.transsion.api.tcm.receiver.ITcmMessageReceiver;
import com.transsion.api.tcm.receiver.NetworkReceiver;

/**
 * Static entry point. Settings live in static fields and in PrefStore keys that TcmService also
 * reads.
 */
public class TcmSdk {

    private static String sAppId;
    private static String sDeviceId;
    private static WorkMode workMode = WorkMode.MODE_ONLINE;
    private static ITcmMessageReceiver messageReceiver;
    private static NetworkReceiver networkReceiver;

    /**
     * set workmode
     *
     * @param mode the mode
     */
    public static void setWorkMode(WorkMode mode) {
        // Only MODE_TEST maps to the gateway test mode. Any other value maps to MODE_ONLINE.
        workMode = mode;
        if (workMode == WorkMode.MODE_TEST) {
            GateWaySdk.setWorkMode(com.transsion.api.gateway.config.WorkMode.MODE_TEST);
            return;
        }
        GateWaySdk.setWorkMode(com.transsion.api.gateway.config.WorkMode.MODE_ONLINE);
    }

    /**
     * Gets current workmode.
     *
     * @return the current workmode
     */
    public static WorkMode getWorkMode() {
        return workMode;
    }

    /**
     * init tcm sdk
     *
     * @param context   the context
     * @param appId     the appId will be used in your APP
     * @param openTcm   switch to open tcm when init sdk
     * @param backgroundService  whether to start the tcm task by background service
     */
    public static void init(Context context, String appId, boolean openTcm, final boolean backgroundService) {
        long start = System.currentTimeMillis();
        // The application context and device ids are set only on the first call. Later calls keep
        // the first context but still re-run everything below.
        if (GatewayUtils.appContext == null) {
            GatewayUtils.appContext = context.getApplicationContext();
            DeviceIds.init();
        }
        GateWaySdk.init(context, "GATEWAY_APP_ID_PLACEHOLDER");
        sAppId = appId;
        GatewayUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                PrefStore.getInstance().putString("app_id", appId);
                PrefStore.getInstance().putBoolean("open_tcm", openTcm);
                // TcmService.onCreate reads this key, spelled the same way, to decide whether to
                // go foreground.
                PrefStore.getInstance().putBoolean("backgroud_service", backgroundService);
                // With openTcm false, only the preferences are written. No receiver is registered
                // and no service is started.
                if (openTcm) {
                    registerNetworkReceiver();
                    GatewayUtils.startTcmService(GatewayUtils.appContext, "TCM_SERVICE_ACTION_CONNECT");
                }
            }
        });
        LogUtil.info("init duration" + (System.currentTimeMillis() - start));

    }

    /**
     * get appid
     *
     * @return appid
     */

    public static String getAppId() {
        // Returns an empty string rather than null before an appId has been set.
        if (!TextUtils.isEmpty(sAppId)) {
            return sAppId;
        }
        return "";
    }

    /**
     * init tcm sdk
     *
     *
     * @param context   the context
     * @param appId     the appId will be used in your APP
     * @param deviceId  the deviceId will be used in your APP
     * @param openTcm   switch to open tcm when init sdk
     * @param backgroundService  whether to start the tcm task by background service
     */

    public static void init(Context context, String appId, String deviceId, boolean openTcm, final boolean backgroundService) {
        // Set before delegating. getDeviceId returns null until this overload has run.
        sDeviceId = deviceId;
        init(context, appId, openTcm, backgroundService);
    }

    /**
     * get device id
     *
     * @return device id
     */

    public static String getDeviceId() {
        return sDeviceId;
    }

    /**
     * call this method to open tcm
     *
     */

    public static void openTcm() {
        GatewayUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                PrefStore.getInstance().putBoolean("open_tcm", true);
                registerNetworkReceiver();
                GatewayUtils.startTcmService(GatewayUtils.appContext, "TCM_SERVICE_ACTION_CONNECT");
            }
        });


    }

    private static void registerNetworkReceiver() {
        // Drops a previously registered receiver so that repeated init or openTcm calls keep a
        // single registration. Unregister errors are ignored.
        if (networkReceiver != null) {
            try {
                GatewayUtils.appContext.unregisterReceiver(networkReceiver);
            } catch (Exception e) {
            }
        }
        networkReceiver = new NetworkReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.setPriority(999);
        GatewayUtils.appContext.getApplicationContext().registerReceiver(networkReceiver, intentFilter);
    }

    /**
     * call this method to close tcm
     */

    public static void closeTcm() {
        GatewayUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                PrefStore.getInstance().putBoolean("open_tcm", false);
                // The service handles the close action and stops itself. The network receiver is
                // removed afterwards, and any error is ignored.
                GatewayUtils.startTcmService(GatewayUtils.appContext, "TCM_SERVICE_ACTION_CLOSE_TCM");
                try {
                    GatewayUtils.appContext.unregisterReceiver(networkReceiver);
                } catch (Exception e) {

                }
            }
        });

    }

    /**
     * return tcm function switch
     *
     * @return tcm on/off
     */

    public static boolean isTcmFunctionOn() {
        return PrefStore.getInstance().getBoolean("open_tcm");
    }

    /**
     * get tcm connection status
     *
     * @return connection status
     */

    public static boolean isTcmConnected() {
        // Reflects the ready flag that the socket listener sets on open and clears on close or
        // failure.
        return TcmSocketClient.getInstance().ready.get();
    }

    /**
     * Register message receiver.
     *
     * @param messageReceiver the message receiver
     */
    public static void registerMessageReceiver(Context context, ITcmMessageReceiver messageReceiver) {
        // Only one message receiver is held at a time. The previous one is unregistered through
        // the given context.
        if (TcmSdk.messageReceiver != null) {
            unregisterMessageReceiver(context, TcmSdk.messageReceiver);
        }
        try {
            LogUtil.info("registerReceiver ");
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("TCM_RECEIVER_ACTION_MESSAGE");
            intentFilter.addAction("TCM_CONNECTION_SUCCESS");
            intentFilter.addAction("TCM_CONNECTION_CLOSE");
            intentFilter.addAction("TCM_CONNECTION_FAIL");
            // Only this app's own broadcasts reach it; Android 14 requires the export flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.getApplicationContext().registerReceiver(messageReceiver, intentFilter,
                        Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.getApplicationContext().registerReceiver(messageReceiver, intentFilter);
            }
            // Stored once registered, so a failed registration leaves no receiver held.
            TcmSdk.messageReceiver = messageReceiver;
        } catch (Exception e) {
            LogUtil.error("registerReceiver fail, e:" + e.getMessage());
        }


    }

    /**
     * Unregister message receiver.
     *
     * @param messageReceiver the message receiver
     */
    public static void unregisterMessageReceiver(Context context, ITcmMessageReceiver messageReceiver) {
        try {
            context.getApplicationContext().unregisterReceiver(messageReceiver);
        } catch (Exception e) {

        }


    }


}
