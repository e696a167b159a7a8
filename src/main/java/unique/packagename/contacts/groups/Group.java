/*
 * Holds one contact group as a node of a tree: its id, parent id, name, row id, default flag,
 * contacts and child groups. Equality and hashing use only the scalar fields, so two groups with
 * different contacts or children compare equal.
 */
package unique.packagename.contacts.groups;

import android.util.SparseArray;

import com.jalvatra.contacts.Contact;

import java.util.ArrayList;
import java.util.List;

public class Group {
	
	private int mId;
	
	private int mParentId;
	
	private String mName;
	
	private int mRowId;
	
	/**
	 * Returned directly by getContacts, so changes made by callers alter this group.
	 */
	private List<Contact> contacts = new ArrayList<Contact>();
	
	private List<Group> childs = new ArrayList<Group>();

	private boolean mIsDefault = false;
	
	public Group(int id, int parentId, String name) {
		this(id, parentId, name, false);
	}
	
	public Group(int id, int parentId, String name, boolean isdefault) {
		this.mId = id;
		this.mParentId = parentId;
		this.mName = name;
		this.mIsDefault = isdefault;
	}
	
	public int getId() {
		return mId;
	}
	
	public int getParentId() {
		return mParentId;
	}
	
	public String getName() {
		return mName;
	}
	
	public void addContact(Contact contact) {
		contacts.add(contact);
	}
	
	public List<Contact> getContacts() {
		return contacts;
	}

	public void addChild(Group item) {
		childs.add(item);
	}
	
	public List<Group> getChilds() {
		return childs;
	}
	
	public void setRowId(int rowId) {
		mRowId = rowId;
	}
	
	public int getRowId() {
		return mRowId;
	}
	
	public boolean isDefault() {
		return mIsDefault;
	}
	
	public void setDefault(boolean isDefault) {
		mIsDefault = isDefault;
	}
	
	/**
	 * Clears only the child list; contacts stay.
	 */
	public void removeChildrens() {
		this.childs.clear();
	}
	
	/**
	 * Builds the slash path by walking parent ids up to a parent of 0; e.g. group 5 "Work" with
	 * parent 2 "Friends" (parent 0) gives "/Friends/Work". Every id on the chain must be present
	 * in the array.
	 */
	public static String getGroupPath(SparseArray<Group> groups, int groupId) {
		Group group = groups.get(groupId);
		if ( group.getParentId() == 0 ) {
			return "/" + group.getName();
		} else {
			return getGroupPath(groups, group.getParentId()) + "/" + group.getName();
		}
	}

	@Override
	public String toString() {
		return "Group [mId=" + mId + ", mParentId=" + mParentId + ", mName="
				+ mName + ", mRowId=" + mRowId + ", mIsDefault=" + mIsDefault
				+ "]";
	}

	/**
	 * Uses the same fields as equals, keeping the two consistent; 1231 and 1237 are the values
	 * Boolean uses as hash codes for true and false.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + mId;
		result = prime * result + (mIsDefault ? 1231 : 1237);
		result = prime * result + ((mName == null) ? 0 : mName.hashCode());
		result = prime * result + mParentId;
		result = prime * result + mRowId;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Group other = (Group) obj;
		if (mId != other.mId)
			return false;
		if (mIsDefault != other.mIsDefault)
			return false;
		if (mName == null) {
			if (other.mName != null)
				return false;
		} else if (!mName.equals(other.mName))
			return false;
		if (mParentId != other.mParentId)
			return false;
		if (mRowId != other.mRowId)
			return false;
		return true;
	}
}
