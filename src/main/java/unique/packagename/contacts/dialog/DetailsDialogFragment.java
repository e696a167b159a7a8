/*
 * Base badge dialog: it inflates the details_dialog layout and binds the views that subclasses
 * fill in. Once the view exists, it turns each action from getActions into an equally weighted
 * icon in the action row. Subclasses must call super.onCreateView before touching these views.
 * getActions runs once per view creation, after onCreateView.
 */
package unique.packagename.contacts.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import unique.packagename.R;
import unique.packagename.util.imageloader.AppImageLoader;

public abstract class DetailsDialogFragment extends DialogFragment { // todo: extract interface or make access modifiers right
    /**
     * Kept here so the code that starts the blinking indicator animation can cancel it later.
     */
    public Animation animationVideoIndicator;

    protected TextView mName;
    protected ImageView mPhoto;
    protected ImageView mVideo;
    protected ImageView mVideoIndicator;
    protected RelativeLayout mVideoSection;

    /**
     * Set while a profile video download runs; subclasses read it and clear it.
     */
    protected boolean mDownloadInProgress = false;

    protected AppImageLoader mAppImageLoader = AppImageLoader.getInstance();
    protected LinearLayout mActions;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle must run before the dialog is created, which is why it is called in onCreate.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.details_dialog, container, false);

        mPhoto = (ImageView) view.findViewById(R.id.details_dialog_avatar);
        mVideo = (ImageView) view.findViewById(R.id.details_dialog_video);
        mVideoIndicator = (ImageView) view.findViewById(R.id.details_dialog_video_indicator);
        mVideoSection = (RelativeLayout) view.findViewById(R.id.details_dialog_video_section);

        mName = (TextView) view.findViewById(R.id.details_dialog_name);
        mActions = (LinearLayout) view.findViewById(R.id.details_dialog_actions);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        List<DetailAction> actions = getActions();
        // Every icon shares this params object with weight 1, so spare width is split evenly; with
        // three actions, each icon gets a third of it.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f
        );
        for (DetailAction action : actions) {
            ImageView iv = new ImageView(getActivity());
            iv.setImageResource(action.iconResId);
            iv.setOnClickListener(action.onClickListener);
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv.setLayoutParams(params);
            mActions.addView(iv);
        }
    }

    protected abstract List<DetailAction> getActions();

    /**
     * Holds one action: the drawable to show and its click handler. The fields are
     * package-private, so subclasses in this package set them directly.
     */
    class DetailAction {
        int iconResId;
        View.OnClickListener onClickListener;
    }
}
