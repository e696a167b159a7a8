// Stand-in for android-viewbadger's BadgeView (not served): a small rounded text badge laid over the top-right corner of
// a target view, which it wraps in a FrameLayout at the target's place in its parent.
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends TextView {

    private static final int DEFAULT_MARGIN_DIP = 5;
    private static final int DEFAULT_LR_PADDING_DIP = 5;
    private static final int DEFAULT_CORNER_RADIUS_DIP = 8;
    private static final int DEFAULT_BADGE_COLOR = Color.parseColor("#CCFF0000");

    public BadgeView(Context context, View target) {
        super(context);
        int padding = dipToPixels(DEFAULT_LR_PADDING_DIP);
        setPadding(padding, 0, padding, 0);
        setTextColor(Color.WHITE);
        setTypeface(Typeface.DEFAULT_BOLD);
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dipToPixels(DEFAULT_CORNER_RADIUS_DIP));
        background.setColor(DEFAULT_BADGE_COLOR);
        setBackground(background);
        setVisibility(View.GONE);
        // A null target fails in applyTo at getParent() in this stub, unlike the library's
        // BadgeView, which then shows the badge without attaching it to a view.
        applyTo(target);
    }

    private void applyTo(View target) {
        // Every target is wrapped in a new FrameLayout in this stub, unlike the library's
        // BadgeView, which puts the container inside one of the tab views when the target is a
        // TabWidget.
        ViewGroup parent = (ViewGroup) target.getParent();
        ViewGroup.LayoutParams lp = target.getLayoutParams();
        int index = parent.indexOfChild(target);
        parent.removeView(target);
        FrameLayout container = new FrameLayout(getContext());
        parent.addView(container, index, lp);
        container.addView(target, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        FrameLayout.LayoutParams badgeLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
        int margin = dipToPixels(DEFAULT_MARGIN_DIP);
        badgeLp.setMargins(0, margin, margin, 0);
        container.addView(this, badgeLp);
        parent.invalidate();
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    private int dipToPixels(int dip) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getResources().getDisplayMetrics());
    }
}
