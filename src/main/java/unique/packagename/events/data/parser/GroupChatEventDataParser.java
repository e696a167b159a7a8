/*
 * Turns group-chat events into GroupChatEventData, either from a server JSON record through parse
 * or from a raw message body through parseBody. parse fills the common fields, hands the body to
 * parseBody, then derives the delivery state and attaches the group thread. parseBody reads an
 * optional ~[GC ...] header, an optional JSON block and the text. The header code, looked up in
 * GcType, picks which helper fills the subtype and the data1/data2 slots, with member and admin
 * names looked up in the contacts.
 */
package unique.packagename.events.data.parser;

import android.text.TextUtils;
import android.util.Log;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.IContactsDAO;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.GroupChatEventData;
import unique.packagename.events.data.GroupChatNotificationEventData;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.util.VersionManager;

public class GroupChatEventDataParser extends EventDataParser implements ISipMessageEventParser {
	private static final String TAG = "GroupChatEventDataP";
	protected static final String JSON_TYPE = "g";
	private static final String GC_START_WITH = "~[GC";
	/**
	 * Groups: 1 the type code, 2 the group id, 3 the message id, 4 the member list without
	 * brackets, 5 a JSON block, 6 the remaining text. Header and JSON are optional and group 6 may
	 * be empty, so find() succeeds on any body and group 6 is never null.
	 */
	private static final String GC_REGEX = "(?:~\\[GC M:\\'(\\w*)\\' GID:(\\d+) MID:(\\d+)(?: MB:\\[?([^\\]]*)\\]?)?])?(?:(\\{.*\\}))?(.*)";
	protected static final String KEY_GROUP_CHAT_ID = "gid";

