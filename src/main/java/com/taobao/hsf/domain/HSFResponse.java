package com.taobao.hsf.domain;

import java.io.Serializable;

/**
 * The provider's answer: the application's result (or the exception it threw), or a framework
 * error message.
 */
public class HSFResponse implements Serializable {
	private static final long serialVersionUID = 1L;

	private Object appResponse;
	private String errorMsg;

	public Object getAppResponse() {
		return appResponse;
	}

	public void setAppResponse(Object appResponse) {
		this.appResponse = appResponse;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	/**
	 * Marks the response as a framework error.
	 */
	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public boolean isError() {
		return errorMsg != null;
	}
}
