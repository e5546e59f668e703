package com.drataza.lvmediaplayer;

import android.graphics.Bitmap;

import com.drataza.NativeLibrary;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * Reads the duration, a thumbnail and the stream and DRM information of a media file through the
 * native engine, without playing it. One file is open at a time.
 */
public class LVMediaMetadataRetriever {

	/** The native layer keeps the open file's handle here, 0 while none is open. */
	private int mNativeContext;

	/**
	 * @throws IllegalStateException if the native engine cannot be loaded
	 */
	public LVMediaMetadataRetriever() throws IllegalStateException {
		if (!NativeLibrary.loadLibrary()) {
			throw new IllegalStateException("lib" + NativeLibrary.getLibraryName() + ".so is not loaded");
		}
	}

	/**
	 * Opens a file, closing any file opened before.
	 *
	 * @param path the file's path
	 * @throws IOException if the file cannot be opened
	 */
	public native void open(String path) throws IOException;

	public native void close();

	/**
	 * @return the duration in milliseconds, 0 when unknown
	 */
	public native int getDuration();

	/**
	 * @return an ARGB_8888 picture of the video in the given size, or null if the file has no video
	 */
	public Bitmap getVideoThumbnail(int width, int height) {
		if (_getVideoWidth() <= 0 || _getVideoHeight() <= 0) {
			return null;
		}
		IntBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).asIntBuffer();
		_getFrame(pixels, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.copyPixelsFromBuffer(pixels);
		return bitmap;
	}

	public LVMediaInfos getMediaInfos() {
		String audioCodec = _getAudioCodec();
		LVMediaInfos.StreamType audioType = LVMediaInfos.StreamType.StreamTypeUnknown;
		if ("ac-3".equals(audioCodec)) {
			audioType = LVMediaInfos.StreamType.StreamTypeAudioAC3;
		} else if ("ec-3".equals(audioCodec)) {
			audioType = LVMediaInfos.StreamType.StreamTypeAudioEC3;
		}
		return new LVMediaInfos(audioType);
	}

	/**
	 * @return the DRM information, or null if it could not be read
	 */
	public DRMInfos getDRMInfos() {
		DRMInfos drmInfos = new DRMInfos(false, false, true, false, 0, 0L, 0, 0, false, null, null, null, null, null);
		return _getDRMInfos(drmInfos) ? drmInfos : null;
	}

	private native int _getVideoWidth();
	private native int _getVideoHeight();
	/** @return the sample entry or format tag of the first audio stream, such as "ac-3", or null */
	private native String _getAudioCodec();
	private native void _getFrame(IntBuffer frame, int width, int height);
	private native boolean _getDRMInfos(Object drmInfos);
}
