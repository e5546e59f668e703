/*
 * Builds, once when the class loads, a fixed list of 32 text encodings, each pairing a readable
 * label with a Java charset name. It also builds a map from each name back to its label. The map
 * is filled from the finished list, so both start with the same entries.
 */
package com.drataza.cinexplayer.subtitles;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Encodings {

	/**
	 * Keeps the order in which entries are added below. The map is derived from it only once, so
	 * later changes to the list do not reach the map.
	 */
	public static List<Encoding> ENCODINGS;

	/**
	 * Keyed by each entry's getCode() with getName() as the value. All 32 codes differ, so no
	 * entry overwrites another.
	 */
	public static Map<String, String> ENCODINGS_MAP;

	static {
		ENCODINGS = new ArrayList<Encoding>();
		ENCODINGS.add(new Encoding("ASCII", "ASCII"));
		ENCODINGS.add(new Encoding("GB18030 (Chinese)", "GB18030"));
		// Codes use Java's historical charset names, such as ISO8859_1, Cp1252 and SJIS, which
		// Java's charset lookup accepts as aliases.
		ENCODINGS.add(new Encoding("ISO-8859-1 (Western Europe)", "ISO8859_1"));
		ENCODINGS.add(new Encoding("ISO-8859-2 (Western and Central Europe)", "ISO8859_2"));
		ENCODINGS.add(new Encoding("ISO-8859-3 (Western Europe and South European)", "ISO8859_3"));
		ENCODINGS.add(new Encoding("ISO-8859-4 (Western Europe and Baltic countries)", "ISO8859_4"));
		ENCODINGS.add(new Encoding("ISO-8859-5 (Cyrillic alphabet)", "ISO8859_5"));
		ENCODINGS.add(new Encoding("ISO-8859-6 (Arabic)", "ISO8859_6"));
		ENCODINGS.add(new Encoding("ISO-8859-7 (Greek)", "ISO8859_7"));
		ENCODINGS.add(new Encoding("ISO-8859-8 (Hebrew)", "ISO8859_8"));
		ENCODINGS.add(new Encoding("ISO-8859-9 (Western Europe with amended Turkish character set)", "ISO8859_9"));
		ENCODINGS.add(new Encoding("ISO-8859-10 (Western Europe with rationalised character set for Nordic languages)", "ISO8859_10"));
		ENCODINGS.add(new Encoding("ISO-8859-11 (Thai)", "ISO8859_11"));
		ENCODINGS.add(new Encoding("ISO-8859-13 (Baltic languages plus Polish)", "ISO8859_13"));
		ENCODINGS.add(new Encoding("ISO-8859-14 (Celtic languages)", "ISO8859_14"));
		ENCODINGS.add(new Encoding("ISO-8859-15 (Added the Euro sign and other rationalisations to ISO 8859-1)", "ISO8859_15"));
		ENCODINGS.add(new Encoding("ISO-2022-JP (Japanese)", "ISO2022JP"));
		ENCODINGS.add(new Encoding("KOI8-R (Russian)", "KOI8_R"));
		ENCODINGS.add(new Encoding("Shift JIS (Japanese)", "SJIS"));
		ENCODINGS.add(new Encoding("UTF8 (Unicode)", "UTF8"));
		// When reading, UTF-16 takes the byte order from a byte-order mark and defaults to
		// big-endian without one. The next two entries fix the byte order and expect no mark.
		ENCODINGS.add(new Encoding("UTF16 (Unicode)", "UTF-16"));
		ENCODINGS.add(new Encoding("UTF16BE (Unicode)", "UnicodeBigUnmarked"));
		ENCODINGS.add(new Encoding("UTF16LE (Unicode)", "UnicodeLittleUnmarked"));
		ENCODINGS.add(new Encoding("Windows 31J (Japanese)", "MS932"));
		ENCODINGS.add(new Encoding("Windows CP1250 (Central European languages that use Latin script)", "Cp1250"));
		ENCODINGS.add(new Encoding("Windows CP1251 (Cyrillic alphabets)", "Cp1251"));
		ENCODINGS.add(new Encoding("Windows CP1252 (Western languages)", "Cp1252"));
		ENCODINGS.add(new Encoding("Windows CP1254 (Turkish)", "Cp1254"));
		ENCODINGS.add(new Encoding("Windows CP1255 (Hebrew)", "Cp1255"));
		ENCODINGS.add(new Encoding("Windows CP1256 (Arabic)", "Cp1256"));
		ENCODINGS.add(new Encoding("Windows CP1257 (Baltic languages)", "Cp1257"));
		ENCODINGS.add(new Encoding("Windows CP1258 (Vietnamese)", "Cp1258"));

		ENCODINGS_MAP = new HashMap<String, String>();
		for (Encoding encoding : ENCODINGS) {
			ENCODINGS_MAP.put(encoding.getCode(), encoding.getName());
		}
	}
}
