package com.rentevio.smartclass.core;

/**
 * Told, on a background thread, of connection failures, lost connections and exceptions thrown
 * by event handlers.
 */
public interface OnClientExceptionListener {
    void onClientException(Throwable e);
}
