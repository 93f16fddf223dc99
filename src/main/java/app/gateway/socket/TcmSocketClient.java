/*
 * Keeps one process-wide WebSocket to a message gateway and hands incoming messages to the app as
 * broadcasts. connect() uses the cached address list if the last sync is under four hours old;
 * otherwise it fetches a fresh list over HTTPS. It then picks one address at random and opens the
 * socket through an OkHttpClient whose DNS hook maps the socket host to that address.
 * buildConnection() creates the shared client and the upgrade request with device headers, and
 * connect() runs it lazily when either is missing. The connecting flag stops reconnect() from
 * overlapping, and ready gates sendAck(); outcomes go out as package-scoped broadcasts plus
 * tracker events.
 */
package app.gateway.socket;

import app.gateway.util.DeviceIds;
import app.gateway.util.GatewayUtils;
import app.gateway.util.LogUtil;
import app.gateway.util.PrefStore;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.transsion.api.gateway.analytics.GatewayTracker;
import com.transsion.api.tcm.TcmSdk;
import com.transsion.api.tcm.bean.AckBean;
import com.transsion.api.tcm.bean.MessageBean;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;

public class TcmSocketClient {

    /**
     * Serializes AckBean receipts into the JSON text that sendAck() writes to the socket.
     */
    public Gson gson;

    /**
     * Lazily created singleton; getInstance() fills it with double-checked locking on the class
     * object.
     */
    public static TcmSocketClient instance;

    /**
     * The open socket, replaced on each successful connect() and set to null by closeSocket() once
     * close() returns without throwing.
     */
    public WebSocket webSocket;

    /**
     * Upgrade request built once by buildConnection() and reused for every later socket.
     */
    public Request request;

    /**
     * Shared by the address-list fetch and the socket, so the custom DNS hook applies to both,
     * though it only rewrites socket hosts.
     */
    public OkHttpClient httpClient;

    /**
     * Set while a connection attempt or socket is pending; reconnect() does nothing while it is
     * true, and connect() clears it whenever it gives up.
     */
    public AtomicBoolean connecting = new AtomicBoolean(false);

    /**
     * Checked by sendAck(); acks are dropped while this is false.
     */
    public AtomicBoolean ready = new AtomicBoolean(false);

    /**
     * Addresses without ports, from the last fetch or from the per-mode cache; pickIp() chooses
     * currentIp from it.
     */
    public List<String> ipList;

    /**
     * Address the DNS hook returns for socket hosts; empty until pickIp() succeeds, in which case
     * system DNS is used.
     */
    public String currentIp;

    /**
     * Reset to 0 by reconnect() for calls from outside the listener; listener-driven reconnects
     * leave it as it is.
     */
    public int retryCount = 0;

    public static TcmSocketClient getInstance() {
        if (instance == null) {
            synchronized (TcmSocketClient.class) {
                if (instance == null) {
                    instance = new TcmSocketClient();
                }
            }
        }

        return instance;
    }

    public TcmSocketClient() {
        gson = new Gson();
    }

