/*
 * Contract for keyed bitmap lookup that answers at once and reports images loaded later through a
 * callback, plus per-key invalidation.
 */
package unique.packagename.util;

import android.graphics.Bitmap;

public interface IImageRepository<T> {
	public static interface IImageRepositoryCallback<T> {
		public void onImageReady(T key, Bitmap bitmap);
	}
	
	public Bitmap requestImage(T key, IImageRepositoryCallback<T> callback);
	public void invalidateImage(T key);
}
