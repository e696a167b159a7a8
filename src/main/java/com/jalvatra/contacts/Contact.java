/*
 * Models one address-book contact: ids, a display name, a sorted set of phones, foreign raw ids in
 * insertion order, image URIs and profile-video data. Identity rests on mId alone, since equals
 * and hashCode use nothing else. Parcelling writes the fields in a fixed order that the Parcel
 * constructor reads back in the same order, so both sides must change together. The video-seen
 * state is held not in the contact but in the ContactVideoSeenHashSet singleton, keyed by the
 * video file id.
 */
package com.jalvatra.contacts;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import unique.packagename.VippieApplication;
import unique.packagename.features.avatar.AvatarManager;

public class Contact implements Parcelable {

	public static final int ID_INVALID = -1;
	private long mId;
	private String mLookupKey;
	private long mBuddyRawId;
	private String mDisplayName = "";
	/**
	 * Ordering and duplicates follow Phone's comparison, so getFirstPhone returns the smallest
	 * phone, not the first one added.
	 */
	private Set<Phone> mPhones = new TreeSet<>();
	private boolean isFavorite = false;
	/**
	 * Insertion order is kept and repeated ids are dropped.
	 */
	private Set<Long> mForeignRawId = new LinkedHashSet<>();
	private String thumbnailUri;
	private String photoUri;

	public Contact() {
		super();
		mId = ID_INVALID;
	}

	public static Contact newInstanceForNoContact(String number, String displayName) {
		Contact contact = new Contact();
		contact.mPhones.add(Phone.newNativePhone(number, 0));
		contact.setDisplayName(displayName);
		// -1 equals ID_INVALID, so this contact equals every other contact without a stored id.
		contact.setId(-1);

		return contact;
	}

	public void setBuddyRawId(long buddyRawId) {
		mBuddyRawId = buddyRawId;
	}

	public long getBuddyRawId() {
		return mBuddyRawId;
	}

	public void addForeignRawId(long id) {
		mForeignRawId.add(id);
	}

