/*
 * Turns the callbacks of an OkHttp WebSocket into state changes and events on a shared
 * TcmSocketClient. Open, close and failure callbacks keep the client's ready and connecting flags
 * in step, report a status code through sendConnectionCallback, and some of them start a
 * reconnect. Text frames are parsed as JSON into MessageBean objects; valid ones are acknowledged,
 * passed on, and their ids saved to a space-separated list in PrefStore. Reconnects are tried only
 * while the network is up and the client's retryCount is below 5.
 */
package app.gateway.socket;

import app.gateway.util.GatewayUtils;
import app.gateway.util.LogUtil;
import app.gateway.util.PrefStore;

import android.text.TextUtils;

import com.transsion.api.tcm.bean.MessageBean;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The type Web socket listener.
 * socket callback
 */
public class TcmWebSocketListener extends WebSocketListener {
    /**
     * The client whose flags, socket, Gson instance, retry counter and callbacks every handler
     * here reads or changes.
     */
    public final TcmSocketClient connection;

    public TcmWebSocketListener(TcmSocketClient connection) {
        this.connection = connection;
    }

    @Override
    public void onClosed(@NotNull WebSocket webSocket, int code, @NotNull String reason) {
        LogUtil.info("onClosed" + reason);
        super.onClosed(webSocket, code, reason);
        connection.ready.set(false);
        connection.connecting.set(false);
        // Status 2 marks a closed connection; onFailure reports 1 and onOpen reports 0.
        connection.sendConnectionCallback(2, reason);
        // Each reconnect started here raises retryCount first, so retries stop once five have been
        // counted.
        if (GatewayUtils.isNetworkConnected(GatewayUtils.appContext) && connection.retryCount < 5) {
            LogUtil.info(" try reconnect");
            connection.retryCount++;
            connection.reconnect(true);
        }
    }

    @Override
    public void onClosing(@NotNull final WebSocket webSocket, int code, @NotNull String reason) {
        LogUtil.info("onClosing" + reason);
        super.onClosing(webSocket, code, reason);
        connection.ready.set(false);
        connection.connecting.set(false);
        // Closes the socket the client holds with normal code 1000, which may be a different
        // object from the webSocket argument; an exception from close is only logged.
        WebSocket socket = connection.webSocket;
        if (socket != null) {
            try {
                socket.close(1000, "close by client");
            } catch (Exception e) {
                LogUtil.error("close socket exception" + e.toString());
            }
        }
    }

    @Override
    public void onFailure(@NotNull WebSocket webSocket, @NotNull Throwable throwable, @Nullable Response response) {
        LogUtil.info("onFailure" + throwable.toString());
        super.onFailure(webSocket, throwable, response);
        connection.ready.set(false);
        connection.connecting.set(false);
        // The failed socket is closed before any reconnect, so a new connection does not run
        // alongside the old one.
        connection.closeSocket();
        // Only failures whose text names a lost pong, end of stream, reset, abort or timeout lead
        // to a reconnect; other failures are only reported.
        if ((throwable.toString().contains("didn't receive pong") || throwable.toString().contains("EOFException") || throwable.toString().contains("Bye")
            || throwable.toString().contains("connection abort") || throwable.toString().contains("reset by peer")) || throwable.toString().contains("timeout")
            || throwable.toString().contains("timed out")) {
            if (GatewayUtils.isNetworkConnected(GatewayUtils.appContext) && connection.retryCount < 5) {
                LogUtil.info(" try reconnect");
                connection.reconnect(true);
                connection.retryCount++;
            }
        }
        // The failure is reported with status 1 whether or not a reconnect was started.
        connection.sendConnectionCallback(1, throwable.toString());
    }

    @Override
    public void onMessage(@NotNull WebSocket webSocket, @NotNull String text) {
        super.onMessage(webSocket, text);
        LogUtil.info("onMessage" + text);
        try {
            if (!TextUtils.isEmpty(text)) {
                MessageBean bean = connection.gson.fromJson(text, MessageBean.class);
                // Messages with empty data or a msgId of zero or less are dropped with no ack.
                // JSON errors are caught below and only logged.
                if (bean != null && (!TextUtils.isEmpty(bean.data) && bean.msgId > 0L)) {
                    connection.sendAck(bean);
                    connection.transmitMessage(bean);
                    long msgId = bean.msgId;
                    // remember received message ids, trimming the stored list when it grows too long
                    String messageIds = PrefStore.getInstance().getString("TCM_KEY_MESSAGEIDS");
                    // Ack and dispatch above happen even for ids already stored. This whole-id
                    // check only decides whether the id is appended to the space-separated list.
                    if (!(messageIds + " ").contains(" " + msgId + " ")) {
                        String updatedIds = messageIds + " " + msgId;
                        // Once the list passes 512 characters, its first 256 are cut, along with the
                        // rest of an id that the cut goes through, so that no part of an id stays.
                        if (updatedIds.length() > 512) {
                            // The substring starts at the space found, so the list keeps its
                            // leading space and ids still match the " id " check. For example, if
                            // the list reaches 520 characters and the first space at or after
                            // index 256 is at 260, the stored list keeps characters 260 to 519.
                            updatedIds = updatedIds.substring(updatedIds.indexOf(' ', 256));
                        }
                        PrefStore.getInstance().putString("TCM_KEY_MESSAGEIDS", updatedIds);
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.error("handleMessage Exception" + e.toString());
        }
    }

    @Override
    public void onMessage(@NotNull WebSocket webSocket, @NotNull ByteString bytes) {
        // Binary frames are only logged; nothing is parsed or acknowledged.
        LogUtil.info("onMessage bytes" + bytes.toString());
        super.onMessage(webSocket, bytes);
    }

    @Override
    public void onOpen(@NotNull WebSocket webSocket, @NotNull Response response) {
        LogUtil.info("onOpen" + response.toString());
        super.onOpen(webSocket, response);
        connection.ready.set(true);
        connection.connecting.set(false);
        // Status 0 with an empty reason marks a successful open.
        connection.sendConnectionCallback(0, "");
    }
}
