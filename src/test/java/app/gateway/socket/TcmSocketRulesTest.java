/*
 * Tests two socket client rules under Robolectric. The first is the pinning DNS, which resolves
 * socket hosts to currentIp parsed as an IPv4 literal. The second is the failure path when the
 * cached address list holds an invalid IP. Setup starts the SDK with a recording receiver and
 * drains the background thread before the client is fetched.
 */
package app.gateway.socket;

import static com.transsion.api.tcm.TcmTestSupport.await;
import static com.transsion.api.tcm.TcmTestSupport.drainTasks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.gateway.util.PrefStore;

import com.transsion.api.tcm.TcmSdk;
import com.transsion.api.tcm.TcmTestSupport;

import java.net.InetAddress;
import java.net.UnknownHostException;

import okhttp3.Dns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that connecting and receiving rest on. */
@RunWith(RobolectricTestRunner.class)
public class TcmSocketRulesTest {

    private final TcmTestSupport.AppReceiver receiver = new TcmTestSupport.AppReceiver();
    private TcmSocketClient client;

    @Before
    public void setUp() throws Exception {
        Application app = TcmTestSupport.freshApplication();
        TcmSdk.init(app, "app-1", "device-1", true, true);
        TcmSdk.registerMessageReceiver(app, receiver);
        drainTasks();
        client = TcmSocketClient.getInstance();
    }

    @Test
    public void thePinningDnsParsesIpv4Literals() throws Exception {
        client.buildConnection();
        Dns dns = client.httpClient.dns();

        client.currentIp = "10.257";
        InetAddress pinned = dns.lookup("socket.example").get(0);
        assertEquals("10.0.1.1", pinned.getHostAddress());
        assertEquals("socket.example", pinned.getHostName());
        client.currentIp = "192.168.3.4";
        assertEquals("192.168.3.4", dns.lookup("test-socket.example").get(0).getHostAddress());
        // api.example does not take currentIp, so only the socket hosts are pinned.
        assertEquals("127.0.0.1", dns.lookup("api.example").get(0).getHostAddress());

        // These inputs have too many parts, an octet over 255, empty parts or a non-digit. Others
        // have a last part too big for its bits: 16777216 is 2^24 and needs 25 bits, but only 24
        // are left after one octet.
        for (String invalid : new String[]{"1.2.3.4.5", "256.1.1.1", "1..2", "1.2.3.", ".1.2.3", "1.2.3.x",
                "1.16777216", "1.2.3.4567890123"}) {
            client.currentIp = invalid;
            assertThrows(invalid, UnknownHostException.class, () -> dns.lookup("socket.example"));
        }
    }

    @Test
    public void anInvalidListedIpFailsTheConnectionWithoutRetrying() throws Exception {
        // A fresh sync time keeps the cached list in use without a fetch, so the client dials
        // 300.1.1.1.
        PrefStore.getInstance().putString("MODE_ONLINEiplist", "[300.1.1.1]");
        PrefStore.getInstance().preferences.edit().putLong("last_sync_time", System.currentTimeMillis()).apply();

        client.connect();
        await(() -> receiver.count("TCM_CONNECTION_FAIL") == 1);
        assertTrue(receiver.received.get(0).getStringExtra("TCM_FAIL_REASON").contains("UnknownHostException"));
        // A failed resolution reports FAIL with the exception's name and leaves retryCount at 0,
        // meaning no reconnect was attempted.
        assertEquals(0, client.retryCount);
    }
}
