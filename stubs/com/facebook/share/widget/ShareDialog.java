// Stand-in for Facebook's ShareDialog (facebook-share 4.x clashes with the facebook-android-sdk 3.23.1 the code also
// uses, and the share service is Facebook's): offers the link and quote to the apps that take shared text, through
// Android's share sheet, whatever the mode.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.share.model.ShareLinkContent;

public final class ShareDialog {

    public enum Mode {
        AUTOMATIC, NATIVE, WEB, FEED
    }

    private final Activity mActivity;

    public ShareDialog(Activity activity) {
        mActivity = activity;
    }

    public void show(ShareLinkContent content, Mode mode) {
        String link = content.getContentUrl() != null ? content.getContentUrl().toString() : "";
        String text = TextUtils.isEmpty(content.getQuote()) ? link : content.getQuote() + "\n" + link;
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text);
        // Started without a result, so nothing reports success or cancel as Facebook's dialog
        // callback does.
        mActivity.startActivity(Intent.createChooser(send, null));
    }
}
