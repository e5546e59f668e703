/*
 * Builds header-only test media with no samples or frames: an MP4 whose moov gives a millisecond
 * duration, a video track with its picture size and an audio track with the chosen sample entry,
 * and an AVI whose main header gives frame count and size. Every MP4 box comes from box, so write
 * assembles the tree bottom-up from handler and sampleDescription.
 */
package com.drataza.lvmediaplayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes small MP4 files: the boxes that name their duration, picture size and audio codec, no
 * samples; and AVI files: the header that names their duration and picture size, no frames.
 */
public final class Mp4Files {

	private Mp4Files() {
	}

	public static File write(File file, int durationMs, int width, int height, String audioCodec) throws IOException {
		// In tkhd version 0, width and height sit at offsets 76 and 80 as 16.16 fixed point, so a
		// width of 1280 is stored as 1280 << 16 = 83886080.
		byte[] video = box("trak",
				box("tkhd", ByteBuffer.allocate(84).putInt(76, width << 16).putInt(80, height << 16).array()),
				box("mdia", handler("vide"), box("minf", box("stbl", sampleDescription("avc1", 78)))));
		byte[] audio = box("trak", box("tkhd", new byte[84]),
				box("mdia", handler("soun"), box("minf", box("stbl", sampleDescription(audioCodec, 28)))));
		// Timescale 1000 at offset 12 makes the duration at offset 16 a count of milliseconds.
		byte[] movieHeader = box("mvhd", ByteBuffer.allocate(100).putInt(12, 1000).putInt(16, durationMs).array());
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(box("ftyp", "isom".getBytes("US-ASCII"), new byte[4]));
			out.write(box("moov", movieHeader, video, audio));
		} finally {
			out.close();
		}
		return file;
	}

	public static File writeAvi(File file, int durationMs, int width, int height) throws IOException {
		// RIFF "AVI " > LIST "hdrl" > avih: microseconds a frame (25 a second), frames, width, height
		ByteBuffer header = ByteBuffer.allocate(72).order(ByteOrder.LITTLE_ENDIAN);
		// RIFF size 64 is the 72 bytes less its 8-byte header, LIST size 52 counts from offset 20
		// to the end, and avih size 40 covers offsets 32 to 71.
		header.put("RIFF".getBytes("US-ASCII")).putInt(64).put("AVI LIST".getBytes("US-ASCII")).putInt(52)
				.put("hdrlavih".getBytes("US-ASCII")).putInt(40).putInt(40000);
		// Integer division by 40 ms: 10000 ms gives 250 frames, 1030 ms gives 25 and loses 30 ms.
		header.putInt(48, durationMs / 40).putInt(64, width).putInt(68, height);
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(header.array());
		} finally {
			out.close();
		}
		return file;
	}

	private static byte[] handler(String type) throws IOException {
		ByteBuffer hdlr = ByteBuffer.allocate(25);
		// The handler type follows 4 bytes of version and flags and 4 of pre_defined; the reserved
		// bytes and empty name stay zero.
		hdlr.position(8);
		hdlr.put(type.getBytes("US-ASCII"));
		return box("hdlr", hdlr.array());
	}

	private static byte[] sampleDescription(String codec, int entrySize) throws IOException {
		// Entry count 1 at offset 4, then one all-zero entry box named by the codec; 78 and 28 are
		// visual and audio sample entry body sizes.
		return box("stsd", ByteBuffer.allocate(8).putInt(4, 1).array(), box(codec, new byte[entrySize]));
	}

	private static byte[] box(String type, byte[]... payloads) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (byte[] payload : payloads) {
			body.write(payload);
		}
		// The size counts the 8-byte header, so ftyp with two 4-byte payloads is 16 bytes.
		return ByteBuffer.allocate(8 + body.size()).putInt(8 + body.size()).put(type.getBytes("US-ASCII"))
				.put(body.toByteArray()).array();
	}
}
