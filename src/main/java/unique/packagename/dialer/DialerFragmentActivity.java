/*
 * Shows a new DialerFragment as the screen's content and handles the result of a phone permission
 * request with code 777. If every requested permission is granted, it reads the number stored
 * under "callthru_number" in shared preferences and starts a call intent for it; otherwise it
 * shows a toast.
 */
package unique.packagename.dialer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Toast;

import unique.packagename.InnerActivity;

public class DialerFragmentActivity extends InnerActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getIntent();

	}

	@Override
	public Fragment getFragment() {
		return new DialerFragment();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		boolean isCredentialsGrant = true;
		// An empty result array, as when the request is interrupted, skips both the call and the
		// toast.
		if (requestCode == 777 && grantResults.length > 0) {
			for (int i : grantResults) {
				if (i != PackageManager.PERMISSION_GRANTED) {
					isCredentialsGrant = false;
					break;
				}
			}
			if (isCredentialsGrant) {
				SharedPreferences share_phone = getSharedPreferences("callthru_number", 0);
				String number = share_phone.getString("callthru_number", "");
				final Intent intent = new Intent("android.intent.action.CALL", Uri.fromParts("tel", Uri.decode(number), null));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// On SDK levels above 19 the intent targets the telecom service package; on older
				// levels it targets the phone app package.
				if (19 < Build.VERSION.SDK_INT) {
					intent.setPackage("com.android.server.telecom");
				} else {
					intent.setPackage("com.android.phone");
				}
				startActivity(intent);
			}else {
				Toast.makeText(this, "Required Phone permission to make this call", Toast.LENGTH_SHORT).show();
			}
		}

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	public final void nop(View v){}
}
