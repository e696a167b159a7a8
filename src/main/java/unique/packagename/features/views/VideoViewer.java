/*
 * Runs ImageViewer's full-screen flow for a video: its launch intent targets this class, and
 * getFragment puts SimpleVideoPlayerFragment, with looping left off, where the zoomable image
 * would go.
 */
package unique.packagename.features.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

public class VideoViewer extends ImageViewer {

    public static Intent newInstance(Context context, Uri uri) {
        Intent intent = new Intent(context, VideoViewer.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_URI, uri);
        intent.putExtras(bundle);
        return intent;
    }

    @Override
    protected Fragment getFragment(Uri uri) {
        return SimpleVideoPlayerFragment.getInstance(uri);
    }
}
