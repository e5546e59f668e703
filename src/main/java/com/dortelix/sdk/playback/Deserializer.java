/*
 * Parses by recursive descent over a pull parser: deserialize positions on the root dict, stepping
 * over a plist wrapper. readValue then consumes one element, calling itself for each dict value
 * and array item. Each call leaves the parser on that element's END_TAG, so the caller's next
 * nextTag() reaches the next sibling or the container's end. An unexpected element, a missing
 * value, or a bad number or date raises XmlPullParserException.
 */
package com.dortelix.sdk.playback;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads an Apple XML property list whose root is a dict. dict becomes HashMap, array ArrayList,
 * string String, integer Integer (Long when too big), real Double, true/false Boolean, date
 * java.util.Date and data byte[].
 */
public final class Deserializer {

    private Deserializer() {
    }

    public static java.util.Map<String, Object> deserialize(String xml) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        // nextTag skips whitespace to the first element; content after the root dict is never
        // read.
        parser.nextTag();
        if ("plist".equals(parser.getName())) {
            parser.nextTag();
        }
        if (!"dict".equals(parser.getName())) {
            throw new XmlPullParserException("Root of the property list is not a dict", parser, null);
        }
        @SuppressWarnings("unchecked")
        java.util.Map<String, Object> root = (java.util.Map<String, Object>) readValue(parser);
        return root;
    }

    /** Reads the value at the current START_TAG, ending on its END_TAG. */
    private static Object readValue(XmlPullParser parser) throws XmlPullParserException, IOException {
        String tag = parser.getName();
        switch (tag) {
            case "dict": {
                HashMap<String, Object> dict = new HashMap<>();
                // The loop ends when nextTag returns the dict's own END_TAG; each pass reads a
                // key, then its value.
                while (parser.nextTag() == XmlPullParser.START_TAG) {
                    if (!"key".equals(parser.getName())) {
                        throw new XmlPullParserException("Expected key in dict", parser, null);
                    }
                    // nextText leaves the parser on the key's END_TAG, so the following nextTag
                    // lands on the value's start.
                    String key = parser.nextText();
                    if (parser.nextTag() != XmlPullParser.START_TAG) {
                        throw new XmlPullParserException("Missing value for key " + key, parser, null);
                    }
                    // A repeated key keeps only its last value.
                    dict.put(key, readValue(parser));
                }
                return dict;
            }
            case "array": {
                ArrayList<Object> array = new ArrayList<>();
                while (parser.nextTag() == XmlPullParser.START_TAG) {
                    array.add(readValue(parser));
                }
                return array;
            }
            case "string":
                return parser.nextText();
            case "integer": {
                String text = parser.nextText().trim();
                try {
                    // Parsed as long first: "42" becomes an Integer, and "3000000000", above
                    // 2147483647, a Long; text beyond the long range throws.
                    long value = Long.parseLong(text);
                    if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE) {
                        return Integer.valueOf((int) value);
                    }
                    return Long.valueOf(value);
                } catch (NumberFormatException e) {
                    throw new XmlPullParserException("Bad integer " + text, parser, e);
                }
            }
            case "real": {
                String text = parser.nextText().trim();
                try {
                    return Double.valueOf(text);
                } catch (NumberFormatException e) {
                    throw new XmlPullParserException("Bad real " + text, parser, e);
                }
            }
            case "true":
            case "false":
                // Empty elements: move on to their END_TAG
                parser.nextTag();
                return Boolean.valueOf("true".equals(tag));
            case "date": {
                String text = parser.nextText().trim();
                // Only UTC times written with a trailing Z and no fractional seconds are accepted;
                // a new formatter is made per value.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                try {
                    return format.parse(text);
                } catch (ParseException e) {
                    throw new XmlPullParserException("Bad date " + text, parser, e);
                }
            }
            case "data": {
                // All whitespace, including line breaks inside the data, is removed before
                // Scanner.decode turns the text into bytes.
                String text = parser.nextText().replaceAll("\\s", "");
                return Scanner.decode(text);
            }
            default:
                throw new XmlPullParserException("Unknown property list element " + tag, parser, null);
        }
    }
}
