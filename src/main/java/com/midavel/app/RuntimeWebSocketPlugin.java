/*
 * Bridges WebSocket connections from the web layer to OkHttp, keyed by caller-chosen ids, and
 * reports connection events through one "socketEvent" stream tagged with id and type. open, send,
 * close and destroy are synchronized on the plugin, and each socket callback takes the same lock
 * and checks that its socket is still the one mapped to its id, so callbacks from a socket the
 * caller already closed are dropped. sockets holds live connections; opened marks those that
 * reached onOpen, which close uses to choose between a graceful close and cancellation.
 */
package com.midavel.app;

import androidx.annotation.NonNull;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONArray;

@CapacitorPlugin(name = "RuntimeWebSocket")
public class RuntimeWebSocketPlugin extends Plugin {
    /**
     * Redirects are disabled on the shared client, so a handshake answered with a redirect is not
     * followed.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .build();
    /**
     * Maps each id to its socket from open until it closes, fails, or the caller closes it; an id
     * present here cannot be opened again.
     */
    private final Map<String, WebSocket> sockets = new HashMap<>();
    /**
     * Ids whose socket has reported onOpen and has not yet closed.
     */
    private final Set<String> opened = new HashSet<>();

    private void emit(String id, String type, JSObject payload) {
        payload.put("id", id);
        payload.put("type", type);
        notifyListeners("socketEvent", payload);
    }

    @PluginMethod
    public synchronized void open(PluginCall call) {
        String id = call.getString("id");
        String url = call.getString("url", "");
        // Rejects a missing id, an id already in use, and any URL without the ws or wss scheme;
        // url defaults to empty so a missing url fails the scheme check.
        if (id == null || sockets.containsKey(id) || !(url.startsWith("ws://") || url.startsWith("wss://"))) {
            call.reject("Invalid WebSocket request");
            return;
        }
        // Any exception while building the request or socket, such as a malformed URL or header,
        // rejects with the same message.
        try {
            Request.Builder request = new Request.Builder().url(url);
            JSObject headers = call.getObject("headers", new JSObject());
            Iterator<String> keys = headers.keys();
            while (keys.hasNext()) {
                String name = keys.next();
                request.header(name, headers.getString(name));
            }
            // Caller headers are applied first, so this fixed Origin replaces any Origin the
            // caller passed.
            request.header("Origin", "https://localhost");
            JSONArray protocols = call.getArray("protocols");
            if (protocols != null && protocols.length() > 0) {
                String[] names = new String[protocols.length()];
                for (int index = 0; index < names.length; index += 1) {
                    names[index] = protocols.getString(index);
                }
                // Requested subprotocols become one header, e.g. ["chat", "json"] gives "chat,
                // json".
                request.header("Sec-WebSocket-Protocol", String.join(", ", names));
            }
            WebSocket socket = client.newWebSocket(request.build(), new WebSocketListener() {
                @Override public void onOpen(@NonNull WebSocket webSocket, @NonNull Response response) {
                    synchronized (RuntimeWebSocketPlugin.this) {
                        // A socket no longer mapped to this id, because the caller closed it
                        // first, is cancelled on opening instead of reported.
                        if (sockets.get(id) != webSocket) { webSocket.cancel(); return; }
                        opened.add(id); emit(id, "open", new JSObject());
                    }
                }
                @Override public void onMessage(@NonNull WebSocket webSocket, @NonNull String text) {
                    message(webSocket, text, false);
                }
                @Override public void onMessage(@NonNull WebSocket webSocket, @NonNull ByteString bytes) {
                    // Binary frames are passed as base64 text with binary true; send decodes the
                    // same form.
                    message(webSocket, bytes.base64(), true);
                }
                private void message(WebSocket webSocket, String data, boolean binary) {
                    synchronized (RuntimeWebSocketPlugin.this) {
                        if (sockets.get(id) != webSocket) return;
                        JSObject event = new JSObject();
                        event.put("data", data);
                        event.put("binary", binary);
                        emit(id, "message", event);
                    }
                }
                @Override public void onClosing(@NonNull WebSocket webSocket, int code, @NonNull String reason) {
                    // Echoes the peer's close frame, answering a frame without a status (reported
                    // as the reserved 1005) with 1000; the close event is emitted later from onClosed.
                    webSocket.close(code == 1005 ? 1000 : code, reason);
                }
                @Override public void onClosed(@NonNull WebSocket webSocket, int code, @NonNull String reason) {
                    synchronized (RuntimeWebSocketPlugin.this) {
                        // remove(id, webSocket) succeeds only while this socket is still mapped,
                        // so a close already reported by the close method is not reported twice.
                        if (!sockets.remove(id, webSocket)) return;
                        opened.remove(id); emitClose(id, code, reason);
                    }
                }
                @Override public void onFailure(@NonNull WebSocket webSocket, @NonNull Throwable error, Response response) {
                    synchronized (RuntimeWebSocketPlugin.this) {
                        if (!sockets.remove(id, webSocket)) return;
                        // A failure is reported as an error event followed by a close with code
                        // 1006 and an empty reason.
                        opened.remove(id); emit(id, "error", new JSObject()); emitClose(id, 1006, "");
                    }
                }
            });
            // Callbacks wait on the lock that open holds, so none of them can run before this
            // mapping exists.
            sockets.put(id, socket);
            call.resolve();
        } catch (Exception error) { call.reject("Invalid WebSocket request"); }
    }

