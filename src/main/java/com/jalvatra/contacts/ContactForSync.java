/*
 * Adds the profile fields used when syncing a contact: names, email, country, city, login, group
 * ids and avatar data. Identity here rests on the login alone rather than on the id used by
 * Contact: equals needs the exact same class and an equal login, with two null logins counting as
 * equal, and hashCode follows the login.
 */
package com.jalvatra.contacts;

import java.util.ArrayList;
import java.util.List;

public class ContactForSync extends Contact {
	private String mFirstName;
	private String mLastName;
	private String mEmail;
	private String mCountry;
	private String mCity;
	/**
	 * A field of its own, separate from the private one in Contact; the overrides below use only
	 * this one, while Contact's parcel code writes Contact's field.
	 */
	private String thumbnailUri;
	private String mLogin;
	private List<Integer> mGroupIds = new ArrayList<>();
	private boolean mAvatarExist;
	private long mAvatarTimestamp;

	public void setFirstName(String firstName) {
		mFirstName = firstName;
	}

	public void setLastName(String lastName) {
		mLastName = lastName;
	}

	public void setEmail(String email) {
		mEmail = email;
	}

	public void setCountyIso(String country) {
		mCountry = country;
	}

	public void setCity(String city) {
		mCity = city;
	}

	public String getFirstName() {
		return mFirstName;
	}

	public String getLastName() {
		return mLastName;
	}

	public String getEmail() {
		return mEmail;
	}

	public String getCountry() {
		return mCountry;
	}

	public String getCity() {
		return mCity;
	}

	public String getLogin() {
		return mLogin;
	}

	public void setLogin(String login) {
		mLogin = login;
	}

	public void addGroupId(int groupId) {
		mGroupIds.add(groupId);
	}

	public List<Integer> getGroupIds() {
		return mGroupIds;
	}

	public void setAvatarExist(boolean avatarExist) {
		mAvatarExist = avatarExist;
	}

	public boolean isAvatarExist() {
		return mAvatarExist;
	}

	public void setAvatarTimestamp(long avatarTimestamp) {
		mAvatarTimestamp = avatarTimestamp;
	}

	public long getAvatarTimestamp() {
		return mAvatarTimestamp;
	}

	@Override
	public String toString() {
		return "ContactForSync{" +
				"mLogin='" + mLogin + '\'' +
				", mAvatarExist=" + mAvatarExist +
				", mAvatarTimestamp=" + mAvatarTimestamp +
				"} " + super.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null login gives 31 * 1 + 0 = 31.
		result = prime * result + ((mLogin == null) ? 0 : mLogin.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// A plain Contact with the same id is never equal to this.
		if (getClass() != obj.getClass())
			return false;
		ContactForSync other = (ContactForSync) obj;
		if (mLogin == null) {
			if (other.mLogin != null)
				return false;
		}
		else if (!mLogin.equals(other.mLogin))
			return false;
		return true;
	}


	@Override
	public void setThumbnailUri(String uri) {
		thumbnailUri = uri;
	}

	@Override
	public String getThumbnailUri() {
		return thumbnailUri;
	}
}
