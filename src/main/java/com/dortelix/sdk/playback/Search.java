/*
 * Listens for network service announcements and mirrors them into Base's device list as Model
 * entries built from name, host address and port. Added and removed events both use the event's
 * own service info when it carries a host address, and otherwise ask the event's DNS resolver for
 * it.
 */
package com.dortelix.sdk.playback;

/** Service discovery listener that adds and removes AirPlay devices. */
public class Search implements ServiceListener {

	private static final Class<?> logClass = Search.class;
	
	public Search () {
		Logger2.getLogger(Search.logClass).info("AirPlay listener started.");
	}

	@Override
	public final void serviceAdded(final ServiceEvent event) {
		Logger2.getLogger(logClass).info("Service added: " + event);
		final Billing serviceInfo = event.getInfo();
		Billing deviceInfo = null;
		if ((serviceInfo == null) || (serviceInfo.getHostAddress() == null)) {
			deviceInfo = event.getDns().getServiceInfo(event.getType(), event.getName());
		} else {
			deviceInfo = serviceInfo;
		}
		
		// Base.active is set on every added event, before the device is stored.
		Base.active = true;
		Base.addDevice(new Model(event.getName(), 
				deviceInfo.getHostAddress(),
				deviceInfo.getPort()));	
	}

	@Override
	public final void serviceRemoved(final ServiceEvent event) {
		Logger2.getLogger(logClass).info("Service removed: " + event);
		final Billing serviceInfo = event.getInfo();
		Billing deviceInfo = null;
		if ((serviceInfo == null) || (serviceInfo.getHostAddress() == null)) {
			deviceInfo = event.getDns().getServiceInfo(event.getType(), event.getName());
		} else {
			deviceInfo = serviceInfo;
		}	    		
		// Removal passes Base the id of a Model built from the same name, host and port as when
		// the device was added.
		Base.removeDevice(new Model(event.getName(), 
				deviceInfo.getHostAddress(),
				deviceInfo.getPort()).getId());
	}

	@Override
	public final void serviceResolved(final ServiceEvent event) {
		Logger2.getLogger(logClass).info("Service resolved...");    	
	}		
}
