/*
 * Runs a view animation and switches the view's visibility at the right moment. A view being shown
 * is made visible when the animation starts, so it is seen while animating in.
 */
package unique.packagename.ui;

import android.view.View;
import android.view.animation.Animation;

public class AnimationHelper {
public static void setVisibilityWithAnim(final View view, final int visibility, Animation animation) {
		
		// Keeps the end state of the animation applied after it finishes, so the view does not
		// jump back to its start frame.
		animation.setFillAfter(true);
		
		switch (visibility) {
		case View.VISIBLE:
			// Replaces any listener already on this animation, so one Animation object shared
			// between calls keeps only the latest listener.
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public final void onAnimationStart(Animation arg0) {
					view.setVisibility(visibility);
				}

				@Override
				public final void onAnimationRepeat(Animation animation) {

				}

				@Override
				public final void onAnimationEnd(Animation animation) {

				}
			});
			view.startAnimation(animation);
			break;
		// A view being hidden keeps its visibility until the animation ends, so the exit animation
		// stays on screen. Any other visibility value starts no animation.
		case View.GONE:
		case View.INVISIBLE:
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public final void onAnimationStart(Animation arg0) {

				}

				@Override
				public final void onAnimationRepeat(Animation animation) {

				}

				@Override
				public final void onAnimationEnd(Animation animation) {
					view.setVisibility(visibility);
				}
			});
			view.startAnimation(animation);
			break;
		}

	}
}
