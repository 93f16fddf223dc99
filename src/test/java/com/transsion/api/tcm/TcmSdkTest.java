/*
 * Tests TcmSdk and TcmService as an app and Android use them: the init options, opening and
 * closing TCM, network broadcasts, receiver replacement, main-thread posting and the
 * advertising-id fallback. Each test starts from freshApplication. Service starts are read from
 * Robolectric's started-service queue after the SDK's background thread has been drained.
 * runService plays Android's part by creating the service and delivering one start command.
 */
package com.transsion.api.tcm;

import static com.transsion.api.tcm.TcmTestSupport.await;
import static com.transsion.api.tcm.TcmTestSupport.drainTasks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;

import app.gateway.socket.TcmSocketClient;
import app.gateway.util.DeviceIds;
import app.gateway.util.GatewayUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Jobs 1, 7, 8, 9 and 11: what an app and Android do with TcmSdk and TcmService. */
@RunWith(RobolectricTestRunner.class)
public class TcmSdkTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TcmTestSupport.freshApplication();
    }

    /**
     * getNextStartedService removes the start it returns and gives null when none is queued, so
     * each call checks a new start.
     */
    private Intent nextServiceStart() throws Exception {
        drainTasks();
        return shadowOf(app).getNextStartedService();
    }

    private TcmService runService(Intent intent) {
        // startCommand(0, 1) delivers the intent with flags 0 and start id 1; get() returns the
        // running service so its shadow can be inspected.
        return Robolectric.buildService(TcmService.class, intent).create().startCommand(0, 1).get();
    }

    @Test
    public void initWithTcmOpenStartsTheServiceInTheForeground() throws Exception {
        // TCM is on (true) and the last flag is false, which gives a foreground start, as the
        // notification assertion below shows.
        TcmSdk.init(app, "app-1", "device-1", true, false);
        Intent start = nextServiceStart();

        assertEquals("TCM_SERVICE_ACTION_CONNECT", start.getAction());
        assertEquals(TcmService.class.getName(), start.getComponent().getClassName());
        assertEquals("app-1", TcmSdk.getAppId());
        assertEquals("device-1", TcmSdk.getDeviceId());
        assertTrue(TcmSdk.isTcmFunctionOn());
        assertNotNull(shadowOf(runService(start)).getLastForegroundNotification());
    }

    @Test
    public void initInTheBackgroundStartsAPlainService() throws Exception {
        // This overload takes no device id; the last flag is true here, and the service then posts
        // no foreground notification.
        TcmSdk.init(app, "app-1", true, true);
        Intent start = nextServiceStart();

        assertEquals("TCM_SERVICE_ACTION_CONNECT", start.getAction());
        assertNull(shadowOf(runService(start)).getLastForegroundNotification());
    }

    @Test
    public void initWithTcmClosedStartsNothing() throws Exception {
        // With TCM off, nothing is started, but the app id is still stored.
        TcmSdk.init(app, "app-1", false, false);

        assertNull(nextServiceStart());
        assertFalse(TcmSdk.isTcmFunctionOn());
        assertEquals("app-1", TcmSdk.getAppId());
    }

    @Test
    public void openAndCloseTcmSwitchTheServiceOnAndOff() throws Exception {
        TcmSdk.init(app, "app-1", false, false);
        TcmSdk.openTcm();
        assertEquals("TCM_SERVICE_ACTION_CONNECT", nextServiceStart().getAction());
        assertTrue(TcmSdk.isTcmFunctionOn());

        TcmSdk.closeTcm();
        Intent close = nextServiceStart();
        assertEquals("TCM_SERVICE_ACTION_CLOSE_TCM", close.getAction());
        assertFalse(TcmSdk.isTcmFunctionOn());
        // The CLOSE_TCM action makes the service stop itself.
        assertTrue(shadowOf(runService(close)).isStoppedBySelf());
    }

    @Test
    public void networkChangesConnectAndDisconnect() throws Exception {
        TcmSdk.init(app, "app-1", true, false);
        nextServiceStart();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);

        // Robolectric's default active network counts as connected here, so the first broadcast
        // yields CONNECT.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper delivers the pending broadcast before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("TCM_SERVICE_ACTION_CONNECT", nextServiceStart().getAction());

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Once the active network reports DISCONNECTED, the same broadcast yields DISCONNECT
        // instead.
        assertEquals("TCM_SERVICE_ACTION_DISCONNECT", nextServiceStart().getAction());
    }

    @Test
    public void aNewMessageReceiverReplacesTheOldOne() {
        TcmTestSupport.AppReceiver first = new TcmTestSupport.AppReceiver();
        TcmTestSupport.AppReceiver second = new TcmTestSupport.AppReceiver();
        TcmSdk.registerMessageReceiver(app, first);
        // as Android 14 does for apps that target it: a receiver needs an export flag
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        app.getApplicationInfo().targetSdkVersion = 35;
        try {
            TcmSdk.registerMessageReceiver(app, second);
        } finally {
            System.clearProperty("robolectric.validateReceiverExportFlags");
        }

        app.sendBroadcast(new Intent("TCM_CONNECTION_SUCCESS"));
        shadowOf(Looper.getMainLooper()).idle();
        // first got nothing, so registering second took first off the broadcast.
        assertEquals(0, first.received.size());
        assertEquals(1, second.count("TCM_CONNECTION_SUCCESS"));

        TcmSdk.unregisterMessageReceiver(app, second);
        app.sendBroadcast(new Intent("TCM_CONNECTION_SUCCESS"));
        shadowOf(Looper.getMainLooper()).idle();
        // After unregistering, second still holds only the earlier broadcast.
        assertEquals(1, second.received.size());
    }

    @Test
    public void theSdkRunsItsCallsOnTheMainThread() throws Exception {
        List<Thread> threads = new CopyOnWriteArrayList<>();
        GatewayUtils.runOnMainThread(() -> threads.add(Thread.currentThread()));
        // Both the direct call and the call from another thread must run on the test thread, which
        // is Robolectric's main looper thread, and only once the looper idles.
        Thread caller = new Thread(() -> GatewayUtils.runOnMainThread(() -> threads.add(Thread.currentThread())));
        caller.start();
        caller.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(Thread.currentThread(), Thread.currentThread()), threads);
    }

    @Test
    public void theAdvertisingIdIsTheDeviceIdWhenTheAppGivesNone() throws Exception {
        // With no device id from the app and no advertising service, the id stays "".
        TcmSdk.init(app, "app-1", null, false, false);
        drainTasks();
        assertEquals("", DeviceIds.getDeviceId());

        // Play services, and its advertising-id service answering over its binder
        PackageInfo store = new PackageInfo();
        // The store package is installed and the advertising-id bind intent is routed to the
        // Binder below, which answers the SDK's query.
        store.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(store);
        Intent bind = new Intent("com.google.android.gms.ads.identifier.service.START")
                .setPackage("com.google.android.gms");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.google.android.gms", "AdvertisingIdService"), new Binder() {
                    @Override
                    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                        data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                        reply.writeNoException();
                        // Transaction code 1 is answered with the id string, and every other code
                        // with the int 0.
                        if (code == 1) {
                            reply.writeString("ad-id-7");
                        } else {
                            reply.writeInt(0);
                        }
                        return true;
                    }
                });
        // A fresh init is needed because the first read has already run; the new read runs on the
        // background thread, so the test polls.
        app = TcmTestSupport.freshApplication();
        TcmSdk.init(app, "app-1", null, false, false);
        await(() -> !DeviceIds.getDeviceId().isEmpty());

        assertEquals("ad-id-7", DeviceIds.getDeviceId());
        TcmSocketClient client = TcmSocketClient.getInstance();
        client.buildConnection();
        // The socket request built from the client carries the advertising id in the x-ims-id
        // header.
        assertEquals("ad-id-7", client.request.header("x-ims-id"));
    }
}
