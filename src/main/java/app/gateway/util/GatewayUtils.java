/*
 * Holds helpers shared across the gateway. They read the advertising id from Google Play services
 * over a raw Binder call, map connection-result messages to error types for the tracker, and check
 * connectivity. Other helpers start the service in foreground or background mode and run code on
 * the main thread. appContext is a static field that callers elsewhere read directly, so it has to
 * be set before any of them runs.
 */
package app.gateway.util;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;

import com.transsion.api.gateway.analytics.GatewayTracker;
import com.transsion.api.tcm.TcmSdk;
import com.transsion.api.tcm.TcmService;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

public class GatewayUtils {
    @SuppressLint("StaticFieldLeak")
    public static Context appContext;

    /**
     * Only the id is kept; the flag passed in is not stored.
     */
    public static final class AdIdInfo {
        public final String advertisingId;
        public AdIdInfo(String advertisingId, boolean isLatAvailable) {
            this.advertisingId = advertisingId;
        }
    }

    // Reads the advertising id from Google Play services; must not run on the main thread.
    public static AdIdInfo getAdvertisingInfo(Context context) throws Exception {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot be called from the main thread");
        }
        // Throws NameNotFoundException when the Play Store package is absent, which ends the call
        // before any binding.
        context.getPackageManager().getPackageInfo("com.android.vending", 0);

        AdServiceConnection connection = new AdServiceConnection();
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");
        // If binding succeeds, the finally block unbinds even when the Binder calls throw.
        if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            try {
                AdInterface adInterface = new AdInterface(connection.takeBinder());
                String advertisingId = adInterface.takeAdId();
                return new AdIdInfo(advertisingId, adInterface.takeLatFlag() != 0);
            } finally {
                context.unbindService(connection);
            }
        } else {
            throw new IOException("Google Play connection failed");
        }
    }

    /**
     * Turns the asynchronous bind callback into a blocking hand-off through a queue that holds at
     * most one binder.
     */
    public static final class AdServiceConnection implements ServiceConnection {
        public boolean binderTaken = false;
        public final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<>(1);


        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // Only the first binder is queued; a repeat connection while one is waiting is
                // ignored.
                if (binderQueue.size() == 0) {
                    binderQueue.put(service);
                }
            } catch (Exception e) {

            }
        }

        public void onServiceDisconnected(ComponentName componentName) {
            try {
                if (binderQueue.size() > 0) {
                    // A disconnect drops a binder nobody has taken yet, so a pending take() keeps
                    // waiting for a new connection.
                    binderQueue.clear();
                }
            } catch (Exception e) {

            }
        }

        /**
         * Single use: a second call throws IllegalStateException. The first call blocks until
         * onServiceConnected queues a binder.
         */
        public IBinder takeBinder() throws InterruptedException {
            if (binderTaken) {
                throw new IllegalStateException();
            } else {
                binderTaken = true;
                return binderQueue.take();
            }
        }
    }

    private static final class AdInterface {
        private final IBinder iBinder;

        AdInterface(IBinder binder) {
            iBinder = binder;
        }

        /**
         * Sends transaction 1 with the interface token and reads a string reply. Both parcels are
         * recycled in finally even if transact throws.
         */
        public String takeAdId() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            String adId;
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                iBinder.transact(1, data, reply, 0);
                reply.readException();
                adId = reply.readString();
            } finally {
                reply.recycle();
                data.recycle();
            }

            return adId;
        }

        /**
         * Same pattern as takeAdId() but with transaction 2 and an int argument of 1. The int
         * reply becomes the boolean passed to AdIdInfo when it is nonzero.
         */
        public int takeLatFlag() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            int value;
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                data.writeInt(1);
                iBinder.transact(2, data, reply, 0);
                reply.readException();
                value = reply.readInt();
            } finally {
                reply.recycle();
                data.recycle();
            }
            return value;
        }
    }

    /**
     * The first matching substring decides the type, checked top to bottom. "success" matches in
     * any case and gives "1000", "Read timed out" gives "1003", and a null, empty or unmatched
     * message stays "1014".
     */
    public static void trackConnectResult(boolean connectResult, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("appName", TcmSdk.getAppId());
        bundle.putString("metricsName", "connect");
        bundle.putString("db", "gateway_client");
        bundle.putBoolean("connect_tcm", connectResult);
        String errorType = "1014";
        if (!TextUtils.isEmpty(message)) {
            if (message.equalsIgnoreCase("success")) {
                errorType = "1000";
            } else if (message.contains("Unable to resolve host")) {
                errorType = "1001";
            } else if (message.contains("SSL handshake timed out")) {
                errorType = "1002";
            } else if (message.contains("Read timed out")) {
                errorType = "1003";
            } else if (message.contains("fail to connect")) {
                errorType = "1004";
            } else if (message.contains("Connection reset")) {
                errorType = "1005";
            } else if (message.contains("SSL handshake aborted")) {
                errorType = "1006";
            } else if (message.contains("Software caused connection abort")) {
                errorType = "1007";
            } else if (message.contains("Connection closed by peer")) {
                errorType = "1008";
            } else if (message.contains("Trust anchor for")) {
                errorType = "1009";
            } else if (message.contains("SocketTimeoutException")) {
                errorType = "1010";
            } else if (message.contains("didn't receive pong")) {
                errorType = "1011";
            } else if (message.contains("no valid ip")) {
                errorType = "1012";
            } else if (message.contains("no network")) {
                errorType = "1013";
            }
        }

        bundle.putString("error_type", errorType);
        GatewayTracker.getInstance().track("gw_con_result", bundle, 5778L);
    }

    /**
     * isHandled=true marks a duplicate message that was dropped; false marks one passed to the
     * app.
     */
    public static void trackSentResult(boolean isHandled) {
        Bundle bundle = new Bundle();
        bundle.putString("appName", TcmSdk.getAppId());
        bundle.putInt("receive_msg", 1);
        bundle.putString("metricsName", "sent");
        bundle.putString("db", "gateway_client");
        bundle.putBoolean("is_handled", isHandled);
        GatewayTracker.getInstance().track("gw_con_result", bundle, 5778L);
    }

    public static boolean isNetworkConnected(Context context) {
        // A null context yields false without touching the system service.
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected();
        }
        return false;
    }

    public static void startTcmService(Context context, String action) {
        try {
            Intent intent = new Intent(context, TcmService.class);
            intent.setAction(action);
            // From Android O, background starts are limited, so the service is started in the
            // foreground unless the "backgroud_service" preference is true. Any start failure is
            // logged, not thrown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (!PrefStore.getInstance().getBoolean("backgroud_service")) {
                    context.startForegroundService(intent);
                } else {
                    context.startService(intent);
                }
            } else {
                context.startService(intent);
            }
        } catch (Exception e) {
            LogUtil.error("start service fail, e:" + e.getMessage());
        }

    }

    public static void runOnMainThread(Runnable runnable) {
        // On the main thread the runnable runs before this returns. Otherwise it is posted, and
        // the caller cannot assume it has run yet.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

}