	private static final Pattern GC_PATTERN = Pattern.compile(GC_REGEX, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	/**
	 * Filled by the GcType constructors. The lookup is exact-case, so although GC_PATTERN ignores
	 * case, a code such as 'mg' is not found and ends up as MESSAGE.
	 */
	private static final HashMap<String, GcType> stringToSubtype = new HashMap<>();

	@Override
	public EventData parse(JSONObject response, boolean skipNotifications) {
		EventData eventData = new GroupChatEventData().setSourceId(response.optInt("id"))
				.setChatId(response.optString(KEY_GROUP_CHAT_ID)).setConfId(response.optString("mid"))
				.setGcFrom(response.optString("rs")).setType(4)
				.setDirection(translateDirection(response.optString("sb")))
				.setTimestamp(getTimeFromResponse(response.optString("sdt"))).setStar(response.optInt("fs"))
				.setDeleted(response.optInt("fd"));

		if (eventData.isIncoming()) {
			eventData.setAndFormatDisplayName(response.optString("dn"));
		}
		// parseBody runs before the state is derived because determineMessageState checks the
		// subtype that parseBody sets.
		parseBody(eventData, response.optString("mb"), null, skipNotifications);
		determineMessageState(eventData, response.optString("ms"), response.optString("mid"));
		try {
			// This thread replaces any that parseBody set for new-group or subject changes; on
			// JSONException the earlier thread stays.
			ThreadData td = GroupChatThreadData.newInstance(response.optString(KEY_GROUP_CHAT_ID), response, eventData);
			eventData.setThread(td);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return eventData;
	}

	/**
	 * With no message id the state is fixed: 2 for direction 1, 3 for direction 0. Direction 1
	 * with a group-notification subtype is always 2; otherwise s, d, r give 0, 1, 2, where s also
	 * marks the event new and dirty and r clears new. Direction 0 only moves on from state 0,
	 * where s, d, r give 1, 2, 3, e.g. state 0 with d becomes 2. Any other code leaves the state
	 * unchanged.
	 */
	@Override
	protected void determineMessageState(EventData eventData, String messageState, String messageId) {
		if (TextUtils.isEmpty(messageId)) {
			if (eventData.getDirection() == 1) {
				eventData.setState(2);
			} else if (eventData.getDirection() == 0) {
				eventData.setState(3);
			}
		} else {
			if (eventData.getDirection() == 1) {
				// if group notification
				if (EventsContract.GroupChatNotification.SubType.fromSubtype(eventData.getSubtype()) != null) {
					eventData.setState(2);
					return;
				}
				switch (messageState) {
				case "s":
					eventData.setState(0).setIsNew(true).setDirty(true);
					break;
				case "d":
					eventData.setState(1).setIsNew(true);
					break;
				case "r":
					eventData.setState(2).setIsNew(false);
					break;
				default:
					break;
				}
			} else if (eventData.getDirection() == 0
					&& eventData.getState() == 0) {
				switch (messageState) {
				case "s":
					eventData.setState(1);
					break;
				case "d":
					eventData.setState(2);
					break;
				case "r":
					eventData.setState(3);
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean matchTo(JSONObject event, boolean skipNotification) {
		return JSON_TYPE.equals(event.optString("s"));
	}

	/**
	 * Returns the JSON block plus text for message-like types and the whole body when nothing
	 * matches. It returns null for read, confirm and helper-handled notification codes.
	 */
	@Override
	public String parseBody(EventData eventData, String body, SipUri sipUri, boolean skipNotifications) {
		String rBody = null;
		Matcher matcher = GC_PATTERN.matcher(body);
		if (matcher.find()) {
			if (sipUri != null) {
				eventData.setAndFormatGcFrom(sipUri.getUser());
				if (!TextUtils.isEmpty(sipUri.getDisplayName())) {
					eventData.setAndFormatDisplayName(sipUri.getDisplayName());
				}
			}

			// Ids are set only when the header is present, so a headerless body keeps the ids
			// parse took from the record.
			if (matcher.group(2) != null) {
				eventData.setChatId(matcher.group(2).trim());
			}

			if (matcher.group(3) != null) {
				eventData.setConfId(matcher.group(3));
			}

			// When the body has no header, the type falls back to MESSAGE. An unknown code, for
			// which fromString returns null, also falls back to MESSAGE.
			GcType type = GcType.MESSAGE;
			if (matcher.group(1) != null) {
				type = GcType.fromString(matcher.group(1));
				if (type == null) {
					type = GcType.MESSAGE;
				}
			}

			// Example: ~[GC M:'MG' GID:12 MID:34]hi gives chat id 12, conf id 34, subtype 0, data1
			// hi, and returns hi.
			switch (type) {
			case MESSAGE:
			case NOTIFICATION_JOIN_GROUP:
			case NOTIFICATION_DELETE_GROUP:
			case NOTIFICATION_LEAVE_GROUP:
			case DATE:
			case EMPTY_FAKE:
			default:
				eventData.setSubtype(type.getType());
				eventData.setData("data1", matcher.group(6));
				rBody = "";
				if (!TextUtils.isEmpty(matcher.group(5))) {
					rBody = matcher.group(5);
					String confirmationReplayId = parseConfirmtionReplayJsonInBody(rBody);
					if (!TextUtils.isEmpty(confirmationReplayId)) {
						eventData.setConfIdReplay(confirmationReplayId);
					}
				}
				rBody += matcher.group(6);
				break;
			case READ_MESSAGE:
				// With a sender URI the receipt becomes a direction-0 event at state 3 here, or 2
				// for CONFIRM_MESSAGE below, with subtype 0.
				if (sipUri == null) {
					// self messages with state
					eventData.setSubtype(-1);
				} else {
					eventData.setDirection(0);
					eventData.setState(3);
					eventData.setSubtype(0);
				}
				break;
			case CONFIRM_MESSAGE:
				if (sipUri == null) {
					// self messages with state
					eventData.setSubtype(-1);
				} else {
					eventData.setDirection(0);
					eventData.setState(2);
					eventData.setSubtype(0);
				}
				break;
			case NOTIFICATION_NEW_GROUP:
				prepareNewGroupData(eventData, matcher);
				break;
			case NOTIFICATION_NEW_MEMBER:
				prepareNewMemberData(eventData, matcher.group(4));
				break;
			case NOTIFICATION_DELETE_MEMBER:
				prepareDelMemberData(eventData, matcher.group(4));
				break;
			case NOTIFICATION_GROUP_CHANGE:
				prepareGroupChangeData(eventData, matcher);
				break;
			}
		} else {
			eventData.setData("data1", body);
			rBody = body;
		}
		return rBody;
	}

	/**
	 * The subtype is set first, so missing or malformed JSON still yields NEW_GROUP, only without
	 * the thread named from gs and without data2.
	 */
	private void prepareNewGroupData(EventData eventData, Matcher matcher) {
		eventData.setSubtype(EventsContract.GroupChatNotification.SubType.NEW_GROUP.getSubtype());
		// creating in thread of GC name
		if (!TextUtils.isEmpty(matcher.group(5))) {
			try {
				JSONObject response = new JSONObject(matcher.group(5));
				eventData.setThread(new ThreadData(eventData, response.optString("gs")));
				eventData.setData("data2", response.optString("gs"));
			} catch (JSONException e) {
				Log.w(TAG, "Cannot parse json:" + matcher.group(5));
			}
		}
	}

	/**
	 * The first key present, checked in the order gs, at, ve, gm, decides the change. No JSON
	 * block gives subtype -1; a block with none of those keys leaves the subtype untouched. A
	 * missing key or wrong type throws JSONException, which is logged, and fields set before it
	 * stay.
	 */
	private void prepareGroupChangeData(EventData eventData, Matcher matcher) {
		if (TextUtils.isEmpty(matcher.group(5))) {
			eventData.setSubtype(-1);
		} else {
			try {
				JSONObject json = new JSONObject(matcher.group(5));
				if (json.has("gs")) {
					JSONObject gs = json.getJSONObject("gs");
					eventData.setThread(new ThreadData(eventData, gs.getString("new")));
					eventData.setData("data2", gs.getString("new"));
					eventData.setData("data1", gs.getString("old"));
					eventData.setSubtype(EventsContract.GroupChatNotification.SubType.SUBJECT_CHANGE.getSubtype());
				} else if (json.has("at")) {// existence of at means it
											// changed
					eventData.setSubtype(EventsContract.GroupChatNotification.SubType.PHOTO_CHANGE.getSubtype());
					// The branch is chosen by at, but the flag is read from ae; only when ae.new
					// is "1" is at.new parsed with VersionManager.SDF into epoch milliseconds in
					// data1. The video branch below works the same with ve and vt.
					JSONObject ae = json.getJSONObject("ae");
					if ("1".equals(ae.getString("new"))) {
						JSONObject at = json.getJSONObject("at");
						try {
							Date date = VersionManager.SDF.parse(at.getString("new"));
							eventData.setData("data1", Long.toString(date.getTime()));
						} catch (ParseException e) {
							Log.e(TAG, "Cannot parse date", e);
						}
					}
				} else if (json.has("ve")) {// existence of ve means it
											// changed

					eventData.setSubtype(EventsContract.GroupChatNotification.SubType.VIDEO_CHANGE.getSubtype());
					JSONObject ve = json.getJSONObject("ve");
					if ("1".equals(ve.getString("new"))) {
						JSONObject vt = json.getJSONObject("vt");
						try {
							Date date = VersionManager.SDF.parse(vt.getString("new"));
							eventData.setData("data1", Long.toString(date.getTime()));
						} catch (ParseException e) {
							Log.e(TAG, "Cannot parse date", e);
						}
					}
				} else if (json.has("gm")) {
					JSONArray gm = json.getJSONArray("gm");
					int length = gm.length();
					// Every entry overwrites subtype and data1, so with several entries the last
					// one decides between ADD_ADMINS and DEL_ADMINS.
					for (int i = 0; i < length; i++) {
						JSONObject admin = gm.getJSONObject(i);
						String user = admin.getString("l");
						JSONObject admin1 = admin.getJSONObject("a");
						if (admin1.getBoolean("new")) {
							eventData.setSubtype(EventsContract.GroupChatNotification.SubType.ADD_ADMINS.getSubtype());
							eventData.setData("data1", user);
							setDisplayNameIfAny(user, eventData);
						} else {
							eventData.setSubtype(EventsContract.GroupChatNotification.SubType.DEL_ADMINS.getSubtype());
							eventData.setData("data1", user);
							setDisplayNameIfAny(user, eventData);
						}
					}

				}
			} catch (JSONException e) {
				Log.w(TAG, "Cannot parse json:" + matcher.group(5));
				return;
			}
		}
	}

	/**
	 * Members are comma-separated with optional single quotes, e.g. '111','222' gives 111 and 222.
	 * Each is named by its contact if found, else by the number, and the list goes to data1 as
	 * JSON. An empty list keeps ADD_MEMBER but leaves data1 unset.
	 */
	private void prepareNewMemberData(EventData eventData, String members) {
		eventData.setSubtype(EventsContract.GroupChatNotification.SubType.ADD_MEMBER.getSubtype());
		List<GroupChatMemberData> mem = new ArrayList<>();
		if (!TextUtils.isEmpty(members)) {
			IContactsDAO contactDAO = ContactsDAOProvider.getProvider();
			String[] split = members.split(",");
			for (int i = 0; i < split.length; i++) {
				String splited = split[i].replace("'", "");
				Contact contact = contactDAO.fetchByPhoneNumber(splited, false);
				if (contact != null) {
					mem.add(GroupChatMemberData.newInstance(splited, contact.getDisplayName(), null));
				} else {
					mem.add(GroupChatMemberData.newInstance(splited, splited, null));
				}
			}
			eventData.setData("data1", GroupChatNotificationEventData.buildJSonMembers(mem)
					.toString());
		}
	}

	/**
	 * The own user name from settings gives DEL_YOU with no data; any other number gives
	 * DEL_MEMBER with the number in data1.
	 */
	private void prepareDelMemberData(EventData eventData, String member) {
		String splited = member.replace("'", "");
		if (VippieApplication.getSettings().getUserName().equals(splited)) {
			eventData.setSubtype(EventsContract.GroupChatNotification.SubType.DEL_YOU.getSubtype());
		} else {
			eventData.setSubtype(EventsContract.GroupChatNotification.SubType.DEL_MEMBER.getSubtype());
			if (!TextUtils.isEmpty(splited)) {
				eventData.setData("data1", splited);
				setDisplayNameIfAny(splited, eventData);
			}
		}
	}

	/**
	 * data2 stays as it was when no contact has this number.
	 */
	private void setDisplayNameIfAny(String phone, EventData eventData) {
		Contact contact = ContactsDAOProvider.getProvider().fetchByPhoneNumber(phone, false);
		if (contact != null) {
			eventData.setData("data2", contact.getDisplayName());
		}
	}

	@Override
	public boolean matchBodyTo(String body, boolean skipNotification) {
		return body.startsWith(GC_START_WITH);
	}

	/**
	 * Each constant stores only the subtype; its code string serves just as the key in
	 * stringToSubtype.
	 */
	enum GcType {
		READ_MESSAGE("RM", 0),
		CONFIRM_MESSAGE("CM", 0),
		MESSAGE("MG", 0),
		NOTIFICATION_NEW_GROUP("NG", EventsContract.GroupChatNotification.SubType.NEW_GROUP.getSubtype()),
		NOTIFICATION_LEAVE_GROUP("LG", EventsContract.GroupChatNotification.SubType.LEAVE_GROUP.getSubtype()),
		NOTIFICATION_DELETE_MEMBER("DM", EventsContract.GroupChatNotification.SubType.DEL_MEMBER.getSubtype()),
		NOTIFICATION_GROUP_CHANGE("EG", 0),
		NOTIFICATION_NEW_MEMBER("NM", EventsContract.GroupChatNotification.SubType.ADD_MEMBER.getSubtype()),
		NOTIFICATION_DELETE_GROUP("DG", EventsContract.GroupChatNotification.SubType.DEL_GROUP.getSubtype()),
		NOTIFICATION_JOIN_GROUP("JG", EventsContract.GroupChatNotification.SubType.JOIN_GROUP.getSubtype()),
		DATE("DATE", 50), EMPTY_FAKE("empty_fake", 51),
		;

		private int type;

		/**
		 * Registering from the constructor fills the lookup table as soon as the enum is loaded.
		 */
		GcType(String type, int subtype) {
			this.type = subtype;
			stringToSubtype.put(type, this);
		}

		public final int getType() {
			return type;
		}

		public static GcType fromString(String string) {
			return stringToSubtype.get(string);
		}
	}
}
