/*
 * Stand-in for a DLNA/UPnP media renderer (a TV on the phone's Wi-Fi), which is a device outside
 * this project. jUPnP hosts it as a MediaRenderer with AVTransport and RenderingControl on the
 * address it is given (127.0.0.1 in tests): it answers SSDP searches, serves its descriptions
 * over a small HTTP server and takes SOAP actions. It records each action it gets, keeps the
 * transport state, the playing time (by the clock; a track ends after the length it is given),
 * volume and mute, and, as a TV does, fetches the media URI it was given once told to play, keeping
 * the response's headers and body. Shutting it down says bye-bye.
 */
package com.dortelix.standin;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.ModelUtil;
import org.jupnp.model.message.Connection;
import org.jupnp.model.message.StreamRequestMessage;
import org.jupnp.model.message.StreamResponseMessage;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.types.UnsignedIntegerTwoBytes;
import org.jupnp.support.avtransport.AVTransportException;
import org.jupnp.support.avtransport.AbstractAVTransportService;
import org.jupnp.support.model.Channel;
import org.jupnp.support.model.DeviceCapabilities;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.StorageMedium;
import org.jupnp.support.model.TransportAction;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportSettings;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.renderingcontrol.AbstractAudioRenderingControl;
import org.jupnp.transport.Router;
import org.jupnp.transport.impl.HttpExchangeUpnpStream;
import org.jupnp.transport.impl.NetworkAddressFactoryImpl;
import org.jupnp.transport.spi.InitializationException;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.StreamClient;
import org.jupnp.transport.spi.StreamClientConfiguration;
import org.jupnp.transport.spi.StreamServer;
import org.jupnp.transport.spi.StreamServerConfiguration;

public final class MediaRenderer {
	private final UpnpService upnp;
	private final String udn = UUID.randomUUID().toString();
	private final int trackSeconds;
	private final List<String> actions = new ArrayList<String>();

	private String uri = "";
	private String metadata = "";
	private TransportState state = TransportState.NO_MEDIA_PRESENT;
	private long positionMs = 0;
	private long playingSince = 0;
	private int volume = 20;
	private boolean muted = false;
	private Thread fetch = null;
	private final Map<String, String> headers = new HashMap<String, String>();
	/** The start of the body fetched, at most KEPT bytes, and how many bytes came in all. */
	private final ByteArrayOutputStream body = new ByteArrayOutputStream();
	private static final int KEPT = 1 << 20;
	private long fetched = 0;

