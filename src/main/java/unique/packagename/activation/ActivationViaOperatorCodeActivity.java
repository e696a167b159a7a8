/*
 * Shows an activation screen where the user types an operator code. A done, go or send keyboard
 * action hides the keyboard and hands the text to activate, and the help control opens a hint
 * dialog. OPActivationAsyncTask handles the HTTP response: on OK it stores the first result value
 * and the activated flag, then opens the synchronization options screen and closes this one.
 */
package unique.packagename.activation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.jalvatra.util.Log;

import unique.packagename.R;
import unique.packagename.VippieActivity;
import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.registration.RegistrationDialogProvider;
import unique.packagename.registration.contactsSynchronization.SynchronizationOptionsActivity;
import unique.packagename.settings.SettingsEditor;

public class ActivationViaOperatorCodeActivity extends VippieActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activation);

		final TextView mOperatorCodeText = (TextView) findViewById(R.id.activation_code);

		mOperatorCodeText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// Only these three editor actions are consumed. Returning false for any other
				// action leaves it to the default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_SEND) {
					hideKeyboard();
					activate(mOperatorCodeText.getText().toString());
					return true;
				}

				return false;
			}

		});

		findViewById(R.id.activation_help_code).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The layout is applied to the window of the already shown dialog, making it full
				// width while its height follows the content.
				RegistrationDialogProvider.getOperationCodeHint(ActivationViaOperatorCodeActivity.this).show()
						.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
			}
		});

	}

	private void activate(String trim) {

		// Empty input is ignored.
		if (trim.isEmpty()) {
			return;
		}
	}

	class OPActivationAsyncTask extends HttpRequestAsyncTask {

		private String mOpCode;

		public OPActivationAsyncTask(Context context, String code) {
			super(context);
			this.mOpCode = code;
		}

		@Override
		public void onResponseResult(HttpActionResponse response) {
			if (HttpActionResponse.Status.OK.equals(response.getStatus())) {
				// Precondition: on OK the response must carry at least one result, since params[0]
				// is read without a length check.
				String[] params = response.getResults();
				SettingsEditor settings = VippieApplication.getSettings().getEditor();
				settings.setSetting("WhizXpress", params[0]);
				settings.setSetting("activated", true);
				settings.commit();
				Log.d("ActivationViaOperatorCodeActivity Resseler name (Identifier):" + params[0]);

				Intent intent = new Intent(ActivationViaOperatorCodeActivity.this, SynchronizationOptionsActivity.class);

				// CLEAR_TOP removes any activities above an existing instance of the
				// synchronization screen. Finishing this one keeps Back from returning to it.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				ActivationViaOperatorCodeActivity.this.startActivity(intent);

				ActivationViaOperatorCodeActivity.this.finish();
			} else if (!HttpActionResponse.Status.AUTH_FAIL.equals(response.getStatus())) {
				VippieApplication.showToast(R.string.registration_problem_with_internet_connection);
			}
		}
	}
}
