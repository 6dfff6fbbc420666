// Stands in for the teacher-side controller program's compatibility helpers (the real controller SDK is not available).
package com.rentevio.ik.compat;

/**
 * Controller-wide settings and error reporting.
 */
public final class YK {

    public interface ClientExceptionListener {
        void onClientException(Exception e);
    }

    private static volatile ClientExceptionListener clientExceptionListener;

    private YK() {
    }

    /**
     * Whether this device runs the controller as the administrator. A student's device never
     * does.
     */
    public static boolean isAdmin() {
        return false;
    }

    /**
     * @param listener told of connection errors; null removes it
     */
    public static void setClientExceptionListener(ClientExceptionListener listener) {
        clientExceptionListener = listener;
    }

    /**
     * Reports a connection error to the listener (called by YKController).
     */
    public static void dispatchClientException(Exception e) {
        ClientExceptionListener l = clientExceptionListener;
        if (l != null) {
            l.onClientException(e);
        }
    }
}