	/**
	 * Starts the renderer on the address and announces it.
	 *
	 * @param trackSeconds how long each media it is given plays
	 */
	public MediaRenderer(String address, String friendlyName, String modelName, int trackSeconds) throws Exception {
		this.trackSeconds = trackSeconds;
		upnp = new UpnpServiceImpl(new Configuration(InetAddress.getByName(address)));
		upnp.startup();
		upnp.getRegistry().addDevice(new LocalDevice(new DeviceIdentity(new UDN(udn)),
				new UDADeviceType("MediaRenderer", 1),
				new DeviceDetails(friendlyName, new ManufacturerDetails("Stand-in"), new ModelDetails(modelName, "DLNA renderer", "1")),
				new LocalService[] {bind(AVTransport.class, new AVTransport()), bind(RenderingControl.class, new RenderingControl())}));
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static <T> LocalService<T> bind(Class<T> type, final T instance) {
		LocalService<T> service = new AnnotationLocalServiceBinder().read(type);
		service.setManager(new DefaultServiceManager(service, type) {
			@Override
			protected Object createServiceInstance() {
				return instance;
			}
		});
		return service;
	}

	public String udn() {
		return udn;
	}

	/** The actions received, e.g. "SetAVTransportURI http://…", "Play", "Seek 00:01:00", "SetVolume 30". */
	public List<String> actions() {
		synchronized (actions) {
			return new ArrayList<String>(actions);
		}
	}

	public synchronized String metadata() {
		return metadata;
	}

	/** The response headers of the last media fetched (names in lower case) with its status line under "". */
	public synchronized Map<String, String> fetchedHeaders() {
		return new HashMap<String, String>(headers);
	}

	/** The body bytes of the last media fetched, so far (its first megabyte). */
	public byte[] fetchedBody() {
		synchronized (body) {
			return body.toByteArray();
		}
	}

	/** How many body bytes of the last media have come so far. */
	public long fetchedLength() {
		synchronized (body) {
			return fetched;
		}
	}

	/** Says bye-bye and stops. */
	public void shutdown() {
		synchronized (this) {
			stopFetching();
		}
		upnp.shutdown();
	}

	private void received(String action) {
		synchronized (actions) {
			actions.add(action);
		}
	}

	/** The track ends by the clock. */
	private long position() {
		long position = positionMs + (state == TransportState.PLAYING ? System.currentTimeMillis() - playingSince : 0);
		// Nothing is decoded: the position is wall-clock time since Play, and once it reaches
		// trackSeconds the transport reports STOPPED at 0, e.g. with trackSeconds 10, twelve
		// seconds after Play a query gives STOPPED and 0.
		if (position >= trackSeconds * 1000L) {
			state = TransportState.STOPPED;
			positionMs = position = 0;
		}
		return position;
	}

	private void stopFetching() {
		if (fetch != null) {
			fetch.interrupt();
			fetch = null;
		}
	}

	private void fetch(final String media) {
		synchronized (body) {
			body.reset();
			fetched = 0;
		}
		headers.clear();
		fetch = new Thread("Renderer | fetch") {
			@Override
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(media).openConnection();
					connection.setRequestProperty("getcontentFeatures.dlna.org", "1");
					connection.setRequestProperty("Connection", "close");
					InputStream in = connection.getInputStream();
					synchronized (MediaRenderer.this) {
						for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
							headers.put(header.getKey() == null ? "" : header.getKey().toLowerCase(), header.getValue().get(0));
						}
					}
					byte[] buffer = new byte[8192];
					for (int n; !isInterrupted() && (n = in.read(buffer)) > 0;) {
						synchronized (body) {
							// The media is only read, not played: at most KEPT bytes are stored
							// while fetched counts every byte, so a 3 MiB stream keeps 1 MiB and
							// reports 3145728.
							body.write(buffer, 0, (int) Math.max(0, Math.min(n, KEPT - fetched)));
							fetched += n;
						}
					}
					in.close();
				} catch (IOException e) {
					synchronized (MediaRenderer.this) {
						headers.put("", "failed: " + e);
					}
				}
			}
		};
		fetch.setDaemon(true);
		fetch.start();
	}

	public class AVTransport extends AbstractAVTransportService {
		@Override
		public void setAVTransportURI(UnsignedIntegerFourBytes instanceId, String currentURI, String currentURIMetaData) {
			received("SetAVTransportURI " + currentURI);
			synchronized (MediaRenderer.this) {
				stopFetching();
				uri = currentURI;
				metadata = currentURIMetaData;
				state = uri.isEmpty() ? TransportState.NO_MEDIA_PRESENT : TransportState.STOPPED;
				positionMs = 0;
			}
		}

		@Override
		public void play(UnsignedIntegerFourBytes instanceId, String speed) throws AVTransportException {
			received("Play");
			synchronized (MediaRenderer.this) {
				if (state == TransportState.NO_MEDIA_PRESENT) {
					throw new AVTransportException(701, "No media");
				}
				if (state == TransportState.STOPPED) {
					// Only a start from STOPPED fetches the media; resuming from PAUSED_PLAYBACK
					// reuses the running fetch.
					fetch(uri);
				}
				state = TransportState.PLAYING;
				playingSince = System.currentTimeMillis();
			}
		}

		@Override
		public void pause(UnsignedIntegerFourBytes instanceId) {
			received("Pause");
			synchronized (MediaRenderer.this) {
				positionMs = position();
				if (state == TransportState.PLAYING) {
					state = TransportState.PAUSED_PLAYBACK;
				}
			}
		}

		@Override
		public void stop(UnsignedIntegerFourBytes instanceId) {
			received("Stop");
			synchronized (MediaRenderer.this) {
				stopFetching();
				if (state != TransportState.NO_MEDIA_PRESENT) {
					state = TransportState.STOPPED;
				}
				positionMs = 0;
			}
		}

		@Override
		public void seek(UnsignedIntegerFourBytes instanceId, String unit, String target) {
			received("Seek " + target);
			synchronized (MediaRenderer.this) {
				// The unit argument is ignored; the target is always read as a time string.
				positionMs = ModelUtil.fromTimeString(target) * 1000;
				playingSince = System.currentTimeMillis();
			}
		}

		@Override
		public TransportInfo getTransportInfo(UnsignedIntegerFourBytes instanceId) {
			synchronized (MediaRenderer.this) {
				position();
				return new TransportInfo(state);
			}
		}

		@Override
		public PositionInfo getPositionInfo(UnsignedIntegerFourBytes instanceId) {
			synchronized (MediaRenderer.this) {
				String time = ModelUtil.toTimeString(position() / 1000);
				// The duration reported is trackSeconds whatever the media holds, and relative and
				// absolute time are the same clock value.
				return new PositionInfo(1, ModelUtil.toTimeString(trackSeconds), metadata, uri, time, time, Integer.MAX_VALUE,
						Integer.MAX_VALUE);
			}
		}

		@Override
		public MediaInfo getMediaInfo(UnsignedIntegerFourBytes instanceId) {
			synchronized (MediaRenderer.this) {
				return new MediaInfo(uri, metadata);
			}
		}

		@Override
		public void setNextAVTransportURI(UnsignedIntegerFourBytes instanceId, String nextURI, String nextURIMetaData)
				throws AVTransportException {
			// A next URI is refused with error 701 rather than queued.
			throw new AVTransportException(701, "Not supported");
		}

		@Override
		public DeviceCapabilities getDeviceCapabilities(UnsignedIntegerFourBytes instanceId) {
			return new DeviceCapabilities(new StorageMedium[] {StorageMedium.NETWORK});
		}

		@Override
		public TransportSettings getTransportSettings(UnsignedIntegerFourBytes instanceId) {
			return new TransportSettings();
		}

		@Override
		public void record(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
			throw new AVTransportException(701, "Not supported");
		}

		@Override
		public void next(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
			throw new AVTransportException(701, "Not supported");
		}

		@Override
		public void previous(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
			throw new AVTransportException(701, "Not supported");
		}

		@Override
		public void setPlayMode(UnsignedIntegerFourBytes instanceId, String newPlayMode) throws AVTransportException {
			throw new AVTransportException(701, "Not supported");
		}

		@Override
		public void setRecordQualityMode(UnsignedIntegerFourBytes instanceId, String newRecordQualityMode)
				throws AVTransportException {
			throw new AVTransportException(701, "Not supported");
		}

		@Override
		protected TransportAction[] getCurrentTransportActions(UnsignedIntegerFourBytes instanceId) {
			return new TransportAction[] {TransportAction.Play, TransportAction.Pause, TransportAction.Stop, TransportAction.Seek};
		}

		@Override
		public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
			return new UnsignedIntegerFourBytes[] {getDefaultInstanceID()};
		}
	}

	public class RenderingControl extends AbstractAudioRenderingControl {
		@Override
		public boolean getMute(UnsignedIntegerFourBytes instanceId, String channelName) {
			synchronized (MediaRenderer.this) {
				return muted;
			}
		}

		@Override
		public void setMute(UnsignedIntegerFourBytes instanceId, String channelName, boolean desiredMute) {
			received("SetMute " + desiredMute);
			synchronized (MediaRenderer.this) {
				muted = desiredMute;
			}
		}

		@Override
		public UnsignedIntegerTwoBytes getVolume(UnsignedIntegerFourBytes instanceId, String channelName) {
			synchronized (MediaRenderer.this) {
				return new UnsignedIntegerTwoBytes(volume);
			}
		}

		@Override
		public void setVolume(UnsignedIntegerFourBytes instanceId, String channelName, UnsignedIntegerTwoBytes desiredVolume) {
			received("SetVolume " + desiredVolume.getValue());
			synchronized (MediaRenderer.this) {
				volume = desiredVolume.getValue().intValue();
			}
		}

		@Override
		protected Channel[] getCurrentChannels() {
			return new Channel[] {Channel.Master};
		}

		@Override
		public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
			return new UnsignedIntegerFourBytes[] {getDefaultInstanceID()};
		}
	}

	/** jUPnP on the one address, with an HTTP server for descriptions and actions; it sends no HTTP itself. */
	private static final class Configuration extends DefaultUpnpServiceConfiguration {
		private final InetAddress address;

		Configuration(InetAddress address) {
			super(0, 0, false);
			this.address = address;
		}

		@Override
		protected NetworkAddressFactory createNetworkAddressFactory(int streamListenPort, int multicastResponsePort) {
			return new NetworkAddressFactoryImpl(streamListenPort, multicastResponsePort) {
				@Override
				protected boolean isUsableNetworkInterface(NetworkInterface iface) throws Exception {
					// Only the interface holding the given address is used, so the renderer is
					// reachable on that one address.
					return iface.isUp() && java.util.Collections.list(iface.getInetAddresses()).contains(address);
				}

				@Override
				protected boolean isUsableAddress(NetworkInterface iface, InetAddress candidate) {
					return candidate.equals(address);
				}
			};
		}

		@Override
		@SuppressWarnings("rawtypes")
		public StreamClient createStreamClient() {
			return new StreamClient<StreamClientConfiguration>() {
				public StreamResponseMessage sendRequest(StreamRequestMessage request) {
					// jUPnP's own outgoing HTTP goes nowhere: every request sent through this
					// client gets null, as if unanswered.
					return null;
				}

				public void stop() {
				}

				public StreamClientConfiguration getConfiguration() {
					return null;
				}
			};
		}

		@Override
		@SuppressWarnings("rawtypes")
		public StreamServer createStreamServer(NetworkAddressFactory networkAddressFactory) {
			return new StreamServer<StreamServerConfiguration>() {
				private HttpServer server;

				public void init(InetAddress bindAddress, final Router router) throws InitializationException {
					try {
						server = HttpServer.create(new InetSocketAddress(bindAddress, 0), 0);
					} catch (IOException e) {
						throw new InitializationException("No HTTP server on " + bindAddress, e);
					}
					server.createContext("/", exchange -> router.received(
							new HttpExchangeUpnpStream(router.getProtocolFactory(), exchange) {
								@Override
								protected Connection createConnection() {
									return new Connection() {
										public boolean isOpen() {
											return true;
										}

										public InetAddress getRemoteAddress() {
											return exchange.getRemoteAddress().getAddress();
										}

										public InetAddress getLocalAddress() {
											return exchange.getLocalAddress().getAddress();
										}
									};
								}
							}));
				}

				public int getPort() {
					return server.getAddress().getPort();
				}

				public void stop() {
					server.stop(0);
				}

				public StreamServerConfiguration getConfiguration() {
					return this::getPort;
				}

				public void run() {
					server.start();
				}
			};
		}
	}

	/** MediaRenderer ADDRESS NAME MODEL TRACK_SECONDS */
	public static void main(String[] args) throws Exception {
		MediaRenderer renderer = new MediaRenderer(args[0], args[1], args[2], Integer.parseInt(args[3]));
		System.out.println("renderer uuid:" + renderer.udn() + " on " + args[0] + "; Enter stops it");
		System.in.read();
		renderer.shutdown();
		System.out.println(renderer.actions());
	}
}
