// Stand-in teacher's console (the real console, a server that commands the student devices, is not
// available): the H.264 frames it streams for the screen broadcast and the cast screen.
package com.rentevio.stubs.console;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * H.264 access units read from an Annex B file (NAL units after 00 00 01 or 00 00 00 01 start
 * codes), or a few generated placeholder units when there is no file.
 */
final class Video {
    /** one access unit, start codes included */
    static final class Frame {
        final byte[] data;
        final boolean keyFrame;

        Frame(byte[] data, boolean keyFrame) {
            this.data = data;
            this.keyFrame = keyFrame;
        }
    }

    final List<Frame> frames = new ArrayList<>();
    /** the first SPS and PPS, start codes included; null if the stream has none */
    byte[] sps, pps;

    /**
     * @param file the stream, or null for generated placeholder frames
     */
    Video(File file) throws IOException {
        byte[] b = file != null ? Files.readAllBytes(file.toPath()) : generated();
        List<Integer> starts = new ArrayList<>();
        List<Integer> payloads = new ArrayList<>();
        for (int i = 0; i + 2 < b.length; i++) {
            if (b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 1) {
                starts.add(i > 0 && b[i - 1] == 0 ? i - 1 : i);
                payloads.add(i + 3);
                i += 2;
            }
        }
        ByteArrayOutputStream unit = new ByteArrayOutputStream();
        boolean hasSlice = false;
        boolean key = false;
        for (int k = 0; k < starts.size(); k++) {
            int end = k + 1 < starts.size() ? starts.get(k + 1) : b.length;
            int p = payloads.get(k);
            if (p >= end) {
                continue;
            }
            int type = b[p] & 0x1f;
            boolean slice = type >= 1 && type <= 5;
            // first_mb_in_slice is 0 (a new picture) when the first bit of the slice header is 1.
            boolean firstSlice = slice && p + 1 < end && (b[p + 1] & 0x80) != 0;
            if (hasSlice && (!slice || firstSlice)) {
                frames.add(new Frame(unit.toByteArray(), key));
                unit.reset();
                hasSlice = false;
                key = false;
            }
            byte[] nal = Arrays.copyOfRange(b, starts.get(k), end);
            unit.write(nal, 0, nal.length);
            hasSlice |= slice;
            key |= type == 5 || type == 7;
            if (type == 7 && sps == null) {
                sps = nal;
            } else if (type == 8 && pps == null) {
                pps = nal;
            }
        }
        if (unit.size() > 0) {
            frames.add(new Frame(unit.toByteArray(), key));
        }
        if (frames.isEmpty()) {
            throw new IOException("No H.264 NAL units in " + file);
        }
    }

    /**
     * Placeholder bytes shaped like a stream (SPS, PPS, an IDR slice, then four other slices); not
     * a decodable picture.
     */
    private static byte[] generated() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes(new byte[]{0, 0, 0, 1, 0x67, 0x42, 0, 0x1f, (byte) 0xe9, 0x01, 0x40, 0x16, (byte) 0xc8});
        b.writeBytes(new byte[]{0, 0, 0, 1, 0x68, (byte) 0xce, 0x38, (byte) 0x80});
        b.writeBytes(new byte[]{0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0x00, 0x33, (byte) 0xff});
        for (int i = 0; i < 4; i++) {
            b.writeBytes(new byte[]{0, 0, 0, 1, 0x41, (byte) 0x9a, 0x02, (byte) i});
        }
        return b.toByteArray();
    }
}
