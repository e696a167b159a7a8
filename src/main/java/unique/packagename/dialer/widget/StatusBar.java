/*
 * Compound status row that shows registration text, account text and a presence icon. The
 * constructor inflates the child layout into this view. onFinishInflate then binds the three
 * children, so the setters can only be used after XML inflation has finished.
 */
package unique.packagename.dialer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.features.profile.UserProfileProvider;

public class StatusBar extends LinearLayout {
	private ImageView mStatusIcon;
	private TextView mStatusRegister;
	private TextView mStatusAccount;
	
	/**
	 * Runs after this view's own XML inflation, by which time the constructor has already added
	 * the inflated children.
	 */
	@Override
	protected void onFinishInflate() {
		mStatusRegister = (TextView) findViewById(R.id.status_register);
		mStatusAccount = (TextView) findViewById(R.id.status_account);
		mStatusIcon = (ImageView) findViewById(R.id.status_vippie_presence_icon);
	}

	public StatusBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.dialer_status_bar, this);
	}
	
	public void setRegisterStateText(String text){
		mStatusRegister.setText(text);
	}
	
	public void setRegisterStateText(int res){
		mStatusRegister.setText(res);
	}
	
	/**
	 * Takes the same string id used for the registration text. Registered uses the current
	 * profile's presence icon. Not-registered and trying both use the offline icon. Any other id
	 * makes the icon INVISIBLE, keeping its space; no branch here makes it visible again.
	 */
	public void setStatusIcon(int res){
		switch (res) {
		case R.string.account_registered:
			mStatusIcon.setImageResource(UserProfileProvider.getPresenceIcon(UserProfileProvider.getMyProfile().getPresenceStatus()));
			break;
		case R.string.account_not_registered:
			mStatusIcon.setImageResource(R.drawable.presence_offline);
			break;
		case R.string.account_trying_register:
			mStatusIcon.setImageResource(R.drawable.presence_offline);
			break;
		default:
			mStatusIcon.setVisibility(View.INVISIBLE);
			break;
		}
	}
	
	public void setAccountStateText(String text){
		mStatusAccount.setText(text);
	}
	
	public void setAccountStateText(int res){
		mStatusAccount.setText(res);
	}
}
