/*
 * Wraps each call to the online developer, device and user directory services as a SOAP request
 * and returns a Pair of result and Status2. Each public method builds a SoapMessage with named
 * properties and sends it through sendRequest, which hands it to a new WebServiceCaller. The reply
 * body is parsed only when the transport status is RECEIVED. A successful parse turns that status
 * into OK and any exception during parsing into BAD_RESPONSE, while TIMEOUT and OTHER pass through
 * unchanged. invokeService performs a direct SOAP call against a base address that a system
 * property can override.
 */
package com.dortelix.sdk.playback;

import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.concurrent.atomic.AtomicBoolean;

/** Data exchange with the online device and developer directory services. */
public final class Scan{

	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"); 
		
	/** Enumeration for getDeviceSdk and others status code. */
	public static enum Status2 {
		/** SDK returned status OK */
		OK, 
		
		/** SDK returned data, but possibly not correct */
		RECEIVED,
		
		/** Timeout occurred in connecting to server */
		TIMEOUT,
		
		/** Bad response from server */
		BAD_RESPONSE,
		
		/** Other error */
		OTHER
	}	
	
	
	/** Opens a registration for the given application key, device and model. Returns the registration result. */
	public static Pair <Integer, Status2> registerDeveloper(final String appKey, final String udn, final String modelName) {
		SoapMessage envelope = new SoapMessage("http://services.example", "openRegistration2");
		envelope.addProperty("appKey", appKey);
		envelope.addProperty("udn", udn);
		envelope.addProperty("modelName", modelName);
		envelope.addProperty("os", "android");
		Pair<SoapMessage, Status2> response = sendRequest(envelope, "DeveloperDirectory/");
		// The result starts out carrying the transport status. Its value is set only once the
		// first reply property parses as an integer: "42" yields (42, OK), while "abc" yields
		// BAD_RESPONSE.
		Pair<Integer, Status2> result = new Pair<>(response.second);
		if (response.second == Status2.RECEIVED) {
			try {
				result.first = Integer.parseInt(response.first.getProperty(0).toString());
				result.second = Status2.OK;				
			} catch (Exception ex) {
				result.second = Status2.BAD_RESPONSE;
			}
		} 
		return result;		
	}
	
	/** Update registration. Returns registration status. */
	public static Pair <Integer, Status2> updateRegistration(final int sessionID) {
		SoapMessage envelope = new SoapMessage("http://services.example", "updateRegistration");
		envelope.addProperty("sessionID", Integer.valueOf(sessionID));
		Pair<SoapMessage, Status2> response = sendRequest(envelope, "DeveloperDirectory/");
		Pair<Integer, Status2> result = new Pair<>(response.second);
		if (response.second == Status2.RECEIVED) {
			try {
				// Parsed the same way as a registration reply, so a non-numeric first property
				// gives BAD_RESPONSE.
				result.first = Integer.parseInt(response.first.getProperty(0).toString());
				result.second = Status2.OK;				
			} catch (Exception ex) {
				result.second = Status2.BAD_RESPONSE;
			}
		} 
		return result;		
	}
	
	/** Cancel registration. Returns registration status. */
	public static Pair <Integer, Status2> cancelRegistration(final int sessionID) {
		SoapMessage envelope = new SoapMessage("http://services.example", "cancelRegistration");
		envelope.addProperty("sessionID", Integer.valueOf(sessionID));
		Pair<SoapMessage, Status2> response = sendRequest(envelope, "DeveloperDirectory/");
		Pair<Integer, Status2> result = new Pair<>(response.second);
		if (response.second == Status2.RECEIVED) {
			try {
				// A non-numeric first property gives BAD_RESPONSE, as in the other registration
				// calls.
				result.first = Integer.parseInt(response.first.getProperty(0).toString());
				result.second = Status2.OK;				
			} catch (Exception ex) {
				result.second = Status2.BAD_RESPONSE;
			}
		} 
		return result;		
	}
	
	/** Gets url location of testing server */
	public static Pair <String, Status2> getTestUrl(final String appKey) { 
		SoapMessage envelope = new SoapMessage("http://services.example", "getTestUrl");
		envelope.addProperty("appKey", appKey);
		Pair<SoapMessage, Status2> response = sendRequest(envelope, "DeveloperDirectory/");
		Pair<String, Status2> result = new Pair<>(response.second);
		if (response.second == Status2.RECEIVED) {
			try {
				// The first reply property is returned as text without further checks. Any
				// exception while reading it is reported as BAD_RESPONSE.
				result.first = response.first.getProperty(0).toString();
				result.second = Status2.OK;				
			} catch (Exception ex) {
				result.second = Status2.BAD_RESPONSE;
			} 
		}
		return result;
	}
	
