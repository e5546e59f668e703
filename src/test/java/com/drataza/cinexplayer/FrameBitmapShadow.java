package com.drataza.cinexplayer;

import android.graphics.Bitmap;

import java.nio.Buffer;
import java.nio.ShortBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLegacyBitmap;

/**
 * The phone's graphics for the engine's video frames: a phone copies RGB_565 pixels (2 bytes each,
 * little-endian in memory) into a bitmap and draws it, which Robolectric's legacy bitmaps don't.
 * The other pixel formats go on to Robolectric. Registered for every test in robolectric.properties.
 */
@Implements(Bitmap.class)
public class FrameBitmapShadow extends ShadowLegacyBitmap {
	@RealObject
	private Bitmap bitmap;

	@Override
	@Implementation
	protected void copyPixelsFromBuffer(Buffer source) {
		if (bitmap.getConfig() != Bitmap.Config.RGB_565 || !(source instanceof ShortBuffer)) {
			super.copyPixelsFromBuffer(source);
			return;
		}
		ShortBuffer frame = (ShortBuffer) source;
		int[] colors = new int[bitmap.getWidth() * bitmap.getHeight()];
		for (int i = 0; i < colors.length; i++) {
			// The buffer reads its bytes big-endian; the phone's memory holds them little-endian.
			int pixel = Short.reverseBytes(frame.get()) & 0xffff;
			colors[i] = 0xff000000 | (pixel >> 11 & 0x1f) << 19 | (pixel >> 5 & 0x3f) << 10 | (pixel & 0x1f) << 3;
		}
		// Robolectric draws only 4-byte bitmaps onto a canvas: the frame is kept as ARGB_8888.
		reconfigure(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		bitmap.setPixels(colors, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
	}
}
