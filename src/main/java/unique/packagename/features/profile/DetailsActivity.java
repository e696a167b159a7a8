/*
 * Screen for editing the signed-in user's own profile details. onCreate loads the profile and, if
 * one exists, fills the fields, selects the country and wires the sex and birthday pickers;
 * otherwise it hides the country spinner and shows an error toast. Sex and birthday choices are
 * committed as soon as they are made, while names, sex, country and city are compared with the
 * stored profile in finish, and changed values go through one lazily created editor that is then
 * committed and uploaded.
 */
package unique.packagename.features.profile;

import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvatra.util.Log;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;

public class DetailsActivity extends VippieActionBarActivity implements OnDateSetListener {

	/**
	 * 999 matches none of the dialog button constants, so onDateSet ignores calls made while this
	 * value is set.
	 */
	private static final int NO_ACTION = 999;
	private Context mContext;
	private EditText mFirstName;
	private EditText mLastName;
	private LinearLayout mSexSection;
	private TextView mSex;
	private TextView mBirthday;
	private Spinner mCountriesSpinner;
	private CountryAdapter mCountriesAdapter;
	private EditText mCity;
	private IUserProfile mUserProfile;
	private int mCurrentPosition = 0;
	private PopupWindow mSexPopup;
	/**
	 * Records which custom date dialog button was pressed, so onDateSet knows whether to save,
	 * delete or do nothing.
	 */
	private int mDatePickerAction = NO_ACTION;
	private PopupWindow mDatePopup;
	/**
	 * Created on first use by getEditor and shared by the birthday save and the save in finish;
	 * being non-null at finish triggers commitAndUpload.
	 */
	private IUserProfileEditor mProfileEditor;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.details_activity);
		mContext = this;

		initLayout();
		mUserProfile = UserProfileProvider.getMyProfile();
		// All remaining setup reads mUserProfile, so it is skipped when no profile is available;
		// finish then also skips saving.
		if (mUserProfile != null) {
			setupCountriesSpiner();
			setupLayoutData();
			setupLayoutListeners();
		} else {
			hideCountrySpiner();
			Toast.makeText(mContext, getString(R.string.profile_problem_details), Toast.LENGTH_LONG).show();
		}
	}

	private void setupLayoutData() {

		// A stored value equal to the literal text NULL is treated as unset and leaves the field
		// empty.
		if (!mUserProfile.getFirstName().equals("NULL"))
			mFirstName.setText(mUserProfile.getFirstName());
		if (!mUserProfile.getLastName().equals("NULL"))
			mLastName.setText(mUserProfile.getLastName());
		if (!mUserProfile.getCity().equals("NULL"))
			mCity.setText(mUserProfile.getCity());

		if (!mUserProfile.getSex().equals("NULL"))
			setupSex();

		setupBirthday();
	}

	private void setupLayoutListeners() {

		mSex.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				hideKeyboard();
				showSexChoosePopup(v);
			}
		});

		mBirthday.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				hideKeyboard();
				showDatePickerDialog();
			}
		});
	}

	private void initLayout() {

		mFirstName = (EditText) findViewById(R.id.profile_first_name_val);
		mLastName = (EditText) findViewById(R.id.profile_last_name_val);
		mSexSection = (LinearLayout) findViewById(R.id.profile_sex_section);
		mSex = (TextView) findViewById(R.id.profile_sex_val);
		mBirthday = (TextView) findViewById(R.id.profile_birthday_val);
		mCountriesSpinner = (Spinner) findViewById(R.id.details_country_spiner);
		mCity = (EditText) findViewById(R.id.profile_city_val);
	}

	private void setupSex() {
		if (mUserProfile != null) {
			setupSex(mUserProfile.getSex());
		}
	}

	private void setupSex(String sex) {

		if (sex.equals("f")) {
			mSex.setText(getString(R.string.profile_sex_female));
		} else if (sex.equals("m")) {
			mSex.setText(getString(R.string.profile_sex_male));
		}
	}

	private void setupBirthday() {
		if (mUserProfile != null) {

			// The label is cleared unless a real birthday was shown: a null date, the none marker
			// checked by isDateNone, or any exception all end in empty text.
			boolean isSetted = false;
			Date birthday = mUserProfile.getBirthday();
			if (birthday != null) {
				try {
					if (!UserProfileOld.isDateNone(birthday)) {
						String stringDate = mUserProfile.getBirthdayString(mContext);
						mBirthday.setText(stringDate);
						isSetted = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (!isSetted) {
				mBirthday.setText("");
			}
		}
	}

	/**
	 * Maps the label text back to the code used by setupSex by comparing against the same
	 * localized strings; an unknown label, such as an empty one, gives empty text.
	 */
	private String getSexCodeFromDescription(String description) {

		if (description.equals(getString(R.string.profile_sex_female))) {
			return "f";
		} else if (description.equals(getString(R.string.profile_sex_male))) {
			return "m";
		} else {
			return "";
		}
	}

	private void setupCountriesSpiner() {
		mCountriesAdapter = new CountryAdapter(this);
		mCountriesSpinner.setAdapter(mCountriesAdapter);
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String countryISO3166 = mUserProfile.getCountryIso();
		Log.d("Recieved countryIso: " + countryISO3166);
		// An empty stored code falls back to the SIM country, uppercased with Locale.ROOT so the
		// result does not depend on the device locale.
		if ("".equals(countryISO3166)) {
			countryISO3166 = tm.getSimCountryIso().toUpperCase(Locale.ROOT);
		}
		// The position is stored directly because the selection listener is only attached
		// afterwards.
		mCurrentPosition = findCountryPosByIso(countryISO3166);
		mCountriesSpinner.setSelection(mCurrentPosition);
		setupCountryChooseListener();
	}

	private void setupCountryChooseListener() {

		mCountriesSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> spiner, View view, int position, long id) {

				mCurrentPosition = position;
				hideKeyboard();
			}

			@Override
			public void onNothingSelected(AdapterView<?> spiner) {

				mCurrentPosition = 0;
			}
		});
	}

	private void hideCountrySpiner() {
		if (mCountriesSpinner != null) {
			mCountriesSpinner.setVisibility(View.INVISIBLE);
		}
	}

	private int findCountryPosByIso(String countryISO) {

		// Returns the index of the first adapter entry whose text contains the code in brackets,
		// for example [DE]; an empty or unmatched code gives index 0.
		int result = 0;

		if (!"".equals(countryISO)) {
			for (int i = 0; i < mCountriesAdapter.getCount(); i++) {

				String code = mCountriesAdapter.getItem(i).toString();
				if (code.contains("[" + countryISO + "]")) {
					return i;
				}
			}
		}
		return result;
	}

	private String getChosenCountryIso() {

		String value = mCountriesAdapter.getItem(mCurrentPosition).toString();
		// Takes the text between the first [ and the first ], so an entry containing [DE] yields
		// DE.
		String res = value.substring(value.indexOf("[") + 1, value.indexOf("]"));

		return res;
	}

	@Override
	public void finish() {

		// Saving happens here, so leaving by back or any other path that ends in finish writes the
		// edits; without a profile the result is cancelled.
		if (mUserProfile != null) {
			updateUserProfileData();
			setResult(RESULT_OK);
		} else {
			setResult(RESULT_CANCELED, null);
		}
		if (mSexPopup != null)
			mSexPopup.dismiss();
		super.finish();
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {

		if (mSexPopup != null) {
			if (mSexPopup.isShowing()) {
				mSexPopup.dismiss();
			} else {
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}

	private IUserProfileEditor getEditor() {

		if (mProfileEditor == null) {
			mProfileEditor = mUserProfile.edit();
		}
		return mProfileEditor;
	}

	private void updateUserProfileData() {

		// Each field is written only when its text differs from the stored value, and the first
		// such change creates the editor through getEditor.
		String value = mFirstName.getText().toString();
		if (!value.equals(mUserProfile.getFirstName())) {
			getEditor().setFirstName(value);
		}
		value = mLastName.getText().toString();
		if (!value.equals(mUserProfile.getLastName())) {
			getEditor().setLastName(value);
		}
		value = mLastName.getText().toString();
		if (!value.equals(mUserProfile.getLastName())) {
			getEditor().setLastName(value);
		}
		String sex = getSexCodeFromDescription(mSex.getText().toString());
		if (!sex.equals(mUserProfile.getSex())) {
			getEditor().setSex(sex);
		}

		value = getChosenCountryIso();
		if (!value.equals(mUserProfile.getCountryIso())) {
			getEditor().setCountryIso(value);
		}

		value = mCity.getText().toString();
		if (!value.equals(mUserProfile.getCity())) {
			getEditor().setCity(value);
		}

		// The editor exists only if some field differed here or a birthday was saved earlier, so
		// otherwise no upload happens.
		if (mProfileEditor != null) {
			mProfileEditor.commitAndUpload(DetailsActivity.this);
		}
	}

	private void showSexChoosePopup(View v) {

		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View sexLayout = inflater.inflate(R.layout.sex_choose, null);

		mSexPopup = new PopupWindow(sexLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mSexPopup.setTouchable(true);
		mSexPopup.setOutsideTouchable(true);
		mSexPopup.setFocusable(true);

		// PopupWindow needs a background for outside touches and back to dismiss it on older
		// Android releases; an empty bitmap drawable supplies one.
		mSexPopup.setBackgroundDrawable(new BitmapDrawable());

		setSexChecked(sexLayout);
		setupSexChoosePopupListeners(sexLayout);

		mSexPopup.showAtLocation(v, Gravity.CENTER, 0, 0);
	}

	private void setSexChecked(View sexLayout) {

		ImageView male = (ImageView) sexLayout.findViewById(R.id.profile_sex_m_radio);
		ImageView female = (ImageView) sexLayout.findViewById(R.id.profile_sex_w_radio);

		String value = mUserProfile.getSex();
		if (value.equals("f")) {
			female.setImageResource(R.drawable.radiobutton_normal_checked);
		} else if (value.equals("m")) {
			male.setImageResource(R.drawable.radiobutton_normal_checked);
		}
	}

	private void setupSexChoosePopupListeners(View popupLayout) {

		LinearLayout woman = (LinearLayout) popupLayout.findViewById(R.id.profile_sex_w);
		LinearLayout man = (LinearLayout) popupLayout.findViewById(R.id.profile_sex_m);

		woman.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Unlike the text fields, the choice is committed at once through a new editor,
				// then the label is refreshed from the profile.
				mUserProfile.edit().setSex("f").commit();
				setupSex();
				mSexPopup.dismiss();
			}
		});

		man.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				mUserProfile.edit().setSex("m").commit();
				setupSex();
				mSexPopup.dismiss();
			}
		});
	}

	class DatePickerHolder {

		public final int year;
		public final int month;
		public final int day;

		public DatePickerHolder(int year, int month, int day) {

			this.year = year;
			this.month = month;
			this.day = day;
		}
	}

	/**
	 * Sets the given date on a calendar that keeps the current time of day and compares it with
	 * the calendar created first; month is zero-based, as the picker reports it.
	 */
	public boolean isDateAfterNow(int year, int month, int day) {

		GregorianCalendar calendar = new GregorianCalendar();
		java.util.Calendar currentCalendar = java.util.Calendar.getInstance();

		currentCalendar.set(year, month, day);
		boolean result = currentCalendar.after(calendar);
		return result;
	}

	protected void saveBd(int day, int month, int year) {

		// Numbers are not zero padded, so month 3 and day 5 end the text as -3-5.
		String birthday = String.valueOf(year) + "-" + String.valueOf(month) + "-" + String.valueOf(day);
		saveBdToUserData(birthday);
	}

	public void showDatePickerDialog() {
		DatePickerDialog pickerDialog;
		Date birthday = mUserProfile.getBirthday();
		int day;
		int month;
		int year;
		if (birthday == null || UserProfileOld.isDateNone(birthday)) {

			java.util.Calendar c = java.util.Calendar.getInstance();
			year = c.get(java.util.Calendar.YEAR);
			month = c.get(java.util.Calendar.MONTH);
			day = c.get(java.util.Calendar.DAY_OF_MONTH);
		} else {

			// Date.getYear counts from 1900 and getMonth is zero-based, matching the picker;
			// getDate is the day of month.
			year = birthday.getYear() + 1900;
			month = birthday.getMonth();
			day = birthday.getDate();
		}
		// Reset before each show so a stale button from an earlier dialog cannot drive onDateSet.
		mDatePickerAction = NO_ACTION;
		pickerDialog = new DatePickerDialog(this, this, year, month, day);
		final DatePickerDialog theDatePickerDialog = pickerDialog;

		// These custom buttons replace the dialog's own ones; delete saves the none marker at
		// once.
		pickerDialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, getContext().getText(R.string.date_delete),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						mDatePickerAction = DatePickerDialog.BUTTON_NEGATIVE;
						deleteBdDate();
					}
				});
		pickerDialog.setButton(DatePickerDialog.BUTTON_POSITIVE, getContext().getText(R.string.date_set),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						mDatePickerAction = DatePickerDialog.BUTTON_POSITIVE;
						// Reads the picker's current values and passes them through onDateSet,
						// which now sees BUTTON_POSITIVE and saves them.
						DatePicker datePicker = theDatePickerDialog.getDatePicker();
						if (datePicker != null)
							onDateSet(theDatePickerDialog.getDatePicker(), datePicker.getYear(),
									datePicker.getMonth(), datePicker.getDayOfMonth());
					}
				});
		pickerDialog.setButton(DatePickerDialog.BUTTON_NEUTRAL, getContext().getText(R.string.date_cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						mDatePickerAction = DatePickerDialog.BUTTON_NEUTRAL;
					}
				});

		pickerDialog.show();
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {

		// The dialog can also call this method as its date-set listener, so the action comes from
		// the recorded button rather than from the call itself.
		switch (mDatePickerAction) {
		case DatePickerDialog.BUTTON_NEGATIVE:
			deleteBdDate();
			break;

		case DatePickerDialog.BUTTON_POSITIVE:
			setupAndSaveDate(year, month, day);
			break;

		case DatePickerDialog.BUTTON_NEUTRAL:
			break;

		default:
			break;
		}
	}

	private void deleteBdDate() {
		// A fixed placeholder date is stored rather than clearing the value, and setupBirthday
		// then refreshes the label.
		String bdDateNone = "1900-01-01";
		saveBdToUserData(bdDateNone);
		setupBirthday();
	}

	private void setupAndSaveDate(int year, int month, int day) {
		// Future dates are refused with a toast; the zero-based month is raised by one only for
		// the saved text, so March, picked as 2, is saved as 3.
		if (isDateAfterNow(year, month, day) == false) {

			// Save and setup BD
			month++;
			saveBd(day, month, year);
			setupBirthday();
		} else {
			Toast.makeText(mContext, R.string.details_activity_birht_date_in_future_error, Toast.LENGTH_LONG).show();
		}
	}

	private void saveBdToUserData(String birthday) {
		try {

			// The text is parsed by UserProfileOld.parseBirthday and committed at once through the
			// shared editor; a parse failure only prints the stack trace and saves nothing.
			Date date = UserProfileOld.parseBirthday(birthday);
			getEditor().setBirthDay(date).commit();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getName() {
		return getString(R.string.more_my_profile_details);
	}
}
