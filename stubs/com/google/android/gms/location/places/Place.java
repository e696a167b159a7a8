// Stand-in for Google Places' Place (play-services-places is not served): the place fields the code reads.
package com.google.android.gms.location.places;

import android.net.Uri;

public interface Place {
    CharSequence getName();

    Uri getWebsiteUri();
}