    /**
     * 建立连接
     */
    public void buildConnection() {
        // The work mode picks the test, pre or production host.
        String host = "";
        switch (TcmSdk.getWorkMode()) {
            case MODE_TEST:
                host = "test-socket.example:8443";
                break;
            case MODE_PRE:
                host = "pre-socket.example:8443";
                break;
            case MODE_ONLINE:
                host = "socket.example:8443";
                break;
        }
        String url = "wss://" + host + "/websocket";
        LogUtil.debug("wbSocketUrl is:" + url);

        // Ping every five minutes keeps the socket alive; retryOnConnectionFailure(false) means a
        // failed address is not retried silently, so failures surface to the listener.
        httpClient = new OkHttpClient.Builder()
                .pingInterval(5, TimeUnit.MINUTES)
                .connectTimeout(60, TimeUnit.SECONDS)
                .dns(new Dns() {
                    @NotNull
                    @Override
                    public List<InetAddress> lookup(@NotNull String hostname) throws UnknownHostException {
                        // Only hosts containing the socket domain are pinned to currentIp; the
                        // api.* hosts used for the address list do not match and go through system
                        // DNS. getByAddress keeps the original host name on the InetAddress, so
                        // TLS still checks the certificate against the host name.
                        if (hostname.contains("socket.example")
                                && !TextUtils.isEmpty(currentIp)) {
                            // 返回当前连接的ip
                            LogUtil.debug("connect ip is:" + currentIp);
                            List<InetAddress> inetAddresses = new ArrayList<>();
                            inetAddresses.add(InetAddress.getByAddress(hostname, parseIpv4Address(currentIp)));
                            return inetAddresses;
                        }
                        return Dns.SYSTEM.lookup(hostname);
                    }
                })
                .retryOnConnectionFailure(false)
                .build();
        String appId = PrefStore.getInstance().getString("app_id");
        String userId = "";
        // The SDK device id wins; DeviceIds is the fallback when it is empty. connect() uses the
        // same rule for the address-list request.
        if (TextUtils.isEmpty(TcmSdk.getDeviceId())) {
            userId = DeviceIds.getDeviceId();
        } else {
            userId = TcmSdk.getDeviceId();
        }
        LogUtil.debug("userId is:" + userId);
        // Meta headers fall back to defaults: app version -1 if the package lookup fails, MCC 0
        // when there is no SIM operator, channel always empty.
        request = new Request.Builder()
                .url(url)
                .addHeader("x-ims-id", userId)
                .addHeader("x-ims-appid", appId)
                .addHeader("x-ims-meta-brand", Build.BRAND)
                .addHeader("x-ims-meta-model", Build.MODEL)
                .addHeader("x-ims-meta-channel", "")
                .addHeader("x-ims-meta-appversion", String.valueOf(getAppVersionCode(GatewayUtils.appContext)))
                .addHeader("x-ims-meta-sdkversion", "1.0.1.01")
                .addHeader("x-ims-meta-mcc", String.valueOf(getMCC(GatewayUtils.appContext)))
                .build();
    }

    // Parses a dotted IPv4 literal into four bytes; returns null if it is not valid
    private static byte[] parseIpv4Address(String ip) {
        // Parts are collected into bytes[0..2] at each dot, and the last part is placed by the
        // switch below, so shorthand forms also parse.
        byte[] bytes = new byte[4];
        long value = 0L;
        int index = 0;
        boolean newPart = true;
        int length = ip.length();
        if (length == 0 || length > 15) {
            return null;
        }
        for (int k = 0; k < length; k++) {
            char ch = ip.charAt(k);
            if (ch == '.') {
                // A dot rejects an empty part (two dots in a row, or a leading dot), a part above
                // 255, or a fourth dot.
                if (newPart || value < 0L || value > 255L || index == 3) {
                    return null;
                }
                bytes[index++] = (byte) (value & 0xffL);
                value = 0L;
                newPart = true;
            } else {
                int digit = Character.digit(ch, 10);
                if (digit < 0) {
                    return null;
                }
                // At most 15 digits fit under the length check, so the long cannot overflow here.
                value = value * 10L + digit;
                newPart = false;
            }
        }
        if (newPart || value < 0L || value >= 1L << (4 - index) * 8) {
            return null;
        }
        // the last part fills all remaining bytes
        switch (index) {
            case 0:
                bytes[0] = (byte) (value >> 24 & 0xffL);
            case 1:
                bytes[1] = (byte) (value >> 16 & 0xffL);
            case 2:
                bytes[2] = (byte) (value >> 8 & 0xffL);
                break;
            default:
                break;
        }
        bytes[3] = (byte) (value & 0xffL);
        return bytes;
    }

