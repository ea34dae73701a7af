/*
 * Serializable holder describing one module deployment: module name, module file name, version,
 * the raw file bytes, the file name currently in place, a policy code and a checksum, each read
 * and written through a plain getter and setter.
 */
package com.taobao.hsf.domain;

import java.io.Serializable;

public class HSFDeploy implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final int UPDATEORADD_FILE = 1;

	private String moduleName;
	private String moduleFileName;
	private String moduleVersion;

	/**
	 * The setter stores and the getter returns this same array reference, so later writes to the
	 * caller's array show through.
	 */
	private byte[] data;
	private String currentModuleFileName;

	/**
	 * Defaults to UPDATEORADD_FILE, the only policy constant declared here, so an object never
	 * passed to setPolicy carries 1.
	 */
	private int policy = UPDATEORADD_FILE;
	private String checksum;


	public String getModuleName() {
		return moduleName;
	}

	public String getModuleFileName() {
		return moduleFileName;
	}

	public String getModuleVersion() {
		return moduleVersion;
	}

	public byte[] getData() {
		return data;
	}

	public String getCurrentModuleFileName() {
		return currentModuleFileName;
	}

	public int getPolicy() {
		return policy;
	}

	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}

	public void setModuleFileName(String moduleFileName) {
		this.moduleFileName = moduleFileName;
	}

	public void setModuleVersion(String moduleVersion) {
		this.moduleVersion = moduleVersion;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public void setCurrentModuleFileName(String currentModuleFileName) {
		this.currentModuleFileName = currentModuleFileName;
	}

	public void setPolicy(int policy) {
		this.policy = policy;
	}
	
	public String getChecksum() {
		return checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}
	
}
