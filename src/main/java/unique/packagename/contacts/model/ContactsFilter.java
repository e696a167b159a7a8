/*
 * Reordering the constants changes what ordinals already passed between screens mean.
 */
package unique.packagename.contacts.model;

/**
 * Which contacts a list shows: all of them, only app users (buddies) or only favourites. Passed
 * between screens by ordinal.
 */
public enum ContactsFilter {
	ALL,
	BUDDY,
	FAVORITE
}
