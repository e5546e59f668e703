package com.drataza.cinexplayer.matroska;

import com.drataza.cinexplayer.matroska.ebml.EBMLException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Reads the track list of a Matroska (.mkv) file: the EBML header, then in the Segment the
 * Tracks element and its TrackEntry elements, skipping everything else. Reading stops at the
 * first Cluster (the media data), which follows the Tracks in Matroska files.
 */
public class MatroskaParser {

	private static final long ID_EBML = 0x1A45DFA3L;
	private static final long ID_DOCTYPE = 0x4282L;
	private static final long ID_SEGMENT = 0x18538067L;
	private static final long ID_TRACKS = 0x1654AE6BL;
	private static final long ID_TRACK_ENTRY = 0xAEL;
	private static final long ID_TRACK_TYPE = 0x83L;
	private static final long ID_CODEC_ID = 0x86L;
	private static final long ID_CLUSTER = 0x1F43B675L;

	private static final int TRACK_TYPE_AUDIO = 2;
	/** Size value of an element whose size is not given (all value bits set). */
	private static final long UNKNOWN_SIZE = -1;
	/** Longest header or track field read into memory. */
	private static final long MAX_READ = 1024 * 1024;

	private final InputStream in;
	private long position = 0;
	private boolean audioDts = false;

	/**
	 * Reads the file's tracks from in (not closed here).
	 * @throws IOException if reading fails or the stream ends early
	 * @throws EBMLException if the data is not a Matroska file
	 */
	public MatroskaParser(InputStream in) throws IOException, EBMLException {
		this.in = in;
		parse();
	}

	/** True if one of the audio tracks is DTS (codec id A_DTS, A_DTS/EXPRESS, A_DTS/LOSSLESS). */
	public boolean audioDtsDetected() {
		return audioDts;
	}

	private void parse() throws IOException, EBMLException {
		if (readId() != ID_EBML)
			throw new EBMLException("Not an EBML file");
		long headerSize = readSize();
		if (headerSize == UNKNOWN_SIZE || headerSize > MAX_READ)
			throw new EBMLException("Invalid EBML header size");
		long headerEnd = position + headerSize;
		String docType = null;
		while (position < headerEnd) {
			long id = readId();
			long size = readSize();
			if (size == UNKNOWN_SIZE || position + size > headerEnd)
				throw new EBMLException("Invalid EBML header element");
			if (id == ID_DOCTYPE)
				docType = readString(size);
			else
				skip(size);
		}
		if (docType != null && !docType.equals("matroska") && !docType.equals("webm"))
			throw new EBMLException("Not a Matroska file: " + docType);

		// Top level: find the Segment
		while (true) {
			long id;
			try {
				id = readId();
			} catch (EOFException e) {
				return;
			}
			long size = readSize();
			if (id == ID_SEGMENT) {
				parseSegment(size == UNKNOWN_SIZE ? Long.MAX_VALUE : position + size);
				return;
			}
			if (size == UNKNOWN_SIZE)
				throw new EBMLException("Unknown size of a top level element");
			skip(size);
		}
	}

	private void parseSegment(long end) throws IOException, EBMLException {
		while (position < end) {
			long id;
			try {
				id = readId();
			} catch (EOFException e) {
				return;
			}
			long size = readSize();
			if (id == ID_TRACKS) {
				if (size == UNKNOWN_SIZE)
					throw new EBMLException("Unknown size of Tracks");
				parseTracks(position + size);
				return;
			}
			if (id == ID_CLUSTER || size == UNKNOWN_SIZE) {
				// Media data before any track list: no tracks to read
				return;
			}
			skip(size);
		}
	}

	private void parseTracks(long end) throws IOException, EBMLException {
		while (position < end) {
			long id = readId();
			long size = readSize();
			if (size == UNKNOWN_SIZE || position + size > end)
				throw new EBMLException("Invalid element in Tracks");
			if (id == ID_TRACK_ENTRY)
				parseTrackEntry(position + size);
			else
				skip(size);
		}
	}

	private void parseTrackEntry(long end) throws IOException, EBMLException {
		long type = 0;
		String codecId = null;
		while (position < end) {
			long id = readId();
			long size = readSize();
			if (size == UNKNOWN_SIZE || position + size > end)
				throw new EBMLException("Invalid element in TrackEntry");
			if (id == ID_TRACK_TYPE)
				type = readUnsigned(size);
			else if (id == ID_CODEC_ID)
				codecId = readString(size);
			else
				skip(size);
		}
		if (type == TRACK_TYPE_AUDIO && codecId != null && codecId.startsWith("A_DTS"))
			audioDts = true;
	}

	/** An element id: 1 to 4 bytes, the length marker bits kept. */
	private long readId() throws IOException, EBMLException {
		int first = readByte();
		int length = vintLength(first);
		if (length > 4)
			throw new EBMLException("Invalid element id at " + (position - 1));
		long id = first;
		for (int i = 1; i < length; i++)
			id = (id << 8) | readByte();
		return id;
	}

	/** An element size: 1 to 8 bytes, the length marker removed; UNKNOWN_SIZE if all ones. */
	private long readSize() throws IOException, EBMLException {
		int first = readByte();
		int length = vintLength(first);
		if (length > 8)
			throw new EBMLException("Invalid element size at " + (position - 1));
		long value = first & (0xFF >> length);
		boolean allOnes = value == (0xFF >> length);
		for (int i = 1; i < length; i++) {
			int b = readByte();
			allOnes &= b == 0xFF;
			value = (value << 8) | b;
		}
		return allOnes ? UNKNOWN_SIZE : value;
	}

	/** Number of bytes of a variable length integer, from its first byte (9: invalid). */
	private static int vintLength(int first) {
		for (int length = 1; length <= 8; length++) {
			if ((first & (0x80 >> (length - 1))) != 0)
				return length;
		}
		return 9;
	}

	private long readUnsigned(long size) throws IOException, EBMLException {
		if (size > 8)
			throw new EBMLException("Integer too long");
		long value = 0;
		for (long i = 0; i < size; i++)
			value = (value << 8) | readByte();
		return value;
	}

	private String readString(long size) throws IOException, EBMLException {
		if (size > MAX_READ)
			throw new EBMLException("String too long");
		byte[] bytes = new byte[(int) size];
		int read = 0;
		while (read < bytes.length) {
			int n = in.read(bytes, read, bytes.length - read);
			if (n < 0)
				throw new EOFException();
			read += n;
		}
		position += size;
		int length = 0;
		// Strings may be padded with zero bytes
		while (length < bytes.length && bytes[length] != 0)
			length++;
		return new String(bytes, 0, length, Charset.forName("UTF-8"));
	}

	private int readByte() throws IOException {
		int b = in.read();
		if (b < 0)
			throw new EOFException();
		position++;
		return b;
	}

	private void skip(long count) throws IOException {
		long left = count;
		while (left > 0) {
			long skipped = in.skip(left);
			if (skipped <= 0) {
				// skip() may refuse; read a byte to tell a pause from the end
				readByte();
				position--;
				skipped = 1;
			}
			left -= skipped;
		}
		position += count;
	}
}
