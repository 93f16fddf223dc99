/*
 * Runs the Android service that owns the TCM socket connection, moving socket work onto a
 * background executor from TaskRunner. onCreate may put the service in the foreground and connects
 * if the network is up. After that, intents sent with connect, disconnect or close-TCM actions
 * trigger a reconnect, a socket close, or a close that also clears the client singleton and stops
 * the service. Connect requests that arrive within 10 seconds of the last accepted one are
 * ignored.
 */
package com.transsion.api.tcm;

import app.gateway.socket.TcmSocketClient;
import app.gateway.util.GatewayUtils;
import app.gateway.util.LogUtil;
import app.gateway.util.PrefStore;

import app.gateway.task.TaskRunner;
import app.gateway.task.ManagedTask;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.annotation.Nullable;

public class TcmService extends Service {
    /**
     * Time of the last accepted connect request. It starts at 0, so the first request always
     * passes the throttle, and the connect started in onCreate does not update it.
     */
    public long lastReconnectTime;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.info("oncreate service");
        //if need to create the service in a foreground state
        boolean isBackground = PrefStore.getInstance().getBoolean("backgroud_service");
        // The service goes foreground unless init was called with backgroundService true.
        if (!isBackground) {
            // On Android O and later this shows a notification and runs the service in the
            // foreground.
            setForegroundService();
        }

        if (!GatewayUtils.isNetworkConnected(this)) {
            LogUtil.info("network is not connected");
            return;
        }
        // The connect runs on the executor rather than on the main thread.
        TaskRunner.Holder.runner.executor.execute(new ManagedTask() {
            @Override
            public void run() {
                TcmSocketClient.getInstance().connect();
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        TcmSocketClient.getInstance().closeSocket();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleAction(intent);
        // START_STICKY lets the system restart the service after it is killed, and the restart may
        // deliver a null intent, which handleAction ignores.
        return START_STICKY;
    }

    private void handleAction(Intent intent) {
        if (intent == null) {
            return;
        }
        if (TextUtils.isEmpty(intent.getAction())) {
            return;
        }
        String action = intent.getAction();
        // Actions are compared without regard to case.
        if (action.equalsIgnoreCase("TCM_SERVICE_ACTION_CONNECT")) {
            if (!GatewayUtils.isNetworkConnected(this)) {
                LogUtil.info("network is not connected");
                return;
            }
            // The absolute value keeps the throttle working if the clock is set back. For example,
            // a request at 1000 ms after one at 5000 ms gives a gap of 4000, which is under 10000,
            // so it is ignored.
            if (Math.abs(lastReconnectTime - System.currentTimeMillis()) < 10000L) {
                LogUtil.info("do not reconnect to avoid power consumption");
                return;
            }
            lastReconnectTime = System.currentTimeMillis();
            TaskRunner.Holder.runner.executor.execute(new ManagedTask() {
                @Override
                public void run() {
                    // Passes false, whereas the socket listener's retries pass true.
                    TcmSocketClient.getInstance().reconnect(false);
                }
            });
        } else if (action.equalsIgnoreCase("TCM_SERVICE_ACTION_DISCONNECT")) {
            TaskRunner.Holder.runner.executor.execute(new ManagedTask() {
                @Override
                public void run() {
                    TcmSocketClient.getInstance().closeSocket();
                }
            });

        } else if (action.equalsIgnoreCase("TCM_SERVICE_ACTION_CLOSE_TCM")) {
            TaskRunner.Holder.runner.executor.execute(new ManagedTask() {
                @Override
                public void run() {
                    TcmSocketClient.getInstance().closeSocket();
                    // Clears the singleton, so a later getInstance call works with a new client.
                    TcmSocketClient.instance = null;
                }
            });

            try {
                // stopSelf is called without waiting for the close task queued above.
                this.stopSelf();
            } catch (Exception e) {

            }

        }
    }

    private void setForegroundService() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        // The channel id is the package name, which the builder below also uses.
        NotificationChannel channel = new NotificationChannel(this.getPackageName(), "tcm_test",
            NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("tcm");
        Notification.Builder builder = new Notification.Builder(this, this.getPackageName());
        builder.setSmallIcon(android.R.drawable.ic_delete).
            setContentTitle("tcm").setContentText("tcm service is running");
        NotificationManager manager = (NotificationManager) getApplicationContext()
            .getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);
        // The notification is posted under id 1110 while the service runs in the foreground.
        this.startForeground(1110, builder.build());
    }

}
