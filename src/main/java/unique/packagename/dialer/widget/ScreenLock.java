/*
 * Slide-to-answer control for an incoming call, built from an inflated layout with three draggable
 * handles: accept audio, accept video and end call. One touch listener serves all three handles.
 * On press, select shows only the held handle plus animated hint arrows. On move, the handle
 * follows the finger and checkPosition compares its x with fixed fractions of the other handles' x
 * to fire a ScreenLockListener callback. On release, the handle snaps back and reset restores the
 * idle view. callOperationEnabled lets at most one callback through per instance.
 */
package unique.packagename.dialer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvatra.util.Log;

import unique.packagename.R;

public class ScreenLock extends RelativeLayout implements View.OnTouchListener {
    private View acceptCall;
    private View acceptVideo;
    private View endCall;
    private boolean isVideoEnabled = true;
    private TextView centerText;
    /**
     * A no-op default, so the three call methods can invoke the listener before
     * setScreenLockListener has been called.
     */
    private ScreenLockListener screenLockListener = new ScreenLockListener() {
        @Override
        public void acceptVideo() {
        }

        @Override
        public void acceptCall() {
        }

        @Override
        public void endCall() {
        }
    };
    /**
     * Offset between the handle's x and the finger's raw screen x at press, so the handle keeps
     * its place under the finger. Example: handle at 100 and finger at 130 give -30; when the
     * finger reaches 200, the handle moves to 170.
     */
    private float xDelta;
    /**
     * Handle x at press, restored on release.
     */
    private float xStart;
    /**
     * Only ever cleared, by whichever of acceptAudioCall, acceptVideoCall or endCall runs first,
     * and never set back in this class.
     */
    private boolean callOperationEnabled = true; // prevents a call operation
                                                 // from being executed twice

    private ImageView arrowLeft;
    private ImageView arrowRight;
    private RelativeLayout rootLayout;

    /*
     * TODO:get rid of constants hardcoded
     */
    public ScreenLock(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Layout editor previews skip inflation and listener wiring.
        if (!isInEditMode()) {
            init();
        }
    }

