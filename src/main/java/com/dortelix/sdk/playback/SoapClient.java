/*
 * Sends a SOAP 1.1 request by HTTP POST and parses the reply into SoapMessage trees. call
 * serialises envelope.bodyOut with buildRequest and appendProperties, posts it, and on status 200
 * stores parseResponse's result in envelope.bodyIn. parseResponse walks the XML with a
 * namespace-aware pull parser and skips anything before the Body. readElement, readValue and
 * readContent then recurse through the body, turning elements with children into nested
 * SoapMessages and leaf elements into their text. Any other status, a SOAP Fault or malformed XML
 * ends in IOException.
 */
package com.dortelix.sdk.playback;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * SOAP 1.1 over HTTP POST. {@link #call} sends the envelope's bodyOut and stores the response body
 * element in bodyIn. A timeout throws SocketTimeoutException; an HTTP error or a SOAP Fault throws
 * IOException.
 */
public class SoapClient {

    /**
     * Used for both the connect and the read timeout, so a silent device can hold call for up to
     * 20 seconds at each stage.
     */
    private static final int TIMEOUT_MS = 20000;

    private final String url;

    public SoapClient(String url) {
        this.url = url;
    }

    /**
     * Blocks the calling thread for the whole exchange; bodyIn is assigned only on status 200 and
     * is left as it was otherwise.
     */
    public void call(String soapAction, SoapEnvelope envelope) throws IOException {
        byte[] request = buildRequest(envelope.bodyOut);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            // The header value is always quoted, so a null action is sent as two quote marks with
            // nothing between them.
            connection.setRequestProperty("SOAPAction", "\"" + (soapAction == null ? "" : soapAction) + "\"");
            connection.setRequestProperty("Accept", "text/xml");
            // Fixed-length mode announces the byte count before sending, so it must equal the
            // length of the array written just below.
            connection.setFixedLengthStreamingMode(request.length);
            OutputStream out = connection.getOutputStream();
            out.write(request);
            out.close();

            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                InputStream in = connection.getInputStream();
                try {
                    // An empty Body makes parseResponse return null, so bodyIn can be null after a
                    // successful call.
                    envelope.bodyIn = parseResponse(in);
                } finally {
                    in.close();
                }
                return;
            }
            // A SOAP 1.1 Fault comes with status 500; its body says why.
            InputStream error = connection.getErrorStream();
            // The error body is parsed only so that a Fault in it throws IOException with
            // faultcode and faultstring, replacing the generic HTTP error; malformed XML there is
            // ignored.
            if (error != null) {
                try {
                    parseResponse(error);
                } catch (XmlPullParserException ignored) {
                } finally {
                    error.close();
                }
            }
            // Reached for a non-200 status whose body holds no Fault, for example a 404, or a 500
            // with no error stream.
            throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + " from " + url);
        } catch (XmlPullParserException e) {
            // Only parse errors from the 200 path reach here, because the error-stream parse
            // catches its own.
            throw new IOException("Malformed SOAP response from " + url + ": " + e.getMessage(), e);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * A message named Play with namespace ns becomes <n0:Play xmlns:n0="ns"> with its properties
     * and a closing tag inside soapenv:Body; a null body leaves the Body empty.
     */
    private static byte[] buildRequest(SoapMessage body) throws IOException {
        StringBuilder xml = new StringBuilder(512);
        xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        xml.append("<soapenv:Envelope xmlns:soapenv=\"").append(SoapEnvelope.ENV)
           .append("\" xmlns:xsi=\"").append(SoapEnvelope.XSI)
           .append("\" xmlns:xsd=\"").append(SoapEnvelope.XSD).append("\">");
        xml.append("<soapenv:Body>");
        if (body != null) {
            xml.append("<n0:").append(body.name);
            if (body.namespace != null) {
                xml.append(" xmlns:n0=\"").append(escape(body.namespace)).append('"');
            }
            xml.append('>');
            appendProperties(xml, body);
            xml.append("</n0:").append(body.name).append('>');
        }
        xml.append("</soapenv:Body></soapenv:Envelope>");
        return xml.toString().getBytes("UTF-8");
    }

    private static void appendProperties(StringBuilder xml, SoapMessage message) {
        for (int i = 0; i < message.getPropertyCount(); i++) {
            Property property = (Property) message.items.elementAt(i);
            String name = property.getName();
            Object value = property.getValue();
            xml.append('<').append(name);
            // A null value becomes a self-closing element marked xsi:nil, which readValue turns
            // back into null.
            if (value == null) {
                xml.append(" xsi:nil=\"true\"/>");
                continue;
            }
            // A nested SoapMessage recurses and is written as child elements, without an xsi:type.
            if (value instanceof SoapMessage) {
                xml.append('>');
                appendProperties(xml, (SoapMessage) value);
            } else {
                String type = "string";
                // Wrapper types map to the matching XML Schema type, and anything else is sent as
                // xsd:string via toString; for example a Long 50 is written as xsi:type="xsd:long"
                // with content 50.
                if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
                    type = "int";
                } else if (value instanceof Long) {
                    type = "long";
                } else if (value instanceof Boolean) {
                    type = "boolean";
                } else if (value instanceof Double) {
                    type = "double";
                } else if (value instanceof Float) {
                    type = "float";
                }
                xml.append(" xsi:type=\"xsd:").append(type).append("\">");
                xml.append(escape(value.toString()));
            }
            xml.append("</").append(name).append('>');
        }
    }

    /**
     * Replaces the five XML special characters with entities, so a value such as a&b is written as
     * a&amp;b and the markup stays well-formed.
     */
    private static String escape(String text) {
        StringBuilder out = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            switch (ch) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(ch);
            }
        }
        return out.toString();
    }

    /**
     * Returns the first element inside soapenv:Body as a SoapMessage. A Fault throws IOException
     * with its faultcode and faultstring.
     */
    private static SoapMessage parseResponse(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        // With namespace processing on, getNamespace can be compared with SoapEnvelope.ENV
        // whatever prefix the reply uses.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(in, null);

        // require throws XmlPullParserException unless the first tag is the SOAP Envelope.
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, SoapEnvelope.ENV, "Envelope");
        // Skip an optional Header up to the Body
        while (true) {
            // An END_TAG here means the Envelope closed without a Body.
            if (parser.nextTag() != XmlPullParser.START_TAG) {
                throw new XmlPullParserException("No SOAP Body", parser, null);
            }
            if (SoapEnvelope.ENV.equals(parser.getNamespace()) && "Body".equals(parser.getName())) {
                break;
            }
            skip(parser);
        }
        // After the Body start tag, a START_TAG is the result element and an END_TAG means the
        // Body is empty.
        if (parser.nextTag() != XmlPullParser.START_TAG) {
            // Empty Body
            return null;
        }
        if (SoapEnvelope.ENV.equals(parser.getNamespace()) && "Fault".equals(parser.getName())) {
            // The Fault is read like any element, so faultcode and faultstring are looked up by
            // local name; a missing one prints as null.
            SoapMessage fault = readElement(parser);
            throw new IOException("SOAP Fault: " + fault.getProperty("faultcode") + ": "
                    + fault.getProperty("faultstring"));
        }
        return readElement(parser);
    }

    /** Reads the element at the current START_TAG with its children. */
    private static SoapMessage readElement(XmlPullParser parser) throws XmlPullParserException, IOException {
        SoapMessage message = new SoapMessage(parser.getNamespace(), parser.getName());
        readContent(parser, message);
        return message;
    }

    /**
     * A child element with element children becomes a SoapMessage, one marked xsi:nil becomes null,
     * any other its text.
     */
    private static Object readValue(XmlPullParser parser) throws XmlPullParserException, IOException {
        // The nil attribute must be read before readContent moves the parser off this start tag.
        boolean nil = "true".equals(parser.getAttributeValue(SoapEnvelope.XSI, "nil"));
        SoapMessage complex = new SoapMessage(parser.getNamespace(), parser.getName());
        String text = readContent(parser, complex);
        if (nil) {
            return null;
        }
        // An element with both children and text keeps only its children; for example
        // <a>x<b>y</b></a> gives a SoapMessage holding b=y.
        return complex.getPropertyCount() > 0 ? complex : text;
    }

    /** Adds the child elements up to the matching END_TAG to target and returns the text. */
    private static String readContent(XmlPullParser parser, SoapMessage target)
            throws XmlPullParserException, IOException {
        StringBuilder text = new StringBuilder();
        int event;
        // Stops at this element's own END_TAG, because each child's END_TAG is consumed inside the
        // recursive readValue.
        while ((event = parser.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.TEXT || event == XmlPullParser.CDSECT
                    || event == XmlPullParser.ENTITY_REF) {
                // Text, CDATA and entity pieces are joined, so text split across several events is
                // read as one string.
                text.append(parser.getText());
            } else if (event == XmlPullParser.START_TAG) {
                String childName = parser.getName();
                target.put(childName, readValue(parser));
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unexpected end of document", parser, null);
            }
        }
        return text.toString();
    }

    /**
     * Called on a START_TAG and counts depth so it returns right after the matching END_TAG; for
     * <Header><a/></Header> depth goes 1, 2, 1, 0.
     */
    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unexpected end of document", parser, null);
            }
        }
    }
}
