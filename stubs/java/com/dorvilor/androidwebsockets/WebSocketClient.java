/*
 * Stand-in for the Android websocket client library that the SDK was built against, which no
 * registry serves. A small adapter over Java-WebSocket's client (org.java_websocket) with only the
 * members that network/ArtisanMessageManager calls. One instance serves one connection attempt.
 */
package com.dorvilor.androidwebsockets;

import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.List;

public class WebSocketClient {

    public interface Listener {
        void onConnect();

        void onMessage(String message);

        void onMessage(byte[] data);

        void onDisconnect(int code, String reason);

        void onError(Exception error);
    }

    private final org.java_websocket.client.WebSocketClient client;

    /** The extra headers are not used by the SDK (it passes null). */
    public WebSocketClient(URI uri, final Listener listener, List<?> extraHeaders) {
        client = new org.java_websocket.client.WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                listener.onConnect();
            }

            @Override
            public void onMessage(String message) {
                listener.onMessage(message);
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                byte[] data = new byte[bytes.remaining()];
                bytes.get(data);
                listener.onMessage(data);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                listener.onDisconnect(code, reason);
            }

            @Override
            public void onError(Exception error) {
                listener.onError(error);
            }
        };
    }

    /** Java-WebSocket runs its own threads: nothing to start. */
    public void startHandler() {
    }

    public void connect() {
        client.connect();
    }

    public void send(String message) {
        client.send(message);
    }

    public void disconnect() {
        client.close();
    }

    public boolean isConnected() {
        return client.isOpen();
    }
}
