package com.drataza.cinexplayer.subtitles;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A text subtitle file read into a Track. The format is found from the content: SubRip (.srt),
 * WebVTT (.vtt), SubStation Alpha (.ssa, .ass), SAMI (.smi), MicroDVD (.sub, .txt), SubViewer 2
 * (.sub) and MPL2 (.txt). The file is decoded with the given Java charset; without one, a byte
 * order mark decides, else UTF-8 when the file is valid UTF-8, else Windows-1252.
 */
public class SubtitleFile {

	/** Longer files are not text subtitles. */
	private static final int MAX_FILE_SIZE = 10 * 1024 * 1024;
	/** How much of the file getSample reads. */
	private static final int SAMPLE_BYTES = 8 * 1024;
	private static final int SAMPLE_LENGTH = 120;
	/** Frame rate of a MicroDVD file that doesn't give its own. */
	private static final double DEFAULT_FPS = 23.976;
	/** Display time of a cue whose end the file leaves open. */
	private static final long DEFAULT_DURATION = 3000;

	private static final Pattern SRT_TIMING = Pattern.compile(
			"^\\s*(?:(\\d{1,4}):)?(\\d{1,2}):(\\d{1,2})[,.](\\d{1,3})\\s*-->\\s*(?:(\\d{1,4}):)?(\\d{1,2}):(\\d{1,2})[,.](\\d{1,3})");
	private static final Pattern SUBVIEWER_TIMING = Pattern.compile(
			"^\\s*(\\d{1,4}):(\\d{1,2}):(\\d{1,2})\\.(\\d{1,3})\\s*,\\s*(\\d{1,4}):(\\d{1,2}):(\\d{1,2})\\.(\\d{1,3})\\s*$");
	private static final Pattern MICRODVD_LINE = Pattern.compile("^\\s*\\{(\\d{1,9})\\}\\{(\\d{0,9})\\}(.*)$");
	private static final Pattern MPL2_LINE = Pattern.compile("^\\s*\\[(\\d{1,9})\\]\\[(\\d{0,9})\\](.*)$");
	private static final Pattern ASS_TIME = Pattern.compile("^\\s*(\\d{1,4}):(\\d{1,2}):(\\d{1,2})[.:](\\d{1,3})\\s*$");
	private static final Pattern SAMI_SYNC = Pattern.compile("<sync\\s+start\\s*=\\s*\"?(\\d{1,12})\"?[^>]*>",
			Pattern.CASE_INSENSITIVE);
	private static final Pattern HTML_BREAK = Pattern.compile("<br\\s*/?>", Pattern.CASE_INSENSITIVE);
	private static final Pattern SAMI_KEPT_TAGS = Pattern.compile("</?(?:i|b|u|font)(?:\\s[^>]*)?>",
			Pattern.CASE_INSENSITIVE);
	private static final Pattern ANY_TAG = Pattern.compile("<[^>]*>");

	private final String encoding;
	private Track track;

	/**
	 * @param encoding the Java charset name to read the file in, or null to find it out
	 */
	public SubtitleFile(String encoding) {
		super();
		this.encoding = encoding;
	}

	public Track getTrack() {
		return track;
	}

	/**
	 * Reads the subtitle file at path into the track.
	 * @throws IOException if the file can't be read, its charset is not supported, or no cue
	 * of a known format is found in it
	 */
	public void parseFile(String path) throws IOException {
		File file = new File(path);
		if (file.length() > MAX_FILE_SIZE)
			throw new IOException("Too large for a subtitle file: " + path);
		String text = decode(readBytes(file, MAX_FILE_SIZE), encoding);
		List<Subtitle> cues = parse(text);
		if (cues.isEmpty())
			throw new IOException("No subtitles found in " + path);
		track = toTrack(cues);
	}

