package com.rentevio.smartclass.core;

/**
 * Told on the main thread when the client has joined a console (online) and when it has left it
 * (offline).
 */
public interface OnClientStateListener {
    void online(IRemoteControl rc);

    void offline(IRemoteControl rc);
}
