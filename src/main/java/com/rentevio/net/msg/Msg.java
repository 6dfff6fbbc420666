package com.rentevio.net.msg;

import com.rentevio.ik.msg.MsgLiveAudioClose;
import com.rentevio.ik.msg.MsgLiveAudioData;
import com.rentevio.ik.msg.MsgLiveAudioOpen;
import com.rentevio.ik.msg.MsgLiveData;
import com.rentevio.ik.msg.MsgLiveOpen;
import com.rentevio.smartclass.msg.MsgCredit;
import com.rentevio.smartclass.msg.MsgEcomTestStart;
import com.rentevio.smartclass.msg.MsgEcomTestStop;
import com.rentevio.smartclass.msg.MsgHDDemon;
import com.rentevio.smartclass.msg.MsgHDDesktopLive;
import com.rentevio.smartclass.msg.MsgHDDrawing;
import com.rentevio.smartclass.msg.MsgHDFiles;
import com.rentevio.smartclass.msg.MsgHDLock;
import com.rentevio.smartclass.msg.MsgHDMiracast;
import com.rentevio.smartclass.msg.MsgHDQAAnswer;
import com.rentevio.smartclass.msg.MsgHDQAClose;
import com.rentevio.smartclass.msg.MsgHDQAStart;
import com.rentevio.smartclass.msg.MsgHDQAStop;
import com.rentevio.smartclass.msg.MsgHDQAUpdate;
import com.rentevio.smartclass.msg.MsgHDRaceAnswer;
import com.rentevio.smartclass.msg.MsgHDRegisterInfo;
import com.rentevio.smartclass.msg.MsgHDScreenshot;
import com.rentevio.smartclass.msg.MsgHDServerInfo;
import com.rentevio.smartclass.msg.MsgHDSessionInfo;
import com.rentevio.smartclass.msg.MsgHDStudentInfo;
import com.rentevio.smartclass.msg.MsgOpenUrl;
import com.rentevio.smartclass.msg.MsgPraise;
import com.rentevio.smartclass.msg.MsgReview;
import com.rentevio.smartclass.msg.MsgShutdown;
import com.rentevio.smartclass.msg.MsgUpdateServerInfo;
import com.rentevio.smartclass.msg.MsgVote;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base class of every message exchanged with the teacher's console.
 * <p>
 * Message body ({@link #toBytes()} / {@link #fromBytes(byte[], int, int)}, also one UDP datagram):
 * the magic bytes 'R' 'V', the message type id (unsigned 16 bit, its index in {@link #TYPES}),
 * then the public non-static, non-final fields, superclass fields first and, within a class,
 * sorted by name (reflection does not return declaration order on every runtime). All numbers are
 * big-endian. Field values: boolean/byte 1 byte, short/char 2, int/float 4, long/double 8;
 * String = int byte count (-1 for null) + UTF-8 bytes; byte[] = int length (-1 for null) + bytes;
 * other arrays = int length (-1 for null) + each element; any other object (e.g.
 * {@link MsgVote.Candidate}) = 1 presence byte + its fields by the same rules.
 * <p>
 * TCP frame ({@link #writeFrame} / {@link #readFrame}): int body length + body.
 */
public abstract class Msg {

    /**
     * The one table of message types: a class's id on the wire is its index here. Append new
     * types at the end; never reorder.
     */
    private static final Class<?>[] TYPES = {
            null,                       // 0: unused
            MsgHDServerInfo.class,      // 1
            MsgHDRegisterInfo.class,    // 2
            MsgHDSessionInfo.class,     // 3
            MsgHDStudentInfo.class,     // 4
            MsgUpdateServerInfo.class,  // 5
            MsgCredit.class,            // 6
            MsgOpenUrl.class,           // 7
            MsgShutdown.class,          // 8
            MsgHDLock.class,            // 9
            MsgHDDesktopLive.class,     // 10
            MsgHDRaceAnswer.class,      // 11
            MsgPraise.class,            // 12
            MsgVote.class,              // 13
            MsgHDQAStart.class,         // 14
            MsgHDQAStop.class,          // 15
            MsgHDQAClose.class,         // 16
            MsgHDQAUpdate.class,        // 17
            MsgHDQAAnswer.class,        // 18
            MsgEcomTestStart.class,     // 19
            MsgEcomTestStop.class,      // 20
            MsgReview.class,            // 21
            MsgHDDemon.class,           // 22
            MsgLiveOpen.class,          // 23
            MsgLiveData.class,          // 24
            MsgLiveAudioOpen.class,     // 25
            MsgLiveAudioData.class,     // 26
            MsgLiveAudioClose.class,    // 27
            MsgHDDrawing.class,         // 28
            MsgHDFiles.class,           // 29
            MsgHDMiracast.class,        // 30
            MsgHDScreenshot.class,      // 31
    };

    private static final int MAGIC = ('R' << 8) | 'V';

    /**
     * Largest accepted TCP frame body.
     */
    public static final int MAX_FRAME_LENGTH = 64 << 20;

    private static final Map<Class<?>, Field[]> FIELDS = new ConcurrentHashMap<>();

    /**
     * @return the type id of a message class, or -1 if it is not in the table
     */
    public static int typeIdOf(Class<? extends Msg> type) {
        for (int i = 1; i < TYPES.length; i++) {
            if (TYPES[i] == type) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Encodes this message as a message body.
     *
     * @throws IllegalStateException if the class is not in the type table
     */
    public byte[] toBytes() {
        int id = typeIdOf(getClass());
        if (id < 0) {
            throw new IllegalStateException("Unregistered message type " + getClass().getName());
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(64);
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(MAGIC);
            out.writeShort(id);
            writeFields(out, this);
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Decodes a message body.
     *
     * @return the message, or null if the bytes are not a complete message of a known type
     */
    public static Msg fromBytes(byte[] data, int offset, int length) {
        if (data == null || offset < 0 || length < 4 || offset + length > data.length) {
            return null;
        }
        try {
            ByteArrayInputStream bytes = new ByteArrayInputStream(data, offset, length);
            DataInputStream in = new DataInputStream(bytes);
            if (in.readUnsignedShort() != MAGIC) {
                return null;
            }
            int id = in.readUnsignedShort();
            if (id <= 0 || id >= TYPES.length) {
                return null;
            }
            Msg msg = (Msg) newInstance(TYPES[id]);
            readFields(in, msg);
            // Trailing bytes mean the sender's layout differs from ours.
            return in.available() == 0 ? msg : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes one length-prefixed frame. The caller flushes.
     */
    public static void writeFrame(OutputStream out, Msg msg) throws IOException {
        writeFrame(out, msg.toBytes());
    }

    public static void writeFrame(OutputStream out, byte[] body) throws IOException {
        out.write(new byte[]{(byte) (body.length >>> 24), (byte) (body.length >>> 16),
                (byte) (body.length >>> 8), (byte) body.length});
        out.write(body);
    }

    /**
     * Reads one length-prefixed frame.
     *
     * @return the message, or null for a frame that is not a known message (it is skipped)
     * @throws IOException at the end of the stream, on a read error or on an impossible length
     */
    public static Msg readFrame(InputStream in) throws IOException {
        DataInputStream din = in instanceof DataInputStream ? (DataInputStream) in : new DataInputStream(in);
        int length = din.readInt();
        if (length < 0 || length > MAX_FRAME_LENGTH) {
            throw new IOException("Bad frame length " + length);
        }
        byte[] body = new byte[length];
        din.readFully(body);
        return fromBytes(body, 0, length);
    }

    // ---------------------------------------------------------------------------------------
    // Reflection
    // ---------------------------------------------------------------------------------------

    private static Field[] fieldsOf(Class<?> type) {
        Field[] fields = FIELDS.get(type);
        if (fields == null) {
            List<Field> list = new ArrayList<>();
            List<Class<?>> hierarchy = new ArrayList<>();
            for (Class<?> c = type; c != null && c != Object.class && c != Msg.class; c = c.getSuperclass()) {
                hierarchy.add(0, c);
            }
            for (Class<?> c : hierarchy) {
                List<Field> own = new ArrayList<>();
                for (Field f : c.getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (Modifier.isPublic(m) && !Modifier.isStatic(m) && !Modifier.isFinal(m)
                            && !Modifier.isTransient(m) && !f.isSynthetic()) {
                        own.add(f);
                    }
                }
                Collections.sort(own, (a, b) -> a.getName().compareTo(b.getName()));
                list.addAll(own);
            }
            fields = list.toArray(new Field[0]);
            FIELDS.put(type, fields);
        }
        return fields;
    }

    private static Object newInstance(Class<?> type) throws ReflectiveOperationException {
        return type.getConstructor().newInstance();
    }

    private static void writeFields(DataOutputStream out, Object obj) throws IOException {
        try {
            for (Field f : fieldsOf(obj.getClass())) {
                writeValue(out, f.getType(), f.get(obj));
            }
        } catch (IllegalAccessException e) {
            throw new IOException(e);
        }
    }

    private static void readFields(DataInputStream in, Object obj) throws IOException, ReflectiveOperationException {
        for (Field f : fieldsOf(obj.getClass())) {
            f.set(obj, readValue(in, f.getType()));
        }
    }

    private static void writeValue(DataOutputStream out, Class<?> type, Object value) throws IOException {
        if (type == boolean.class) {
            out.writeBoolean((Boolean) value);
        } else if (type == byte.class) {
            out.writeByte((Byte) value);
        } else if (type == short.class) {
            out.writeShort((Short) value);
        } else if (type == char.class) {
            out.writeChar((Character) value);
        } else if (type == int.class) {
            out.writeInt((Integer) value);
        } else if (type == long.class) {
            out.writeLong((Long) value);
        } else if (type == float.class) {
            out.writeFloat((Float) value);
        } else if (type == double.class) {
            out.writeDouble((Double) value);
        } else if (type == String.class) {
            if (value == null) {
                out.writeInt(-1);
            } else {
                byte[] b = ((String) value).getBytes(StandardCharsets.UTF_8);
                out.writeInt(b.length);
                out.write(b);
            }
        } else if (type == byte[].class) {
            if (value == null) {
                out.writeInt(-1);
            } else {
                byte[] b = (byte[]) value;
                out.writeInt(b.length);
                out.write(b);
            }
        } else if (type.isArray()) {
            if (value == null) {
                out.writeInt(-1);
            } else {
                int n = Array.getLength(value);
                out.writeInt(n);
                for (int i = 0; i < n; i++) {
                    writeValue(out, type.getComponentType(), Array.get(value, i));
                }
            }
        } else {
            out.writeBoolean(value != null);
            if (value != null) {
                writeFields(out, value);
            }
        }
    }

    private static Object readValue(DataInputStream in, Class<?> type) throws IOException, ReflectiveOperationException {
        if (type == boolean.class) {
            return in.readBoolean();
        } else if (type == byte.class) {
            return in.readByte();
        } else if (type == short.class) {
            return in.readShort();
        } else if (type == char.class) {
            return in.readChar();
        } else if (type == int.class) {
            return in.readInt();
        } else if (type == long.class) {
            return in.readLong();
        } else if (type == float.class) {
            return in.readFloat();
        } else if (type == double.class) {
            return in.readDouble();
        } else if (type == String.class) {
            byte[] b = readBytes(in);
            return b != null ? new String(b, StandardCharsets.UTF_8) : null;
        } else if (type == byte[].class) {
            return readBytes(in);
        } else if (type.isArray()) {
            int n = readLength(in);
            if (n < 0) {
                return null;
            }
            Object array = Array.newInstance(type.getComponentType(), n);
            for (int i = 0; i < n; i++) {
                Array.set(array, i, readValue(in, type.getComponentType()));
            }
            return array;
        } else {
            if (!in.readBoolean()) {
                return null;
            }
            Object obj = newInstance(type);
            readFields(in, obj);
            return obj;
        }
    }

    /**
     * Reads a length or count: -1 for null, otherwise never more than the bytes left (every
     * element takes at least one byte), so bad input cannot make a huge allocation.
     */
    private static int readLength(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < -1 || n > in.available()) {
            throw new IOException("Bad length " + n);
        }
        return n;
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        int n = readLength(in);
        if (n < 0) {
            return null;
        }
        byte[] b = new byte[n];
        in.readFully(b);
        return b;
    }

    @Override
    public String toString() {
        return show(this);
    }

    /**
     * The class name and public fields of an object, of the objects in it, and of arrays; byte
     * arrays by their length.
     */
    private static String show(Object o) {
        if (o == null || o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
            return String.valueOf(o);
        } else if (o instanceof byte[]) {
            return "byte[" + ((byte[]) o).length + "]";
        } else if (o.getClass().isArray()) {
            StringBuilder sb = new StringBuilder("[");
            for (int i = 0; i < Array.getLength(o); i++) {
                sb.append(i > 0 ? ", " : "").append(show(Array.get(o, i)));
            }
            return sb.append(']').toString();
        }
        StringBuilder sb = new StringBuilder(o.getClass().getSimpleName()).append('{');
        Field[] fields = fieldsOf(o.getClass());
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(fields[i].getName()).append('=');
            try {
                sb.append(show(fields[i].get(o)));
            } catch (IllegalAccessException e) {
                sb.append('?');
            }
        }
        return sb.append('}').toString();
    }
}
