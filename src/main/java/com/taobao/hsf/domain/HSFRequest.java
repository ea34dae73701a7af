package com.taobao.hsf.domain;

import java.io.Serializable;

/**
 * One call to a remote service. The arguments are transient: the serializers write them after the
 * request itself.
 */
public class HSFRequest implements Serializable {
	private static final long serialVersionUID = 1L;

	private String targetServiceUniqueName;
	private String methodName;
	private String[] methodArgSigs;
	private transient Object[] methodArgs;
	private byte[] invokeContext;
	private boolean needReliableCallback;

	public String getTargetServiceUniqueName() {
		return targetServiceUniqueName;
	}

	public void setTargetServiceUniqueName(String targetServiceUniqueName) {
		this.targetServiceUniqueName = targetServiceUniqueName;
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	/**
	 * Argument type names in Class.getName form.
	 */
	public String[] getMethodArgSigs() {
		return methodArgSigs;
	}

	public void setMethodArgSigs(String[] methodArgSigs) {
		this.methodArgSigs = methodArgSigs;
	}

	public Object[] getMethodArgs() {
		return methodArgs;
	}

	public void setMethodArgs(Object[] methodArgs) {
		this.methodArgs = methodArgs;
	}

	/**
	 * The caller's invoke context of a reliable call, Java-serialized.
	 */
	public byte[] getInvokeContext() {
		return invokeContext;
	}

	public void setInvokeContext(byte[] invokeContext) {
		this.invokeContext = invokeContext;
	}

	public boolean isNeedReliableCallback() {
		return needReliableCallback;
	}

	public void setNeedReliableCallback(boolean needReliableCallback) {
		this.needReliableCallback = needReliableCallback;
	}
}