	/**
	 * The first lines of subtitle text of the file at path decoded with encodingCode, for the
	 * user to see which charset reads the file right. A line with non-ASCII letters is preferred,
	 * as that is where charsets differ. A charset that this device doesn't have gives "".
	 * @throws IOException if the file can't be read
	 */
	public static String getSample(String path, String encodingCode) throws IOException {
		byte[] head = readBytes(new File(path), SAMPLE_BYTES);
		Charset charset = charsetFor(encodingCode);
		if (charset == null)
			return "";
		String text = decodeWith(head, charset);
		List<String> lines = new ArrayList<String>();
		for (Subtitle cue : parse(text))
			lines.add(cue.getText());
		if (lines.isEmpty()) {
			// Not a format we know: show the first lines that aren't numbers or times
			for (String line : text.split("\r\n|\r|\n")) {
				String trimmed = line.trim();
				if (trimmed.length() > 0 && !trimmed.matches("[\\d\\s:,.\\->{}\\[\\]]*"))
					lines.add(trimmed);
			}
		}
		String sample = null;
		for (String line : lines) {
			if (hasNonAscii(line)) {
				sample = line;
				break;
			}
		}
		if (sample == null)
			sample = lines.isEmpty() ? "" : lines.get(0);
		sample = ANY_TAG.matcher(sample).replaceAll("").replace('\n', ' ').trim();
		if (sample.length() > SAMPLE_LENGTH)
			sample = sample.substring(0, SAMPLE_LENGTH);
		return sample;
	}

