// Stand-in for an outside library: the wire frame of the TCP transport, shared by client and server.
package com.taobao.remoting;

import com.taobao.remoting.serialize.CustomSerialization;
import com.taobao.remoting.serialize.SerializationUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One frame: id (long), kind, protocol, class name (UTF, empty for null), then the object's bytes
 * (int length + bytes). Objects use the custom serialization registered for their class name, else the default.
 */
public final class Frame {

    public static final byte REQUEST = 0;
    public static final byte ONEWAY = 1;
    public static final byte RESPONSE = 2;

    public final long id;
    public final byte kind;
    public final byte protocol;
    private final String className;
    private final byte[] body;

    private Frame(long id, byte kind, byte protocol, String className, byte[] body) {
        this.id = id;
        this.kind = kind;
        this.protocol = protocol;
        this.className = className;
        this.body = body;
    }

    /** Serializes obj into a new frame. */
    public static Frame encode(long id, byte kind, byte protocol, Object obj) throws IOException {
        if (obj == null) {
            return new Frame(id, kind, protocol, "", new byte[0]);
        }
        String name = obj.getClass().getName();
        return new Frame(id, kind, protocol, name, serialization(name).serialize(protocol, obj));
    }

    /** Deserializes the frame's object. */
    public Object decode() throws IOException {
        return className.isEmpty() ? null : serialization(className).deserialize(protocol, body, 0);
    }

    /** Reads one frame; throws EOFException at the end of the stream. */
    public static Frame read(DataInputStream in) throws IOException {
        long id = in.readLong();
        byte kind = in.readByte();
        byte protocol = in.readByte();
        String name = in.readUTF();
        byte[] body = new byte[in.readInt()];
        in.readFully(body);
        return new Frame(id, kind, protocol, name, body);
    }

    /** Writes and flushes the frame; synchronized on out so frames on one socket don't interleave. */
    public void write(DataOutputStream out) throws IOException {
        synchronized (out) {
            out.writeLong(id);
            out.writeByte(kind);
            out.writeByte(protocol);
            out.writeUTF(className);
            out.writeInt(body.length);
            out.write(body);
            out.flush();
        }
    }

    private static CustomSerialization<Object> serialization(String className) {
        CustomSerialization<Object> custom = SerializationUtil.getCustom(className);
        return custom != null ? custom : SerializationUtil.getDefaultSerialization();
    }
}
