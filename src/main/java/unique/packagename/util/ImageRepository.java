/*
 * Caches bitmaps by key and loads missing ones on a single background thread through an ordered
 * list of loaders. requestImage answers from the cache when it can; otherwise it queues an
 * ImageLoadTask and returns the default bitmap, which is null unless setDefaultBitmap was called.
 * The task tries each loader, stores the result if that loader permits caching, and hands the
 * bitmap to the caller's callback. The cache map is shared by callers and the worker thread, so
 * every access goes through the synchronized helpers.
 */
package unique.packagename.util;

import android.graphics.Bitmap;

import com.jalvatra.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageRepository<T> implements IImageRepository<T> {
	private final Map<T, BitmapWrapper> mBitmapCache = new HashMap<T, BitmapWrapper>();
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	
	private IImageLoader<T>[] mImageLoaders;
	private Bitmap mDefaultBitmap;
	
	public static interface IImageLoader<T> {
		public Bitmap load(T key) ;
		public boolean cachingAllowed();
	}
	
	public ImageRepository(IImageLoader<T>[] loaders) {
		mImageLoaders = loaders;
	}
	
	public void clear() {
		synchronized (mBitmapCache) {
			mBitmapCache.clear();
		}
	}
	
	/**
	 * shutdownNow stops the worker. Later submissions are rejected by the executor, caught in
	 * submitLoad and logged, so uncached requests then get the default bitmap and no callback.
	 */
	public void close() {
		mExecutor.shutdownNow();
	}
	
	public void setDefaultBitmap(Bitmap bitmap) {
		mDefaultBitmap = bitmap;
	}
	
	@Override
	public Bitmap requestImage(T key,
			IImageRepositoryCallback<T> callback) {
		BitmapWrapper cached = getFromCache(key);
		if (cached != null) 
			return cached.getBitmap();
		else {
			submitLoad(key, callback);
			return mDefaultBitmap;	
		}
	}
	
	@Override
	public void invalidateImage(T key) {
		// Removing a key does not cancel a load already queued for it.
		removeFromCache(key);
	}	
	
	// cache operations
	protected BitmapWrapper getFromCache(T key) {
		synchronized (mBitmapCache) {
			return mBitmapCache.get(key);
		}
	}
	
	protected boolean removeFromCache(T key) {
		synchronized (mBitmapCache) {
			boolean result = mBitmapCache.remove(key) != null; 
			return result;
		}
	}
	
	protected void addToCache(T key, BitmapWrapper bitmap) {
		synchronized (mBitmapCache) {
			mBitmapCache.put(key, bitmap);
		}
	}
	
	// load tasks operations
	protected void submitLoad(T key, IImageRepositoryCallback<T> callback) {
		ImageLoadTask task = new ImageLoadTask(key, callback);
		try {
			mExecutor.submit(task);
		} catch(Exception e) {
			Log.w(e);
		}
	}
	
	static class BitmapWrapper {
		public Bitmap mBitmap;
		private boolean mCachingAllowed;

		public BitmapWrapper(Bitmap bitmap, boolean cachingAllowed) {
			mBitmap = bitmap;
			mCachingAllowed = cachingAllowed;
		}
		
		public Bitmap getBitmap() {
			return mBitmap;
		}

		public boolean cachingAllowed() {
			return mCachingAllowed;
		}
	}
	
	class ImageLoadTask implements Runnable {
		private T mKey;
		private IImageRepositoryCallback<T> mCallback;
		
		public ImageLoadTask(T key, IImageRepositoryCallback<T> callback) {
			mKey = key;
			mCallback = callback;
		}

		@Override
		public void run() {
			// Checked again because several requests for one key can be queued before the first
			// load finishes; later tasks then reuse the cached bitmap instead of loading it again.
			BitmapWrapper bitmap = getFromCache(mKey);
			if (bitmap == null) {
				bitmap = loadSafely();
					if (bitmap != null && bitmap.cachingAllowed()) {
						addToCache(mKey, bitmap);
					}
			}
			
			// The callback runs on the executor thread, not the caller's thread, and is skipped
			// when every loader returned null or threw.
			if (mCallback != null) {
				Bitmap result = bitmap != null ? bitmap.getBitmap() : null;
				if (result != null)
					mCallback.onImageReady(mKey, result);
			}
		}
		
		private BitmapWrapper loadSafely() {
			// Loaders are tried in array order, and the first non-null bitmap wins; a loader that
			// throws is logged and the next one is tried.
			for (IImageLoader<T> imageLoader : mImageLoaders) {
				try {
					Bitmap bitmap = imageLoader.load(mKey);
					if (bitmap != null) {
						return new BitmapWrapper(bitmap, imageLoader.cachingAllowed());
					}
				} catch(Throwable tr) {
					Log.e(String.format("Error while loading bitmap: %s", tr));
				}
			}
			
			return null;
		}
		
		private Bitmap getDefaultIfNull(Bitmap bitmap) {
			return bitmap != null ? bitmap : mDefaultBitmap;
		}
	}
}
