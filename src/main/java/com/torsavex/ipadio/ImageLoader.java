/*
 * Loads list row images by URL or file path on the shared AsyncTask thread pool and decodes them
 * with a power-of-two sample size. DisplayImage first records which URL each view last asked for,
 * then serves a cached bitmap at once or queues a load. The loaded bitmap is cached and posted to
 * the main thread, where it is set only if the view still wants that URL.
 */
package com.torsavex.ipadio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Shows list row images: a URL or a local file path, loaded in the background, decoded scaled down
 * to about the asked size and kept in memory. A recycled row shows only the last image asked for
 * it, and a failed load leaves the view as it was.
 */
public class ImageLoader {

	private final int imageSizePx;
	/**
	 * sizeOf is not overridden, so the limit counts entries: at most 40 bitmaps, whatever their
	 * size.
	 */
	private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(40);
	/**
	 * Weak keys let views that are no longer referenced drop out of the map.
	 */
	private final Map<ImageView, String> lastAsked = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final Handler uiHandler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context, int imageSizePx) {
		this.imageSizePx = imageSizePx;
	}

	public void DisplayImage(final String url, final ImageView imageView) {
		// Recorded even on a cache hit, so a slower load started earlier for this view is ignored
		// when it finishes.
		lastAsked.put(imageView, url);
		Bitmap cached = cache.get(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			public void run() {
				final Bitmap bitmap = decodeScaled(url);
				// On failure nothing is cached or posted, and the view keeps its current image.
				if (bitmap == null) return;
				cache.put(url, bitmap);
				uiHandler.post(new Runnable() {
					public void run() {
						// The check runs on the main thread just before the image is set, so a
						// recycled row that has moved on to another URL is left alone.
						if (url.equals(lastAsked.get(imageView))) imageView.setImageBitmap(bitmap);
					}
				});
			}
		});
	}

	private Bitmap decodeScaled(String url) {
		try {
			// Any string containing "://" is opened as a URL; anything else is opened as a local
			// file path.
			InputStream is = url.contains("://") ? new URL(url).openStream() : new FileInputStream(url);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ipadioApp.CopyStream(is, bos);
			is.close();
			byte[] data = bos.toByteArray();
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, o);
			// Power-of-two sampling that keeps both sides at or above the asked size.
			int scale = 1;
			while (o.outWidth / scale / 2 >= imageSizePx && o.outHeight / scale / 2 >= imageSizePx) scale *= 2;
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			return BitmapFactory.decodeByteArray(data, 0, data.length, o2);
		} catch (Exception e) {
			Log.e("ImageLoader", "Unable to load " + url, e);
			return null;
		}
	}
}
