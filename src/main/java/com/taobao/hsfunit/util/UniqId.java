package com.taobao.hsfunit.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stable ids: hex digests of names, and hex forms of byte ids.
 */
public class UniqId {
    private static final UniqId INSTANCE = new UniqId();
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static UniqId getInstance() {
        return INSTANCE;
    }

    /**
     * The MD5 digest of the string in hex; the same string always gives the same id.
     */
    public String hashString(String str) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            return bytes2string(md5.digest(str.getBytes(Charset.forName("UTF-8"))));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The bytes in hex; null gives null.
     */
    public String bytes2string(byte[] bytes) {
        if (null == bytes) {
            return null;
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
        }
        return sb.toString();
    }
}
