package com.rentevio.smartclass.core;

import android.media.projection.MediaProjection;

/**
 * The client's connection to the teacher's console.
 */
public interface IRemoteControl {

    /**
     * Receives the screen-capture grant asked for with {@link #requestMediaProjection}.
     */
    interface MediaProjectionCallback {
        /**
         * @param projection the grant, or null if the user refused it
         */
        void onMediaProjection(IRemoteControl control, MediaProjection projection);
    }

    /**
     * @return the console's address while online, else null
     */
    String getServerIp();

    /**
     * @return the console's name while online, else null
     */
    String getServerName();

    /**
     * @return the console's session id while online, else null
     */
    String getServerDeviceId();

    /**
     * @return this device's IPv4 address, or null without a network
     */
    String getLocalIp();

    boolean isOnline();

    /**
     * Adds a handler of the console's messages. Handlers are asked by priority, higher first.
     */
    void registerEventHandler(EventHandlerCompat handler);

    /**
     * @return the registered handler of that class, or null
     */
    <T extends EventHandlerCompat> T findEventHandler(Class<T> cls);

    /**
     * Asks the user for screen capture if there is no grant yet, then passes the grant to the
     * callback. A null callback only asks.
     */
    void requestMediaProjection(MediaProjectionCallback callback);

    /**
     * @return the current screen-capture grant, or null
     */
    MediaProjection getMediaProjection();

    /**
     * Hands over the screen-capture grant (from the permission screen).
     */
    void setMediaProjection(MediaProjection projection);

    /**
     * Captures the screen with the current grant.
     *
     * @param delayMillis wait this long after {@link OnScreenshotListener#onScreenshotStart()}
     */
    void screenshot(int delayMillis, OnScreenshotListener listener);

    /**
     * A listener added while online is told at once.
     */
    void addOnClientStateListener(OnClientStateListener listener);

    void setOnClientExceptionListener(OnClientExceptionListener listener);

    void setOnClientRegisterListener(OnClientRegisterListener listener);

    /**
     * @return the address of the console last joined, or null
     */
    String getLastServerAddress();

    /**
     * Connects to a console the user or the discovery chose (the current connection is dropped).
     */
    void connectFromUser(String addr, int port);

    /**
     * Connects to a console read from a class QR code (the current connection is dropped).
     */
    void connectFromQRCode(String host, int port);

    void disconnect();

    void clearServerAddressHistory();
}