    @PluginMethod
    public synchronized void send(PluginCall call) {
        WebSocket socket = sockets.get(call.getString("id"));
        String data = call.getString("data");
        if (socket == null || data == null) { call.reject("WebSocket is closed"); return; }
        boolean sent;
        // binary defaults to false when absent.
        if (Boolean.TRUE.equals(call.getBoolean("binary", false))) {
            ByteString bytes = ByteString.decodeBase64(data);
            // decodeBase64 returns null on malformed input, which rejects without sending.
            if (bytes == null) { call.reject("Invalid binary frame"); return; }
            sent = socket.send(bytes);
        } else {
            sent = socket.send(data);
        }
        // OkHttp's send returns false when the socket is closing or closed or its outgoing queue
        // is full.
        if (sent) call.resolve(); else call.reject("WebSocket send failed");
    }

    private void emitClose(String id, int code, String reason) {
        JSObject event = new JSObject(); event.put("code", code); event.put("reason", reason);
        emit(id, "close", event);
    }

    @PluginMethod
    public synchronized void close(PluginCall call) {
        // Removing the socket first makes its later onClosed or onFailure find no mapping and stay
        // silent, so the close event emitted here is the only one.
        String id = call.getString("id"); WebSocket socket = sockets.remove(id);
        if (socket != null) {
            int code = call.getInt("code", 1000); String reason = call.getString("reason", "");
            try {
                // A socket that never opened is cancelled; close throws IllegalArgumentException
                // for an invalid code or overlong reason, and that also falls back to cancel.
                if (opened.remove(id)) socket.close(code, reason); else socket.cancel();
            } catch (IllegalArgumentException ignored) { socket.cancel(); }
            // Cancels after five seconds in case the peer never finishes the close handshake; the
            // close event is emitted at once with the caller's code and reason.
            getBridge().getWebView().postDelayed(socket::cancel, 5000); emitClose(id, code, reason);
        }
        call.resolve();
    }

    @Override
    protected synchronized void handleOnDestroy() {
        for (WebSocket socket : sockets.values()) socket.cancel();
        sockets.clear(); opened.clear();
        // Shuts down the client's dispatcher threads and evicts pooled connections, so this
        // instance cannot open sockets afterwards.
        client.dispatcher().executorService().shutdown();
        client.connectionPool().evictAll();
    }
}
