// Stand-in for an outside library: a pluggable serialization of the TCP transport.
package com.taobao.remoting.serialize;

import java.io.IOException;

/**
 * Writes and reads objects of one class for a given protocol byte.
 */
public interface CustomSerialization<T> {

    byte[] serialize(byte protocol, T obj) throws IOException;

    /** Reads the object that starts at offset idx of bytes. */
    T deserialize(byte protocol, byte[] bytes, int idx) throws IOException;
}
