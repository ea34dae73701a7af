/*
 * Holds one protocol byte per thread, set, read and cleared through static methods.
 */
package com.taobao.hsfunit;

public class ProtocolThreadLocal {

	private static ThreadLocal<Byte> threadRequestProtocol = new ThreadLocal<Byte>();
	
	public static void setProtocol(byte p) {
		threadRequestProtocol.set(p);
	}

	public static byte getProtocol() {
		// Requires setProtocol on this thread first; after removeProtocol or with no prior set,
		// the null value fails to unbox with a NullPointerException.
		return threadRequestProtocol.get().byteValue();
	}

	public static void removeProtocol() {
		threadRequestProtocol.remove();
	}
}
