/*
 * Screen for a server callback. onCreate closes at once when no destination number is given;
 * otherwise it shows the number, registers with the shared callback handler and, only on a fresh
 * start, asks it to place the call with the stored account details. Handler reports arrive off the
 * UI thread and update the status line and the started flag; the hang-up button either asks the
 * handler to hang up or just closes the screen, and onCallEnd finishes the activity.
 */
package unique.packagename.calling;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.jalvatra.settings.Settings;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.VippieApplication;
import unique.packagename.features.callback.ICallbackHandler;
import unique.packagename.features.callback.VPSCallback;

/**
 * Callback call: the server is asked to call the user's own number first and then connect it to the destination
 * number given as {@link #EXTRA_DESTINATION_NUMBER}; the progress it reports is shown until the callback ends.
 */
public class CallbackActivity extends VippieActionBarActivity implements ICallbackHandler.ICallbackListener {

    public static final String EXTRA_DESTINATION_NUMBER = "DST_NUM";

    private ICallbackHandler mCallbackHandler;
    private TextView mStatus;
    /**
     * Set by onCallStarted and cleared on error or end; decides whether the hang-up button goes
     * through the handler or only closes the screen.
     */
    private boolean mCallStarted;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String destination = getIntent().getStringExtra(EXTRA_DESTINATION_NUMBER);
        if (TextUtils.isEmpty(destination)) {
            finish();
            return;
        }
        setContentView(R.layout.callback_activity);
        ((TextView) findViewById(R.id.callback_destination)).setText(destination);
        mStatus = (TextView) findViewById(R.id.callback_status);
        mStatus.setText(R.string.callback_message_connecting);
        findViewById(R.id.callback_hang_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallStarted) {
                    mCallbackHandler.hangUp();
                } else {
                    finish();
                }
            }
        });

        mCallbackHandler = VippieApplication.getFeaturesManager().getCallbackHandler();
        mCallbackHandler.registerListener(this);
        // A recreated activity re-registers its listener but does not place the call a second
        // time, since savedInstanceState is non-null then.
        if (savedInstanceState == null) {
            Settings settings = VippieApplication.getSettings();
            mCallbackHandler.call(settings.getUserName(), settings.getPassword(), settings.getRegistrationNumber(),
                    destination, VPSCallback.TYPE_SOURCE_FIRST);
        }
    }

    @Override
    public void onDestroy() {
        // Null when onCreate returned early for a missing destination, because the handler is
        // fetched after that check.
        if (mCallbackHandler != null) {
            mCallbackHandler.unregisterListener(this);
        }
        super.onDestroy();
    }

    @Override
    public String getName() {
        return getIntent().getStringExtra(EXTRA_DESTINATION_NUMBER);
    }

    // ICallbackListener: reports arrive on the handler's worker thread

    @Override
    public void onStatusChanged(int code, final String text) {
        showStatus(text);
    }

    @Override
    public void onCallError(final String text) {
        mCallStarted = false;
        // A null error text falls back to the generic failure string.
        showStatus(text != null ? text : getString(R.string.callback_message_faild));
    }

    @Override
    public void onCallStarted() {
        mCallStarted = true;
    }

    @Override
    public void onCallHangUp() {
        showStatus(getString(R.string.callback_message_hang_up));
        // The handler is ended once the hang-up status has been posted for display.
        mCallbackHandler.end();
    }

    @Override
    public void onCallEnd() {
        mCallStarted = false;
        // finish is posted to the UI thread because reports come from the handler's worker thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    private void showStatus(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null text is ignored, so a report without text leaves the previous status on
                // screen.
                if (mStatus != null && text != null) {
                    mStatus.setText(text);
                }
            }
        });
    }
}
