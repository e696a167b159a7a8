/*
 * Shows a message's delivery state as one of five drawables loaded once in init: a running frame
 * animation while sending, or a sent, delivered, read or undelivered icon. readyView maps a status
 * code, an error code and a read flag to one image, and any nonempty error code takes precedence
 * over the status.
 */
package unique.packagename.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import unique.packagename.R;

public class SendingProgressImageView extends ImageView {

	private Drawable delivered;
	private Drawable read;
	private Drawable sent;
	private Drawable undelivered;
	private AnimationDrawable progress;
	public SendingProgressImageView(Context context) {
		super(context);
		init();
	}
	
	public SendingProgressImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();

	}

	public SendingProgressImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();

	}
	private void init(){
		progress = (AnimationDrawable) getContext().getResources().getDrawable(R.drawable.anim_sending_progress);
		sent = getContext().getResources().getDrawable(R.drawable.sent);
		delivered = getContext().getResources().getDrawable(R.drawable.delivered);
		read = getContext().getResources().getDrawable(R.drawable.read);
		undelivered = getContext().getResources().getDrawable(R.drawable.undelivered);

	}
	

	/**
	 * Status 0 starts the progress animation, and 1 or -2 shows sent. Status 2 shows delivered,
	 * and 3 shows read only when isRead is true, otherwise delivered. Any other status with an
	 * empty or null error code leaves the current image unchanged.
	 */
	public void readyView(int deliveryStatus, String errorCode, boolean isRead) {
		if (TextUtils.isEmpty(errorCode)){
			switch (deliveryStatus) {
				case 0:
					onProgress();
					return;
				case 1:
					onSent();
					return;
				case 2:
					onDelivered();
					return;
				case 3:
					if (isRead){
						onDisplayed();
						return;
					}
					onDelivered();
					return;
				case -2:
					onSent();
					return;
			}
		} else
			onUndelivered();
	}
	
	private void onProgress() {
		setImageDrawable(progress);
		progress.start();
	}

	private void onDelivered() {
		setImageDrawable(delivered);
	}

	private void onSent() {
		setImageDrawable(sent);
	}

	private void onDisplayed() {
		setImageDrawable(read);
	}

	private void onUndelivered() {
		setImageDrawable(undelivered);
	}
}
