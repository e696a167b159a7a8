/*
 * Shows a user's personal details: first and last name, gender, birthday, city, country code and a
 * flag image loaded from the app assets. The login arrives as an intent extra set through
 * setExtraLogin, and an absent or empty login shows the user's own profile. The profile returned
 * by the provider is shown at once, and MyProfileDownloadedListener shows it again when a download
 * completes.
 */
package unique.packagename.contacts;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.features.profile.IUserProfile;
import unique.packagename.features.profile.UserProfileProvider;

public class PersonalDetailsActivity extends VippieActionBarActivity {

    private static final String TAG = "PersonalDetailsAct";

    private static final String EXTRA_LOGIN = "extra_login";

    private TextView mFirstName;
    private TextView mSecondName;
    private TextView mGender;
    private TextView mBirthday;
    private TextView mCity;
    private TextView mCountry;
    private ImageView mFlag;
    private String mLogin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before choosing which profile to fetch.
        mLogin = getIntent().getStringExtra(EXTRA_LOGIN);
        setContentView(R.layout.contact_info_personal_details);
        mFirstName = (TextView) findViewById(R.id.profile_first_name_val);
        mSecondName = (TextView) findViewById(R.id.profile_last_name_val);
        mGender = (TextView) findViewById(R.id.profile_sex_val);
        mBirthday = (TextView) findViewById(R.id.profile_birthday_val);
        mCity = (TextView) findViewById(R.id.profile_city_val);
        mCountry = (TextView) findViewById(R.id.contact_personal_details_country);
        mFlag = (ImageView) findViewById(R.id.contact_personal_details_flag);

        // No login means the user's own profile, fetched with false as the last argument.
        // Otherwise the named user's profile is fetched.
        if (TextUtils.isEmpty(mLogin)) {
            setValues(UserProfileProvider.fetchMyProfileIfNeeded(this, new MyProfileDownloadedListener(), false));
        } else {
            setValues(UserProfileProvider.fetchUserProfile(this, mLogin, new MyProfileDownloadedListener()));
        }
    }

    @Override
    public String getName() {
        return getString(R.string.contact_info_personal_details);
    }

    private void setValues(IUserProfile profile) {
        mFirstName.setText(profile.getFirstName());
        mSecondName.setText(profile.getLastName());
        mGender.setText(profile.getSex());
        mBirthday.setText(profile.getBirthdayString(this));
        mCity.setText(profile.getCity());
        mCountry.setText(profile.getCountryIso());
        try {
            // Example: the ISO code "PL" gives "flags/pl.png". Locale.ROOT keeps the lowercasing
            // independent of the device locale. A missing asset throws IOException, which is
            // logged and leaves the flag unchanged.
            mFlag.setImageBitmap(getBitmapFromAsset(String.format("flags/%s.png", profile.getCountryIso().toLowerCase(Locale.ROOT)), getContext()));
        } catch (IOException e) {
            Log.e(TAG, "", e);
        }
    }

    private Bitmap getBitmapFromAsset(String strName, Context context) throws IOException {
        AssetManager assetManager = context.getAssets();

        // If open throws, istr stays null. The close in finally then throws a
        // NullPointerException, which the inner catch swallows, so the IOException from open still
        // propagates.
        InputStream istr = null;
        try {
            istr = assetManager.open(strName);
            Bitmap bitmap = BitmapFactory.decodeStream(istr);
            return bitmap;
        } finally {
            try {
                istr.close();
            } catch (Exception e) {
                // ignore any errors from this
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;

        default:
            break;
        }
        return false;
    }

    /**
     * Callers put the login on the intent before starting this activity. Leaving it out shows the
     * user's own profile.
     */
    public static void setExtraLogin(Intent intent, String login) {
        intent.putExtra(EXTRA_LOGIN, login);
    }

    /**
     * An inner class, so it can call this activity's setValues. On error it changes nothing, and
     * the fields keep the values shown before.
     */
    class MyProfileDownloadedListener implements UserProfileProvider.OnProfileListener {

        @Override
        public void onProfileDownloaded(IUserProfile profile) {
            setValues(profile);
        }

        @Override
        public void onProfileError() {
        }
    }
}