	public Set<Long> getForeignRawIds() {
		return mForeignRawId;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public void setDisplayName(String displayName) {
		mDisplayName = displayName;
	}

	/**
	 * @return mPhones.size()
	 */
	public int getPhonesCount() {
		return mPhones.size();
	}

	/**
	 * The live set is returned; adding to it directly skips addPhone's replacement rule.
	 */
	public Set<Phone> getPhones() {
		return mPhones;
	}

	@Deprecated
	public List<Phone> getPhoneList() {
		return new ArrayList<>(mPhones);
	}

	public long getId() {
		return mId;
	}

	public void setId(long id) {
		mId = id;
	}

	public void setLookupKey(String lookupKey) {
		mLookupKey = lookupKey;
	}

	public String getLookupKey() {
		return mLookupKey;
	}

	public void setFavorite(boolean isFavorite) {
		this.isFavorite = isFavorite;
	}

	public boolean isFavorite() {
		return this.isFavorite;
	}

	public void setThumbnailUri(String uri) {
		thumbnailUri = uri;
	}

	public String getThumbnailUri() {
		return thumbnailUri;
	}

	public String getPhotoUri() {
		return photoUri;
	}

	public void setPhotoUri(String uri) {
		photoUri = uri;
	}


	/**
	 * Warning - Use with care. For Contact with multiple phones only first is returned.
	 */
	public Phone getFirstPhone() {
		return mPhones.size() > 0 ? mPhones.iterator().next() : null;
	}

	public void addPhone(Phone newPhone) {
		// TreeSet.add leaves an equal element in place, so a non-external phone already present is
		// removed first to let the new object's fields win; an external phone that compares equal
		// is not added.
		if (!newPhone.isExternal() && mPhones.contains(newPhone)) {
			mPhones.remove(newPhone);
			mPhones.add(newPhone);
		} else {
			mPhones.add(newPhone);
		}

	}

	/**
	 * Warning - Use with care. It returns first Buddy (non external phone, hasn't to be first phone)
	 */
	@Nullable
	public Phone getFirstBuddyPhone() {
		// Returns the first non-external phone in sorted order, or null when there is none.
		for (Phone phone : getPhones()) {
			if (!phone.isExternal()) {
				return phone;
			}
		}
		return null;
	}

	public boolean hasVippieId() {
		// True exactly when getFirstBuddyPhone would return a phone.
		for (Phone phone : getPhones()) {
			if (!phone.isExternal()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String toString() {
		return String.format("id: %d name: %s", mId, getDisplayName());
	}

	@Override
	public boolean equals(Object object) {
		boolean result = false;
		if (!(object instanceof Contact)) {
			result = false;
		}
		else {
			// object must be Contact at this point
			Contact contact = (Contact)object;
			if (contact == this) {
				result = true;
			} else {
				result = contact.mId == this.mId;
			}
		}
		return result;
	}

	@Override
	public int hashCode() {
		// The long id is cast to int, dropping its high bits; equal ids still hash alike, as
		// equals needs.
		return (int) mId;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mId);
		dest.writeString(mLookupKey);
		dest.writeLong(mBuddyRawId);
		dest.writeString(mDisplayName);
		// One byte, 1 or 0; the reader treats any non-zero byte as true.
		dest.writeByte((byte)(isFavorite? 1 : 0));
		dest.writeString(thumbnailUri);
		dest.writeString(photoUri);

		// Each collection is preceded by its size so the Parcel constructor knows how many entries
		// to read; the video fields are not written.
		dest.writeInt(mPhones.size());
		for (Phone phone : mPhones) {
			dest.writeParcelable(phone, flags);
		}

		dest.writeInt(mForeignRawId.size());
		for (Long id : mForeignRawId) {
			dest.writeLong(id);
		}
	}

	protected Contact(Parcel in) {
		mId = in.readLong();
		mLookupKey = in.readString();
		mBuddyRawId = in.readLong();
		mDisplayName = in.readString();
		isFavorite = in.readByte() != 0x00;
		thumbnailUri = in.readString();
		photoUri = in.readString();

		int phonesCount = in.readInt();
		for (int i = 0; i < phonesCount ;i++) {
			// Phones that compare equal collapse into one, so the set can end up smaller than the
			// count read.
			mPhones.add((Phone) in.readParcelable(Phone.class.getClassLoader()));
		}

		int foreignRawIdsCount = in.readInt();
		for (int i = 0; i < foreignRawIdsCount ;i++) {
			mForeignRawId.add(in.readLong());
		}
	}

	public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
		public final Contact createFromParcel(final Parcel in) {
			return new Contact(in);
		}

		public final Contact[] newArray(final int size) {
			return new Contact[size];
		}
	};

	public String getVideoUri() {
		return videoUri;
	}

	public String getVideoThumbUri() {
		return videoThumbUri;
	}

	private String videoUri;
	private String videoThumbUri;
	private long videoTimestamp;
	private String videoFileId;

	public boolean isVideoSeen(){
		// With no file id this is true, since setVideoSeenAndPublish never stores an empty id.
		return ContactVideoSeenHashSet.getInstance().isVideoSeen(videoFileId);
	}

	public void setVideoSeen(boolean videoSeen){
		ContactVideoSeenHashSet.getInstance().setVideoSeenAndPublish(videoFileId, videoSeen);
	}

	public boolean hasVideo(){
		return !TextUtils.isEmpty(videoUri);
	}

	public void setVideoFileId(String videoFileId){
		// A null or empty id is ignored and earlier video values stay; otherwise, for id "abc",
		// the thumbnail URI is built from "avatar/video/thumbnail/abc".
		if (!TextUtils.isEmpty(videoFileId)){
			videoUri = AvatarManager.getFileContactVideoPath(videoFileId);
			videoThumbUri = VippieApplication.getWAServersProvider().createUri("avatar/video/thumbnail/" + videoFileId);
			this.videoFileId = videoFileId;
		}
	}

	public String getVideoFileId() {
		return videoFileId;
	}

	public void setVideoTimestamp(long videoTimestamp){
		this.videoTimestamp = videoTimestamp;
	}
}
