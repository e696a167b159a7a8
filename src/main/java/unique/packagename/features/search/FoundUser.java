/*
 * Holds one user returned by a search, built from a JSON object with short keys or restored from a
 * Parcel so it can pass between Android components. Reading from and writing to the Parcel must
 * keep the same field order. The avatar helpers draw a circular background, decode a JPEG named
 * after the login and show it through the default avatar shape. When the file is missing, they
 * fall back to a stock contact icon.
 */
package unique.packagename.features.search;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.jalvatra.util.Log;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.R;
import unique.packagename.features.avatarshape.AvatarShapeFactory;
import unique.packagename.util.StorageUtils;

public class FoundUser implements Parcelable {
	/*
	 * json values keys
	 */
	public static final String LOGIN = "l";
	public static final String FIRST_NAME = "fn";
	public static final String LAST_NAME = "ln";
	public static final String EMAIL = "em";
	public static final String USER_NAME = "un";
	public static final String OS = "os";
	public static final String PHONE = "pn";
	public static final String COUNTRY = "co";
	public static final String CITY = "ci";
	public static final String TIME_SPAN = "ts";
	public static final String FILE_EXISTS = "fe";
	public static final String WRONG_LOGIN = "";

	/*
	 * variables
	 */
	private String login = "";
	private String firstName = "";
	private String lastName = "";
	private String email = "";
	private String userName = "";
	private String os = "";
	private String phoneNumber = "";
	private String country = "";
	private String city = "";
	private String timeSpan = "";
	private boolean fileExist = false;

	@Override
	public String toString() {
		return "FoundUser [login=" + login + ", firstName=" + firstName
				+ ", lastName=" + lastName + ", email=" + email + ", userName="
				+ userName + ", os=" + os + ", phoneNumber=" + phoneNumber
				+ ", country=" + country + ", city=" + city + ", timeSpan="
				+ timeSpan + ", fileExist=" + fileExist + "]";
	}

	/**
	 * Every key is read with getString, which throws JSONException when a key is missing, so all
	 * eleven keys must be present or the whole object fails to build.
	 */
	public FoundUser(JSONObject json) throws JSONException {
		login = json.getString(LOGIN);
		firstName = json.getString(FIRST_NAME);
		lastName = json.getString(LAST_NAME);
		email = json.getString(EMAIL);
		userName = json.getString(USER_NAME);
		os = json.getString(OS);
		// A "+" is prepended to a shared number, so "4812345" becomes "+4812345"; a user who
		// does not share it keeps an empty number.
		phoneNumber = TextUtils.isEmpty(json.getString(PHONE)) ? "" : "+" + json.getString(PHONE);
		country = json.getString(COUNTRY);
		city = json.getString(CITY);
		timeSpan = json.getString(TIME_SPAN);
		// Only the exact text "1" sets the flag; "0", "true" or "" leave it false.
		fileExist = "1".equals(json.getString(FILE_EXISTS)) ? true : false;
	}

	/**
	 * Reads the fields in the same order writeToParcel writes them, so a new field must be added
	 * at the same place in both.
	 */
	protected FoundUser(Parcel in) {
		login = in.readString();
		firstName = in.readString();
		lastName = in.readString();
		email = in.readString();
		userName = in.readString();
		os = in.readString();
		phoneNumber = in.readString();
		country = in.readString();
		city = in.readString();
		timeSpan = in.readString();
		// The flag travels as one byte, and any nonzero byte reads as true.
		fileExist = in.readByte() != 0;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getOs() {
		return os;
	}

	public void setOs(String os) {
		this.os = os;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	/**
	 * Adds a plus only when it is missing: "4812" gives "+4812", while "+4812" and "" come back
	 * unchanged. This is needed because setPhoneNumber can store a number without the plus.
	 */
	public String getPhoneNumberWithPlus() {
		if (!TextUtils.isEmpty(phoneNumber)) {
			if (!phoneNumber.startsWith("+")) {
				return "+" + phoneNumber;
			}
		}
		return phoneNumber;
	}

	public String getPhoneOrUserName() {
		// Prefers the phone number with its plus; a user with no number is named by user name.
		if (TextUtils.isEmpty(phoneNumber)) {
			return getUserName();
		} else {
			return getPhoneNumberWithPlus();
		}
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getTimeSpan() {
		return timeSpan;
	}

	public void setTimeSpan(String timeSpan) {
		this.timeSpan = timeSpan;
	}

	public boolean isFileExist() {
		return fileExist;
	}

	public void setFileExist(boolean fileExist) {
		this.fileExist = fileExist;
	}

	/**
	 * will load avatar to specific target imageView will use avatar from given
	 * filePath, if file will not exist it will set default avatar on imageView
	 * 
	 * @param context
	 * @param viewToSet
	 * @param filePath
	 */
	private void loadAvatar(Context context, ImageView viewToSet,
			String filePath) {
		try {
			viewToSet.setBackgroundDrawable(context.getResources().getDrawable(
					R.drawable.avatar_bg_circle));
			Log.d("xxx trying to load avatar in full size");
			// Only FileNotFoundException is caught; a file that exists but does not decode yields
			// a null bitmap, which is handed to displayAvatar.
			Bitmap bitmapAvatar = BitmapFactory
					.decodeStream(new BufferedInputStream(new FileInputStream(
							filePath)));
			AvatarShapeFactory.getDefaultAvatarShape().displayAvatar(viewToSet,
					bitmapAvatar);
		} catch (FileNotFoundException e) {
			resetAvatarToDefault(context, viewToSet);
			Log.e("FoundUser error loading avatar", e);
		}
	}

	public void loadAvatar(Context context, ImageView viewToSet) {
		// Builds the path from the temp folder, the login and ".jpg", so login "abc" gives
		// ".../temp/abc.jpg".
		String filePath = StorageUtils.getFolder("temp/")
				+ login + ".jpg";
		loadAvatar(context, viewToSet, filePath);
	}

	public void loadAvatarTempAvatar(Context context, ImageView viewToSet) {
		// Same as above, but reads from the avatars folder.
		String filePath = StorageUtils.getFolder("avatars/")
				+ login + ".jpg";
		loadAvatar(context, viewToSet, filePath);
	}

	private void resetAvatarToDefault(Context context, ImageView viewToSet) {
		Drawable defaultAvatar = context.getResources().getDrawable(
				R.drawable.ic_contact_round);
		viewToSet.setImageDrawable(defaultAvatar);
	}

	/**
	 * Android looks up this static CREATOR field to rebuild objects from a Parcel.
	 */
	public static final Parcelable.Creator<FoundUser> CREATOR = new Parcelable.Creator<FoundUser>() {
		public FoundUser createFromParcel(Parcel in) {
			return new FoundUser(in);
		}

		public FoundUser[] newArray(int size) {
			return new FoundUser[size];
		}
	};

	@Override
	public int describeContents() {
		// No file descriptors are written, so no special contents are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(login);
		out.writeString(firstName);
		out.writeString(lastName);
		out.writeString(email);
		out.writeString(userName);
		out.writeString(os);
		out.writeString(phoneNumber);
		out.writeString(country);
		out.writeString(city);
		out.writeString(timeSpan);
		out.writeByte((byte) (fileExist ? 1 : 0));
	}
}
