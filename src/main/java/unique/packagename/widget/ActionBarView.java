/*
 * Title bar view inflated from action_bar_view, with a back control, title, subtitle, avatar and
 * typing indicator. Constructors that take an AttributeSet run init(), which inflates the layout,
 * wires the back control and caches the child views. The bind and getter methods then read or
 * write those cached views.
 */
package unique.packagename.widget;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.util.imageloader.AppImageLoader;

public class ActionBarView extends LinearLayout {
    protected TextView subTittle;
    protected ImageView avatar;
    protected TextView title;
    protected View typingContainer;
    protected TextView typingText;
    protected SendingIndicator typing;

    public ActionBarView(Context context) {
        super(context);
    }

    public ActionBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ActionBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ActionBarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    protected void init() {
        // Inflates with this view as root, so the layout's views become children here and the
        // findViewById calls below can find them.
        inflate(getContext(), R.layout.action_bar_view, this);
        findViewById(R.id.back_btn).
                setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Back presses are forwarded only when the context is itself an Activity;
                        // with any other context a tap does nothing.
                        if (getContext() instanceof Activity){
                            ((Activity)getContext()).onBackPressed();
                        }
                    }
                });

        subTittle = (TextView) findViewById(R.id.subtitle);
        title = (TextView) findViewById(R.id.name);
        avatar = (ImageView) findViewById(R.id.title_avatar);
        typingContainer = findViewById(R.id.typing_cnt);
        typingText = (TextView) findViewById(R.id.typing_text);
        typing = (SendingIndicator) findViewById(R.id.typing);
    }

    public void bindTittle(String name) {
        title.setText(name);
    }

    public void bindSubtitle(String subtitle) {
        subTittle.setText(subtitle);
    }

    public void setTextSize(float textSize) {
        // Takes raw pixels, not sp: 48f gives 48 px on every screen density.
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    public void bindAvatar(String avatarID, boolean isGroup) {
        AppImageLoader.getInstance().displayPhoto(avatarID, avatar, "",
                isGroup);
    }

    public TextView getTittleView() {
        return title;
    }


    public TextView getSubTittleView() {
        return subTittle;
    }

    public void hideBackBtn() {
        // Hides the back_ic view only; back_btn and the click listener set in init() are left as
        // they are.
        findViewById(R.id.back_ic).setVisibility(View.GONE);
    }
}
