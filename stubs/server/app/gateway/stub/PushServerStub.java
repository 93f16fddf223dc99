/*
 * Stand-in for the push server, which can't be had here, on MockWebServer: its address-list API
 * on 127.0.0.1:443 and its WebSocket on 127.0.0.1:8443, both over TLS with a certificate for the
 * .example hosts that the JVM is made to trust. The list answers its own loopback address and
 * socket port; the socket keeps the headers of its upgrade request, pushes the messages that it is
 * given and records the acks that it receives.
 */
package app.gateway.stub;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public class PushServerStub extends Dispatcher {

    private static final String[] HOSTS = {"localhost", "api.example", "test-api.example",
            "pre-api.example", "socket.example", "test-socket.example", "pre-socket.example"};

    private static HandshakeCertificates certificates;

    public final MockWebServer api = new MockWebServer();

    public final MockWebServer socket = new MockWebServer();

    /** The address list's response code; anything but 200 answers with no list. */
    public volatile int listCode = 200;

    /** When set, the address list is answered only once it is counted down. */
    public volatile CountDownLatch listGate;

    public volatile RecordedRequest listRequest;

    public volatile RecordedRequest socketRequest;

    /** The open server side of the latest socket, null until one opens. */
    public volatile WebSocket session;

    public final List<String> acks = new CopyOnWriteArrayList<>();

    public void start() throws IOException, GeneralSecurityException {
        HandshakeCertificates handshake = trustedCertificates();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        for (MockWebServer server : new MockWebServer[]{api, socket}) {
            server.useHttps(handshake.sslSocketFactory(), false);
            server.setDispatcher(this);
        }
        api.start(loopback, 443);
        socket.start(loopback, 8443);
    }

    public void stop() throws IOException {
        api.shutdown();
        socket.shutdown();
    }

    public boolean push(String message) {
        return session.send(message);
    }

    public void close(String reason) {
        session.close(1000, reason);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
        if ("/tcm/api/v1/address/list".equals(request.getPath())) {
            listRequest = request;
            if (listGate != null) {
                listGate.await();
            }
            if (listCode != 200) {
                return new MockResponse().setResponseCode(listCode);
            }
            String address = InetAddress.getLoopbackAddress().getHostAddress() + ":" + socket.getPort();
            return new MockResponse().setBody("[\"" + address + "\"]");
        }
        if ("/websocket".equals(request.getPath())) {
            socketRequest = request;
            return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                @Override
                public void onOpen(WebSocket webSocket, Response response) {
                    session = webSocket;
                }

                @Override
                public void onMessage(WebSocket webSocket, String text) {
                    acks.add(text);
                }

                @Override
                public void onClosing(WebSocket webSocket, int code, String reason) {
                    webSocket.close(code, null);
                }
            });
        }
        return new MockResponse().setResponseCode(404);
    }

    /** A certificate for the hosts, written into a trust store that the JVM then trusts. */
    private static synchronized HandshakeCertificates trustedCertificates()
            throws IOException, GeneralSecurityException {
        if (certificates == null) {
            HeldCertificate.Builder builder = new HeldCertificate.Builder().commonName("push-server");
            for (String host : HOSTS) {
                builder.addSubjectAlternativeName(host);
            }
            HeldCertificate held = builder.build();
            KeyStore trustStore = KeyStore.getInstance("PKCS12");
            trustStore.load(null, null);
            trustStore.setCertificateEntry("push-server", held.certificate());
            Path file = Files.createTempFile("push-server", ".p12");
            try (OutputStream out = new FileOutputStream(file.toFile())) {
                trustStore.store(out, "changeit".toCharArray());
            }
            System.setProperty("javax.net.ssl.trustStore", file.toString());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            certificates = new HandshakeCertificates.Builder().heldCertificate(held).build();
        }
        return certificates;
    }
}
