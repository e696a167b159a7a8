// Stand-in for Google Maps' BitmapDescriptor (play-services-maps is served only in AndroidX builds): a marker image, by resource or bitmap.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapDescriptor {

    private final int mResourceId;
    private final Bitmap mBitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        mResourceId = resourceId;
        mBitmap = bitmap;
    }

    /** The image this descriptor stands for, decoded from its resource on first need. */
    public Bitmap getBitmap(Context context) {
        return mBitmap != null ? mBitmap : BitmapFactory.decodeResource(context.getResources(), mResourceId);
    }
}
