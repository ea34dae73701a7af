// Stand-in for an outside library: the TCP transport's default serialization (Hessian 1 or Java).
package com.taobao.remoting.serialize;

import com.caucho.hessian.io.HessianInput;
import com.caucho.hessian.io.HessianOutput;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Protocol 1 is Hessian 1; protocols 2 and 3 are Java serialization, one stream per object;
 * any other protocol throws IllegalArgumentException.
 */
public class DefaultSerialization implements CustomSerialization<Object> {

    public static HessianOutput createHessianOutput(OutputStream out) {
        return new HessianOutput(out);
    }

    public static HessianInput createHessianInput(InputStream in) {
        return new HessianInput(in);
    }

    @Override
    public byte[] serialize(byte protocol, Object obj) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (protocol == 1) {
            HessianOutput out = createHessianOutput(bytes);
            out.writeObject(obj);
            out.flush();
        } else if (protocol == 2 || protocol == 3) {
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(obj);
            out.close();
        } else {
            throw new IllegalArgumentException("unknown serialization protocol: " + protocol);
        }
        return bytes.toByteArray();
    }

    @Override
    public Object deserialize(byte protocol, byte[] bytes, int idx) throws IOException {
        ByteArrayInputStream in = new ByteArrayInputStream(bytes, idx, bytes.length - idx);
        if (protocol == 1) {
            return createHessianInput(in).readObject();
        }
        if (protocol == 2 || protocol == 3) {
            try {
                return new ObjectInputStream(in).readObject();
            } catch (ClassNotFoundException e) {
                throw new IOException("class not found: " + e.getMessage(), e);
            }
        }
        throw new IllegalArgumentException("unknown serialization protocol: " + protocol);
    }
}
