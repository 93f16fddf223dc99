/*
 * Tests the full path against PushServerStub: init, the service start, the address-list fetch, the
 * socket connection, pushed messages and their acks, reconnects and service actions. Each test
 * registers an AppReceiver that records broadcasts in the order they arrive, so index 0 is
 * normally the first connection broadcast. tearDown ends any open socket with its retries used up
 * and waits for that CLOSE. freshApplication then clears the static state, and the server is
 * stopped even if a step fails.
 */
package com.transsion.api.tcm;

import static com.transsion.api.tcm.TcmTestSupport.await;
import static com.transsion.api.tcm.TcmTestSupport.drainTasks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.gateway.socket.TcmSocketClient;
import app.gateway.stub.PushServerStub;
import app.gateway.util.PrefStore;

import com.transsion.api.tcm.config.WorkMode;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Jobs 2 to 6 and 10: TcmSdk, TcmService and the socket against the stand-in push server. */
@RunWith(RobolectricTestRunner.class)
public class TcmSocketTest {

    private final PushServerStub server = new PushServerStub();
    private final TcmTestSupport.AppReceiver receiver = new TcmTestSupport.AppReceiver();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TcmTestSupport.freshApplication();
        server.start();
        TcmSdk.registerMessageReceiver(app, receiver);
    }

    @After
    public void tearDown() throws Exception {
        try {
            // an open socket's close is reported here, not in the next test
            TcmSocketClient client = TcmSocketClient.instance;
            if (client != null && client.ready.get()) {
                // Setting retryCount to 5 keeps the listener from reconnecting after this close.
                client.retryCount = 5;
                long closes = receiver.count("TCM_CONNECTION_CLOSE");
                client.closeSocket();
                await(() -> receiver.count("TCM_CONNECTION_CLOSE") > closes);
            }
            TcmTestSupport.freshApplication();
        } finally {
            server.stop();
        }
    }

    /** Init as an app does, then Android's part: start the service from the intent sent. */
    private ServiceController<TcmService> initAndStart() throws Exception {
        TcmSdk.init(app, "app-1", "device-1", true, false);
        drainTasks();
        Intent start = shadowOf(app).getNextStartedService();
        // Plays Android's part by creating TcmService from the start intent the SDK queued on the
        // background thread.
        return Robolectric.buildService(TcmService.class, start).create().startCommand(0, 1);
    }

    private void awaitConnected(int times) throws InterruptedException {
        // This waits for both the SUCCESS count and the server-side session, so the test can push
        // to the client at once.
        await(() -> receiver.count("TCM_CONNECTION_SUCCESS") == times && server.session != null);
    }

    private String rememberedIds() {
        return PrefStore.getInstance().getString("TCM_KEY_MESSAGEIDS");
    }

    private List<String> trackedErrorTypes() {
        // Takes the digits after error_type= from each GatewayTracker log line. A line without
        // that pattern is left unchanged by replaceAll and is then dropped by the digits-only
        // filter.
        return ShadowLog.getLogsForTag("GatewayTracker").stream()
                .map(log -> log.msg.replaceAll(".*error_type=(\\d+).*", "$1"))
                .filter(msg -> msg.matches("\\d+")).collect(Collectors.toList());
    }

    @Test
    public void connectsToTheListedIpWithTheImsHeaders() throws Exception {
        initAndStart();
        awaitConnected(1);

        // The list request goes to api.example, and the socket goes to socket.example:8443 through
        // the listed IP 127.0.0.1. Both carry the device id.
        assertEquals("device-1", server.listRequest.getHeader("x-ims-id"));
        assertEquals("api.example", server.listRequest.getHeader(":authority"));
        assertEquals("socket.example:8443", server.socketRequest.getHeader("Host"));
        assertEquals("device-1", server.socketRequest.getHeader("x-ims-id"));
        assertEquals("app-1", server.socketRequest.getHeader("x-ims-appid"));
        assertEquals("1.0.1.01", server.socketRequest.getHeader("x-ims-meta-sdkversion"));
        assertEquals("127.0.0.1", TcmSocketClient.getInstance().currentIp);
        assertTrue(TcmSdk.isTcmConnected());
        // One tracked event is logged, with error_type 1000.
        assertEquals(List.of("1000"), trackedErrorTypes());
    }

    @Test
    public void pushedMessagesAreAckedAndHandedOnOnce() throws Exception {
        initAndStart();
        awaitConnected(1);

        server.push("{\"id\":\"m1\",\"msgId\":101,\"data\":\"hello\"}");
        await(() -> server.acks.size() == 1 && receiver.count("TCM_RECEIVER_ACTION_MESSAGE") == 1);
        // The ack carries only id and msgId, not data.
        assertEquals("{\"id\":\"m1\",\"msgId\":101}", server.acks.get(0));
        // Index 1 because SUCCESS holds index 0.
        Intent message = receiver.received.get(1);
        assertEquals(101L, message.getLongExtra("TCM_RECEIVER_MESSAGE_ID", 0));
        assertEquals("hello", message.getStringExtra("TCM_RECEIVER_MESSAGE_DATA"));

        // A repeat of msgId 101 is acked again but not delivered. m2 without data and m3 with
        // msgId 0 get neither an ack nor a delivery. m4 gets both, giving three acks and two
        // deliveries in all.
        server.push("{\"id\":\"m1\",\"msgId\":101,\"data\":\"hello\"}");
        server.push("{\"id\":\"m2\",\"msgId\":102}");
        server.push("{\"id\":\"m3\",\"msgId\":0,\"data\":\"zero\"}");
        server.push("{\"id\":\"m4\",\"msgId\":104,\"data\":\"last\"}");
        await(() -> receiver.count("TCM_RECEIVER_ACTION_MESSAGE") == 2 && server.acks.size() == 3);
        assertEquals(List.of("{\"id\":\"m1\",\"msgId\":101}", "{\"id\":\"m1\",\"msgId\":101}",
                "{\"id\":\"m4\",\"msgId\":104}"), server.acks);
        assertEquals("last", receiver.received.get(2).getStringExtra("TCM_RECEIVER_MESSAGE_DATA"));
        // Remembered ids form one string with a space before each delivered msgId.
        await(() -> rememberedIds().equals(" 101 104"));

        // a new id that is a part of a remembered one
        server.push("{\"id\":\"m5\",\"msgId\":10,\"data\":\"ten\"}");
        // 10 is a substring of 101 yet is still delivered and appended, so a match needs the whole
        // id.
        await(() -> receiver.count("TCM_RECEIVER_ACTION_MESSAGE") == 3 && rememberedIds().equals(" 101 104 10"));
    }

    @Test
    public void rememberedMessageIdsAreTrimmedPastTheirLimit() throws Exception {
        initAndStart();
        awaitConnected(1);
        StringBuilder ids = new StringBuilder();
        // Each entry is a space plus seven digits, 8 chars, so 63 entries make 504 chars.
        for (int i = 0; i < 63; i++) {
            ids.append(' ').append(1000000 + i);
        }
        PrefStore.getInstance().putString("TCM_KEY_MESSAGEIDS", ids.toString());

        server.push("{\"id\":\"a\",\"msgId\":2000001,\"data\":\"x\"}");
        // Appending " 2000001" gives 512 chars, and all of them are kept.
        await(() -> rememberedIds().equals(ids + " 2000001"));
        server.push("{\"id\":\"b\",\"msgId\":2000002,\"data\":\"y\"}");
        // The next id takes the string to 520 chars, and the first 256 are cut off, leaving the
        // last 264.
        await(() -> rememberedIds().equals((ids + " 2000001 2000002").substring(256)));
    }

    @Test
    public void noUsableAddressFailsAndTheCachedListSkipsTheFetch() throws Exception {
        // The list fetch answers HTTP 500, so no address can be used.
        server.listCode = 500;
        initAndStart();
        // the service's own connect, then its CONNECT action
        await(() -> receiver.count("TCM_CONNECTION_FAIL") == 2);
        // Each failure gives the reason "no valid ip" and is tracked as type 1012.
        assertEquals("no valid ip", receiver.received.get(0).getStringExtra("TCM_FAIL_REASON"));
        assertEquals(List.of("1012", "1012"), trackedErrorTypes());
        assertFalse(TcmSdk.isTcmConnected());

        server.listCode = 200;
        // Dropping the client lets this init start anew; the fetch now succeeds and its list is
        // cached with a sync time.
        TcmTestSupport.freshApplication();
        initAndStart();
        awaitConnected(1);

        // within 4 hours the list cached for this work mode is used, without a fetch
        server.listCode = 500;
        // Clearing listRequest lets the final assertion show whether a fetch happened.
        server.listRequest = null;
        TcmTestSupport.freshApplication();
        initAndStart();
        awaitConnected(2);
        assertNull(server.listRequest);
    }

    @Test
    public void aClosedSocketIsReportedAndReconnected() throws Exception {
        initAndStart();
        awaitConnected(1);
        // The server closes the session and gives a reason, which the CLOSE broadcast must carry.
        server.close("server going away");

        await(() -> receiver.count("TCM_CONNECTION_CLOSE") == 1);
        awaitConnected(2);
        Intent close = receiver.received.stream()
                .filter(i -> "TCM_CONNECTION_CLOSE".equals(i.getAction())).findFirst().get();
        assertEquals("server going away", close.getStringExtra("TCM_FAIL_REASON"));
        // Reconnecting after the close used exactly one retry.
        assertEquals(1, TcmSocketClient.getInstance().retryCount);
        assertTrue(trackedErrorTypes().contains("1014"));
    }

    @Test
    public void reconnectsThatMeetDuringTheAddressFetchOpenOneSocket() throws Exception {
        TcmSdk.init(app, "app-1", "device-1", true, false);
        // The gate holds back the list response, so the second reconnect starts while the first is
        // still fetching.
        server.listGate = new CountDownLatch(1);
        TcmSocketClient client = TcmSocketClient.getInstance();
        // This thread calls reconnect(true), and the one below calls reconnect(false), so both
        // flag values meet.
        Thread listener = new Thread(() -> client.reconnect(true));
        listener.start();
        await(() -> server.listRequest != null);
        Thread service = new Thread(() -> client.reconnect(false));
        service.start();
        // This waits until the second reconnect has returned or a second fetch has reached the
        // server; the assertions below require that it returned.
        await(() -> !service.isAlive() || server.api.getRequestCount() == 2);

        server.listGate.countDown();
        listener.join();
        service.join();
        awaitConnected(1);
        // Two reconnects produced one list fetch and one socket connection.
        assertEquals(1, server.api.getRequestCount());
        assertEquals(1, server.socket.getRequestCount());
    }

    @Test
    public void serviceActionsThrottleDisconnectReconnectAndClose() throws Exception {
        ServiceController<TcmService> service = initAndStart();
        awaitConnected(1);
        Intent connect = new Intent(app, TcmService.class).setAction("TCM_SERVICE_ACTION_CONNECT");
        // CONNECT while already connected opens no second socket.
        service.withIntent(connect).startCommand(0, 2);
        drainTasks();
        assertTrue(TcmSdk.isTcmConnected());
        assertEquals(1, server.socket.getRequestCount());

        // the network goes down: the receiver sends DISCONNECT
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        ShadowConnectivityManager connectivity = shadowOf(manager);
        NetworkInfo up = manager.getActiveNetworkInfo();
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // DISCONNECT with the network down closes the socket and reports CLOSE.
        service.withIntent(new Intent(connect).setAction("TCM_SERVICE_ACTION_DISCONNECT")).startCommand(0, 3);
        await(() -> receiver.count("TCM_CONNECTION_CLOSE") == 1);
        assertFalse(TcmSdk.isTcmConnected());

        // back up after the listener has used its five retries: CONNECT starts a fresh count
        TcmSocketClient.getInstance().retryCount = 5;
        connectivity.setActiveNetworkInfo(up);
        // Zeroing lastReconnectTime lets this CONNECT pass the service's time check.
        service.get().lastReconnectTime = 0;
        service.withIntent(connect).startCommand(0, 4);
        awaitConnected(2);
        // This CONNECT sets retryCount back from 5 to 0.
        assertEquals(0, TcmSocketClient.getInstance().retryCount);

        TcmSdk.closeTcm();
        drainTasks();
        // Delivers the CLOSE_TCM intent that closeTcm queued; the service then drops the client
        // and stops itself.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 5);
        drainTasks();
        assertNull(TcmSocketClient.instance);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        await(() -> receiver.count("TCM_CONNECTION_CLOSE") == 2);
    }

    @Test
    public void theTestWorkModeReachesTheTestHosts() throws Exception {
        TcmSdk.setWorkMode(WorkMode.MODE_TEST);
        initAndStart();
        awaitConnected(1);

        assertEquals("test-api.example", server.listRequest.getHeader(":authority"));
        assertEquals("test-socket.example:8443", server.socketRequest.getHeader("Host"));
        // The fetched list is stored under the work mode's name plus "iplist".
        assertEquals("[127.0.0.1]", PrefStore.getInstance().getString("MODE_TESTiplist"));
    }
}
