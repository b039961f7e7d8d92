/*
 * Downloads remote images on the AsyncTask thread pool and caches decoded bitmaps by URL.
 * Concurrent requests for the same URL share one download: later listeners join the list in
 * waiting. When the download ends, the main thread clears the waiting entry and then either caches
 * the bitmap and notifies every listener, or drops them. loadImage is meant to be called on the
 * main thread, because neither map is synchronized.
 */
package com.torsavex.ipadio;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Loads remote images as they are, in the background, and keeps them in memory. loadImage returns
 * a cached image at once; otherwise it returns null and the listener gets the image on the UI
 * thread. A failed load calls no listener.
 */
public class ImageThreadLoader {

	public interface ImageLoadedListener {
		void imageLoaded(Bitmap imageBitmap);
	}

	private final HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();
	// Listeners waiting for a load in progress, by URL; touched on the UI thread only.
	private final HashMap<String, List<ImageLoadedListener>> waiting = new HashMap<String, List<ImageLoadedListener>>();
	private final Handler uiHandler = new Handler(Looper.getMainLooper());

	public Bitmap loadImage(final String url, ImageLoadedListener listener) throws MalformedURLException {
		// Only non-null bitmaps are ever put in the cache, so a hit always returns an image.
		if (cache.containsKey(url)) return cache.get(url);
		// Parsed before anything is registered, so a malformed URL throws without leaving a
		// waiting entry behind.
		final URL remote = new URL(url);
		// The request is already being downloaded: this listener joins it and no second download
		// starts.
		if (waiting.containsKey(url)) {
			waiting.get(url).add(listener);
			return null;
		}
		List<ImageLoadedListener> listeners = new ArrayList<ImageLoadedListener>();
		listeners.add(listener);
		waiting.put(url, listeners);
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			public void run() {
				Bitmap loaded = null;
				try {
					InputStream is = remote.openStream();
					loaded = BitmapFactory.decodeStream(is);
					is.close();
				} catch (Exception e) {
					Log.e("ImageThreadLoader", "Unable to load " + url, e);
				}
				final Bitmap bitmap = loaded;
				uiHandler.post(new Runnable() {
					public void run() {
						// The entry is removed whether or not the load worked, so after a failure
						// the next request for this URL downloads again.
						List<ImageLoadedListener> done = waiting.remove(url);
						if (bitmap == null) return;
						cache.put(url, bitmap);
						for (ImageLoadedListener l : done) l.imageLoaded(bitmap);
					}
				});
			}
		});
		return null;
	}
}
