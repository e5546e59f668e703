package com.drataza.cinexplayer.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads the screenshot PNGs of media files off the UI thread. Decoded bitmaps are kept in one
 * memory cache shared by all loaders, keyed by file path. A bitmap is only set on an ImageView
 * whose tag is still the path it was loaded for, because list rows are reused while a load runs.
 */
public class ImageLoader {

	private static final String TAG = "ImageLoader";

	/** Thumbnails are never decoded smaller than this on their longest side. */
	private static final int MIN_DECODE_SIZE = 256;

	private static final LruCache<String, Bitmap> sMemoryCache =
			new LruCache<String, Bitmap>((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8)) {
				@Override
				protected int sizeOf(String path, Bitmap bitmap) {
					return bitmap.getRowBytes() * bitmap.getHeight();
				}
			};

	private static final ExecutorService sExecutor = Executors.newFixedThreadPool(2);

	/** Longest side a screenshot is decoded to; larger images are subsampled. */
	private final int mMaxDecodeSize;

	public ImageLoader(Context context) {
		// A thumbnail takes at most half the screen
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		mMaxDecodeSize = Math.max(MIN_DECODE_SIZE, Math.max(metrics.widthPixels, metrics.heightPixels) / 2);
	}

	/**
	 * Shows the image at filePath in imageView: at once from the cache, or else once it is
	 * decoded. The caller sets imageView's tag to filePath first.
	 */
	public void displayImage(final String filePath, final Activity activity, final ImageView imageView) {
		if (filePath == null)
			return;
		Bitmap cached = sMemoryCache.get(filePath);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		// Don't show the previous item's picture while this one loads
		imageView.setImageDrawable(null);
		sExecutor.execute(new Runnable() {
			public void run() {
				final Bitmap bitmap = decode(filePath);
				if (bitmap == null)
					return;
				sMemoryCache.put(filePath, bitmap);
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (filePath.equals(imageView.getTag()))
							imageView.setImageBitmap(bitmap);
					}
				});
			}
		});
	}

	/** Drops the cached image of filePath, after the file was rewritten or deleted. */
	public static void removeFromCache(String filePath) {
		if (filePath != null)
			sMemoryCache.remove(filePath);
	}

	private Bitmap decode(String filePath) {
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, bounds);
			if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
				return null;
			int sampleSize = 1;
			while (Math.max(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= mMaxDecodeSize)
				sampleSize *= 2;
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			return BitmapFactory.decodeFile(filePath, options);
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "Out of memory decoding " + filePath);
			sMemoryCache.evictAll();
			return null;
		}
	}
}
