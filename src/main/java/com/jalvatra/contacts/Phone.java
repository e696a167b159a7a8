/*
 * A phone number held as a SIP URI, with a login, an Android phone type and custom label, a
 * database id and two blocking flags. It is Parcelable: the superclass writes its own fields first
 * and this class appends its own in a fixed order. Equality, hashing and ordering use the
 * normalized number held by the superclass, and equality and hashing also use the type fields.
 */
package com.jalvatra.contacts;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;

import com.jalvatra.sip.SipUri;

public class Phone extends SipUri implements Parcelable, Comparable<Phone> {
	/**
	 * Stays -1 until setId is called; it is not written to the parcel, so an unparcelled copy also
	 * starts at -1.
	 */
	private long mId = -1;
	private String mLogin;
	private int mType;
	private String mTypeName;
	private boolean mIsBlocked = false;
	private boolean mIsContactBlockedYou = false;

	// @formatter:off

	private Phone(Parcel parcel) {
		// Reads fields in exactly the order writeToParcel writes them; the flags arrive as ints,
		// and only 1 means true.
		super(parcel);
		mLogin = parcel.readString();
		mType = parcel.readInt();
		mTypeName = parcel.readString();
		mIsBlocked = parcel.readInt() == 1;
		mIsContactBlockedYou = parcel.readInt() == 1;
	}

	public Phone(String number, String login, int type, String typeName, boolean fromNative) {
		super(number);
		// The native-origin flag is stored as the superclass external flag, which compareTo uses.
		setExternal(fromNative);
		mLogin = login;
		mType = type;
		mTypeName = typeName;
	}

	/**
	 * Factory for native phones with no login and no custom label.
	 */
	public static Phone newNativePhone(String number, int type) {
		return new Phone(number, null, type, null, true);
	}

	public static Phone newNativePhone(String number, int type, String typeName) {
		return new Phone(number, null, type, typeName, true);
	}

	public String getNumber() {
		// The number is the superclass user value.
		return getUser();
	}

	public String getLogin() {
		return mLogin;
	}

	public int getType() {
		return mType;
	}

	public String getTypeName() {
		return mTypeName;
	}
	
	public void setType(int type, String typeName) {
		mType = type;
		mTypeName = typeName;
	}

	public static final Parcelable.Creator<Phone> CREATOR = new Parcelable.Creator<Phone>() {
		public Phone createFromParcel(Parcel source) {
			return new Phone(source);
		}

		public Phone[] newArray(int size) {
			return new Phone[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(mLogin);
		dest.writeInt(mType);
		dest.writeString(mTypeName);
		// The byte cast keeps the value at 1 or 0, which is written as an int.
		dest.writeInt((byte) (mIsBlocked ? 1 : 0));
		dest.writeInt((byte) (mIsContactBlockedYou ? 1 : 0));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public CharSequence getTypeLabel(Context context) {
		// Uses Android's standard phone label lookup for mType, passing mTypeName as the custom
		// label.
		return ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), mType, mTypeName);
	}

	@Deprecated
	public SipUri getUri() {
		// Phone is itself the SIP URI, so this returns the same object.
		return this;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Phone phone = (Phone) o;

		// Login, id and both blocked flags are not compared, so phones with the same number, type
		// and label are equal; hashCode uses the same three fields.
		if (mType != phone.mType) return false;
		if (mTypeName != null ? !mTypeName.equals(phone.mTypeName) : phone.mTypeName != null) return false;
		if (mNormalizedNumber != null ? !mNormalizedNumber.equals(phone.mNormalizedNumber) : phone.mNormalizedNumber != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = mType;
		result = 31 * result + (mTypeName != null ? mTypeName.hashCode() : 0);
		result = 31 * result + (mNormalizedNumber != null ? mNormalizedNumber.hashCode() : 0);
		return result;
	}

	@Override
	public int compareTo(Phone o) {
		// The operands are swapped, so phones of the same kind sort by normalized number in
		// descending order, and equal numbers give 0 whatever the flags. Otherwise a non-external
		// phone sorts first: an app phone "100" against a native "200" gives -1.
		int ret = o.mNormalizedNumber.compareTo(mNormalizedNumber);
		if (ret == 0) {
			return ret;
		}
		if (isExternal()) {
			if (o.isExternal()) {
				return ret;
			} else {
				return 1;
			}
		} else {
			if (o.isExternal()) {
				return -1;
			} else {
				return ret;
			}
		}
	}

	public void setId(long id) {
		mId = id;
	}

	public long getId() {
		return mId;
	}

	public void setIsBlocked(boolean isBlocked) {
		mIsBlocked = isBlocked;
	}

	public boolean isBlocked() {
		return mIsBlocked;
	}

	public void setContactBlockedYou(boolean contactBlockedYou) {
		mIsContactBlockedYou = contactBlockedYou;
	}

	public boolean isContactBlockedYou() {
		return mIsContactBlockedYou;
	}
}
