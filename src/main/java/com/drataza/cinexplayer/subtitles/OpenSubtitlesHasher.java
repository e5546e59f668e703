package com.drataza.cinexplayer.subtitles;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The movie hash by which OpenSubtitles finds subtitles for a video file: the file size plus
 * the sum of the 64-bit little-endian words of the first and the last 64 KiB of the file,
 * overflowing freely, as 16 lower-case hex digits. A part shorter than 64 KiB counts only its
 * whole words.
 */
public class OpenSubtitlesHasher {

	private static final int CHUNK_SIZE = 64 * 1024;

	private OpenSubtitlesHasher() {
	}

	/**
	 * @throws IllegalArgumentException if file is not a readable file
	 */
	public static String computeHash(File file) throws IOException {
		if (file == null || !file.isFile())
			throw new IllegalArgumentException("Not a file: " + file);
		RandomAccessFile in = new RandomAccessFile(file, "r");
		try {
			long size = in.length();
			long hash = size;
			hash += sumOfWords(in, 0, (int) Math.min(CHUNK_SIZE, size));
			long tailStart = Math.max(0, size - CHUNK_SIZE);
			hash += sumOfWords(in, tailStart, (int) Math.min(CHUNK_SIZE, size));
			return String.format("%016x", hash);
		} finally {
			in.close();
		}
	}

	private static long sumOfWords(RandomAccessFile in, long offset, int length) throws IOException {
		byte[] chunk = new byte[length];
		in.seek(offset);
		in.readFully(chunk);
		long sum = 0;
		for (int i = 0; i + 8 <= length; i += 8) {
			long word = 0;
			for (int b = 7; b >= 0; b--)
				word = (word << 8) | (chunk[i + b] & 0xFF);
			sum += word;
		}
		return sum;
	}
}
