/*
 * Stand-in for the casting SDK vendor's web services (DeveloperDirectory, DeviceDirectory,
 * UserDirectory: SOAP 1.1 over HTTP), which are outside this project and can't be had. It listens
 * on 127.0.0.1 and the SDK reaches it through the system property "zappotv.webservices"
 * ("http://127.0.0.1:<port>/"). Every check refuses: a key is never valid ("0"), registrations are
 * never opened or verified ("0"), no test URL is given, and a renderer is never registered. What it
 * is given it serves: the renderer profiles (getPlistByVersion) and, per model name, the containers
 * that model plays (addDeviceSDK, getDeviceSDK); a model it does not know is refused with a Fault.
 */
package com.dortelix.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class VendorDirectory {
	private static final Pattern METHOD = Pattern.compile("<soapenv:Body>\\s*<n0:(\\w+)");

	private final HttpServer server;
	private final String profiles;
	private final Map<String, String> containers;
	private final List<String> calls = new ArrayList<String>();

	/**
	 * @param profiles   the renderer profiles (an XML property list), or null to refuse them too
	 * @param containers model name to the containers it plays, e.g. "mp4,avi"
	 */
	public VendorDirectory(int port, String profiles, Map<String, String> containers) throws IOException {
		this.profiles = profiles;
		this.containers = containers;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	/** What the SDK is to be given as "zappotv.webservices". */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** The calls received so far, each as "method argument" (the model name for device calls). */
	public List<String> calls() {
		synchronized (calls) {
			return new ArrayList<String>(calls);
		}
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		String request = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
		Matcher matcher = METHOD.matcher(request);
		String method = matcher.find() ? matcher.group(1) : "";
		String name = argument(request, "name");
		synchronized (calls) {
			calls.add(method + (name == null ? "" : " " + name));
		}
		String body;
		switch (method) {
		case "isKeyValid":
		case "openRegistration2":
		case "updateRegistration":
		case "cancelRegistration":
		case "registerDeviceAndroid":
			body = "<ns:return>0</ns:return>";
			break;
		case "getPlistByVersion":
			body = profiles == null ? null : "<ns:return>"
					+ Base64.getEncoder().encodeToString(profiles.getBytes(StandardCharsets.UTF_8)) + "</ns:return>";
			break;
		case "addDeviceSDK":
		case "getDeviceSDK":
			String played = containers.get(name);
			body = played == null ? null : pair("registered", "false") + pair("proxy", "false") + pair("containers", played);
			break;
		default:
			body = null;
		}
		String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soapenv:Envelope xmlns:soapenv="
				+ "\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
				+ (body == null ? "<soapenv:Fault><faultcode>soapenv:Client</faultcode><faultstring>refused</faultstring></soapenv:Fault>"
						: "<ns:" + method + "Response xmlns:ns=\"http://services.example\">" + body + "</ns:" + method + "Response>")
				+ "</soapenv:Body></soapenv:Envelope>";
		byte[] bytes = envelope.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(body == null ? 500 : 200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static String pair(String one, String two) {
		return "<ns:return><one>" + one + "</one><two>" + two + "</two></ns:return>";
	}

	private static String argument(String request, String name) {
		Matcher matcher = Pattern.compile("<" + name + "(?: [^>]*)?>([^<]*)</" + name + ">").matcher(request);
		return matcher.find() ? matcher.group(1).replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">")
				.replace("&quot;", "\"").replace("&apos;", "'") : null;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toByteArray();
	}

	/** VendorDirectory PORT [PROFILES.plist] [MODEL=CONTAINERS ...] */
	public static void main(String[] args) throws IOException {
		String profiles = null;
		Map<String, String> containers = new HashMap<String, String>();
		for (int i = 1; i < args.length; i++) {
			int equals = args[i].indexOf('=');
			if (equals > 0) {
				containers.put(args[i].substring(0, equals), args[i].substring(equals + 1));
			} else {
				profiles = new String(Files.readAllBytes(Paths.get(args[i])), StandardCharsets.UTF_8);
			}
		}
		System.out.println("zappotv.webservices=" + new VendorDirectory(Integer.parseInt(args[0]), profiles, containers).url());
	}
}