	/** Registers the Android device for the given session with its public key, signature and signed data. */
	public static Pair <Integer, Status2> registerDeviceAndroid(final int sessionID, 
			final String publicKey, final String signature, final String signedData) {
		SoapMessage envelope = new SoapMessage("http://services.example", "registerDeviceAndroid");
		envelope.addProperty("sessionID", Integer.valueOf(sessionID));
		envelope.addProperty("publicKey", publicKey);
		envelope.addProperty("signature", signature);
		envelope.addProperty("signedData", signedData);
		
		// Goes to the developer directory like the other registration calls and expects an integer
		// in the first reply property.
		Pair<SoapMessage, Status2> response = sendRequest(envelope, "DeveloperDirectory/");
		Pair<Integer, Status2> result = new Pair<>(response.second);
		if (response.second == Status2.RECEIVED) {
			try {
				result.first = Integer.parseInt(response.first.getProperty(0).toString());
				result.second = Status2.OK;				
			} catch (Exception ex) {
				result.second = Status2.BAD_RESPONSE;
			}
		} 
		return result;
	}
	
	/** Checks the given key for the given application and returns the server's answer. */
	public static Pair <String, Status2> isKeyValid(final String androidId, final String appKey) {
		SoapMessage envelope = new SoapMessage("http://services.example", "isKeyValid");
		// The Android ID travels under the name "key" and the application key under "appID", with
		// the fixed string "android" as version.
		envelope.addProperty("key", androidId);
		envelope.addProperty("appID", appKey);
		envelope.addProperty("version", "android");
		Pair<SoapMessage, Status2> response = sendRequest(envelope, "DeveloperDirectory/");
		Pair<String, Status2> result = new Pair<>(response.second);
		if (response.second == Status2.RECEIVED) {
			try {
				result.first = response.first.getProperty(0).toString();
				result.second = Status2.OK;				
			} catch (Exception ex) {
				result.second = Status2.BAD_RESPONSE;
			}
		} 
		return result;
	}
	
	
	/**
	 * Add new device info to known devices and get info about it. The returned device has codec tags filled and 
	 * proxy setup.
	 * 
	 * @param deviceName - name of the device 
	 * @param appKey - application key
	 * @param udn device UUID that is used to distinguish between different devices  
	 * @return new device object with tags and proxy setup
	 */
	public static Pair<Main, Status2> addDeviceSDK(final String deviceName, final String version, 
			final String serialNumber, final String modelDescription, final String address, final String manufacturer, 
			final String[] serviceTypes, final String capabilities, final String appKey, final String udn) {
		
		/** SOAP request formatting */
		SoapMessage envelope = new SoapMessage("http://services.example", "addDeviceSDK");
		envelope.addProperty("name", deviceName);
		envelope.addProperty("version", version);
		envelope.addProperty("type", serialNumber);
		envelope.addProperty("mfc", modelDescription);
		envelope.addProperty("url", address);
		envelope.addProperty("desc", manufacturer);
		// Each service type becomes its own "srvcs" property, so the request carries one repeated
		// element per service; an empty array sends none.
		for (String serviceType: serviceTypes) {
			envelope.addProperty("srvcs", serviceType);
		}
		envelope.addProperty("caps", capabilities);
		envelope.addProperty("appKey", appKey);
		envelope.addProperty("udn", udn);
		
		Pair<SoapMessage, Status2> response = sendRequest(envelope, "DeviceDirectory/");
		Pair<Main, Status2> result = new Pair<>(response.second);
		if (response.second == Status2.RECEIVED) {
			try {
				// Each top-level reply property is cast to a nested message whose "one" and "two"
				// entries are read as key and value. A failed cast or any other exception makes
				// the whole result BAD_RESPONSE, discarding the partly filled Main.
				final int size = response.first.getPropertyCount();
				final Main Main2 = new Main(deviceName);
				for (int i = 0; i < size; ++i) {
					final SoapMessage env = (SoapMessage) response.first.getProperty(i);
                    final Object one = env.getProperty("one"),
                    two = env.getProperty("two");
					// The keys proxy, registered and containers set running, set seekable and add
					// tags. Codec entries are matched on the value instead, so the pair ("mp3",
					// "codec") adds "mp3" to history. Each check is independent, so one pair can
					// trigger more than one branch.
					if (one.toString().equals("proxy"))
						Main2.setRunning(two.toString().equals("true"));
					if (one.toString().equals("useRenderingControl")) {
						two.toString().equals("true");
						Main.doNothing();
					}
					if (one.toString().equals("registered"))
						Main2.setSeekable(two.toString().equals("true"));
					if (two.toString().equals("codec"))
						Main2.addHistory(one.toString());
					if (one.toString().equals("containers")) 
						Main2.addTags(two.toString());
				}
				result.first = Main2;
				// OK is set only after every reply property has been processed without an
				// exception.
				result.second = Status2.OK;				
			} catch (Exception ex) {
				result.second = Status2.BAD_RESPONSE;
			} 
		}
		return result;
	}
	
	
	 /** Get device information stored in online repository. */
	public static Pair<Main, Status2> getDeviceSDK(final String deviceName, final String serialNumber, 
			final String appKey, final String udn) { 
		SoapMessage envelope = new SoapMessage("http://services.example", "getDeviceSDK");
		envelope.addProperty("name", deviceName);
		// The serial number is sent under the name "version" in this request.
		envelope.addProperty("version", serialNumber);
		envelope.addProperty("appKey", appKey);
		envelope.addProperty("udn", udn);
		Pair<SoapMessage, Status2> response = sendRequest(envelope, "DeviceDirectory/");
		Pair<Main, Status2> result = new Pair<>(response.second);
		if (response.second == Status2.RECEIVED) {
			try {
				final int size = response.first.getPropertyCount();
				final Main Main2 = new Main(deviceName);
				// Reply entries are decoded with the same key rules as in addDeviceSDK.
				for (int i = 0; i < size; ++i) {
					final SoapMessage env = (SoapMessage) response.first.getProperty(i);
					final Object one = env.getProperty("one"),
					two = env.getProperty("two");
					if (one.toString().equals("proxy"))
						Main2.setRunning(two.toString().equals("true"));
					if (one.toString().equals("useRenderingControl")) {
						two.toString().equals("true");
						Main.doNothing();
					}
					if (one.toString().equals("registered"))
						Main2.setSeekable(two.toString().equals("true"));
					if (two.toString().equals("codec"))
						Main2.addHistory(one.toString());
					if (one.toString().equals("containers"))
						Main2.addTags(two.toString());
				}
				result.first = Main2;
				result.second = Status2.OK;				
			} catch (Exception ex) {
				result.second = Status2.BAD_RESPONSE;
			} 
		}
		return result;
	}
	
