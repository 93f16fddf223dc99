/*
 * Walks through an app's use of the SDK under Robolectric. It calls init with TCM on, registers a
 * receiver that prints each broadcast and starts TcmService from the queued intent. PushServerStub
 * then pushes three messages, and the acks it got are printed.
 */
package example;

import static com.transsion.api.tcm.TcmTestSupport.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.gateway.stub.PushServerStub;

import com.transsion.api.tcm.TcmSdk;
import com.transsion.api.tcm.TcmService;
import com.transsion.api.tcm.receiver.ITcmMessageReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example: an app's part, run under Robolectric (Android's stand-in here) against the
 * stand-in push server. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample {

    @Test
    public void run() throws Exception {
        PushServerStub server = new PushServerStub();
        server.start();
        Application app = RuntimeEnvironment.getApplication();

        TcmSdk.init(app, "example-app", "example-device", true, false);
        TcmSdk.registerMessageReceiver(app, new ITcmMessageReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("app received " + intent.getAction() + " " + intent.getExtras());
            }
        });

        // Android's part: start TcmService from the intent that the SDK sent
        Intent[] start = new Intent[1];
        // Polls until the SDK has queued the service start; the one-element array lets the lambda
        // hand the intent out.
        await(() -> (start[0] = shadowOf(app).getNextStartedService()) != null);
        Robolectric.buildService(TcmService.class, start[0]).create().startCommand(0, 1);
        await(() -> TcmSdk.isTcmConnected() && server.session != null);

        server.push("{\"id\":\"first\",\"msgId\":1001,\"data\":\"hello\"}");
        server.push("{\"id\":\"second\",\"msgId\":1002,\"data\":\"world\"}");
        // This repeats msgId 1001, so it is acked again but not handed to the receiver a second
        // time.
        server.push("{\"id\":\"first\",\"msgId\":1001,\"data\":\"hello\"}");
        await(() -> server.acks.size() == 3);
        // The sleep and the final idle let the last broadcasts reach the printing receiver before
        // the server stops.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("server received acks " + server.acks);
        server.stop();
    }
}
