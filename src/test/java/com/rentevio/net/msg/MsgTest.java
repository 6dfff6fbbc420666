/*
 * Checks the message framing against every class in Msg's private TYPES table. The first test
 * builds one instance per class with every field set away from its default and writes all of them
 * as frames into one stream. It then reads them back in the same order and compares class and
 * field values. The second test checks that Msg.fromBytes rejects bodies that are one byte too
 * long or too short, or that carry an altered byte.
 */
package com.rentevio.net.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.rentevio.smartclass.msg.MsgCredit;
import com.rentevio.smartclass.msg.MsgShutdown;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import org.junit.Test;

public class MsgTest {

    @Test
    public void everyMessageClassRoundTripsInFrames() throws Exception {
        // TYPES is private, so reflection reads it; both loops start at index 1 and never
        // instantiate entry 0.
        Field table = Msg.class.getDeclaredField("TYPES");
        table.setAccessible(true);
        Class<?>[] types = (Class<?>[]) table.get(null);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        Object[] sent = new Object[types.length];
        for (int i = 1; i < types.length; i++) {
            Msg msg = (Msg) fill(types[i], i);
            sent[i] = msg;
            // All frames go into one buffer back to back, so each read below must stop exactly at
            // its own frame's end.
            Msg.writeFrame(stream, msg);
        }
        ByteArrayInputStream in = new ByteArrayInputStream(stream.toByteArray());
        for (int i = 1; i < types.length; i++) {
            Msg got = Msg.readFrame(in);
            assertEquals(types[i], got.getClass());
            // The class's simple name labels a failure; the textual forms compare every public
            // field without relying on the message classes' own equals.
            assertEquals(types[i].getSimpleName(), describe(sent[i]), describe(got));
        }
        // Nothing may be left over: a reader that consumed too little or too much would leave or
        // lack bytes here.
        assertEquals(0, in.available());
    }

    @Test
    public void bodiesThatAreNotOneKnownMessageDecodeToNull() {
        // A default MsgCredit body serves as a known valid encoding; a copy with one trailing zero
        // byte and a copy one byte short must both give null.
        byte[] body = new MsgCredit().toBytes();
        byte[] longer = Arrays.copyOf(body, body.length + 1);
        assertNull(Msg.fromBytes(longer, 0, longer.length));
        assertNull(Msg.fromBytes(body, 0, body.length - 1));
        byte[] unknown = new MsgShutdown().toBytes();
        // Overwriting the byte at offset 2 makes the body no longer match a known message, and the
        // test expects null for it too.
        unknown[2] = (byte) 0x7f;
        assertNull(Msg.fromBytes(unknown, 0, unknown.length));
    }

    /** An instance whose fields all differ from their defaults. */
    private static Object fill(Class<?> type, int seed) throws Exception {
        if (type == String.class) {
            // The non-ASCII character makes the round trip cover characters outside ASCII.
            return "s" + seed + "é";
        } else if (type == int.class) {
            // Values pass 16 bits so narrower encodings would lose them: seed 3 gives 100003.
            return seed + 100000;
        } else if (type == long.class) {
            // 2^40 plus the seed cannot fit in 32 bits, so an int-sized encoding would fail the
            // comparison.
            return seed + (1L << 40);
        } else if (type == boolean.class) {
            return true;
        } else if (type == byte.class) {
            return (byte) seed;
        } else if (type.isArray()) {
            // Two elements with seeds +1 and +2 differ from each other, so swapped or repeated
            // elements are caught.
            Object array = Array.newInstance(type.getComponentType(), 2);
            Array.set(array, 0, fill(type.getComponentType(), seed + 1));
            Array.set(array, 1, fill(type.getComponentType(), seed + 2));
            return array;
        }
        // Any other type needs a public no-argument constructor; only its public, non-static,
        // non-final fields are set, each seeded by the name length.
        Object o = type.getConstructor().newInstance();
        for (Field f : type.getFields()) {
            if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                f.set(o, fill(f.getType(), seed + f.getName().length()));
            }
        }
        return o;
    }

    private static String describe(Object o) throws Exception {
        // Null, strings, numbers and booleans print as themselves; arrays and objects recurse, so
        // nested messages compare field by field.
        if (o == null || o instanceof String || o instanceof Number || o instanceof Boolean) {
            return String.valueOf(o);
        } else if (o.getClass().isArray()) {
            StringBuilder sb = new StringBuilder("[");
            for (int i = 0; i < Array.getLength(o); i++) {
                sb.append(describe(Array.get(o, i))).append(',');
            }
            return sb.append(']').toString();
        }
        StringBuilder sb = new StringBuilder("{");
        for (Field f : o.getClass().getFields()) {
            if (!Modifier.isStatic(f.getModifiers())) {
                sb.append(f.getName()).append('=').append(describe(f.get(o))).append(';');
            }
        }
        return sb.append('}').toString();
    }
}
