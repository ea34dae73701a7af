/*
 * Result of one processing run: it starts out successful, so a processor only needs
 * setSuccess(false) and a reason on failure.
 */
package com.taobao.hsfunit.notify.extend;

/**
 * 处理状态：处理器在失败时设置为失败，并给出原因
 */
public class ProcessStatus {
	private boolean success = true;
	private String reason;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}
}