    public ScreenLock(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init();
        }
    }

    public ScreenLock(Context context) {
        super(context);
        init();
    }

    /**
     * Inflates the layout and sets up the views
     */
    private void init() {
        inflateLayout();
    }

    public void onResume() {

    }

    /**
     * Inflating with attachToRoot true makes the layout children of this view. The video handle
     * and both arrows start hidden; the arrows appear only while a handle is held.
     */
    private void inflateLayout() {
        LayoutInflater.from(getContext()).inflate(
                R.layout.new_calling_screenlock, this, true);
        centerText = (TextView) findViewById(R.id.screen_lock_text);
        rootLayout = (RelativeLayout) findViewById(R.id.layout_root);
        acceptCall = (View) rootLayout
                .findViewById(R.id.active_main_accept_call);
        acceptVideo = (View) rootLayout
                .findViewById(R.id.active_main_accept_video);
        acceptVideo.setVisibility(View.GONE);
        endCall = (View) rootLayout.findViewById(R.id.active_main_call_end);
        arrowLeft = (ImageView) findViewById(R.id.arrow_left);
        arrowRight = (ImageView) findViewById(R.id.arrow_right);
        arrowRight.setVisibility(View.GONE);
        arrowLeft.setVisibility(View.GONE);

        // The same listener serves all three handles; the view id tells them apart later.
        endCall.setOnTouchListener(this);
        acceptCall.setOnTouchListener(this);
        acceptVideo.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int eventAction = event.getAction();
        // Masking strips the pointer-index bits, so only the action code is compared.
        switch (eventAction & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:

            select(v);
            // Both values are taken before any move, because the MOVE and UP branches rely on
            // them.
            xStart = v.getX();
            xDelta = v.getX() - event.getRawX();
            break;

        case MotionEvent.ACTION_UP:
            // Duration 0 makes the snap back to the press position immediate.
            v.animate().x(xStart).setDuration(0).start();
            reset();
            break;

        case MotionEvent.ACTION_MOVE:
            // The handle is placed at the finger's raw x plus the stored offset, then its x is
            // tested against the trigger thresholds.
            v.animate().x(event.getRawX() + xDelta).setDuration(0).start();
            checkPosition(v, v.getX());
            break;
        }
        rootLayout.invalidate();
        // Consuming every event, including DOWN, keeps the MOVE and UP events of the gesture
        // coming to this listener.
        return true;
    }

    /**
     * Thresholds are fractions of the other handles' x. Example: with endCall at 600, accept fires
     * past 540. With acceptCall at 50, end fires below 55. Video fires past either bound. Repeated
     * MOVE events past a threshold are absorbed by the callOperationEnabled guard.
     */
    private void checkPosition(View view, float xPos) {
        switch (view.getId()) {
        case R.id.active_main_accept_call:
            if (xPos > (0.9 * endCall.getX())) {
                Log.d("ScreenLock + AcceptCall ");
                acceptAudioCall();
            }
            break;
        case R.id.active_main_accept_video:
            if (xPos < (1.1 * acceptCall.getX())
                    || xPos > (0.9 * endCall.getX())) {
                Log.d("ScreenLock + AcceptVideo ");
                acceptVideoCall();
            }
            break;
        case R.id.active_main_call_end:
            if (xPos < (1.1 * acceptCall.getX())) {
                Log.d("ScreenLock + EndCall ");
                endCall();
            }
            break;
        }
    }

    /**
     * Replaces the no-op default listener.
     */
    public void setScreenLockListener(ScreenLockListener screenLockListener) {
        this.screenLockListener = screenLockListener;
    }

    /**
     * True shows the video handle at once. False only updates the flag, so the handle is hidden at
     * the next reset.
     */
    public void setVideoEnabled(boolean isVideoEnabled) {
        Log.d("ScreenLock + setVideoEnabled " + isVideoEnabled);
        this.isVideoEnabled = isVideoEnabled;
        if (isVideoEnabled) {
            acceptVideo.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Ids other than the three handles are ignored.
     */
    private void select(View state) {
        switch (state.getId()) {
        case R.id.active_main_accept_call:
            selectAcceptCall();
            break;
        case R.id.active_main_accept_video:
            selectAcceptVideo();
            break;
        case R.id.active_main_call_end:
            selectEndCall();
            break;
        }
    }

    /**
     * Hides the other handles and runs the right-moving hint arrow, toward the end-call handle's
     * threshold.
     */
    private void selectAcceptCall() {
        centerText.setText(R.string.screen_lock_slide_answer);
        acceptCall.setVisibility(View.VISIBLE);
        acceptVideo.setVisibility(View.GONE);
        endCall.setVisibility(View.GONE);
        arrowRight.setImageResource(R.drawable.lock_answer);
        arrowRight.setVisibility(View.VISIBLE);
        arrowLeft.setVisibility(View.GONE);
        arrowRight.startAnimation(getAnimations(true));

    }

    /**
     * Both arrows run because the video handle fires in either direction.
     */
    private void selectAcceptVideo() {
        centerText.setText(R.string.screen_lock_slide_answer);
        acceptCall.setVisibility(View.GONE);
        acceptVideo.setVisibility(View.VISIBLE);
        endCall.setVisibility(View.GONE);
        arrowRight.setImageResource(R.drawable.lock_video_right);
        arrowRight.setVisibility(View.VISIBLE);
        arrowLeft.setImageResource(R.drawable.lock_video_left);
        arrowLeft.setVisibility(View.VISIBLE);
        arrowRight.startAnimation(getAnimations(true));
        arrowLeft.startAnimation(getAnimations(false));

    }

    /**
     * Only the left-moving arrow runs, toward the accept-call threshold.
     */
    private void selectEndCall() {
        centerText.setText(R.string.screen_lock_slide_reject);
        acceptCall.setVisibility(View.GONE);
        acceptVideo.setVisibility(View.GONE);
        endCall.setVisibility(View.VISIBLE);
        arrowLeft.setImageResource(R.drawable.lock_reject);
        arrowLeft.setVisibility(View.VISIBLE);
        arrowRight.setVisibility(View.GONE);
        arrowLeft.startAnimation(getAnimations(false));

    }

    /**
     * Restores the idle view; video handle visibility follows isVideoEnabled. The arrow animations
     * repeat forever, so they are cleared before the arrows are hidden.
     */
    private void reset() {
        centerText.setText(R.string.screen_lock_slide_to_answer_or_reject);
        acceptCall.setVisibility(View.VISIBLE);
        if (isVideoEnabled) {
            acceptVideo.setVisibility(View.VISIBLE);
        } else {
            acceptVideo.setVisibility(View.GONE);
        }
        endCall.setVisibility(View.VISIBLE);
        arrowLeft.clearAnimation(); // stop animation
        arrowLeft.setVisibility(View.GONE);
        arrowRight.clearAnimation();
        arrowRight.setVisibility(View.GONE);
    }

    /**
     * The guard makes a second threshold crossing, or another handle, a no-op once any operation
     * has fired.
     */
    private void acceptAudioCall() {
        Log.d("ScreenLock + acceptAudioCall ");
        if (callOperationEnabled) {
            callOperationEnabled = false;
            screenLockListener.acceptCall();
        }
    }

    private void acceptVideoCall() {
        if (callOperationEnabled) {
            callOperationEnabled = false;
            screenLockListener.acceptVideo();
        }
    }

    private void endCall() {
        if (callOperationEnabled) {
            callOperationEnabled = false;
            screenLockListener.endCall();
        }
    }

    /**
     * Builds a 1500 ms hint that fades in while sliding by the arrow's own width, right for true
     * and left for false, restarting forever. AnimationSet(false) lets each child keep its own
     * interpolator. fillAfter keeps the translated position between cycles.
     */
    private AnimationSet getAnimations(boolean direction) {
        AnimationSet animationSet;
        AlphaAnimation alpha = new AlphaAnimation(0, 1);
        alpha.setRepeatMode(Animation.RESTART);
        alpha.setRepeatCount(Animation.INFINITE);
        alpha.setDuration(1500);

        Animation translation;
        if (direction) {
            translation = new TranslateAnimation(Animation.ABSOLUTE, 0,
                    Animation.RELATIVE_TO_SELF, 1, Animation.ABSOLUTE, 0,
                    Animation.ABSOLUTE, 0);
        } else {
            translation = new TranslateAnimation(Animation.ABSOLUTE, 0,
                    Animation.RELATIVE_TO_SELF, -1, Animation.ABSOLUTE, 0,
                    Animation.ABSOLUTE, 0);
        }
        translation.setRepeatMode(Animation.RESTART);
        translation.setRepeatCount(Animation.INFINITE);
        translation.setDuration(1500);
        translation.setFillAfter(true);

        animationSet = new AnimationSet(false);
        animationSet.addAnimation(alpha);
        animationSet.addAnimation(translation);

        return animationSet;

    }

    /**
     * Callbacks fired by the slide thresholds, each at most once per instance and only the first
     * one reached.
     */
    public interface ScreenLockListener {
        public void acceptVideo();

        public void acceptCall();

        public void endCall();
    }

}
