/*
 * Describes a transform that rewrites a service call's arguments, argument types and result, keyed
 * by interface name and version. register() stores the instance in a static Hashtable inside
 * Helper under that key, and find() returns it later, or null when nothing is registered under the
 * name.
 */
package com.taobao.hsfunit;

import com.taobao.hsfunit.log.LoggerInit;

import java.util.Hashtable;
import java.util.Map;

import org.apache.commons.logging.Log;

public abstract class ServiceInvokeTransform {
	private static final Log LOGGER = LoggerInit.LOGGER;

	public abstract String serviceInterfaceName();

	public abstract String serviceVersion();

	public abstract Object[] transformRequest(String methodSignature, Object[] originalArgs, String[] originalTypes)
			throws Exception;

	public abstract String[] transformRequestTypes(String methodSignature, Object[] originalArgs, String[] originalTypes)
			throws Exception;

	public abstract Object transformResponse(String methodSignature, Object[] originalArgs, String[] originalTypes,
			Object originalResult) throws Exception;

	/**
	 * For interface Foo and version 1.0 this yields "Foo:1.0", the key used by the registry.
	 */
	public final String serviceUniqueName() {
		return this.serviceInterfaceName() + ":" + this.serviceVersion();
	}

	public void register() {
		// The remove and the put are two separate Hashtable calls, so a concurrent find can
		// briefly see no entry for this key.
		Helper.remove(this.serviceUniqueName());
		Helper.register(this);
	}

	public static class Helper {
		/**
		 * Hashtable locks each single call; a later registration under the same key replaces the
		 * earlier one.
		 */
		private static Map<String, ServiceInvokeTransform> registry = new Hashtable<String, ServiceInvokeTransform>();

		public static void register(ServiceInvokeTransform t) {
			LOGGER.warn("注册动态服务TOP[" + t.serviceUniqueName() + "]");
			registry.put(t.serviceUniqueName(), t);
		}

		public static void remove(String serviceUniqueName) {
			registry.remove(serviceUniqueName);
		}

		public static ServiceInvokeTransform find(String serviceUniqueName) {
			return registry.get(serviceUniqueName);
		}
	}
}
