/*
 * Stand-in for Cling 1.x's org.teleal.cling.android.AndroidUpnpServiceConfiguration (Cling is
 * served by no registry). jUPnP 3.0.4's default configuration refuses to run on Android and sends
 * HTTP through Jetty, which is not on the class path. This one skips the runtime check, sends HTTP
 * (descriptors, SOAP actions) through java.net.HttpURLConnection and has no HTTP server: enough for
 * a control point that searches and invokes actions. GENA events and local devices are not served.
 */
package org.teleal.cling.android;

import android.net.wifi.WifiManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.model.message.StreamRequestMessage;
import org.jupnp.model.message.StreamResponseMessage;
import org.jupnp.model.message.UpnpHeaders;
import org.jupnp.model.message.UpnpMessage;
import org.jupnp.model.message.UpnpRequest;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.transport.Router;
import org.jupnp.transport.impl.NetworkAddressFactoryImpl;
import org.jupnp.transport.spi.AbstractStreamClient;
import org.jupnp.transport.spi.AbstractStreamClientConfiguration;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.StreamClient;
import org.jupnp.transport.spi.StreamClientConfiguration;
import org.jupnp.transport.spi.StreamServer;
import org.jupnp.transport.spi.StreamServerConfiguration;

public class AndroidUpnpServiceConfiguration extends DefaultUpnpServiceConfiguration {

    /** The phone's Wi-Fi address: UPnP runs on that address only, as on a phone. */
    private final InetAddress wifiAddress;

    public AndroidUpnpServiceConfiguration() {
        this(null);
    }

    /**
     * @param wifi the phone's Wi-Fi, whose address UPnP uses; without a connected Wi-Fi there is
     *             no usable network and nothing is searched
     */
    public AndroidUpnpServiceConfiguration(WifiManager wifi) {
        super(0, 0, false);
        this.wifiAddress = wifiAddress(wifi);
    }

    private static InetAddress wifiAddress(WifiManager wifi) {
        int ip = wifi == null || wifi.getConnectionInfo() == null ? 0 : wifi.getConnectionInfo().getIpAddress();
        if (ip == 0) {
            return null;
        }
        try {
            return InetAddress.getByAddress(new byte[] {(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)});
        } catch (java.net.UnknownHostException e) {
            return null;
        }
    }

    @Override
    protected NetworkAddressFactory createNetworkAddressFactory(int streamListenPort, int multicastResponsePort) {
        final InetAddress address = wifiAddress;
        return new NetworkAddressFactoryImpl(streamListenPort, multicastResponsePort) {
            @Override
            protected boolean isUsableNetworkInterface(NetworkInterface iface) throws Exception {
                return address != null && iface.isUp() && java.util.Collections.list(iface.getInetAddresses()).contains(address);
            }

            @Override
            protected boolean isUsableAddress(NetworkInterface iface, InetAddress candidate) {
                return candidate.equals(address);
            }
        };
    }

    @Override
    public StreamClient createStreamClient() {
        return new UrlConnectionStreamClient(new AbstractStreamClientConfiguration(getSyncProtocolExecutorService()) {
        });
    }

    @Override
    public StreamServer createStreamServer(NetworkAddressFactory networkAddressFactory) {
        return new InertStreamServer(networkAddressFactory.getStreamListenPort());
    }

    /**
     * HTTP requests of the control point (descriptors, SOAP actions) through HttpURLConnection.
     */
    static class UrlConnectionStreamClient extends AbstractStreamClient<StreamClientConfiguration, HttpURLConnection> {

        private final StreamClientConfiguration configuration;

        UrlConnectionStreamClient(StreamClientConfiguration configuration) {
            this.configuration = configuration;
        }

        public StreamClientConfiguration getConfiguration() {
            return configuration;
        }

        public void stop() {
        }

