// Stand-in for the barcode-reader sample's BarcodeHelper (sample code, in no library; the Vision scanner is native and
// Google's): asks an installed scanner app for a scan through the public "com.google.zxing.client.android.SCAN"
// intent and reads its SCAN_RESULT back.
package com.google.android.gms.samples.vision.barcodereader;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.Log;

/**
 * Builds a scan intent from the builder's options and hands it to the fragment, and handleResult
 * turns the intent that comes back into a BarcodeWrapper. This stub opens no camera and runs no
 * Vision detector of its own. When no installed app answers the intent, only a warning is logged,
 * so onActivityResult is never reached.
 */
public class BarcodeHelper {

    public static final int RC_BARCODE_CAPTURE = 9001;

    private static final String TAG = "BarcodeHelper";
    private static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";

    private final Fragment mFragment;
    private final boolean mAutoFocus;
    private final boolean mQrOnly;
    private final String mInfo;

    private BarcodeHelper(Builder builder) {
        mFragment = builder.mFragment;
        mAutoFocus = builder.mAutoFocus;
        mQrOnly = builder.mQrOnly;
        mInfo = builder.mInfo;
    }

    /** Starts the scanner; the result reaches the fragment's onActivityResult with RC_BARCODE_CAPTURE. */
    public void startBarCodeForResult() {
        Intent intent = new Intent(ACTION_SCAN);
        if (mQrOnly) {
            intent.putExtra("SCAN_FORMATS", "QR_CODE");
        }
        intent.putExtra("AUTO_FOCUS", mAutoFocus);
        if (mInfo != null) {
            intent.putExtra("PROMPT_MESSAGE", mInfo);
        }
        try {
            mFragment.startActivityForResult(intent, RC_BARCODE_CAPTURE);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No barcode scanner installed", e);
        }
    }

    /** Wraps a result: handled when it answers RC_BARCODE_CAPTURE, with a barcode when the scan succeeded. */
    public static BarcodeWrapper handleResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != RC_BARCODE_CAPTURE) {
            return new BarcodeWrapper(false, null);
        }
        String value = (resultCode == Activity.RESULT_OK && data != null) ? data.getStringExtra("SCAN_RESULT") : null;
        return new BarcodeWrapper(true, value != null ? new Barcode(value) : null);
    }

    public static class Barcode {
        public final String displayValue;

        Barcode(String displayValue) {
            this.displayValue = displayValue;
        }
    }

    public static class BarcodeWrapper {
        private final boolean mHandled;
        private final Barcode mBarcode;

        BarcodeWrapper(boolean handled, Barcode barcode) {
            mHandled = handled;
            mBarcode = barcode;
        }

        public boolean isHandled() {
            return mHandled;
        }

        public boolean hasBarcode() {
            return mBarcode != null;
        }

        public Barcode getBarcode() {
            return mBarcode;
        }
    }

    public static class Builder {
        private final Fragment mFragment;
        private boolean mAutoFocus;
        private boolean mQrOnly;
        private String mInfo;

        public Builder(Fragment fragment) {
            mFragment = fragment;
        }

        public Builder withAutoFocus(boolean autoFocus) {
            mAutoFocus = autoFocus;
            return this;
        }

        public Builder withQROnly(boolean qrOnly) {
            mQrOnly = qrOnly;
            return this;
        }

        public Builder withInfo(String info) {
            mInfo = info;
            return this;
        }

        public BarcodeHelper build() {
            return new BarcodeHelper(this);
        }
    }
}