	private static boolean hasNonAscii(String s) {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c > 127 && c != '\uFFFD')
				return true;
		}
		return false;
	}

	private static byte[] readBytes(File file, int max) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			int size = (int) Math.min(max, file.length());
			byte[] buffer = new byte[size];
			int read = 0;
			while (read < size) {
				int n = in.read(buffer, read, size - read);
				if (n < 0)
					break;
				read += n;
			}
			if (read < size) {
				byte[] shorter = new byte[read];
				System.arraycopy(buffer, 0, shorter, 0, read);
				return shorter;
			}
			return buffer;
		} finally {
			in.close();
		}
	}

	private static Charset charsetFor(String name) {
		try {
			return Charset.forName(name);
		} catch (IllegalArgumentException e) {
			// Illegal or unsupported charset name
			return null;
		}
	}

	/**
	 * Decodes with the named charset, or for a null name with the one the bytes show.
	 */
	private static String decode(byte[] bytes, String encoding) throws IOException {
		Charset charset;
		if (encoding != null) {
			charset = charsetFor(encoding);
			if (charset == null)
				throw new IOException("Unsupported encoding: " + encoding);
		} else {
			charset = detectCharset(bytes);
		}
		return decodeWith(bytes, charset);
	}

	private static Charset detectCharset(byte[] b) {
		if (b.length >= 3 && (b[0] & 0xFF) == 0xEF && (b[1] & 0xFF) == 0xBB && (b[2] & 0xFF) == 0xBF)
			return Charset.forName("UTF-8");
		if (b.length >= 2 && (((b[0] & 0xFF) == 0xFE && (b[1] & 0xFF) == 0xFF)
				|| ((b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xFE)))
			return Charset.forName("UTF-16");
		CharsetDecoder utf8 = Charset.forName("UTF-8").newDecoder()
				.onMalformedInput(CodingErrorAction.REPORT)
				.onUnmappableCharacter(CodingErrorAction.REPORT);
		try {
			utf8.decode(ByteBuffer.wrap(b));
			return Charset.forName("UTF-8");
		} catch (CharacterCodingException e) {
			Charset cp1252 = charsetFor("windows-1252");
			return cp1252 != null ? cp1252 : Charset.forName("ISO-8859-1");
		}
	}

	private static String decodeWith(byte[] bytes, Charset charset) {
		CharsetDecoder decoder = charset.newDecoder()
				.onMalformedInput(CodingErrorAction.REPLACE)
				.onUnmappableCharacter(CodingErrorAction.REPLACE);
		String text;
		try {
			CharBuffer chars = decoder.decode(ByteBuffer.wrap(bytes));
			text = chars.toString();
		} catch (CharacterCodingException e) {
			// Not thrown with REPLACE
			text = new String(bytes, charset);
		}
		if (text.length() > 0 && text.charAt(0) == '\uFEFF')
			text = text.substring(1);
		return text;
	}

	/** The cues of text, in the format its content shows; none for an unknown format. */
	private static List<Subtitle> parse(String text) {
		String[] lines = text.split("\r\n|\r|\n", -1);
		String lower = text.toLowerCase(Locale.US);
		if (lower.contains("<sami"))
			return parseSami(text);
		if (lower.contains("[events]") || lower.contains("\ndialogue:") || lower.startsWith("dialogue:"))
			return parseSsa(lines);
		for (String line : lines) {
			if (SRT_TIMING.matcher(line).find())
				return parseSrt(lines);
			if (MICRODVD_LINE.matcher(line).matches())
				return parseMicroDvd(lines);
			if (MPL2_LINE.matcher(line).matches())
				return parseMpl2(lines);
			if (SUBVIEWER_TIMING.matcher(line).matches())
				return parseSubViewer(lines);
		}
		return new ArrayList<Subtitle>();
	}

	/** Milliseconds of h:m:s and a decimal fraction of a second ("5" is 500 ms, "05" 50 ms). */
	private static long toMillis(String hours, String minutes, String seconds, String fraction) {
		long ms = 0;
		if (hours != null)
			ms += Long.parseLong(hours) * 3600000L;
		ms += Long.parseLong(minutes) * 60000L;
		ms += Long.parseLong(seconds) * 1000L;
		if (fraction != null && fraction.length() > 0) {
			String f = (fraction + "000").substring(0, 3);
			ms += Long.parseLong(f);
		}
		return ms;
	}

	/** SubRip and WebVTT: a timing line, then text lines up to an empty line. */
	private static List<Subtitle> parseSrt(String[] lines) {
		List<Subtitle> cues = new ArrayList<Subtitle>();
		int i = 0;
		while (i < lines.length) {
			Matcher m = SRT_TIMING.matcher(lines[i]);
			i++;
			if (!m.find())
				continue;
			long start = toMillis(m.group(1), m.group(2), m.group(3), m.group(4));
			long end = toMillis(m.group(5), m.group(6), m.group(7), m.group(8));
			StringBuilder text = new StringBuilder();
			while (i < lines.length && lines[i].trim().length() > 0
					&& !SRT_TIMING.matcher(lines[i]).find()) {
				if (text.length() > 0)
					text.append('\n');
				text.append(lines[i].trim());
				i++;
			}
			addCue(cues, start, end, text.toString());
		}
		return cues;
	}

	/** SubViewer 2: "h:mm:ss.cc,h:mm:ss.cc", then one text line with [br] line breaks. */
	private static List<Subtitle> parseSubViewer(String[] lines) {
		List<Subtitle> cues = new ArrayList<Subtitle>();
		for (int i = 0; i < lines.length; i++) {
			Matcher m = SUBVIEWER_TIMING.matcher(lines[i]);
			if (!m.matches() || i + 1 >= lines.length)
				continue;
			long start = toMillis(m.group(1), m.group(2), m.group(3), m.group(4));
			long end = toMillis(m.group(5), m.group(6), m.group(7), m.group(8));
			String text = lines[++i].replaceAll("(?i)\\[br\\]", "\n");
			addCue(cues, start, end, text);
		}
		return cues;
	}

	/**
	 * MicroDVD: "{start frame}{end frame}text" with '|' between lines. A first cue of
	 * "{1}{1}fps" (or {0}{0}) gives the frame rate.
	 */
	private static List<Subtitle> parseMicroDvd(String[] lines) {
		List<Subtitle> cues = new ArrayList<Subtitle>();
		double fps = DEFAULT_FPS;
		boolean first = true;
		for (String line : lines) {
			Matcher m = MICRODVD_LINE.matcher(line);
			if (!m.matches())
				continue;
			long startFrame = Long.parseLong(m.group(1));
			String body = m.group(3).trim();
			if (first) {
				first = false;
				if (startFrame <= 1 && body.matches("\\d+(?:\\.\\d+)?")) {
					double declared = Double.parseDouble(body);
					if (declared > 0)
						fps = declared;
					continue;
				}
			}
			long start = Math.round(startFrame * 1000 / fps);
			long end = m.group(2).length() > 0 ? Math.round(Long.parseLong(m.group(2)) * 1000 / fps)
					: start + DEFAULT_DURATION;
			addCue(cues, start, end, microDvdText(body));
		}
		return cues;
	}

	/** MPL2: "[start][end]text" in tenths of a second, '|' between lines, '/' for italics. */
	private static List<Subtitle> parseMpl2(String[] lines) {
		List<Subtitle> cues = new ArrayList<Subtitle>();
		for (String line : lines) {
			Matcher m = MPL2_LINE.matcher(line);
			if (!m.matches())
				continue;
			long start = Long.parseLong(m.group(1)) * 100;
			long end = m.group(2).length() > 0 ? Long.parseLong(m.group(2)) * 100 : start + DEFAULT_DURATION;
			addCue(cues, start, end, slashItalics(m.group(3).trim().split("\\|")));
		}
		return cues;
	}

	/** MicroDVD text: {y:i} makes all lines italic, a leading '/' one line; other codes go. */
	private static String microDvdText(String body) {
		boolean allItalic = body.matches("(?i).*\\{y:[^}]*i[^}]*\\}.*");
		String plain = body.replaceAll("\\{[^}]*\\}", "");
		String text = slashItalics(plain.split("\\|"));
		return allItalic ? "<i>" + text + "</i>" : text;
	}

	private static String slashItalics(String[] parts) {
		StringBuilder text = new StringBuilder();
		for (String part : parts) {
			String line = part.trim();
			if (line.startsWith("/"))
				line = "<i>" + line.substring(1).trim() + "</i>";
			if (text.length() > 0)
				text.append('\n');
			text.append(line);
		}
		return text.toString();
	}

	/**
	 * SubStation Alpha and Advanced SSA: the Dialogue lines of [Events], whose Format line names
	 * the fields (Start, End and the last one, Text).
	 */
	private static List<Subtitle> parseSsa(String[] lines) {
		List<Subtitle> cues = new ArrayList<Subtitle>();
		int startField = 1;
		int endField = 2;
		int fieldCount = 10;
		boolean inEvents = false;
		boolean sectionsSeen = false;
		for (String line : lines) {
			String trimmed = line.trim();
			if (trimmed.startsWith("[")) {
				sectionsSeen = true;
				inEvents = trimmed.equalsIgnoreCase("[events]");
				continue;
			}
			if (sectionsSeen && !inEvents)
				continue;
			int colon = trimmed.indexOf(':');
			if (colon < 0)
				continue;
			String key = trimmed.substring(0, colon).trim();
			String value = trimmed.substring(colon + 1);
			if (key.equalsIgnoreCase("Format")) {
				String[] fields = value.split(",");
				fieldCount = fields.length;
				for (int f = 0; f < fields.length; f++) {
					String name = fields[f].trim();
					if (name.equalsIgnoreCase("Start"))
						startField = f;
					else if (name.equalsIgnoreCase("End"))
						endField = f;
				}
			} else if (key.equalsIgnoreCase("Dialogue")) {
				String[] fields = value.split(",", fieldCount);
				if (fields.length < fieldCount)
					continue;
				Matcher s = ASS_TIME.matcher(fields[startField]);
				Matcher e = ASS_TIME.matcher(fields[endField]);
				if (!s.matches() || !e.matches())
					continue;
				long start = toMillis(s.group(1), s.group(2), s.group(3), s.group(4));
				long end = toMillis(e.group(1), e.group(2), e.group(3), e.group(4));
				addCue(cues, start, end, ssaText(fields[fieldCount - 1]));
			}
		}
		return cues;
	}

	/** SSA text: \N and \n break lines, \h is a space; the italic, bold and underline codes (i1/i0, b1/b0, u1/u0) become tags. */
	private static String ssaText(String raw) {
		String text = raw.replace("\\N", "\n").replace("\\n", "\n").replace("\\h", " ");
		StringBuilder out = new StringBuilder();
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			if (c == '{') {
				int close = text.indexOf('}', i);
				if (close < 0)
					break;
				String block = text.substring(i + 1, close);
				for (String code : block.split("\\\\")) {
					if (code.equals("i1"))
						out.append("<i>");
					else if (code.equals("i0"))
						out.append("</i>");
					else if (code.equals("b1"))
						out.append("<b>");
					else if (code.equals("b0"))
						out.append("</b>");
					else if (code.equals("u1"))
						out.append("<u>");
					else if (code.equals("u0"))
						out.append("</u>");
				}
				i = close + 1;
			} else {
				out.append(c);
				i++;
			}
		}
		return out.toString();
	}

	/**
	 * SAMI: each SYNC starts a cue that lasts to the next SYNC; a SYNC with only &amp;nbsp; just
	 * ends the one before.
	 */
	private static List<Subtitle> parseSami(String text) {
		List<Subtitle> cues = new ArrayList<Subtitle>();
		Matcher m = SAMI_SYNC.matcher(text);
		long syncStart = -1;
		int bodyStart = -1;
		while (true) {
			boolean found = m.find();
			if (bodyStart >= 0) {
				// The text between the previous SYNC and this one (or the end) is its cue
				String body = text.substring(bodyStart, found ? m.start() : text.length());
				int endTag = body.toLowerCase(Locale.US).indexOf("</body");
				if (endTag >= 0)
					body = body.substring(0, endTag);
				long end = found ? Long.parseLong(m.group(1)) : syncStart + DEFAULT_DURATION;
				addCue(cues, syncStart, end, samiText(body));
			}
			if (!found)
				break;
			syncStart = Long.parseLong(m.group(1));
			bodyStart = m.end();
		}
		return cues;
	}

	private static String samiText(String body) {
		String text = body.replaceAll("\\s+", " ");
		text = HTML_BREAK.matcher(text).replaceAll("\n");
		// Keep the tags Html.fromHtml shows, drop <p>, <span> and the rest
		StringBuilder out = new StringBuilder();
		Matcher tag = ANY_TAG.matcher(text);
		int last = 0;
		while (tag.find()) {
			out.append(text, last, tag.start());
			if (SAMI_KEPT_TAGS.matcher(tag.group()).matches())
				out.append(tag.group());
			last = tag.end();
		}
		out.append(text.substring(last));
		String result = out.toString().replace("&nbsp;", " ");
		StringBuilder trimmed = new StringBuilder();
		for (String line : result.split("\n")) {
			if (line.trim().length() == 0)
				continue;
			if (trimmed.length() > 0)
				trimmed.append('\n');
			trimmed.append(line.trim());
		}
		return ANY_TAG.matcher(trimmed.toString()).replaceAll("").trim().length() > 0 ? trimmed.toString() : "";
	}

	private static void addCue(List<Subtitle> cues, long start, long end, String text) {
		String t = text.trim();
		if (t.length() == 0 || start < 0)
			return;
		if (end <= start)
			end = start + DEFAULT_DURATION;
		cues.add(new Subtitle(start, end, t));
	}

	/**
	 * The track of the cues: subs keyed by start, endTimes keyed by end. Cues that share a start
	 * (or an end) are shown together, as one cue with their lines joined.
	 */
	private static Track toTrack(List<Subtitle> cues) {
		Collections.sort(cues, new Comparator<Subtitle>() {
			public int compare(Subtitle a, Subtitle b) {
				return a.getStartTime() < b.getStartTime() ? -1 : (a.getStartTime() == b.getStartTime() ? 0 : 1);
			}
		});
		Track track = new Track();
		for (Subtitle cue : cues) {
			long start = cue.getStartTime();
			long end = start + cue.getDelay();
			Subtitle sameStart = track.getSubs().get(start);
			if (sameStart != null) {
				long oldEnd = start + sameStart.getDelay();
				Subtitle merged = new Subtitle(start, Math.max(oldEnd, end), sameStart.getText() + "\n" + cue.getText());
				Subtitle oldEndSub = track.getEndTimes().get(oldEnd);
				String suffix = "\n" + sameStart.getText();
				if (oldEndSub == sameStart)
					track.getEndTimes().remove(oldEnd);
				else if (end <= oldEnd && oldEndSub != null && oldEndSub.getText().endsWith(suffix))
					track.getEndTimes().put(oldEnd, new Subtitle(oldEndSub.getStartTime(), oldEnd,
							oldEndSub.getText().substring(0, oldEndSub.getText().length() - suffix.length())));
				track.getSubs().put(start, merged);
				putEnd(track, merged);
			} else {
				track.getSubs().put(start, cue);
				putEnd(track, cue);
			}
		}
		return track;
	}

	private static void putEnd(Track track, Subtitle cue) {
		long end = cue.getStartTime() + cue.getDelay();
		Subtitle sameEnd = track.getEndTimes().get(end);
		if (sameEnd != null && sameEnd != cue) {
			// Both are on screen until end; from the later start on they show together
			long start = Math.max(sameEnd.getStartTime(), cue.getStartTime());
			cue = new Subtitle(start, end, sameEnd.getText() + "\n" + cue.getText());
		}
		track.getEndTimes().put(end, cue);
	}
}
