/*
 * Decodes AAC-LC audio frame by frame with MediaCodec and streams the resulting 16-bit PCM into an
 * AudioTrack. start must run first: it builds the decoder format, including the
 * AudioSpecificConfig bytes, and opens both the codec and the track. Each write queues one frame
 * and then drains every output buffer that is ready into the track. stopPlayback releases both and
 * nulls them, so later writes do nothing.
 */
package com.rentevio.media;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Plays a raw AAC-LC stream (frames without ADTS headers): each frame is decoded with MediaCodec
 * and the PCM written to an AudioTrack.
 */
public class AACPlayer {
    private static final String TAG = "AACPlayer";
    /**
     * Waits at most 10 ms for a free input buffer before a frame is dropped.
     */
    private static final long TIMEOUT_US = 10_000;
    /**
     * Positions here are the MPEG-4 sampling-frequency indexes, so 44100 sits at index 4.
     */
    private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000,
            22050, 16000, 12000, 11025, 8000, 7350};

    private final int sampleRate;
    private final int channels;
    private MediaCodec codec;
    private AudioTrack track;
    /**
     * Reused for every output buffer that drain dequeues.
     */
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    /**
     * Grows only when a decoded buffer is larger, so steady playback allocates nothing per frame.
     */
    private byte[] pcm = new byte[0];

    public AACPlayer(int sampleRate, int channels) {
        this.sampleRate = sampleRate;
        this.channels = channels;
    }

    /**
     * Opens the decoder and the audio output. If no AAC decoder exists, the player stays silent.
     */
    public void start() {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
        // Tells the decoder the frames carry no ADTS header, which is why it needs csd-0.
        format.setInteger(MediaFormat.KEY_IS_ADTS, 0);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setByteBuffer("csd-0", ByteBuffer.wrap(audioSpecificConfig()));
        try {
            // If this throws, codec stays null and no track is built, so write and setVolume
            // quietly do nothing.
            codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        } catch (IOException e) {
            Log.e(TAG, "no AAC decoder", e);
            return;
        }
        codec.configure(format, null, null, 0);
        codec.start();

        // Any channel count other than 1 is played as stereo.
        int channelMask = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int minSize = AudioTrack.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
        track = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build())
                .setAudioFormat(new AudioFormat.Builder()
                        .setSampleRate(sampleRate)
                        .setChannelMask(channelMask)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .build())
                .setBufferSizeInBytes(Math.max(minSize, 4096) * 2)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build();
        // In stream mode the byte-array write blocks until the track has room, so playing now
        // keeps drain from stalling.
        track.play();
    }

    /**
     * 0 is silent, 1 full volume.
     */
    public void setVolume(float volume) {
        if (track != null) {
            track.setVolume(volume);
        }
    }

    /**
     * Decodes one AAC frame and plays what comes out.
     */
    public void write(byte[] buf, int offset, int length) {
        if (codec == null || length <= 0) {
            return;
        }
        // A negative index means no input buffer freed up within the timeout; the frame is skipped
        // rather than waited on.
        int index = codec.dequeueInputBuffer(TIMEOUT_US);
        if (index >= 0) {
            ByteBuffer input = codec.getInputBuffer(index);
            input.clear();
            input.put(buf, offset, length);
            codec.queueInputBuffer(index, 0, length, 0, 0);
        } else {
            Log.w(TAG, "decoder busy, frame dropped");
        }
        // Runs even when the frame was dropped, because emptying output buffers is what lets the
        // decoder take input again.
        drain();
    }

    private void drain() {
        while (true) {
            // Timeout 0, so it never waits; the loop keeps going on format or buffer changes and
            // ends at any other negative index, such as try-again-later.
            int index = codec.dequeueOutputBuffer(info, 0);
            if (index >= 0) {
                // Empty output buffers are still released below.
                if (info.size > 0) {
                    ByteBuffer output = codec.getOutputBuffer(index);
                    if (pcm.length < info.size) {
                        pcm = new byte[info.size];
                    }
                    // Copies exactly info.size bytes starting at info.offset of the codec's
                    // buffer.
                    output.position(info.offset);
                    output.get(pcm, 0, info.size);
                    track.write(pcm, 0, info.size);
                }
                // False because the output goes to no surface; the buffer just goes back to the
                // codec.
                codec.releaseOutputBuffer(index, false);
            } else if (index != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED
                    && index != MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                return;
            }
        }
    }

    /**
     * Stops and releases the decoder and the audio output.
     */
    public void stopPlayback() {
        if (codec != null) {
            try {
                // Stopping can throw in a bad codec state; it is logged so release still runs.
                codec.stop();
            } catch (IllegalStateException e) {
                Log.w(TAG, "stop", e);
            }
            codec.release();
            codec = null;
        }
        if (track != null) {
            try {
                track.stop();
            } catch (IllegalStateException e) {
                Log.w(TAG, "stop", e);
            }
            track.release();
            track = null;
        }
    }

    /**
     * The two-byte AudioSpecificConfig the decoder needs for headerless AAC-LC: object type 2,
     * the sampling-frequency index and the channel configuration.
     */
    private byte[] audioSpecificConfig() {
        int freqIndex = 4; // 44100 unless the rate is in the table
        for (int i = 0; i < SAMPLE_RATES.length; i++) {
            if (SAMPLE_RATES[i] == sampleRate) {
                freqIndex = i;
                break;
            }
        }
        // Five bits of object type, four of frequency index, four of channel configuration, three
        // zero bits; 44100 Hz stereo gives 0x1000 | 0x200 | 0x10 = 0x1210, so the bytes are 0x12
        // and 0x10.
        int config = (2 << 11) | (freqIndex << 7) | (channels << 3);
        return new byte[]{(byte) (config >> 8), (byte) config};
    }
}