    /**
     * With the "open_tcm" switch off, returns at once and clears connecting, so a later
     * reconnect() can start again.
     */
    public void connect() {
        if (!PrefStore.getInstance().getBoolean("open_tcm")) {
            LogUtil.debug("tcm switch is closed");
            connecting.set(false);
            return;
        }
        boolean needFetchIp = false;
        boolean success = false;
        LogUtil.debug("getIp");
        long now = System.currentTimeMillis();
        PrefStore prefStore = PrefStore.getInstance();
        // Preferences are loaded on first use; if they still cannot be read, lastSyncTime becomes
        // -1 and forces a fetch.
        if (prefStore.preferences == null) {
            prefStore.preferences = prefStore.loadPreferences();
        }
        SharedPreferences preferences = prefStore.preferences;
        long lastSyncTime;
        if (preferences == null) {
            lastSyncTime = -1L;
        } else {
            try {
                lastSyncTime = preferences.getLong("last_sync_time", 0L);
            } catch (Exception e) {
                LogUtil.error("sp getLong " + e);
                lastSyncTime = -1L;
            }
        }
        // 1000*60*60*4 = 14,400,000 ms, four hours. The default 0 and the error value -1 both
        // exceed this, so a device with no recorded sync always fetches.
        if (now - lastSyncTime > 1000 * 60 * 60 * 4) {
            needFetchIp = true;
        } else {
            if (pickIp()) {
                success = true;
                needFetchIp = false;
            } else {
                needFetchIp = true;
            }
        }

        if (needFetchIp) {
            // The fetch reuses httpClient, so the client must be built even before any socket is
            // opened.
            if (httpClient == null) {
                buildConnection();
            }
            String userId = TextUtils.isEmpty(TcmSdk.getDeviceId())
                    ? DeviceIds.getDeviceId()
                    : TcmSdk.getDeviceId();

            Request.Builder listRequest = new Request.Builder();
            String host = "";
            switch (TcmSdk.getWorkMode()) {
                case MODE_TEST:
                    host = "test-api.example";
                    break;
                case MODE_PRE:
                    host = "pre-api.example";
                    break;
                case MODE_ONLINE:
                    host = "api.example";
                    break;
            }
            String url = "https://" + host + "/tcm/api/v1/address/list";
            listRequest.url(url).addHeader("x-ims-id", userId);
            Call call = httpClient.newCall(listRequest.build());
            // an unsuccessful response fails the connection without falling back to the cache
            boolean responseFailed = false;
            try {
                LogUtil.debug("excute call");
                Response response = call.execute();
                LogUtil.debug(response.code());
                if (response.isSuccessful() && response.body() != null) {

                    // The body is a JSON array of "address:port" strings; the text before the
                    // first colon is kept. An entry without a colon throws out of the loop into
                    // the catch below.
                    JSONArray data = new JSONArray(response.body().string());
                    if (data.length() > 0) {
                        ipList = new ArrayList<>();
                        for (int i = 0; i < data.length(); i++) {
                            ipList.add(data.getString(i).substring(0, data.getString(i).indexOf(":")));
                        }
                        LogUtil.debug("get ip list success" + ipList.toString());

                        // ip缓存
                        PrefStore.getInstance().putString(TcmSdk.getWorkMode().name() + "iplist",
                                ipList.toString());
                        //保存上次同步成功的时间
                        PrefStore syncStore = PrefStore.getInstance();
                        long syncTime = System.currentTimeMillis();
                        if (syncStore.preferences == null) {
                            syncStore.preferences = syncStore.loadPreferences();
                        }
                        SharedPreferences syncPreferences = syncStore.preferences;
                        if (syncPreferences != null) {
                            try {
                                // The sync time is saved only after a non-empty list, so an empty
                                // array keeps the old timestamp and the next connect() fetches
                                // again.
                                syncPreferences.edit().putLong("last_sync_time", syncTime).apply();
                            } catch (Exception e) {
                                LogUtil.error("sp saveLong " + e);
                            }
                        }
                    }
                } else {
                    responseFailed = true;
                    response.close();
                }
            } catch (Exception e) {
                LogUtil.error(e);
            }
            // After an exception (as opposed to a non-2xx response), pickIp() still runs and may
            // fall back to the in-memory or cached list.
            success = !responseFailed && pickIp();
        }
        if (success) {
            LogUtil.debug("socketConnect");
            if (httpClient == null || request == null) {
                buildConnection();
            }
            // tag 连接tcm socket
            connecting.set(true);
            // connecting stays set until the listener hears from the socket.
            webSocket = httpClient.newWebSocket(request, new TcmWebSocketListener(this));
        } else {
            // 连接失败
            connecting.set(false);
            // Type 1 gives a TCM_CONNECTION_FAIL broadcast, and "no valid ip" is tracked as error
            // type "1012".
            sendConnectionCallback(1, "no valid ip");
        }
    }

