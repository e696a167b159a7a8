// Stand-in for the AOSP camera/gallery BitmapManager (platform app code, in no library): fetches MediaStore thumbnails.
package com.android.camera;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

public class BitmapManager {

    private static BitmapManager sManager;

    private BitmapManager() {
    }

    public static synchronized BitmapManager instance() {
        if (sManager == null) {
            sManager = new BitmapManager();
        }
        return sManager;
    }

    /** The MediaStore thumbnail of the given kind for the image or video with that id; null when there is none. */
    public Bitmap getThumbnail(ContentResolver cr, long origId, int kind, BitmapFactory.Options options, boolean isVideo) {
        // Goes straight to MediaStore, without the AOSP class's per-thread permission to decode
        // and cancellation.
        if (isVideo) {
            return MediaStore.Video.Thumbnails.getThumbnail(cr, origId, kind, options);
        }
        return MediaStore.Images.Thumbnails.getThumbnail(cr, origId, kind, options);
    }
}