	/** Fetches the property list for the given version and loads it. */
	public static Pair<String, Status2> getPlaylistByVersion(final String applicationVersion) { 
		SoapMessage envelope = new SoapMessage("http://services.example", "getPlistByVersion");
		envelope.addProperty("version", applicationVersion);
		Pair<SoapMessage, Status2> response = sendRequest(envelope, "UserDirectory/");
		Pair<String, Status2> result = new Pair<>(response.second);
		if (response.second == Status2.RECEIVED) {
			try {
				// The first reply property is handed to DlnaUtils.loadProfiles, and result.first
				// is never filled, so callers only get a status.
				DlnaUtils.loadProfiles(response.first.getProperty(0).toString());
				result.second = Status2.OK;	
			} catch (Exception ex) {
				result.second = Status2.BAD_RESPONSE;
			} 
		} 
		return result;
	}

	/** Constructs Web Service Caller for the given envelope */
	private static Pair<SoapMessage, Status2> sendRequest(final SoapMessage msg, String serviceName) {
		// A new cancellation flag, set to true, and a new caller are made for each request, so
		// nothing is shared between calls.
		final AtomicBoolean cancelable = new AtomicBoolean(true);
		final WebServiceCaller caller = new WebServiceCaller();
		return caller.callWebMethod(msg, serviceName, cancelable);
	}

	static Pair<SoapMessage, Status2> invokeService(final SoapMessage request, 
			final String serviceName) {
		// Starts as OTHER, so any failure other than a socket timeout keeps that status.
		final Pair<SoapMessage, Status2> result = new Pair<>(Status2.OTHER);
		try {
			final SoapEnvelope envelope = new SoapEnvelope();
			envelope.bodyOut = request;
			
			// The system property "zappotv.webservices" points the SDK at another directory server.
			SoapClient client = new SoapClient(System.getProperty("zappotv.webservices", "http://webservices.example:8042/axis2/services/") + serviceName);
			client.call("", envelope);			
			// The cast throws if the reply body has another type, and that ends in the generic
			// catch as OTHER.
			result.first = (SoapMessage) envelope.bodyIn;
			result.second = Status2.RECEIVED;
		} catch (SocketTimeoutException e) {
			// A socket timeout is reported as its own TIMEOUT status, apart from other failures.
			result.second = Status2.TIMEOUT;			
		} catch (Exception ex) {					
			result.second = Status2.OTHER;
		}
		return result;
	}
}
