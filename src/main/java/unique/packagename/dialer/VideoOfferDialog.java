/*
 * Shows a dialog offering to accept or reject a remote video offer for one call. Accept reports
 * the call id to the listener given at construction and then dismisses the dialog. Reject only
 * dismisses it. The buttons are wired when the object is built.
 */
package unique.packagename.dialer;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.ui.CustomAlertDialog;

public class VideoOfferDialog extends CustomAlertDialog {

    private OnAcceptListener mListener;
    Activity mActivity;
    /**
     * Passed back to the listener unchanged, so the listener knows which call the offer belongs
     * to.
     */
    int mCallId;

    public VideoOfferDialog(Activity activity, int callId, OnAcceptListener listener) {
        super(activity);
        mActivity = activity;
        mCallId = callId;
        mListener = listener;
        initView();
    }

    private void initView(){
        setCustomTitle(R.string.remote_video_offer_title_text);
        View view = setView(R.layout.new_calling_video_offer_dialog);
        TextView acceptButton = (TextView)view.findViewById(R.id.remote_video_offer_video_accept);
        acceptButton.setOnClickListener(acceptButtonListener());
        TextView rejectButton = (TextView)view.findViewById(R.id.remote_video_offer_video_reject);
        rejectButton.setOnClickListener(rejectButtonListener());
        view.findViewById(R.id.remote_video_offer_call_avatar);
    }

    private View.OnClickListener acceptButtonListener(){
        View.OnClickListener listener = new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // A null listener is allowed; accept then just closes the dialog.
                if(mListener != null){
                    mListener.onAccept(mCallId);
                }
                selfDismiss();
            }
        }; return listener;
    }

    private View.OnClickListener rejectButtonListener(){
        View.OnClickListener listener = new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Rejecting does not call the listener.
                selfDismiss();
            }
        };
        return listener;
    }

    public interface OnAcceptListener{
        public void onAccept(int callId);
    }

}