        /**
         * Returns null, so that no response arrives, for methods other than GET and POST, or when
         * the URL can't be opened.
         */
        @Override
        protected HttpURLConnection createRequest(StreamRequestMessage request) {
            UpnpRequest.Method method = request.getOperation().getMethod();
            // Cling's Android stream client also sends the GENA requests SUBSCRIBE, UNSUBSCRIBE
            // and NOTIFY, which this stub drops here.
            if (method != UpnpRequest.Method.GET && method != UpnpRequest.Method.POST) {
                return null;
            }
            try {
                HttpURLConnection connection = (HttpURLConnection) request.getUri().toURL().openConnection();
                int timeout = configuration.getTimeoutSeconds() * 1000;
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);
                connection.setUseCaches(false);
                connection.setInstanceFollowRedirects(false);
                connection.setRequestMethod(method.getHttpName());
                for (Map.Entry<String, List<String>> header : request.getHeaders().entrySet()) {
                    for (String value : header.getValue()) {
                        connection.addRequestProperty(header.getKey(), value);
                    }
                }
                if (connection.getRequestProperty("User-Agent") == null) {
                    connection.setRequestProperty("User-Agent", configuration.getUserAgentValue(
                            request.getUdaMajorVersion(), request.getUdaMinorVersion()));
                }
                return connection;
            } catch (IOException | IllegalArgumentException e) {
                return null;
            }
        }

        @Override
        protected Callable<StreamResponseMessage> createCallable(final StreamRequestMessage request,
                final HttpURLConnection connection) {
            return new Callable<StreamResponseMessage>() {
                public StreamResponseMessage call() throws Exception {
                    if (request.hasBody()) {
                        byte[] body;
                        if (request.getBodyType() == UpnpMessage.BodyType.STRING) {
                            Charset charset = request.getContentTypeCharset();
                            body = request.getBodyString().getBytes(charset != null ? charset : Charset.forName("UTF-8"));
                        } else {
                            body = request.getBodyBytes();
                        }
                        connection.setDoOutput(true);
                        connection.setFixedLengthStreamingMode(body.length);
                        OutputStream out = connection.getOutputStream();
                        try {
                            out.write(body);
                        } finally {
                            out.close();
                        }
                    }
                    return readResponse(connection);
                }
            };
        }

        private static StreamResponseMessage readResponse(HttpURLConnection connection) throws IOException {
            int status = connection.getResponseCode();
            if (status < 0) {
                return null;
            }
            String message = connection.getResponseMessage();
            StreamResponseMessage response = new StreamResponseMessage(
                    new UpnpResponse(status, message != null ? message : ""));
            UpnpHeaders headers = new UpnpHeaders();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null) {
                    headers.put(header.getKey(), new ArrayList<String>(header.getValue()));
                }
            }
            response.setHeaders(headers);
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            byte[] body = in != null ? readAll(in) : new byte[0];
            if (body.length > 0) {
                if (response.isContentTypeMissingOrText()) {
                    response.setBodyCharacters(body);
                } else {
                    response.setBody(UpnpMessage.BodyType.BYTES, body);
                }
            }
            return response;
        }

        private static byte[] readAll(InputStream in) throws IOException {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
                return bytes.toByteArray();
            } finally {
                in.close();
            }
        }

        @Override
        protected void abort(HttpURLConnection connection) {
            connection.disconnect();
        }

        @Override
        protected boolean logExecutionException(Throwable t) {
            return false;
        }
    }

    /**
     * Takes the place of the HTTP server, which a control point needs only for GENA events.
     */
    static class InertStreamServer implements StreamServer<StreamServerConfiguration> {

        private final int port;

        InertStreamServer(int port) {
            this.port = port;
        }

        /**
         * init and run do nothing, so nothing listens on the port that getPort reports. Cling's
         * Android configuration, by contrast, runs an HTTP stream server on that port.
         */
        public void init(InetAddress bindAddress, Router router) {
        }

        public int getPort() {
            return port;
        }

        public void stop() {
        }

        public StreamServerConfiguration getConfiguration() {
            return new StreamServerConfiguration() {
                public int getListenPort() {
                    return port;
                }
            };
        }

        public void run() {
        }
    }
}
