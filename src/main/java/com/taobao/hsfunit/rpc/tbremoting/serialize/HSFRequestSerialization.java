/*
 * Converts an HSF request to and from bytes: the request object is written first, then each method
 * argument as its own object, and reading follows the same order. The protocol byte picks the
 * codec. HESSIAN_BYTE and 4 use Hessian streams. On write, every other protocol goes to the
 * default serialization; on read, only JAVA_BYTE or 3 are accepted, through Java object streams.
 * On the Hessian read path each argument signature string is resolved to a Class so the argument
 * can be read with a type hint.
 */
package com.taobao.hsfunit.rpc.tbremoting.serialize;

import com.caucho.hessian.io.AbstractHessianInput;
import com.caucho.hessian.io.AbstractHessianOutput;
import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;
import com.taobao.hsf.domain.HSFRequest;
import com.taobao.hsfunit.log.LoggerInit;
import com.taobao.hsfunit.util.HSFConstants;
import com.taobao.remoting.serialize.CustomSerialization;
import com.taobao.remoting.serialize.DefaultSerialization;
import com.taobao.remoting.serialize.SerializationUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

import org.apache.commons.logging.Log;

public class HSFRequestSerialization implements CustomSerialization<HSFRequest> {

    private static final Log LOGGER = LoggerInit.LOGGER;

    @Override
    public byte[] serialize(byte protocol, HSFRequest hsfRequest) throws IOException {

        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        // Any protocol other than HESSIAN_BYTE and 4 goes to the default serialization, which
        // writes the request and then each argument one after another into the same buffer; unlike
        // deserialize, no protocol is rejected on this side.
        if (HSFConstants.HESSIAN_BYTE != protocol && 4 != protocol) {
            // 不支持的协议用HSF默认的
            CustomSerialization<Object> serialize = SerializationUtil.getDefaultSerialization();
            byteBuffer.write(serialize.serialize(protocol, hsfRequest));
            Object[] args = hsfRequest.getMethodArgs();
            // A null argument array writes only the request, while deserialize reads one object
            // per entry of getMethodArgSigs, so the arguments and their signatures must agree in
            // count.
            if (args != null) {
                for (int i = 0; i < args.length; i++) {
                    byteBuffer.write(serialize.serialize(protocol, args[i]));
                }
            }
            return byteBuffer.toByteArray();
        }
        AbstractHessianOutput hessianOutput = null;
        // HESSIAN_BYTE gets the stream built by DefaultSerialization; protocol 4 gets a plain
        // Hessian2Output.
        if (HSFConstants.HESSIAN_BYTE == protocol) {
            hessianOutput = DefaultSerialization.createHessianOutput(byteBuffer);

        } else {
            hessianOutput = new Hessian2Output(byteBuffer);
        }
        hessianOutput.writeObject(hsfRequest);
        Object[] args = hsfRequest.getMethodArgs();
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                hessianOutput.writeObject(args[i]);
            }
        }
        // Flushing before toByteArray pushes any output Hessian has buffered into byteBuffer.
        hessianOutput.flush();
        return byteBuffer.toByteArray();
    }

    @Override
    public HSFRequest deserialize(byte protocol, byte[] bytes, int idx) throws IOException {

        if (HSFConstants.HESSIAN_BYTE != protocol && 4 != protocol) {
            // Only JAVA_BYTE and 3 are readable here; every other non-Hessian protocol ends in the
            // IllegalArgumentException below.
            if (HSFConstants.JAVA_BYTE == protocol || 3 == protocol) {
                // Reading starts at offset idx, so bytes before idx are skipped.
                ByteArrayInputStream input = new ByteArrayInputStream(bytes, idx, bytes.length - idx);
                ObjectInputStream javaInput = new ObjectInputStream(input);
                try {
                    HSFRequest request = (HSFRequest) javaInput.readObject();
                    Object[] args = new Object[request.getMethodArgSigs().length];
                    for (int i = 0; i < request.getMethodArgSigs().length; ++i) {
                        // 每个参数都从剩余字节重新建立对象流读取
                        input = new ByteArrayInputStream(bytes, bytes.length - input.available(), input.available());
                        javaInput = new ObjectInputStream(input);
                        args[i] = javaInput.readObject();
                    }
                    request.setMethodArgs(args);
                    return request;
                } catch (ClassNotFoundException e) {
                    // A class that is missing locally is logged and rethrown as an IOException
                    // carrying only the message, which fits the method's throws clause.
                    LOGGER.fatal("反序列化时在本地无法找到类[" + e.getMessage() + "].", e);
                    throw new IOException(e.getMessage());
                } finally {
                    input.close();
                    javaInput.close();
                }
            }
            throw new IllegalArgumentException("不可识别的序列化协议: " + protocol);
        }
        ByteArrayInputStream input = new ByteArrayInputStream(bytes, idx, bytes.length - idx);
        AbstractHessianInput hessianInput = null;
        if (HSFConstants.HESSIAN_BYTE == protocol) {
            hessianInput = DefaultSerialization.createHessianInput(input);
        } else {
            hessianInput = new Hessian2Input(input);
        }
        HSFRequest request = (HSFRequest) hessianInput.readObject();
        String[] sig = request.getMethodArgSigs();
        Object[] args = new Object[sig.length];
        Class<?>[] classSig = new Class<?>[sig.length];
        // Each signature is mapped to a Class: primitive keywords go through getPrimitiveType and
        // other names through Class.forName. A name that cannot be loaded leaves a null entry in
        // classSig.
        for (int x = 0; x < sig.length; x++) {
            Class<?> signature = getPrimitiveType(sig[x]);
            if (signature != null) {
                classSig[x] = signature;
            } else {
                try {
                    classSig[x] = Class.forName(sig[x]);
                } catch (ClassNotFoundException err) {
                }
            }
        }
        // Arguments are read in signature order from the same stream, right after the request, so
        // their count and order must match what serialize wrote.
        for (int i = 0; i < request.getMethodArgSigs().length; ++i) {
            args[i] = hessianInput.readObject(classSig[i]);
        }
        request.setMethodArgs(args);
        return request;
    }

    /**
     * Maps a primitive keyword, including "void", to its class. Any other name, such as
     * "java.lang.String" or "int[]", returns null. The name must not be null, because equals is
     * called on it.
     */
    private Class getPrimitiveType(String name) {
        if (name.equals("byte")) {
            return byte.class;
        }
        if (name.equals("short")) {
            return short.class;
        }
        if (name.equals("int")) {
            return int.class;
        }
        if (name.equals("long")) {
            return long.class;
        }
        if (name.equals("char")) {
            return char.class;
        }
        if (name.equals("float")) {
            return float.class;
        }
        if (name.equals("double")) {
            return double.class;
        }
        if (name.equals("boolean")) {
            return boolean.class;
        }
        if (name.equals("void")) {
            return void.class;
        }
        return null;
    }
}
