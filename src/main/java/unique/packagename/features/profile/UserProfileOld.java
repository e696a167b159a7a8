/*
 * Holds a profile as plain fields, which are filled from a server JSON object or rebuilt from a
 * Parcel and can be written back to a Parcel for passing between Android components. The JSON
 * constructor reads the short keys below. A missing or unreadable value sends it to
 * resetUserProfile, while a bad birthday leaves only that field null. Setters record in mEdited
 * whether any new value differed from the one it replaced, and that flag travels through the
 * Parcel. Birthdays use the yyyy-MM-dd format, and 1900-01-01 stands for an unknown date.
 */
package unique.packagename.features.profile;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.util.DateAndTimeFormater;
import unique.packagename.util.SafeSimpleDateFormat;

/**
 * Represents user profile
 * 
 */
@Deprecated
public class UserProfileOld implements Parcelable {

    /**
     * User profile entry keys: SEX, FIRST_NAME, EMAIL, BIRTHDAY, LAST_NAME,
     * COUNTRY, CITY, COUNTRY_CODE, TIMEZONE, SHARE_PHONE, PHONE_NUMBER,
     * USERNAME
     */
    public static final String FIRST_NAME = "fn";
    public static final String LAST_NAME = "ln";
    public static final String EMAIL = "em";
    public static final String PHONE_NUMBER = "pn";
    public static final String COUNTRY = "co";
    public static final String CITY = "ci";
    public static final String SEX = "sx";
    public static final String BIRTHDAY = "bd";
    public static final String SHARE_PHONE = "sp";
    public static final String TIMEZONE = "tz";
    public static final String USERNAME = "un";
    public static final String PASSWORD_SET = "un";
    public static final String COUNTRY_CODE = "cc";

    /**
     * Specifies the format of the date string.
     * <p>
     * Usage example:
     * 
     * <pre>
     * SimpleDateFormat sdf;
     * sdf = new SimpleDateFormat(BIRTHDAY_FORMAT, Locale.US);
     * Date d = sdf.parse(dateString);
     * </pre>
     * 
     */
    private static final String BIRTHDAY_FORMAT = "yyyy-MM-dd";

    /** Specifies "undefined" date */
    private static final String BIRTHDAY_NONE = "1900-01-01";
    private static final String SEX_NONE = "";
    private static final String SEX_FEMALE = "f";
    private static final String SEX_MALE = "m";

    /**
     * Defaults for unknown values; PHONE_SHARE is the JSON "sp" value that means shared, and any
     * other number means hidden.
     */
    public static final int TIMEZONE_DEFAULT = 0;
    public static final int PHONE_SHARE = 1;
    public static final Boolean PHONE_HIDE = Boolean.FALSE;

