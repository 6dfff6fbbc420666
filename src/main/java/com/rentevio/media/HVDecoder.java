package com.rentevio.media;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A video decoder (H.264 for the live streams) that renders decoded frames to a Surface. The
 * caller feeds encoded frames and pulls decoded ones on one thread.
 */
public class HVDecoder {
    private static final long TIMEOUT_US = 10_000;

    private final MediaCodec codec;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private int videoWidth;
    private int videoHeight;

    /**
     * @param format the stream's format; its MIME type picks the decoder
     * @throws IOException if no decoder can be created for it
     */
    public HVDecoder(MediaFormat format, Surface surface) throws IOException {
        videoWidth = format.getInteger(MediaFormat.KEY_WIDTH);
        videoHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
        codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
        try {
            codec.configure(format, surface, null, 0);
        } catch (RuntimeException e) {
            codec.release();
            throw e;
        }
    }

    public void start() {
        codec.start();
    }

    /**
     * Queues one encoded frame. An empty frame (null or size 0) marks the end of the stream.
     *
     * @return -1 when the end of the stream was queued, 0 when no input buffer was free (try
     * again), otherwise the number of bytes queued
     */
    public int feedBuffer(byte[] buf, int offset, int size, long ptsUs) {
        int index = codec.dequeueInputBuffer(TIMEOUT_US);
        if (index < 0) {
            return 0;
        }
        if (buf == null || size <= 0) {
            codec.queueInputBuffer(index, 0, 0, Math.max(ptsUs, 0), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            return -1;
        }
        ByteBuffer input = codec.getInputBuffer(index);
        input.clear();
        input.put(buf, offset, size);
        codec.queueInputBuffer(index, 0, size, Math.max(ptsUs, 0), 0);
        return size;
    }

    /**
     * Takes the next decoded frame.
     *
     * @return its output buffer index for {@link #render(int)}, or a negative
     * {@code MediaCodec.INFO_*} code; after {@code INFO_OUTPUT_FORMAT_CHANGED} the video size is
     * updated
     */
    public int decodeVideo() {
        int index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
        if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            readVideoSize(codec.getOutputFormat());
        }
        return index;
    }

    /**
     * Shows the decoded frame on the Surface and gives its buffer back.
     */
    public void render(int index) {
        codec.releaseOutputBuffer(index, true);
    }

    public void stop() {
        try {
            codec.stop();
        } finally {
            codec.release();
        }
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    private void readVideoSize(MediaFormat format) {
        int width = format.getInteger(MediaFormat.KEY_WIDTH);
        int height = format.getInteger(MediaFormat.KEY_HEIGHT);
        // The visible picture is the crop rectangle when the decoder reports one.
        if (format.containsKey("crop-left") && format.containsKey("crop-right")) {
            width = format.getInteger("crop-right") + 1 - format.getInteger("crop-left");
        }
        if (format.containsKey("crop-top") && format.containsKey("crop-bottom")) {
            height = format.getInteger("crop-bottom") + 1 - format.getInteger("crop-top");
        }
        videoWidth = width;
        videoHeight = height;
    }
}
