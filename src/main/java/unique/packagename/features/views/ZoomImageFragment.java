/*
 * Shows one image URI, read from the fragment arguments, in a pinch-zoom ImageViewTouch that
 * starts fitted to the screen. onCreateView reads the URI, prepares the view and starts loading
 * through the app's shared image loader with its large-photo options. When the bitmap arrives, the
 * completion callback sets it again on the view together with its zoom limits; the other loader
 * callbacks do nothing, so the fragment itself makes no change when loading fails or is cancelled.
 */
package unique.packagename.features.views;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import unique.packagename.R;
import unique.packagename.util.imageloader.AppImageLoader;

public class ZoomImageFragment extends Fragment {

	public static final String URI_KEY = "uri";
	private Uri uri;
	protected ImageViewTouch mImage;

	public static ZoomImageFragment getInstance(Uri uri) {
		ZoomImageFragment f = new ZoomImageFragment();

		Bundle args = new Bundle();
		args.putParcelable(URI_KEY, uri);

		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle arguments = getArguments();
		// Read without a null check, so the fragment has to be created through getInstance.
		uri = arguments.getParcelable(URI_KEY);

		View root = inflater.inflate(R.layout.image_zoom_fragment, container, false);
		mImage = (ImageViewTouch) root.findViewById(R.id.image);
		// Fit to screen scales the image to the view bounds at zoom level one.
		mImage.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
		mImage.setQuickScaleEnabled(true);

		loadImage();

		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	protected void loadImage() {
		// The URI is passed as its full string, scheme included; a null URI would throw here.
		AppImageLoader.getInstance().displayImage(uri.toString(), mImage, AppImageLoader.OPTIONS_BIG_PHOTO,
				new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {

					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						// Passes no matrix, a minimum zoom of 1 and a maximum of 10, so the user
						// can zoom from the fitted size up to ten times larger but not below it.
						mImage.setImageBitmap(loadedImage, null, 1, 10);
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {

					}
				});
	}
}
