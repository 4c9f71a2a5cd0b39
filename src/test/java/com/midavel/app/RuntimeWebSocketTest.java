/*
 * Runs the RuntimeWebSocket plugin against a local MockWebServer whose upgraded end is a Peer
 * listener. The test opens a socket by id through the plugin, checks the handshake the server
 * recorded, passes text and binary frames both ways, and follows the close from either side. Every
 * socket event arrives on one socketEvent listener added before each test, and events are told
 * apart by their type field. awaitEvents polls the recorded answers until enough events of a type
 * are there, and the peer's side is read from blocking queues with a ten-second wait.
 */
package com.midavel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.ByteString;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RuntimeWebSocketTest extends WebLayerTest {
    /**
     * A fresh server and peer for each test, so queued responses and received frames never carry
     * over between tests.
     */
    private final MockWebServer server = new MockWebServer();
    private final Peer peer = new Peer();
    private String url;
    private String events;

    /** The server's end of the socket: it keeps what it receives and answers a close. */
    private static final class Peer extends WebSocketListener {
        /**
         * Hands the server-side socket from OkHttp's thread to the test thread once the upgrade
         * completes.
         */
        final BlockingQueue<WebSocket> sockets = new LinkedBlockingQueue<>();
        /**
         * Holds a String for a text frame, a ByteString for a binary frame, and "code reason" for
         * a close, in arrival order.
         */
        final BlockingQueue<Object> received = new LinkedBlockingQueue<>();

        @Override public void onOpen(WebSocket webSocket, Response response) { sockets.add(webSocket); }
        @Override public void onMessage(WebSocket webSocket, String text) { received.add(text); }
        @Override public void onMessage(WebSocket webSocket, ByteString bytes) { received.add(bytes); }
        @Override public void onClosing(WebSocket webSocket, int code, String reason) {
            received.add(code + " " + reason);
            // Answers the close so the closing handshake completes and the plugin's socket can
            // report its close.
            webSocket.close(code, reason);
        }
    }

    @Before
    public void startServer() throws IOException {
        // Port 0 picks a free port, and the URL below is built from the port actually bound.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        url = "ws://127.0.0.1:" + server.getPort() + "/runtime";
        // The listener is added before any open, so no socket event can be missed.
        events = listen("RuntimeWebSocket", "socketEvent");
    }

    @After
    public void stopServer() throws IOException {
        server.shutdown();
    }

    @Test
    public void messagesGoBothWaysUntilTheCallerCloses() throws Exception {
        server.enqueue(new MockResponse().withWebSocketUpgrade(peer));
        // The server should see the headers as given and the protocols joined as "a, b".
        JSObject open = call("RuntimeWebSocket", "open",
            "{\"id\":\"s\",\"url\":\"" + url + "\",\"headers\":{\"X-Token\":\"t\"},\"protocols\":[\"a\",\"b\"]}");
        assertTrue(open.getBoolean("success"));
        WebSocket remote = peer.sockets.poll(10, TimeUnit.SECONDS);
        awaitEvents("open", 1);
        RecordedRequest handshake = server.takeRequest();
        assertEquals("t", handshake.getHeader("X-Token"));
        assertEquals("a, b", handshake.getHeader("Sec-WebSocket-Protocol"));
        // A second open under an id that is still open is rejected.
        assertRejected(call("RuntimeWebSocket", "open", "{\"id\":\"s\",\"url\":\"" + url + "\"}"), "Invalid WebSocket request");

        remote.send("hi");
        remote.send(ByteString.of((byte) 1, (byte) 2, (byte) 3));
        List<JSObject> messages = awaitEvents("message", 2);
        assertEquals("hi", messages.get(0).getString("data"));
        assertEquals(false, messages.get(0).getBoolean("binary"));
        // "AQID" is the base64 of bytes 1, 2, 3, so binary frames cross the bridge as base64 text
        // with binary set to true.
        assertEquals("AQID", messages.get(1).getString("data"));
        assertEquals(true, messages.get(1).getBoolean("binary"));

        call("RuntimeWebSocket", "send", "{\"id\":\"s\",\"data\":\"yo\"}");
        call("RuntimeWebSocket", "send", "{\"id\":\"s\",\"data\":\"AQID\",\"binary\":true}");
        // '*' is outside the base64 alphabet, so the send is refused before anything reaches the
        // socket.
        assertRejected(call("RuntimeWebSocket", "send", "{\"id\":\"s\",\"data\":\"***\",\"binary\":true}"), "Invalid binary frame");
        assertEquals("yo", peer.received.poll(10, TimeUnit.SECONDS));
        assertEquals(ByteString.of((byte) 1, (byte) 2, (byte) 3), peer.received.poll(10, TimeUnit.SECONDS));

        call("RuntimeWebSocket", "close", "{\"id\":\"s\",\"code\":4000,\"reason\":\"bye\"}");
        assertEquals("4000 bye", peer.received.poll(10, TimeUnit.SECONDS));
        // Gives a duplicate close event time to arrive, so the count of one below means something.
        Thread.sleep(200);
        List<JSObject> closes = awaitEvents("close", 1);
        assertEquals(1, closes.size());
        assertEquals(4000, closes.get(0).getInt("code"));
        assertEquals("bye", closes.get(0).getString("reason"));
    }

    @Test
    public void theServersCloseEndsTheSocketOnce() throws Exception {
        server.enqueue(new MockResponse().withWebSocketUpgrade(peer));
        call("RuntimeWebSocket", "open", "{\"id\":\"s\",\"url\":\"" + url + "\"}");
        peer.sockets.poll(10, TimeUnit.SECONDS).close(1001, "going away");
        List<JSObject> closes = awaitEvents("close", 1);
        assertEquals(1001, closes.get(0).getInt("code"));
        assertEquals("going away", closes.get(0).getString("reason"));
        // The same wait, so the repeated check can catch a second close event.
        Thread.sleep(200);
        assertEquals(1, awaitEvents("close", 1).size());
        // Once the server has closed the socket, a send under its id is rejected.
        assertRejected(call("RuntimeWebSocket", "send", "{\"id\":\"s\",\"data\":\"late\"}"), "WebSocket is closed");
    }

    @Test
    public void aCloseFrameWithoutStatusEndsTheSocketInOrder() throws Exception {
        // A raw upgrade whose first frame is a close frame with no body, which reports code 1005.
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                // The accept value follows RFC 6455: the SHA-1 of the client's key joined with the
                // fixed GUID, in base64.
                String accept = ByteString.encodeUtf8(request.getHeader("Sec-WebSocket-Key")
                    + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").sha1().base64();
                return new MockResponse().setResponseCode(101).setHeader("Connection", "Upgrade")
                    .setHeader("Upgrade", "websocket").setHeader("Sec-WebSocket-Accept", accept)
                    .setBody(new Buffer().writeByte(0x88).writeByte(0));
            }
        });
        call("RuntimeWebSocket", "open", "{\"id\":\"s\",\"url\":\"" + url + "\"}");
        List<JSObject> closes = awaitEvents("close", 1);
        assertEquals(1005, closes.get(0).getInt("code"));
        // A count of zero returns after a single pass, so this confirms no error event came before
        // the close.
        assertEquals(0, awaitEvents("error", 0).size());
    }

    @Test
    public void aFailedHandshakeGivesErrorThenClose() throws JSONException {
        // A non-WebSocket scheme is rejected before any connection is tried.
        assertRejected(call("RuntimeWebSocket", "open", "{\"id\":\"s\",\"url\":\"http://127.0.0.1/\"}"), "Invalid WebSocket request");
        server.enqueue(new MockResponse().setResponseCode(404));
        call("RuntimeWebSocket", "open", "{\"id\":\"s\",\"url\":\"" + url + "\"}");
        List<JSObject> closes = awaitEvents("close", 1);
        List<String> types = new ArrayList<>();
        for (JSObject event : socketEvents()) types.add(event.getString("type"));
        assertEquals(List.of("error", "close"), types);
        // After the error event, the failed handshake reports the abnormal-closure code 1006.
        assertEquals(1006, closes.get(0).getInt("code"));
    }

    private List<JSObject> socketEvents() throws JSONException {
        List<JSObject> found = new ArrayList<>();
        for (JSObject answer : answers(events)) found.add(answer.getJSObject("data"));
        return found;
    }

    /** Waits for at least count events of the type and returns those there are. */
    private List<JSObject> awaitEvents(String type, int count) {
        List<JSObject> found = new ArrayList<>();
        await(() -> {
            found.clear();
            try {
                for (JSObject event : socketEvents()) if (type.equals(event.getString("type"))) found.add(event);
            } catch (JSONException error) {
                throw new AssertionError(error);
            }
            return found.size() >= count;
        });
        return found;
    }
}