    public void closeSocket() {
        if (webSocket != null) {
            try {
                // Code 1000 is the WebSocket normal-closure status.
                webSocket.close(1000, "close by client");
                webSocket = null;
            } catch (Exception e) {
                LogUtil.error("close socket exception" + e.toString());
            }

        }
    }

    /**
     * fromListener tells whether the call came from the socket listener; only such calls keep
     * retryCount.
     */
    public void reconnect(boolean fromListener) {
        // Ignored while connecting is set; set here, before the address fetch, so that a second
        // caller meanwhile is ignored too.
        if (connecting.compareAndSet(false, true)) {
            LogUtil.debug("reConnect start");
            closeSocket();
            // connect() leaves connecting true only when it opens a socket; every other path
            // clears it, which lets the next reconnect() proceed.
            connect();
            if (!fromListener) {
                retryCount = 0;
            }
        }
    }

    /**
     * Returns false only when both the in-memory list and the cache are empty or unreadable; on
     * success currentIp is set for the DNS hook.
     */
    public final boolean pickIp() {
        boolean success = false;
        // 如果ip list size=0 取上一次缓存list
        if (ipList == null || ipList.size() == 0) {
            String cache = PrefStore.getInstance().getString(
                    TcmSdk.getWorkMode().name() + "iplist");
            if (!TextUtils.isEmpty(cache)) {
                try {
                    JSONArray ipArray = new JSONArray(cache);
                    if (ipArray.length() > 0) {
                        ipList = new ArrayList<>();
                        for (int i = 0; i < ipArray.length(); i++) {
                            ipList.add(ipArray.getString(i));
                        }
                        LogUtil.debug("get ip list cache");
                    }
                } catch (Exception e) {
                    LogUtil.error(e);
                }

            }
        }

        // ip is not empty
        if (ipList != null && ipList.size() != 0) {
            if (ipList.size() == 1) {
                currentIp = ipList.get(0);
            } else {
                // A uniform random pick spreads clients across addresses; with two entries each is
                // chosen with probability 1/2.
                int index = new Random().nextInt(ipList.size());
                LogUtil.debug("ip index" + index);
                currentIp = ipList.get(index);
            }
            success = true;
        }

        return success;
    }

