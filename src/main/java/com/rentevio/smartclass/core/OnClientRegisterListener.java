package com.rentevio.smartclass.core;

import com.rentevio.net.msg.Msg;

/**
 * The registration handshake with the console, called on the connection's thread: the client
 * sends {@link #onEncodeClientInfo()}, then reads the console's first message and passes it to
 * {@link #onDecodeServerInfo(Msg)}.
 */
public interface OnClientRegisterListener {
    /**
     * @return the message that registers this client (null sends nothing)
     */
    Msg onEncodeClientInfo();

    /**
     * @param msg the console's first message
     * @return the session joined, or null to reject the console (the client then disconnects)
     */
    ServerInfo onDecodeServerInfo(Msg msg);

    /**
     * The client info has been written to the console.
     */
    void onClientInfoSentCompleted();

    class ServerInfo {
        /** the session's id, reported as the server device id */
        public final String id;
        /** the console's name, reported as the server name */
        public final String name;

        public ServerInfo(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }
}
