/*
 * Fills a volatile device id from the advertising info on the shared TaskRunner thread once init
 * is called; until that task sets a non-null id, readers get "".
 */
package app.gateway.util;

import app.gateway.task.TaskRunner;

/**
 * The device's advertising id, read once in the background; "" until then, and where Play
 * services can't give one.
 */
public class DeviceIds {

    private static volatile String deviceId = "";

    public static void init() {
        TaskRunner.Holder.runner.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String advertisingId = GatewayUtils.getAdvertisingInfo(GatewayUtils.appContext).advertisingId;
                    // A null id keeps the earlier value, and an exception is only logged, so the
                    // id can stay "" for the whole run.
                    if (advertisingId != null) {
                        deviceId = advertisingId;
                    }
                } catch (Exception e) {
                    LogUtil.error("advertising id " + e);
                }
            }
        });
    }

    public static String getDeviceId() {
        return deviceId;
    }
}
