/*
 * Round-trips an HSFRequest through HSFRequestSerialization for each protocol byte it uses and
 * checks that an unknown byte is refused. serialize and deserialize are given the same protocol
 * byte, and deserialize also takes a start offset, 0 here.
 */
package com.taobao.hsfunit.rpc.tbremoting.serialize;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.taobao.hsf.domain.HSFRequest;

import java.util.Date;

import org.junit.Test;

public class HSFRequestSerializationTest {

    /**
     * JUnit makes a new test instance for each test method, so each test gets its own
     * serialization.
     */
    private final HSFRequestSerialization serialization = new HSFRequestSerialization();

    /** The request and its primitive and object arguments survive Hessian (1), Java (2) and Hessian 2 (4). */
    @Test
    public void requestSurvivesHessianAndJava() throws Exception {
        // A fixed millisecond value makes the read Date comparable, since Date.equals compares
        // milliseconds.
        Date date = new Date(1234567890L);
        HSFRequest request = new HSFRequest();
        request.setTargetServiceUniqueName("SerializationTestService:1.0");
        request.setMethodName("call");
        request.setMethodArgSigs(new String[] {"int", "java.util.Date"});
        request.setMethodArgs(new Object[] {7, date});

        for (byte protocol : new byte[] {1, 2, 4}) {
            byte[] bytes = serialization.serialize(protocol, request);
            HSFRequest read = serialization.deserialize(protocol, bytes, 0);
            assertEquals("SerializationTestService:1.0", read.getTargetServiceUniqueName());
            assertEquals("call", read.getMethodName());
            assertArrayEquals(new String[] {"int", "java.util.Date"}, read.getMethodArgSigs());
            // Elements are compared with equals, so 7 must come back as an Integer and the date
            // with the same milliseconds.
            assertArrayEquals("protocol " + protocol, new Object[] {7, date}, read.getMethodArgs());
        }
    }

    @Test
    public void unknownProtocolIsRefused() {
        // 9 is none of the protocol bytes used above.
        assertThrows(IllegalArgumentException.class, () -> serialization.deserialize((byte) 9, new byte[8], 0));
    }
}
