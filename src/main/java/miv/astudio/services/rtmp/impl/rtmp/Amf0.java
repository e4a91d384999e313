/*
 * Encodes and decodes AMF0 values. write picks the type marker from the Java class and recurses
 * through writeProperties for maps; writeEcmaArray puts a count in front of the same property
 * list. read dispatches on the marker byte and returns Double, Boolean, String, a LinkedHashMap
 * that keeps key order, a List for strict arrays, the millisecond Double for dates, and null for
 * null or undefined. readAll decodes until the buffer is empty. Integers are big-endian, written
 * by writeInt and read in ByteBuffer's default order.
 */
package miv.astudio.services.rtmp.impl.rtmp;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * AMF0 values as RTMP commands carry them: Number as Double, Boolean, String, Object as Map, null.
 */
class Amf0 {
    /**
     * AMF0 type marker bytes, written as the first byte of each value.
     */
    private static final int NUMBER = 0, BOOLEAN = 1, STRING = 2, OBJECT = 3, NULL = 5, UNDEFINED = 6,
            ECMA_ARRAY = 8, OBJECT_END = 9, STRICT_ARRAY = 10, DATE = 11, LONG_STRING = 12;

    static void write(ByteArrayOutputStream out, Object value) {
        if (value == null) {
            out.write(NULL);
        } else if (value instanceof Number) {
            out.write(NUMBER);
            writeInt(out, Double.doubleToLongBits(((Number) value).doubleValue()), 8);
        } else if (value instanceof Boolean) {
            out.write(BOOLEAN);
            out.write((Boolean) value ? 1 : 0);
        } else if (value instanceof String) {
            byte[] bytes = ((String) value).getBytes(StandardCharsets.UTF_8);
            // The length counts UTF-8 bytes, not chars. Above 65535 bytes the long-string form
            // with a 4-byte length is used.
            if (bytes.length > 0xFFFF) {
                out.write(LONG_STRING);
                writeInt(out, bytes.length, 4);
            } else {
                out.write(STRING);
                writeInt(out, bytes.length, 2);
            }
            out.write(bytes, 0, bytes.length);
        } else if (value instanceof Map) {
            out.write(OBJECT);
            writeProperties(out, (Map<?, ?>) value);
        } else {
            throw new IllegalArgumentException("AMF0 can't hold " + value.getClass().getName());
        }
    }

    /** ECMA array: an object with a leading 32-bit count, as onMetaData uses it. */
    static void writeEcmaArray(ByteArrayOutputStream out, Map<String, ?> map) {
        out.write(ECMA_ARRAY);
        // The count is map.size(); a reader relies on the end marker rather than on this number.
        writeInt(out, map.size(), 4);
        writeProperties(out, map);
    }

    private static void writeProperties(ByteArrayOutputStream out, Map<?, ?> map) {
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // Keys are written with toString and a 2-byte length and carry no type marker, unlike
            // values.
            byte[] key = entry.getKey().toString().getBytes(StandardCharsets.UTF_8);
            writeInt(out, key.length, 2);
            out.write(key, 0, key.length);
            write(out, entry.getValue());
        }
        // empty key and the object end marker
        writeInt(out, OBJECT_END, 3);
    }

    private static void writeInt(ByteArrayOutputStream out, long value, int bytes) {
        // Writes the low `bytes` bytes of value, most significant first; for example, 300 in 2
        // bytes gives 0x01 0x2C.
        for (int shift = (bytes - 1) * 8; shift >= 0; shift -= 8)
            out.write((int) (value >>> shift));
    }

    /** Reads every value of a command or data message. */
    static List<Object> readAll(ByteBuffer in) {
        List<Object> values = new ArrayList<>();
        while (in.hasRemaining())
            values.add(read(in));
        return values;
    }

    static Object read(ByteBuffer in) {
        // Masked so the marker compares as 0–255.
        int type = in.get() & 0xFF;
        switch (type) {
            case NUMBER:
                return in.getDouble();
            case BOOLEAN:
                return in.get() != 0;
            case STRING:
                // The 16-bit length is read as unsigned, so it can reach 65535.
                return readString(in, in.getShort() & 0xFFFF);
            case LONG_STRING:
                return readString(in, in.getInt());
            case OBJECT:
                return readProperties(in);
            case ECMA_ARRAY:
                // The ECMA count is skipped; the end marker alone ends the property list.
                in.getInt();
                return readProperties(in);
            case STRICT_ARRAY: {
                int count = in.getInt();
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < count; i++)
                    list.add(read(in));
                return list;
            }
            case DATE: {
                double ms = in.getDouble();
                in.getShort(); // time zone, unused
                return ms;
            }
            case NULL:
            case UNDEFINED:
                return null;
            default:
                throw new IllegalArgumentException("AMF0 type " + type);
        }
    }

    private static Map<String, Object> readProperties(ByteBuffer in) {
        Map<String, Object> map = new LinkedHashMap<>();
        while (true) {
            int length = in.getShort() & 0xFFFF;
            // An empty key followed by marker 9 ends the object. get(position) peeks without
            // moving, so an empty key followed by any other byte is read as a normal property.
            if (length == 0 && (in.get(in.position()) & 0xFF) == OBJECT_END) {
                in.get();
                return map;
            }
            String key = readString(in, length);
            // A repeated key replaces the earlier value.
            map.put(key, read(in));
        }
    }

    /**
     * Throws BufferUnderflowException when fewer than length bytes remain, as read does on any
     * truncated value.
     */
    private static String readString(ByteBuffer in, int length) {
        byte[] bytes = new byte[length];
        in.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
