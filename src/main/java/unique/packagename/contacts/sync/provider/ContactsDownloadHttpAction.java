/*
 * Fetches the user's contact groups from the server and parses them into Group objects plus one
 * set of contacts shared across groups. The request is a POST with no body, authenticated by a
 * Basic header built from the stored user name and password. getActionResponse reads the reply as
 * a JSON array of groups. parseGroup turns each group's "pro" array into contacts through
 * parseContact and merges contacts that appear in several groups. The groups, the merged contacts
 * and an MD5 of the raw reply are returned together in a Data object.
 */
package unique.packagename.contacts.sync.provider;

import android.accounts.Account;
import android.content.Context;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.jalvatra.contacts.ContactForSync;
import com.jalvatra.contacts.Phone;
import com.jalvatra.settings.Settings;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import unique.packagename.VippieApplication;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.contacts.groups.Group;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpActionResponse.Status;
import unique.packagename.http.IHttpAction;
import unique.packagename.util.StringUtils;
import unique.packagename.util.VersionManager;

public class ContactsDownloadHttpAction implements IHttpAction {
	public static final String URL_SUFIX = "/cs.ashx";
	public static final String TAG = "ContactsDownloadHttpAc";
	private Context mContext;

	public ContactsDownloadHttpAction(Context mContext) {
		super();
		this.mContext = mContext;
	}

	public String getUrl() {
		return VippieApplication.getWAServersProvider().createUri(URL_SUFIX);
	}

	/**
	 * Any JSONException, including one from a single malformed group or contact, fails the whole
	 * response, and no partial data is returned.
	 */
	public HttpActionResponse getActionResponse(String response, Map<String, String> headers) {
		HttpActionResponse ret;
		try {
			JSONArray json = new JSONArray(response);
			List<Group> groups = new ArrayList<Group>();
			HashSet<ContactForSync> contacts = new HashSet<ContactForSync>();

			for (int i = 0; i < json.length(); i++) {
				JSONObject jsonOne = json.getJSONObject(i);
				groups.add(parseGroup(jsonOne, contacts));
			}
			Data data = new Data();
			data.groups = groups;
			data.contacts = contacts;
			// The MD5 is computed from the raw response text, so byte-identical replies give the
			// same value.
			data.md5 = StringUtils.md5(response);

			ret = new HttpActionResponse(Status.OK, data);
		} catch (JSONException e) {
			Log.w(TAG, e);
			ret = new HttpActionResponse(Status.FAIL, "ContactsDownloadHttpAction Parsing contacts failed", e);
		}
		return ret;
	}

	/**
	 * The fields are package-private and are filled in directly by getActionResponse.
	 */
	public class Data {
		List<Group> groups;
		Set<ContactForSync> contacts;
		String md5;
	}

	/**
	 * A group is marked default when any of its contacts has the same login as the account
	 * returned by Authenticator.getAccount. The contact set is shared across calls so duplicates
	 * can be merged.
	 */
	private Group parseGroup(JSONObject jsonGroup, Set<ContactForSync> contacts) throws JSONException {
		Account account = Authenticator.getAccount(mContext);
		int bid = jsonGroup.optInt("bid");
		int pid = jsonGroup.optInt("pid");
		String brn = jsonGroup.optString("brn");
		Group group = new Group(bid, pid, brn);

		JSONArray pro = jsonGroup.optJSONArray("pro");

		if (pro != null) {
			for (int i = 0; i < pro.length(); i++) {
				JSONObject jsonContact = pro.optJSONObject(i);
				ContactForSync tmpContact = parseContact(jsonContact);

				if (tmpContact.getLogin().equals(account.name)) {
					group.setDefault(true);
				}

				// Membership uses ContactForSync's equals and hashCode. For a duplicate, the
				// instance already in the set gets the new group id and the freshly parsed copy is
				// dropped. For example, a contact listed in groups 3 and 5 ends up as one object
				// with both ids, keeping the fields from group 3.
				if (contacts.contains(tmpContact)) {
					for (ContactForSync contact : contacts) {
						if (contact.equals(tmpContact)) {
							contact.addGroupId(bid);
							break;
						}
					}
				} else {
					tmpContact.addGroupId(bid);
					contacts.add(tmpContact);
				}
			}
		}

		return group;
	}

	private ContactForSync parseContact(JSONObject jsonContact) throws JSONException {
		// optString returns "" for any missing key, so every setter receives a non-null string.
		// Only "fe" equal to "1" marks an avatar.
		String login = jsonContact.optString("lg");
		String firstName = jsonContact.optString("fn");
		String lastName = jsonContact.optString("ln");
		String email = jsonContact.optString("em");
		String countryIso = jsonContact.optString("co");
		String city = jsonContact.optString("ci");
		String cityCode = jsonContact.optString("cc");
		boolean hasAvatar = jsonContact.optString("fe").equals("1") ? true : false;

		ContactForSync contact = new ContactForSync();
		contact.setLogin(login);
		contact.setFirstName(firstName);
		contact.setLastName(lastName);
		contact.setEmail(email);
		contact.setCountyIso(countryIso);
		contact.setCity(city);
		contact.setAvatarExist(hasAvatar);
		if (!TextUtils.isEmpty(jsonContact.optString("ts"))) {
			try {
				// A "ts" value that cannot be parsed is logged, and the avatar timestamp is left
				// unset.
				final long timestamp = VersionManager.SDF_UTC.parse(jsonContact.optString("ts")).getTime();
				contact.setAvatarTimestamp(timestamp);
			} catch (ParseException e) {
				Log.w(TAG, "ContactsDownloadHttpAction could not parse date", e);
			}
		}
		// The login itself is always stored as the contact's first phone, with a custom type.
		Phone phoneLogin = new Phone(login, login, ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM, null, false);
		contact.addPhone(phoneLogin);

		// "pn" can be a JSON array or a single value. It is read as a string and then re-parsed by
		// JSONTokener. For example, ["4812","4913"] gives "+4812" and "+4913", while 4812 is not
		// an array, so the raw text gives "+4812".
		String phonesNumbersStr = jsonContact.optString("pn");
		if (!"".equals(phonesNumbersStr)) {
			Object jsonObj = new JSONTokener(phonesNumbersStr).nextValue();
			if (jsonObj instanceof JSONArray) {
				JSONArray phones = (JSONArray) jsonObj;
				for (int j = 0; j < phones.length(); j++) {
					Phone phone = Phone.newNativePhone("+" + phones.getString(j), ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
					contact.addPhone(phone);
				}
			} else {
				Phone phone = Phone.newNativePhone("+" + phonesNumbersStr, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
				contact.addPhone(phone);
			}
		}
		return contact;
	}

	@Override
	public HttpMethod getHttpMethod() {
		return HttpMethod.POST;
	}

	@Override
	public Map<String, String> getHeaders(Context context) {
		Map<String, String> ret = new HashMap<String, String>();
		Settings settings = VippieApplication.getSettings();
		String authKey = "Authorization";
		// The Basic credentials come from Settings at call time, joined as "user:password".
		// NO_WRAP keeps line breaks out of the header value.
		String authValue = "Basic " + Base64.encodeToString(String.format("%s:%s", settings.getUserName(), settings.getPassword()).getBytes(), Base64.NO_WRAP);
		ret.put(authKey, authValue);
		return ret;
	}

	@Override
	public StringEntity getRequestBody() {
		// This action posts no entity. All the data the server needs comes from the Authorization
		// header.
		return null;
	}
}
