/*
 * Reads the groups belonging to the app's account from the platform contacts provider and turns
 * each row into a Group, with the parent id and default flag decoded from the notes column.
 */
package unique.packagename.contacts.groups;

import android.accounts.Account;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import unique.packagename.contacts.auth.Authenticator;

class GroupsDaoImpl implements IGroupsDao {
	
	private static final String TAG = "GroupsDaoImpl";
	
	@Override
	public List<Group> getGroups(Context context) {
		List<Group> gl = new ArrayList<Group>();
		Cursor c = null;
		Account account = Authenticator.getAccount(context);
		// No account means no groups; an empty list is returned without querying.
		if ( account == null ) {
			return gl;
		}
		Uri groupUri = Groups.CONTENT_URI.buildUpon()
                .appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
                .appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type)
                .build();
        try {
            c = context.getContentResolver().query(
            		groupUri, 
            		new String[] { Groups.SOURCE_ID, Groups.TITLE, Groups.NOTES, Groups._ID},
                    null, null, null);

            // notes hold "parentId;isDefault"
            while( c.moveToNext() ) {
            		String note = c.getString(2);
            		String[] parts = note.split(";");
            		int parentId = 0;
            		try {
            			// Example: note "3;true" gives parent 3 and default true; an unparsable
            			// parent is logged and stays 0, making the group a root.
            			parentId = Integer.parseInt(parts[0]);
            		} catch (NumberFormatException e) {
            			Log.e(TAG, "Cannot parse parent id:" + parts[0]);
            		}
            		// Columns are read by projection index: 0 source id, 1 title, 3 row id.
            		// Boolean.parseBoolean yields true only for "true", ignoring case.
            		Group group = new Group(c.getInt(0), 
            				parentId, 
            				c.getString(1), Boolean.parseBoolean(parts[1])
            		);
            		group.setRowId(c.getInt(3));
            		gl.add(group);
            			
            	}
        } catch (Exception e) {
        	// Any failure ends the loop and is logged; the groups read so far are still returned
        	// and the cursor is closed in finally.
        	Log.e(TAG, "", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return gl;
	}
	
}
