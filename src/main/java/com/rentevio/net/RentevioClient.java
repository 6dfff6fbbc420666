package com.rentevio.net;

import android.content.Context;
import android.util.Log;

import com.rentevio.net.msg.Msg;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A TCP client that receives {@link Msg} frames on its own thread and hands them to
 * {@link #onUnhandledMessage}.
 * <p>
 * Use: {@link #create()}, {@link #connect(String, int)} (returns at once), then
 * {@link #disconnect()} and {@link #destroy()}. All callbacks run on the receiving thread.
 */
public abstract class RentevioClient {
    private static final String TAG = "RentevioClient";
    private static final int CONNECT_TIMEOUT = 5000;

    private Socket socket;
    private boolean created;
    private Socket connectedSocket;

    public RentevioClient(Context context) {
    }

    /**
     * Called once the connection is up.
     */
    protected abstract void onAttachMessager();

    /**
     * Called once the connection is down (after {@link #onAttachMessager()}).
     */
    protected abstract void onDetachMessager();

    /**
     * Each message received.
     */
    protected abstract void onUnhandledMessage(RentevioClient client, String addr, Msg msg);

    /**
     * A message callback threw; the connection stays up.
     */
    public void onClientError(Throwable e) {
        Log.w(TAG, "Client error", e);
    }

    public void onClientConnectFail(String addr, Throwable e) {
        Log.w(TAG, "Connect to " + addr + " failed", e);
    }

    /**
     * @param reason 0 after {@link #disconnect()}, 1 when the server closed the connection, 2 on
     *               a network error
     */
    public void onClientDisconnected(String addr, int reason) {
        Log.i(TAG, "Disconnected from " + addr + ", reason " + reason);
    }

    public synchronized void create() {
        created = true;
    }

    /**
     * Connects in the background (dropping the current connection).
     */
    public void connect(String ip, int port) {
        Socket s;
        synchronized (this) {
            if (!created) {
                throw new IllegalStateException("create() first");
            }
            closeSocket();
            s = socket = new Socket();
        }
        new Thread(() -> receive(s, ip, port), TAG + "-" + ip).start();
    }

    public synchronized boolean isConnected() {
        return socket != null && socket == connectedSocket;
    }

    public void disconnect() {
        synchronized (this) {
            closeSocket();
        }
    }

    public void destroy() {
        synchronized (this) {
            closeSocket();
            created = false;
        }
    }

    private void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
        }
    }

    private synchronized boolean isCurrent(Socket s) {
        return socket == s;
    }

    private void receive(Socket s, String ip, int port) {
        String addr = ip + ":" + port;
        DataInputStream in;
        try {
            s.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT);
            s.setTcpNoDelay(true);
            in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
        } catch (IOException e) {
            if (isCurrent(s)) {
                onClientConnectFail(addr, e);
            }
            return;
        }
        synchronized (this) {
            connectedSocket = s;
        }
        onAttachMessager();
        int reason;
        try {
            while (true) {
                Msg msg = Msg.readFrame(in);
                if (msg != null) {
                    try {
                        onUnhandledMessage(this, addr, msg);
                    } catch (RuntimeException e) {
                        onClientError(e);
                    }
                }
            }
        } catch (EOFException e) {
            reason = isCurrent(s) ? 1 : 0;
        } catch (IOException e) {
            reason = isCurrent(s) ? 2 : 0;
        }
        synchronized (this) {
            if (socket == s) {
                closeSocket();
            }
            if (connectedSocket == s) {
                connectedSocket = null;
            }
        }
        onDetachMessager();
        onClientDisconnected(addr, reason);
    }
}
