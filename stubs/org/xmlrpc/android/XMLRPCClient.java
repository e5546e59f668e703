/*
 * Replacement for org.xmlrpc.android.XMLRPCClient of the android-xmlrpc library, which no registry
 * serves. The calls are handed on to the Apache XML-RPC client (org.apache.xmlrpc:xmlrpc-client
 * 3.1.3). Results come back in android-xmlrpc's shapes: a struct as a java.util.HashMap, an array
 * as Object[], nested ones alike. Any failure is wrapped in XMLRPCException.
 */
package org.xmlrpc.android;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

public class XMLRPCClient {

	private static final int TIMEOUT_MS = 60 * 1000;

	private final String url;

	public XMLRPCClient(String url) {
		this.url = url;
	}

	public Object call(String method, Object p0) throws XMLRPCException {
		return callEx(method, new Object[] {p0});
	}

	public Object call(String method, Object p0, Object p1) throws XMLRPCException {
		return callEx(method, new Object[] {p0, p1});
	}

	public Object call(String method, Object p0, Object p1, Object p2, Object p3) throws XMLRPCException {
		return callEx(method, new Object[] {p0, p1, p2, p3});
	}

	private Object callEx(String method, Object[] params) throws XMLRPCException {
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		try {
			config.setServerURL(new URL(url));
		} catch (MalformedURLException e) {
			throw new XMLRPCException("Bad XML-RPC URL: " + url, e);
		}
		config.setConnectionTimeout(TIMEOUT_MS);
		config.setReplyTimeout(TIMEOUT_MS);
		XmlRpcClient client = new XmlRpcClient();
		client.setConfig(config);
		try {
			return toAndroidShape(client.execute(method, params));
		} catch (XmlRpcException e) {
			throw new XMLRPCException(method + " failed: " + e.getMessage(), e);
		} catch (RuntimeException e) {
			throw new XMLRPCException(method + " failed: " + e, e);
		}
	}

	/** Structs become HashMap, arrays (and lists) Object[], all the way down. */
	private static Object toAndroidShape(Object value) {
		if (value instanceof Map<?, ?>) {
			HashMap<Object, Object> map = new HashMap<Object, Object>();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
				map.put(entry.getKey(), toAndroidShape(entry.getValue()));
			return map;
		}
		if (value instanceof Object[] || value instanceof List<?>) {
			Object[] items = value instanceof List<?> ? ((List<?>) value).toArray() : (Object[]) value;
			Object[] array = new Object[items.length];
			for (int i = 0; i < items.length; i++)
				array[i] = toAndroidShape(items[i]);
			return array;
		}
		return value;
	}
}
