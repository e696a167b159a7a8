/*
 * Contract for an object that holds a call's quality and SRTP state and turns them into indicator
 * drawables and description text; containsSameQuality compares two holders.
 */
package com.jalvatra.media.audio.mos;

import android.content.Context;
import android.graphics.drawable.Drawable;

public interface ICallInfoHolder {

    boolean isQualityLow();

    Drawable getCallQualityIndicatorImage(Context context);

    Drawable getCallSrtpIndicatorImage(Context context);

    boolean isSrtpActive();

    void setInvalidQuality();

    boolean isQualityValid();

    boolean containsSameQuality(ICallInfoHolder callInfoHolder);

    Drawable getCallQualityDescriptionBackground(Context context);

    String getCallQualityDescriptionString(Context context);
}
