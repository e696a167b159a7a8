/*
 * Shows a title-less dialog-style screen where the user enters a sender email and a problem
 * description before logs are sent. The email field is pre-filled from the stored settings. On
 * submit both fields must be non-empty. The screen then closes, the email is stored for next time,
 * and log collection starts with the app's current version.
 */
package unique.packagename.util;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.jalvatra.util.Log;

import unique.packagename.R;
import unique.packagename.VippieActivity;
import unique.packagename.VippieApplication;
import unique.packagename.service.xmpp.Util;

public class LogCollectorInputActivity extends VippieActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because window features such as the hidden title cannot
        // be requested once content is set.
        setupWindow();
        setContentView(R.layout.log_input_dialog);
        final EditText emailInput = (EditText) findViewById(R.id.email);
        final String savedEmail = getLogSenderEmail();
        Log.v("Saved sender: " + savedEmail);
        emailInput.setText(savedEmail);

        final EditText descriptionInput = (EditText) findViewById(R.id.description);
        final Button submitButton = (Button) findViewById(R.id.send_btn);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String email = emailInput.getText().toString();
                final String description = descriptionInput.getText().toString();

                // If either field is empty, the screen stays open with an error toast, and nothing
                // is saved or sent.
                if (Util.isNullOrEmpty(email) || Util.isNullOrEmpty(description)) {
                    Toast.makeText(LogCollectorInputActivity.this, R.string.log_input_error_msg, Toast.LENGTH_LONG).show();
                    return;
                }

                // finish() only schedules closing, so the saving and sending below still run
                // within this click.
                finish();
                saveLogSenderEmail(email);
                new LogCollector().collectAndSendLog(getApplicationContext(),
                        VersionManager.getCurrentVersion(LogCollectorInputActivity.this), email, description);
            }

        });
    }

    private void setupWindow() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Screens reporting 120 dpi also pan the window when the keyboard opens; all others only
        // keep the keyboard hidden at start.
        if (dm.densityDpi == 120)
            getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | LayoutParams.SOFT_INPUT_ADJUST_PAN);
        else
            getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    private static String getLogSenderEmail() {
        return VippieApplication.getSettings().getLogSenderEmail();
    }

    private static void saveLogSenderEmail(String email) {
        VippieApplication.getSettings().saveLogSenderEmail(email);
    }

}
