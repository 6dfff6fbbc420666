package com.rentevio.smartclass.student.live;

import java.util.List;

/**
 * Receives a screen the console casts to this device. Both callbacks may arrive on a network
 * thread.
 */
public interface OnMiracastLiveListener {
    /**
     * The video configuration, before any data.
     *
     * @param infoData codec-specific data (SPS, PPS) to feed the decoder first
     */
    void onMiracastConfig(int videoWidth, int videoHeight, int frameRate, int bitRate, List<byte[]> infoData);

    /**
     * One H.264 packet.
     */
    void onRecvMiracastData(byte[] buf);
}
