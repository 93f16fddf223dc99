/*
 * Holds the helpers the tests share. freshApplication resets the SDK's static state between
 * Robolectric tests, and drainTasks waits out the single background thread. await polls a
 * condition while running the main looper, and AppReceiver records each broadcast.
 */
package com.transsion.api.tcm;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.gateway.socket.TcmSocketClient;
import app.gateway.task.TaskRunner;
import app.gateway.util.GatewayUtils;
import app.gateway.util.PrefStore;

import com.transsion.api.tcm.receiver.ITcmMessageReceiver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** What the tests and the example share: a fresh SDK state, waiting, and a receiving app. */
public class TcmTestSupport {

    /** Robolectric keeps static fields between tests: drop the SDK's hold on earlier ones. */
    public static Application freshApplication() throws Exception {
        if (TcmSocketClient.instance != null) {
            // closed for good: the old client's listener must not reconnect into the next test
            TcmSocketClient.instance.retryCount = 5;
            TcmSocketClient.instance.closeSocket();
            TcmSocketClient.instance = null;
        }
        drainTasks();
        // Clearing the context and the cached preferences makes the next init load preferences
        // from the application returned below.
        GatewayUtils.appContext = null;
        PrefStore.getInstance().preferences = null;
        // Resets the work mode, which a test may have set to MODE_TEST.
        TcmSdk.setWorkMode(com.transsion.api.tcm.config.WorkMode.MODE_ONLINE);
        return RuntimeEnvironment.getApplication();
    }

    /** Waits until every task queued on the SDK's background thread has run. */
    public static void drainTasks() throws Exception {
        // The executor runs one task at a time in order, so this empty task finishes only after
        // every task queued before it.
        TaskRunner.Holder.runner.executor.submit(() -> { }).get();
    }

    /** Runs the main looper, where broadcasts arrive, until the condition holds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // 500 tries with 20 ms sleeps, so a condition gets about 10 seconds before the test fails.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** The app's message receiver: keeps each intent it gets. */
    public static class AppReceiver extends ITcmMessageReceiver {
        public final List<Intent> received = new CopyOnWriteArrayList<>();

        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }

        public long count(String action) {
            // Counts the intents with exactly this action; an intent with a null action never
            // matches.
            return received.stream().filter(i -> action.equals(i.getAction())).count();
        }
    }
}
