/*
 * Always returns a new WebrtcMediaBackend for the given context.
 */
package com.jalvatra.media;

import android.content.Context;

public class MediaBackendFactory {

    public static IMediaBackend createMediaBackend(Context context) {
        return new WebrtcMediaBackend(context);
    }

}