    /**
     * The field order here must match the Parcel constructor exactly, because a Parcel is read
     * back by position. A new field has to be added at the same place in both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mFirstName);
        dest.writeString(mLastname);
        dest.writeString(mEmail);
        dest.writeString(mCountry);
        dest.writeString(mCountryCode);
        dest.writeString(mCity);
        dest.writeString(mSex);
        dest.writeInt(mTimezone);
        // mBirthday can be null when the JSON birthday fails to parse, so a flag byte precedes it.
        dest.writeByte((byte) (mBirthday != null ? 1 : 0));
        if (mBirthday != null) {
            dest.writeLong(mBirthday.getTime());
        }
        // mSharePhone is a Boolean and is unboxed here into a single 0 or 1 byte.
        dest.writeByte((byte) (mSharePhone ? 1 : 0));
        dest.writeString(mPhoneNumber);
        dest.writeString(mUsername);
        // mEdited travels with the parcel, so the rebuilt copy returns the same isEdited().
        dest.writeByte((byte) (mEdited ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors or other special objects.
        return 0;
    }

    public UserProfileOld(Parcel source) {
        this.mFirstName = source.readString();
        this.mLastname = source.readString();
        this.mEmail = source.readString();
        this.mCountry = source.readString();
        this.mCountryCode = source.readString();
        this.mCity = source.readString();
        this.mSex = source.readString();
        this.mTimezone = source.readInt();
        // Reads the flag byte written by writeToParcel; a long follows only when that byte is 1,
        // and otherwise the birthday is null.
        this.mBirthday = source.readByte() == 1 ? new Date(source.readLong()) : null;
        // mPasswrodSet is not written to the parcel, so after a round trip it
        // keeps its default value.
        this.mSharePhone = source.readByte() == 1;
        this.mPhoneNumber = source.readString();
        this.mUsername = source.readString();
        this.mEdited = source.readByte() == 1;
    }

    /**
     * Field initializers have set the defaults before this body runs. Each getString or getInt
     * throws JSONException if its key is missing, which skips every later assignment.
     */
    public UserProfileOld(JSONObject jsonProfile) {
        try {
            this.mFirstName = jsonProfile.getString(FIRST_NAME);
            this.mLastname = jsonProfile.getString(LAST_NAME);
            this.mEmail = jsonProfile.getString(EMAIL);
            this.mCountry = jsonProfile.getString(COUNTRY);
            this.mCountryCode = jsonProfile.getString(COUNTRY_CODE);
            this.mCity = jsonProfile.getString(CITY);
            this.mSex = jsonProfile.getString(SEX);
            this.mTimezone = jsonProfile.getInt(TIMEZONE);

            try {
                // A ParseException here is caught on its own, so a malformed birthday leaves
                // mBirthday null while the remaining keys are still read. An empty string is not
                // an error; see parseBirthday.
                this.mBirthday = parseBirthdayFromJson(jsonProfile);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // A JSON "sp" of 1 gives true; 0 or any other number gives false.
            this.mSharePhone = (PHONE_SHARE == jsonProfile.getInt(SHARE_PHONE));
            this.mPhoneNumber = jsonProfile.getString(PHONE_NUMBER);
            this.mUsername = jsonProfile.getString(USERNAME);
        } catch (JSONException e) {
            e.printStackTrace();
            // Overwrites first and last name, email, country, city, sex, timezone, birthday, share
            // flag and username with defaults, which discards what was read before the failing
            // key.
            resetUserProfile();
        }
    }

    public boolean isEdited() {
        return mEdited;
    }

    private Date parseBirthdayFromJson(JSONObject jsonProfile)
            throws ParseException, JSONException {

        String birthdayUnformated = jsonProfile.getString(BIRTHDAY);
        return parseBirthday(birthdayUnformated);
    }

    /**
     * Builds a new yyyy-MM-dd formatter on each call, so "1985-03-20" parses to that day. An empty
     * string maps to the 1900-01-01 placeholder instead of failing, and any other text that does
     * not match throws ParseException.
     */
    public static Date parseBirthday(String date) throws ParseException {
        SafeSimpleDateFormat sdf = new SafeSimpleDateFormat(
                UserProfileOld.BIRTHDAY_FORMAT);
        if ("".equals(date)) {
            return sdf.parse(UserProfileOld.BIRTHDAY_NONE);
        }

        return sdf.parse(date);
    }

    private void resetUserProfile() {
        mFirstName = "";
        mLastname = "";
        mEmail = "";
        mCountry = "";
        mCity = "";
        mSex = "";
        mTimezone = TIMEZONE_DEFAULT;
        try {
            // The placeholder is parsed into a real Date here, so a reset profile has a non-null
            // birthday, unlike one whose JSON birthday failed to parse.
            mBirthday = parseBirthday(BIRTHDAY_NONE);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        mSharePhone = PHONE_HIDE;
        mUsername = "";
    }

    public String getFirtsName() {
        return mFirstName;
    }

    public String getLastname() {
        return mLastname;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getCountry() {
        return mCountry;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    public String getCity() {
        return mCity;
    }

    public String getSex() {
        return mSex;
    }

    public int getTimezone() {
        return mTimezone;
    }

    public Date getBirthday() {
        return mBirthday;
    }
    
    public boolean isPasswordSet() {
		return mPasswrodSet;
	}

    public String getBirthdayString(Context context) {
        return DateAndTimeFormater.formatDateDayMedium(context, mBirthday);
    }

    public Boolean getSharePhone() {
        return mSharePhone;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setFirstName(String mFirstName) {
        // Each setter passes the old and new value to hasChanged before storing. A null is still
        // stored, although hasChanged ignores it.
        hasChanged(this.mFirstName, mFirstName);
        this.mFirstName = mFirstName;
    }

    public void setLastname(String mLastname) {
        hasChanged(this.mLastname, mLastname);
        this.mLastname = mLastname;
    }

    public void setEmail(String mEmail) {
        hasChanged(this.mEmail, mEmail);
        this.mEmail = mEmail;
    }

    public void setCountry(String mCountry) {
        hasChanged(this.mCountry, mCountry);
        this.mCountry = mCountry;
    }

    public void setCity(String mCity) {
        hasChanged(this.mCity, mCity);
        this.mCity = mCity;
    }

    public void setSex(String mSex) {
        hasChanged(this.mSex, mSex);
        this.mSex = mSex;
    }

    public void setTimezone(int mTimezone) {
        // The ints are boxed to Integer, so equals compares them by value.
        hasChanged(this.mTimezone, mTimezone);
        this.mTimezone = mTimezone;
    }

    public void setBirthday(Date mBirthday) {
        hasChanged(this.mBirthday, mBirthday);
        this.mBirthday = mBirthday;
    }

    public void setSharePhone(Boolean mSharePhone) {
        hasChanged(this.mSharePhone, mSharePhone);
        this.mSharePhone = mSharePhone;
    }

    public void setPhoneNumber(String mPhoneNumber) {
        hasChanged(this.mPhoneNumber, mPhoneNumber);
        this.mPhoneNumber = mPhoneNumber;
    }

    public void setUsername(String mUsername) {
        hasChanged(this.mUsername, mUsername);
        this.mUsername = mUsername;
    }

    // Sex
    private String mSex = SEX_NONE;

    // First name
    private String mFirstName = "";

    // Last name
    private String mLastname = "";

    // Email
    private String mEmail = "";

    // Country and City
    private String mCountry = "";
    private String mCountryCode = "";
    private String mCity = "";

    // time zone
    private int mTimezone = TIMEZONE_DEFAULT;

    // Birthday
    private Date mBirthday = null;

    // Phonenumber
    private Boolean mSharePhone = PHONE_HIDE;
    private String mPhoneNumber = "";

    // Username
    private String mUsername = "";

    // password set (can't be set)
    private boolean mPasswrodSet = false;

    // was the user's profile edited
    private boolean mEdited = false;

    /**
     * Sets mEdited as soon as a non-null new value differs from the old one, and never resets it.
     * With city "Oslo", setCity("Oslo") keeps it false and setCity("Bergen") makes it true.
     * Setting "Oslo" again then leaves it true, because the early return skips the comparison.
     */
    private void hasChanged(Object prev, Object after) {
        if (after == null || mEdited) {
            return;
        }

        mEdited = !after.equals(prev);
    }

    /**
     * Returns what DateAndTimeFormater.compareDatesByDate reports for d against the parsed
     * 1900-01-01 placeholder, or false if that placeholder cannot be parsed.
     */
    public static boolean isDateNone(Date d) {
        try {
            return DateAndTimeFormater.compareDatesByDate(d,
                    parseBirthday(BIRTHDAY_NONE));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Required by the Parcelable contract; createFromParcel hands off to the Parcel constructor,
     * which must mirror writeToParcel's order.
     */
    public static final Parcelable.Creator<UserProfileOld> CREATOR = new Parcelable.Creator<UserProfileOld>() {
        public UserProfileOld createFromParcel(Parcel in) {
            return new UserProfileOld(in);
        }

        public UserProfileOld[] newArray(int size) {
            return new UserProfileOld[size];
        }
    };
}