    private int getAppVersionCode(Context context) {
        // Stays -1 if the package lookup throws or returns null.
        int versionCode = -1;
        try {
            PackageInfo packageInfo = context.getPackageManager().
                    getPackageInfo(context.getPackageName(), 0);
            if (packageInfo != null) {
                versionCode = packageInfo.versionCode;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    private int getMCC(Context context) {
        // 获取移动设备网络国家码 mme network mcc
        int mcc = 0;
        String simOperator = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.
                    getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                simOperator = telephonyManager.getSimOperator();
            }
        } catch (Exception e) {
            simOperator = "";
        }
        // The MCC is the first three digits of the SIM operator string; for "310260" it is 310. A
        // shorter, empty or non-numeric value leaves 0.
        if (!TextUtils.isEmpty(simOperator) && simOperator.length() >= 3) {
            try {
                mcc = Integer.parseInt(simOperator.substring(0, 3));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return mcc;
    }

    /**
     * type 0 means success, 1 a failure and 2 a remote close. Each type gets its own broadcast
     * action and tracker event, and setPackage limits the broadcast to this app. For type 2 the
     * tracked message is the fixed "closed by remote", which matches no pattern and is tracked as
     * "1014".
     */
    public final void sendConnectionCallback(int type, String reason) {

            Intent broadcast = new Intent();
            if (type == 0) {
                broadcast = new Intent("TCM_CONNECTION_SUCCESS");
                GatewayUtils.trackConnectResult(true, "success");
            } else if (type == 1) {
                broadcast = new Intent("TCM_CONNECTION_FAIL");
                broadcast.putExtra("TCM_FAIL_REASON", reason);
                GatewayUtils.trackConnectResult(false, reason);
            } else if (type == 2) {
                broadcast = new Intent("TCM_CONNECTION_CLOSE");
                broadcast.putExtra("TCM_FAIL_REASON", reason);
                GatewayUtils.trackConnectResult(false, "closed by remote");
            }
            try {
                broadcast.setPackage(GatewayUtils.appContext.getPackageName());
                GatewayUtils.appContext.sendBroadcast(broadcast);
            } catch (Exception e) {
                LogUtil.error("sendConnectionCallback Exception" + e.toString());
            }
    }


    /**
     * Passing notifications
     */
    public final void transmitMessage(MessageBean messageBean) {
        // check message is handled already
        long messageId = messageBean.msgId;

        // The stored ids are each preceded by a space; only a whole id matches.
        String savedIds = PrefStore.getInstance().getString("TCM_KEY_MESSAGEIDS");
        boolean isHandled = false;
        if (!TextUtils.isEmpty(savedIds)) {
            //check savedIds contains messageId
            isHandled = (savedIds + " ").contains(" " + messageId + " ");
            LogUtil.debug("contains " + isHandled);
        }
        if (isHandled) {
            // Duplicates are tracked with is_handled=true and not broadcast again.
            GatewayUtils.trackSentResult(true);
            LogUtil.error("transmitMessage terminated" + messageBean.msgId + "is already handled");
            return;
        }
        GatewayUtils.trackSentResult(false);
        try {
            // The message id and payload ride as extras, and the broadcast is limited to this
            // app's package.
            Intent receiveIntent = new Intent("TCM_RECEIVER_ACTION_MESSAGE");
            receiveIntent.putExtra("TCM_RECEIVER_MESSAGE_ID", messageBean.msgId);
            receiveIntent.putExtra("TCM_RECEIVER_MESSAGE_DATA", messageBean.data);

            // send messageReceiver
            receiveIntent.setPackage(GatewayUtils.appContext.getPackageName());
            GatewayUtils.appContext.sendBroadcast(receiveIntent);
        } catch (Exception e) {
            LogUtil.error("transmitMessage Exception" + e.toString());
        }
    }

    /**
     * Message receipt
     */
    public final void sendAck(MessageBean messageBean) {
        LogUtil.error("sendAck");
        // An ack is skipped, not queued, when the socket is not ready or absent, so a receipt
        // during reconnection is lost.
        if (!ready.get()) {
            //not ready
            return;
        } else {
            // ready but webSocket is null
            if (webSocket == null) {
                return;
            }
        }
        // The ack carries the message's id and msgId back over the same socket.
        AckBean ackBean = new AckBean();
        ackBean.id = messageBean.id;
        ackBean.msgId = messageBean.msgId;

        String jsonData = gson.toJson(ackBean);
        if (TextUtils.isEmpty(jsonData)) {
            return;
        }
        webSocket.send(jsonData);
        LogUtil.error("sendAck success");
        // Logs a tracker event with ack=1 after each send, under the same event name and number as
        // the connect and sent events.
        Bundle bundle = new Bundle();
        bundle.putInt("ack", 1);
        bundle.putString("appName", TcmSdk.getAppId());
        bundle.putString("metricsName", "ack");
        bundle.putString("db", "gateway_client");
        GatewayTracker.getInstance().track("gw_con_result", bundle, 5778L);
    }
}
