/*
 * Screen that looks up the call rate for a number prefix using the check-rate feature handler, and
 * finishes at once when the handler is not available. If the launch intent has EXTRA_PREFIX, the
 * input field and check button are hidden and the lookup starts right away. Otherwise the user
 * types a prefix and presses check. Each request uses the stored user name and password. The
 * result comes back through a listener and is relayed through a Handler that fills in destination,
 * rate and duration. The listener is registered in onCreate and unregistered in onDestroy.
 */
package unique.packagename.dialer;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvatra.util.Log;

import unique.packagename.R;
import unique.packagename.VippieActivity;
import unique.packagename.VippieApplication;
import unique.packagename.features.checkrate.ICheckRateHandler;
import unique.packagename.settings.AndroidSettings;
import unique.packagename.widget.Button;

public class CheckrateActivity extends VippieActivity {
	public static final String EXTRA_PREFIX = "EXTRA_PREFIX";	

	private static final int MSG_CHECK_RATE_INFO = 1;

	private ICheckRateHandler mCheckRateHandler;
	private String mPrefix;

	private TextView mTitle;

	private EditText mPrefixEdit;
	private TextView mDestinationText;
	private TextView mRateText;
	private TextView mDurationText;

	private Button mButtonCheck;
	private Button mButtonCancel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A null handler ends the activity before any layout is set. The null check in onDestroy
		// covers this early exit.
		mCheckRateHandler = VippieApplication.getFeaturesManager().getCheckRateHandler();

		if (mCheckRateHandler == null) {
			finish();
			return;
		}

		setContentView(R.layout.checkrate);

		mPrefix = getIntent().getStringExtra(EXTRA_PREFIX);

		mTitle = (TextView) findViewById(R.id.checkrate_title);
		mTitle.setText(R.string.checkrate_title);

		mPrefixEdit = (EditText) findViewById(R.id.checkrate_prefix);

		mDestinationText = (TextView) findViewById(R.id.checkrate_info_destination_value);
		mRateText = (TextView) findViewById(R.id.checkrate_info_rate_value);
		mDurationText = (TextView) findViewById(R.id.checkrate_info_duration_value);

		mButtonCheck = (Button) findViewById(R.id.checkrate_btn_checkrate);
		mButtonCancel = (Button) findViewById(R.id.checkrate_btn_cancel);

		mButtonCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A click reads the prefix from the field, replacing any value that came from the
				// intent.
				mPrefix = mPrefixEdit.getText().toString();
				checkRate();
			}
		});


		mButtonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The listener is registered before the automatic checkRate below, so the result of that
		// first request can reach this screen.
		mCheckRateHandler.registerListener(mCheckRateListener);

		if (mPrefix != null) {
			mPrefixEdit.setVisibility(View.GONE);
			mButtonCheck.setVisibility(View.GONE);
			checkRate();
		}        
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mCheckRateHandler != null) {
			mCheckRateHandler.unregisterListener(mCheckRateListener);
			mCheckRateHandler = null;
		}
	}

	protected final void checkRate() {
		// A null or empty prefix sends nothing and leaves the shown values unchanged.
		if (mPrefix == null || mPrefix.length() == 0) {
			return;
		}

		// Old values are cleared first, so the fields stay empty until the new result arrives.
		mDestinationText.setText(null);
		mRateText.setText(null);
		mDurationText.setText(null);

		try {
			AndroidSettings settings = VippieApplication.getSettings();
			mCheckRateHandler.check(this, settings.getUserName(), settings.getPassword(), mPrefix);
		} catch (Exception e) {
			Log.e(e);
		}
	}   

	private ICheckRateHandler.ICheckRateListener mCheckRateListener = new ICheckRateHandler.ICheckRateListener() {
		@Override
		public void onCheckRate(ICheckRateHandler.RateInfo rateInfo, String error) {
			// The rate info is not applied here. It goes into a message for mHandler, which
			// updates the views.
			mHandler.sendMessage(mHandler.obtainMessage(MSG_CHECK_RATE_INFO, rateInfo));
		}

		@Override
		public void onError() {
		}

	};

	/**
	 * The Handler binds to the thread that constructs the activity, which is where the three
	 * result views are updated.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_CHECK_RATE_INFO) {
				final ICheckRateHandler.RateInfo rateInfo = (ICheckRateHandler.RateInfo) msg.obj;
				mDestinationText.setText(rateInfo.mDestination);
				mRateText.setText(rateInfo.mRate);
				mDurationText.setText(rateInfo.mDuration);
			}
		}		
	};
}
