/*
 * Processes group chat events by creating their data and entry objects, finding stored events by
 * confirmation id, and sending incoming and outgoing events down the right path. A subtype that
 * maps to a group chat notification SubType selects the notification path; any other subtype is
 * handled as a plain message, driven by the event's state. Incoming notifications update the group
 * cached through GroupEntityImpl, first fetching group info from the server when no usable local
 * copy exists. Outgoing notifications with no confirmation id each run one synchronous HTTP
 * action, store the server's first result as the confirmation id, set state 3 and update the local
 * group. Most paths end with saveAndFinishProcessing on success, or saveWithError with the HTTP
 * status code.
 */
package unique.packagename.events.factory;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.attachement.AttachmentUploader;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.GroupChatEventData;
import unique.packagename.events.data.GroupChatNotificationEventData;
import unique.packagename.events.data.parser.GroupChatEventDataParser;
import unique.packagename.events.data.parser.ISipMessageEventParser;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.GroupChatEventEntry;
import unique.packagename.events.tiny.entry.TinyEventEntry;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.messages.groupchat.GroupEntityImpl;
import unique.packagename.messages.groupchat.action.GcAddAdminsAction;
import unique.packagename.messages.groupchat.action.GcAddMembersAction;
import unique.packagename.messages.groupchat.action.GcConfMessageAction;
import unique.packagename.messages.groupchat.action.GcCreateAction;
import unique.packagename.messages.groupchat.action.GcDelAdminsAction;
import unique.packagename.messages.groupchat.action.GcDelAvatarAction;
import unique.packagename.messages.groupchat.action.GcDelMembersAction;
import unique.packagename.messages.groupchat.action.GcGetStatusAction;
import unique.packagename.messages.groupchat.action.GcJoinGroupAction;
import unique.packagename.messages.groupchat.action.GcLeaveGroupAction;
import unique.packagename.messages.groupchat.action.GcReadMessageAction;
import unique.packagename.messages.groupchat.action.GcSendMessageAction;
import unique.packagename.messages.groupchat.action.GcSubjectChangeAction;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.VersionManager;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * Factory for processing IM GroupChat
 * 
 */
class GroupChatEventFactory implements IBaseEventFactory {
	private static final String TAG = "GroupChatEventFactory";

	/**
	 * One static parser instance is shared by every call to getParser, so any state it holds is
	 * shared across all group chat events.
	 */
	private final static GroupChatEventDataParser NEW_INSTANCE_PARSER = new GroupChatEventDataParser();

	/**
	 * @see unique.packagename
	 *      .events.factory.IBaseEventFactory#newData()
	 */
	@Override
	public EventData newData() {
		return new GroupChatEventData();
	}

	/**
	 * @see unique.packagename
	 *      .events.factory.IBaseEventFactory#newData(
	 *      android.database.Cursor)
	 */
	@Override
	public EventData newData(Cursor cursor) {
		// Builds the event from the cursor's current row, so the caller must position the cursor
		// before calling.
		return new GroupChatEventData(cursor);
	}

	/**
	 * @see unique.packagename
	 *      .events.factory.IBaseEventFactory#newData(
	 *      unique.packagename.events.data.EventData)
	 */
	@Override
	public EventData newData(EventData other) {
		return new GroupChatEventData(other);
	}

	/**
	 * @see unique.packagename
	 *      .events.factory.IBaseEventFactory#getEntry()
	 */
	@Override
	public EventEntry getEntry() {
		return new GroupChatEventEntry();
	}

	/**
	 * @see unique.packagename
	 *      .events.factory.IBaseEventFactory
	 *      #findMatched(android.content.ContentResolver,
	 *      unique.packagename.events.data.EventData)
	 */
	@Override
	public List<EventData> findMatched(ContentResolver resolver, EventData eventData) {
		// Selects stored group chat rows with type 4 that carry this event's confirmation id and
		// direction; the direction int becomes a string because selection arguments are strings.
		Cursor cursor = resolver.query(EventsContract.GroupChat.CONTENT_URI,
		        EventsContract.DataColumns.PROJECTION, "type=4 AND conf_id=? AND direction=?",
		        new String[] {
		                eventData.getConfId(), Integer.toString(eventData.getDirection())
		        }, null);

		// The list stays empty when the query returns a null cursor or no rows.
		List<EventData> list = new ArrayList<>();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// column 6 holds the type, column 7 the subtype
				IEventFactory factory = EventFactoryProvider.getFactoryByType(
				        cursor.getInt(6),
				        cursor.getInt(7));

				// A row whose type and subtype have no registered factory is skipped, so the list
				// can be shorter than the row count.
				if (factory != null) {
					list.add(factory.newData(cursor));
				}
			}
			cursor.close();
		}
		return list;
	}

	/**
	 * @see unique.packagename
	 *      .events.factory
	 *      .IBaseEventFactory#findReplayByConfirmationId
	 *      (android.content.ContentResolver,
	 *      unique.packagename.events.data.EventData)
	 */
	@Override
	public EventData findReplayByConfirmationId(ContentResolver resolver, EventData data) {
		// Looks up the confirmation id of the event being replied to, not this event's own
		// confirmation id.
		String confId = data.getConfIdReplay();
		EventData result = null;
		// A null or empty reply id returns null without querying.
		if (!TextUtils.isEmpty(confId)) {
			Cursor cursor = resolver.query(EventsContract.GroupChat.CONTENT_URI,
			        EventsContract.DataColumns.PROJECTION, "conf_id=?", new String[] {
			                confId
			        }, null);
			if (cursor != null) {
				// Each matching row overwrites result, so the last row with a known factory wins;
				// for example, with two rows both known, the second one is returned.
				while (cursor.moveToNext()) {
					IEventFactory factory = EventFactoryProvider.getFactoryByType(
					        cursor.getInt(6),
					        cursor.getInt(7));

					if (factory != null) {
						result = factory.newData(cursor);
					}
				}
				cursor.close();
			}
		}
		return result;
	}

	@Override
	public void dispatchEventConf(Context context, EventData eventData, IEventFactory.Status status,
	        int statusCode) {
		// Method is not used
	}

	/**
	 * Notification subtypes need a cached group before the switch can run; plain messages skip the
	 * group lookup entirely.
	 */
	@Override
	public void dispatchIncomingEvent(Context context, EventData eventData) {
		/*
		 * Process each incoming event separately on the base his subtype(if
		 * exists)
		 */
		EventsContract.GroupChatNotification.SubType gcSubType = EventsContract.GroupChatNotification.SubType
		        .fromSubtype(eventData.getSubtype());

		// fromSubtype gives null for subtypes that are not group notifications, and those go to
		// the state-driven message handling.
		if (gcSubType == null) {
			dispatchIncomingMessage(context, eventData);
			return;
		}

		GroupChatThreadData group = GroupEntityImpl.getInstance().fetchGroup(context,
		        eventData.getNumber());

		/* If the group is not known locally, reload it from the server and save it to DB */
		if ((group == null) || (group.getStatus() == null)) {
			group = downloadGroupInfo(eventData, context);

			if (group != null) {
				if (group.isPhotoExist()) {
					downloadGCPhoto(eventData.getNumber());
				}

				if (group.hasVideo()) {
					downloadGCVideoThumb(eventData.getNumber());
				}
				GroupEntityImpl.getInstance().saveGroup(context, eventData.getNumber(), group);
			}
		}

		// When the server fetch fails as well, the event is returned without being saved or
		// finished.
		if (group == null) {
			return;
		}

		// Each case changes the cached group as needed, saves it under the event number, and then
		// finishes the event. Member lookups that find nobody leave the group unchanged, but the
		// event is still finished.
		switch (gcSubType) {
			case NEW_GROUP:
				/* Create group finish all operations on server */
				eventData.saveAndFinishProcessing(context);

				break;

			case SUBJECT_CHANGE:
				// The new subject is read from data2, the same field sendSubjectChange sends.
				group.setSubject(eventData.getData("data2"));
				GroupEntityImpl.getInstance().saveGroup(context, eventData.getNumber(), group);
				eventData.saveAndFinishProcessing(context);
				break;

			case PHOTO_CHANGE:

				// Builds the same path as getPhotoPath: the avatars folder, then the group number,
				// then ".jpg".
				String groupPhotoFile = StorageUtils.getFolder("avatars/")
				        + eventData.getNumber() + ".jpg";

				AppImageLoader imageLoader;
				// An empty data1 means the photo was removed. The file is deleted and its cache
				// entry evicted, so the image loader cannot keep serving the old picture from
				// memory.
				if (TextUtils.isEmpty(eventData.getData("data1"))) {
					// group does not have photo any more remove it from the
					// cache
					File ferFile = new File(groupPhotoFile);

					if (ferFile.exists()) {
						ferFile.delete();
					}

					imageLoader = AppImageLoader.getInstance();
					imageLoader.removeFromCache(groupPhotoFile);

				} else {
					// Any other result code is saved as the event's error text, and the method
					// returns without finishing. The cache is evicted only after a successful
					// download, so the new file is the one read next.
					int result = downloadGCPhoto(eventData.getNumber());
					// 2 means the photo was downloaded
					if (result == 2) {
						imageLoader = AppImageLoader.getInstance();
						imageLoader.removeFromCache(groupPhotoFile);
					} else {
						eventData.saveWithError(context, Integer.toString(result));
						return;
					}
				}
				eventData.saveAndFinishProcessing(context);
				break;
			case VIDEO_CHANGE:

				// Video and thumbnail paths are keyed by the group's gcId, while photo paths use
				// the event number.
				String re_download_video = AvatarManager.getFileGroupVideoPath(group.getGcId());
				String re_download_thumb = AvatarManager.getFileGroupChatVideoThumbPath(group.getGcId());

				// data1 is read as a long and compared with the group's stored photo timestamp.
				// For example, 1500 against 1200 deletes and re-downloads, while 1200 against 1200
				// only finishes the event.
				long newTimeStamp = eventData
				        .getDataLong("data1");
				long oldTimeStamp = group.getPhotoTimeStamp();
				// As for photos, an empty data1 means the video was removed; otherwise the group has
				// a video now, kept under the group's id.
				if (!TextUtils.isEmpty(eventData.getData("data1"))) {
					group.setVideoFileId(group.getGcId());

					/*check timestamps*/
					if (newTimeStamp > oldTimeStamp) {

						// Only a newer timestamp deletes the old video and thumbnail files and
						// evicts the video from the cache, which forces a fresh thumbnail
						// download.
						File ferFile = new File(re_download_video);
						if (ferFile.exists()) {
							ferFile.delete();
						}
						imageLoader = AppImageLoader.getInstance();
						imageLoader.removeFromCache(re_download_video);

						ferFile = new File(re_download_thumb);

						if (ferFile.exists()) {
							ferFile.delete();
						}
						/*download video thumb */
						int result = downloadGCVideoThumb(eventData.getNumber());
						// On a failed thumbnail download the error code is saved, yet execution
						// still continues to reset videoSeen and save the group below.
						if (result == 2) {
							imageLoader = AppImageLoader.getInstance();
							imageLoader.removeFromCache(re_download_thumb);
							eventData.saveAndFinishProcessing(context);
						} else {
							eventData.saveWithError(context, Integer.toString(result));
						}
					} else {
						// A timestamp that is not newer keeps the existing files and just finishes
						// the event.
						eventData.saveAndFinishProcessing(context);
					}

					/*set videoSeen to false, because when we change video, it means that user can't see it yet */
					group.setVideoSeen(false);

				} else {
					/*remove video file,if server return video==null*/
					group.setVideoFileId("");

					// In the removal branch both files are deleted and both cache entries evicted,
					// whatever the timestamps are.
					File ferFile = new File(re_download_video);
					if (ferFile.exists()) {
						ferFile.delete();
					}
					imageLoader = AppImageLoader.getInstance();
					imageLoader.removeFromCache(re_download_video);

					ferFile = new File(re_download_thumb);
					if (ferFile.exists()) {
						ferFile.delete();
					}
					/*remove video thumb from cache*/
					imageLoader = AppImageLoader.getInstance();
					imageLoader.removeFromCache(re_download_thumb);
					eventData.saveAndFinishProcessing(context);
				}
				// The group is saved on every VIDEO_CHANGE branch, including after a thumbnail
				// error. It returns rather than breaking, but nothing follows the switch either
				// way.
				GroupEntityImpl.getInstance().saveGroup(context, eventData.getNumber(), group);
				return;

			case JOIN_GROUP:
				// JOIN_GROUP and LEAVE_GROUP find the member by the sender (getGcFrom). The admin
				// and DEL_MEMBER cases use the login in data1 instead.
				GroupChatMemberData member = group.getMember(eventData.getGcFrom());
				if (member != null) {
					member.setStatus(GroupChatMemberData.Status.JOINED);
					GroupEntityImpl.getInstance().saveGroup(context, eventData.getNumber(), group);
				}

				eventData.saveAndFinishProcessing(context);
				break;
			case ADD_ADMINS:
				member = group.getMember(eventData.getData("data1"));
				if (member != null) {
					member.setAdmin(true);
					GroupEntityImpl.getInstance().saveGroup(context, eventData.getNumber(), group);
				}

				eventData.saveAndFinishProcessing(context);
				break;
			case DEL_ADMINS:
				member = group.getMember(eventData.getData("data1"));
				if (member != null) {
					member.setAdmin(false);
					GroupEntityImpl.getInstance().saveGroup(context, eventData.getNumber(), group);
				}

				eventData.saveAndFinishProcessing(context);
				break;

			case DEL_YOU:
				// Sets the status of the whole group rather than of a member.
				group.setStatus(GroupChatMemberData.Status.DELETED);
				GroupEntityImpl.getInstance().saveGroup(context, eventData.getNumber(), group);
				eventData.saveAndFinishProcessing(context);
				break;

			case ADD_MEMBER:

				// data1 holds a JSON array of members. Each new member is marked WAITING before
				// the merge, and a null map (empty or unparsable text) leaves the group untouched.
				Map<String, GroupChatMemberData> membersMap = convertJSonMembersToMap(eventData
				        .getData("data1"));

				if (membersMap != null) {
					for (GroupChatMemberData data : membersMap.values()) {
						data.setStatus(GroupChatMemberData.Status.WAITING);
					}

					group.addMembers(membersMap);
					GroupEntityImpl.getInstance().saveGroup(context, eventData.getNumber(), group);
				}

				eventData.saveAndFinishProcessing(context);
				break;
			case DEL_MEMBER:
				member = group.getMember(eventData.getData("data1"));
				if (member != null) {
					// Removes by the login of the member that was found, so an unknown login in
					// data1 changes nothing.
					group.removeMember(member.getLogin());
					GroupEntityImpl.getInstance().saveGroup(context, eventData.getNumber(), group);
				}

				eventData.saveAndFinishProcessing(context);
				break;

			case LEAVE_GROUP:
				member = group.getMember(eventData.getGcFrom());
				if (member != null) {
					group.removeMember(member.getLogin());
					GroupEntityImpl.getInstance().saveGroup(context, eventData.getNumber(), group);
				}

				eventData.saveAndFinishProcessing(context);
				break;
			default:
				eventData.saveAndFinishProcessing(context);
				break;
		}
	}

	/**
	 * State 0 sends a confirmation, which moves the event to state 1. State 1 sends a read receipt
	 * (moving it to 2) only when the event is not new; a new event in state 1 is just saved. Every
	 * other state is saved and finished.
	 */
	protected void dispatchIncomingMessage(Context context, EventData eventData) {
		saveTransferredBytes(eventData);

		switch (eventData.getState()) {
			case 0: {
				sendGCConfirm(eventData, context);
				break;
			}
			case 1: {
				if (!eventData.isNew()) {
					sendGCRead(eventData, context);
				} else {
					eventData.saveAndFinishProcessing(context);
				}
				break;
			}
			default:
				eventData.saveAndFinishProcessing(context);
				break;
		}
	}

	/**
	 * Only subtype 0 counts the body size, and it overwrites any earlier count. getBytes uses the
	 * platform default charset, so in UTF-8 "héllo" counts as 6 bytes.
	 */
	private void saveTransferredBytes(EventData eventData) {
		if (eventData.getSubtype() == 0) {
			final String messageBody = eventData.getMessageBody();
			eventData.setTransferredBytes(messageBody.getBytes().length);
		}
	}

	@Override
	public void dispatchOutgoingEvent(Context context, EventData eventData) {

		// Bytes are counted before the subtype check, so notifications and plain messages both get
		// a count.
		saveTransferredBytes(eventData);

		EventsContract.GroupChatNotification.SubType gcSubType = EventsContract.GroupChatNotification.SubType
		        .fromSubtype(eventData.getSubtype());

		if (gcSubType == null) {
			dispatchOutgoingMessage(context, eventData);
			return;
		}

		// An event that already carries a confirmation id is only saved and finished. No request
		// is sent again, because every successful send stores the server's id there.
		if (TextUtils.isEmpty(eventData.getConfId())) {

			switch (gcSubType) {
				case NEW_GROUP:
					sendCreateGroup(eventData, context);
					break;
				case SUBJECT_CHANGE:
					sendSubjectChange(eventData, context);
					break;

				case PHOTO_CHANGE:
					sendAvatarChange(eventData, context);
					break;

				// This returns instead of breaking; sendVideoChange saves the event itself, finished
				// when its upload succeeds and with an error when the reply cannot be read.
				case VIDEO_CHANGE:
					sendVideoChange(eventData, context);

					return;

				case JOIN_GROUP:
					sendJoinGroup(eventData, context);
					break;
				case ADD_ADMINS:
					sendAddAdmins(eventData, context);
					break;

				case DEL_ADMINS:
					sendDelAdmins(eventData, context);
					break;
				case ADD_MEMBER:
					sendAddMember(eventData, context);
					break;
				case DEL_MEMBER:
					sendDelMember(eventData, context);
					break;
				case LEAVE_GROUP:
					sendLeaveGroup(eventData, context);
					break;

				// FAKE and any subtype not listed are finished without any server request.
				case FAKE:
					eventData.saveAndFinishProcessing(context);
					break;

				default:
					eventData.saveAndFinishProcessing(context);
					break;
			}
		} else {
			eventData.saveAndFinishProcessing(context);
		}
	}

	/**
	 * States -1 and 0 are sent, and states 2 and 3 are finished. Any other state, such as 1, falls
	 * to the default and is neither saved nor finished here.
	 */
	protected void dispatchOutgoingMessage(Context context, EventData eventData) {
		switch (eventData.getState()) {
			case -1:
			case 0: {
				sendMessage(eventData, context);
				break;
			}
			case 2: {
				eventData.saveAndFinishProcessing(context);
				break;
			}
			case 3: {
				eventData.saveAndFinishProcessing(context);
				break;
			}
			default:
				break;
		}
	}

	/**
	 * @see unique.packagename
	 *      .events.factory.IBaseEventFactory#getParser()
	 */
	@Override
	public ISipMessageEventParser getParser() {
		return NEW_INSTANCE_PARSER;
	}

	/**
	 * Sends the HTTP-formatted body to the group numbered by the event. On OK the first result
	 * becomes the confirmation id and the state becomes 1; otherwise the status code is saved as
	 * the error.
	 */
	@Override
	public void sendMessage(EventData eventData, Context context) {

		GcSendMessageAction sendMessageAction = new GcSendMessageAction(eventData.getNumber(),
		        eventData.getHttpFormatedBody());
		HttpActionResponse response = new HttpRequestAsyncTask(context)
		        .runInSyncMode(sendMessageAction);

		if (HttpActionResponse.Status.OK == response.getStatus()) {
			eventData.setConfId(response.getResults()[0]);
			eventData.setState(1);
			eventData.saveAndFinishProcessing(context);

		} else {
			eventData.saveWithError(context, Integer.toString(response.getStatusCode()));
		}

	}

	@Override
	public String uploadToServer(Context context, String remote, String origFile, String contentType,
	        String thumbFile, EventData eventData) {
		// The upload is addressed to the group's member logins joined with ";"; for example, keys
		// "a" and "b" give "a;b", in the key set's order. An empty string is returned without
		// uploading when the group is not stored locally.
		GroupChatThreadData group = GroupEntityImpl.getInstance().fetchGroup(context, remote);
		if (group == null) {
			return "";
		}

		AttachmentUploader.Result result = AttachmentUploader.uploadToServerSync(
		        origFile,
		        TextUtils.join(";", group.getLoginMembersMap().keySet()),
		        contentType, thumbFile, eventData);

		// Adds the uploaded size to the count set earlier by saveTransferredBytes, rather than
		// replacing it.
		eventData.setTransferredBytes(eventData.getTransferredBytes() + result.size);
		return result.statusCode;
	}

	@Override
	public int uploadParticipantsToServer(Context context, String url, String confId) {
		// The confirmation id is used as the group number for the lookup. As in uploadToServer,
		// nothing is uploaded without a local group; the caller saves the code as an error.
		GroupChatThreadData group = GroupEntityImpl.getInstance().fetchGroup(context, confId);
		if (group == null) {
			return 0;
		}
		return AttachmentUploader.uploadParticipantsToServer(
		        TextUtils.join(";", group.getLoginMembersMap().keySet()), url);
	}

	@Override
	public TinyEventEntry getTinyEventEntry() {
		// Group chat events provide no tiny entry, so this returns null.
		return null;
	}

	// ////SEND

	/**
	 * Send Confirm event on server and set state Confirmed
	 * 
	 * @param eventData - information about which event confirm
	 * @param context - current application context
	 */
	private void sendGCConfirm(EventData eventData, Context context) {
		// Confirms the message identified by the event number and confirmation id. On OK the state
		// goes from 0 to 1.
		GcConfMessageAction gcConfirmAction = new GcConfMessageAction(eventData.getNumber(),
		        eventData.getConfId());
		HttpActionResponse httpActionResponse = new HttpRequestAsyncTask(context)
		        .runInSyncMode(gcConfirmAction);

		if (HttpActionResponse.Status.OK == httpActionResponse.getStatus()) {
			eventData.setState(1);
			eventData.saveAndFinishProcessing(context);
		} else {
			eventData.saveWithError(context, Integer.toString(httpActionResponse.getStatusCode()));
		}
	}

	/**
	 * Send Mark read message event on server and set state Read (Seen) State
	 * 
	 * @param eventData - information about which event mark as read
	 * @param context - current application context
	 */
	private void sendGCRead(EventData eventData, Context context) {
		// Marks the message as read on the server. On OK the state becomes 2, and on failure the
		// state is kept and the status code saved as the error.
		GcReadMessageAction RreadMessageAction = new GcReadMessageAction(eventData.getNumber(), "",
		        eventData.getConfId());
		HttpActionResponse httpActionResponse = new HttpRequestAsyncTask(context)
		        .runInSyncMode(RreadMessageAction);

		if (HttpActionResponse.Status.OK == httpActionResponse.getStatus()) {
			eventData.setState(2);
			eventData.saveAndFinishProcessing(context);
		} else {
			eventData.saveWithError(context, Integer.toString(httpActionResponse.getStatusCode()));
		}
	}

	/**
	 * Send add member request on server and add member in group
	 * 
	 * @param eventData - event with information about target number
	 * @param context - current application context
	 */
	private void sendAddMember(EventData eventData, Context context) {
		// The raw data1 JSON is sent to the server and also parsed locally after OK. The local
		// group changes only if it is stored and the JSON parses, but the confirmation id and
		// state 3 are set in every OK case.
		GcAddMembersAction sendAddMembersAction = new GcAddMembersAction(eventData.getNumber(),
		        eventData.getData("data1"));
		HttpActionResponse response = new HttpRequestAsyncTask(context)
		        .runInSyncMode(sendAddMembersAction);

		if (HttpActionResponse.Status.OK == response.getStatus()) {
			GroupChatThreadData group = GroupEntityImpl.getInstance().fetchGroup(context,
			        eventData.getNumber());

			if (group != null) {
				Map<String, GroupChatMemberData> membersMap = convertJSonMembersToMap(eventData
				        .getData("data1"));

				if (membersMap != null) {
					for (GroupChatMemberData data : membersMap.values()) {
						data.setStatus(GroupChatMemberData.Status.WAITING);
					}

					group.addMembers(membersMap);
					GroupEntityImpl.getInstance().saveGroup(context, eventData.getNumber(), group);
				}
			}

			eventData.setConfId(response.getResults()[0]);
			eventData.setState(3);
			eventData.saveAndFinishProcessing(context);
		} else {
			eventData.saveWithError(context, Integer.toString(response.getStatusCode()));
		}
	}

	/**
	 * Send delete member request on server and delete member
	 * 
	 * @param eventData - event with information about target number
	 * @param context - current application context
	 */
	private void sendDelMember(EventData eventData, Context context) {
		// The single login in data1 is wrapped in a one-element list for the action.
		GcDelMembersAction delContactAction = new GcDelMembersAction(eventData.getNumber(),
		        Arrays.asList(eventData.getData("data1")));
		HttpActionResponse response = new HttpRequestAsyncTask(context)
		        .runInSyncMode(delContactAction);

		if (HttpActionResponse.Status.OK == response.getStatus()) {
			GroupChatThreadData group = GroupEntityImpl.getInstance().fetchGroup(context,
			        eventData.getNumber());
			if (group != null) {
				// Removes by the data1 login directly, without first looking the member up as the
				// incoming DEL_MEMBER case does.
				group.removeMember(eventData.getData("data1"));
				GroupEntityImpl.getInstance().saveGroup(context, eventData.getNumber(), group);
			}

			eventData.setConfId(response.getResults()[0]);
			eventData.setState(3);
			eventData.saveAndFinishProcessing(context);
		} else {
			eventData.saveWithError(context, Integer.toString(response.getStatusCode()));
		}
	}

	/**
	 * Send add admin request on server and add admin target user
	 * 
	 * @param eventData - event with information about target number
	 * @param context - current application context
	 */
	private void sendAddAdmins(EventData eventData, Context context) {
		GcAddAdminsAction addAdminsAction = new GcAddAdminsAction(eventData.getNumber(), "",
		        Arrays.asList(eventData.getData("data1")));
		HttpActionResponse response = new HttpRequestAsyncTask(context)
		        .runInSyncMode(addAdminsAction);

		if (HttpActionResponse.Status.OK == response.getStatus()) {
			GroupChatThreadData group = GroupEntityImpl.getInstance().fetchGroup(context,
			        eventData.getNumber());
			// The group is saved even when the login is not a member, in which case nothing in it
			// has changed.
			if (group != null) {
				GroupChatMemberData member = group
				        .getMember(eventData.getData("data1"));
				if (member != null) {
					member.setAdmin(true);
				}
				GroupEntityImpl.getInstance().saveGroup(context, eventData.getNumber(), group);
			}

			eventData.setConfId(response.getResults()[0]);
			eventData.setState(3);
			eventData.saveAndFinishProcessing(context);
		} else {
			eventData.saveWithError(context, Integer.toString(response.getStatusCode()));
		}
	}

	/**
	 * Send delete admin request on server and delete admin target user
	 * 
	 * @param eventData - event with information about target number
	 * @param context - current application context
	 */
	private void sendDelAdmins(EventData eventData, Context context) {
		GcDelAdminsAction addAdminsAction = new GcDelAdminsAction(eventData.getNumber(), "",
		        Arrays.asList(eventData.getData("data1")));
		HttpActionResponse response = new HttpRequestAsyncTask(context)
		        .runInSyncMode(addAdminsAction);

		if (HttpActionResponse.Status.OK == response.getStatus()) {
			GroupChatThreadData group = GroupEntityImpl.getInstance().fetchGroup(context,
			        eventData.getNumber());
			// Mirrors sendAddAdmins but clears the admin flag, and again saves the group whether
			// or not the member was found.
			if (group != null) {
				GroupChatMemberData member = group
				        .getMember(eventData.getData("data1"));
				if (member != null) {
					member.setAdmin(false);
				}
				GroupEntityImpl.getInstance().saveGroup(context, eventData.getNumber(), group);
			}

			eventData.setConfId(response.getResults()[0]);
			eventData.setState(3);
			eventData.saveAndFinishProcessing(context);
		} else {
			eventData.saveWithError(context, Integer.toString(response.getStatusCode()));
		}
	}

	/**
	 * Send create group request on server and create new group
	 * 
	 * @param eventData - event with information about target number
	 * @param context - current application context
	 */
	private void sendCreateGroup(EventData eventData, Context context) {
		// data2 is the subject and data1 the member data. On OK, results[0] becomes the
		// confirmation id and results[1] the chat id.
		String subject = eventData.getData("data2");
		GcCreateAction createAction = new GcCreateAction(subject,
		        eventData.getData("data1"));
		HttpActionResponse response = new HttpRequestAsyncTask(context).runInSyncMode(createAction);

		if (HttpActionResponse.Status.OK == response.getStatus()) {
			// The number is captured before setChatId, because renameAndTriggerPhotoChangeIfExist
			// later moves the avatar stored under this old number to the event's new number.
			final String oldNumber = eventData.getNumber();

			/* Remove fake chat thread for pending create action (subject == "") */
			ThreadData fakeThread = new ThreadData(eventData, "");
			// The fake thread is built from the event before its ids change, so it addresses the
			// pending thread and not the newly created one.
			fakeThread.delete(context);

			eventData.setConfId(response.getResults()[0]);
			eventData.setChatId(response.getResults()[1]);
			eventData.setThread(new ThreadData(eventData, subject));

			// The group info is fetched under the event's current number. If that fetch fails, no
			// group is saved, but creation still finishes with state 3.
			GroupChatThreadData groupChatData = downloadGroupInfo(eventData, context);
			if (groupChatData != null) {
				GroupEntityImpl.getInstance().saveGroup(context, eventData.getNumber(), groupChatData);
			}

			eventData.setState(3);
			eventData.saveAndFinishProcessing(context);
			// Runs after the event is saved, so any avatar change notification is queued only
			// after the group creation is recorded.
			renameAndTriggerPhotoChangeIfExist(eventData, oldNumber, context);
		} else {
			eventData.saveWithError(context, Integer.toString(response.getStatusCode()));
		}
	}

	/**
	 * Send join in group request on server and join in group
	 * 
	 * @param eventData - event with information about target number
	 * @param context - current application context
	 */
	private void sendJoinGroup(EventData eventData, Context context) {
		GcJoinGroupAction joinGroupAction = new GcJoinGroupAction(eventData.getNumber());
		HttpActionResponse response = new HttpRequestAsyncTask(context)
		        .runInSyncMode(joinGroupAction);

		if (HttpActionResponse.Status.OK == response.getStatus()) {
			eventData.setConfId(response.getResults()[0]);
			eventData.setState(3);
			eventData.saveAndFinishProcessing(context);
			// Unlike the other senders, the group status is updated after the event has been
			// finished.
			GroupChatThreadData group = GroupEntityImpl.getInstance().fetchGroup(context,
			        eventData.getNumber());
			if (group != null) {
				group.setStatus(GroupChatMemberData.Status.JOINED);
				GroupEntityImpl.getInstance().saveGroup(context, eventData.getNumber(), group);
			}
		} else {
			eventData.saveWithError(context, Integer.toString(response.getStatusCode()));
		}
	}

	/**
	 * Returns null for any non-OK response; on OK the response object is cast to the group type.
	 */
	private GroupChatThreadData downloadGroupInfo(EventData eventData, Context context) {
		GroupChatThreadData result = null;
		GcGetStatusAction getStatusAction = new GcGetStatusAction(eventData.getNumber());
		HttpActionResponse response = new HttpRequestAsyncTask(context)
		        .runInSyncMode(getStatusAction);
		if (HttpActionResponse.Status.OK == response.getStatus()) {
			result = (GroupChatThreadData) response.getObj();
		}

		return result;
	}

	private void renameAndTriggerPhotoChangeIfExist(EventData eventData, String oldNumber,
	        Context context) {
		String oldFileName = StorageUtils.getFolder("avatars/")
		        + oldNumber + ".jpg";

		// Nothing happens when no avatar was saved under the old number.
		if (new File(oldFileName).exists()) {
			// After the rename, a new avatar change notification for the new group number is
			// queued for processing.
			String newFileName = getPhotoPath(eventData);
			StorageUtils.renameFile(oldFileName, newFileName);

			// Trigger new event for insert system message
			GroupChatNotificationEventData.newAvatarChange(eventData.getNumber(), true)
			        .saveForProcessing(context);
		}
	}

	private void sendLeaveGroup(EventData eventData, Context context) {
		GcLeaveGroupAction addAdminsAction = new GcLeaveGroupAction(eventData.getNumber());
		HttpActionResponse response = new HttpRequestAsyncTask(context)
		        .runInSyncMode(addAdminsAction);

		if (HttpActionResponse.Status.OK == response.getStatus()) {
			GroupChatThreadData group = GroupEntityImpl.getInstance().fetchGroup(context,
			        eventData.getNumber());
			if (group != null) {
				// Marks the group itself LEFT, whereas an incoming LEAVE_GROUP removes the sender
				// from the member list.
				group.setStatus(GroupChatMemberData.Status.LEFT);
				GroupEntityImpl.getInstance().saveGroup(context, eventData.getNumber(), group);
			}

			eventData.setConfId(response.getResults()[0]);
			eventData.setState(3);
			eventData.saveAndFinishProcessing(context);
		} else {
			eventData.saveWithError(context, Integer.toString(response.getStatusCode()));
		}
	}

	/**
	 * Only the server is told about the new subject; the cached group's subject is updated by the
	 * incoming SUBJECT_CHANGE path.
	 */
	private void sendSubjectChange(EventData eventData, Context context) {
		GcSubjectChangeAction subjectAction = new GcSubjectChangeAction(eventData.getNumber(),
		        eventData.getData("data2"));
		HttpActionResponse response = new HttpRequestAsyncTask(context)
		        .runInSyncMode(subjectAction);

		if (HttpActionResponse.Status.OK == response.getStatus()) {
			eventData.setConfId(response.getResults()[0]);
			eventData.setState(3);
			eventData.saveAndFinishProcessing(context);
		} else {
			eventData.saveWithError(context, Integer.toString(response.getStatusCode()));
		}
	}

	private void sendAvatarChange(EventData eventData, Context context) {

		// An empty data1 sends a delete-avatar action. Otherwise the file at getPhotoPath is
		// uploaded with JSON parameters id (the group number parsed as a long), dn and mid.
		if (TextUtils.isEmpty(eventData.getData("data1"))) {
			// Need to remove avatar
			GcDelAvatarAction delAvatarAction = new GcDelAvatarAction(eventData.getNumber());
			HttpActionResponse response = new HttpRequestAsyncTask(context)
			        .runInSyncMode(delAvatarAction);

			if (HttpActionResponse.Status.OK == response.getStatus()) {
				eventData.setConfId(response.getResults()[0]);
				eventData.setState(3);
				eventData.saveAndFinishProcessing(context);
			} else {
				eventData.saveWithError(context, Integer.toString(response.getStatusCode()));
			}
		} else {
			JSONObject requestParams = new JSONObject();
			try {
				requestParams.put("id", Long.parseLong(eventData.getNumber()));
				requestParams.put("dn", VippieApplication.getSettings()
				        .getDisplayName());
				requestParams.put("mid", true);
				String response = AvatarManager.sendGroupChatAvatar(getPhotoPath(eventData),
				        requestParams.toString());

				// From the reply, "mid" becomes the confirmation id, and "at" is parsed with
				// VersionManager.SDF into epoch milliseconds and stored in data1 as a decimal
				// string.
				JSONObject json = new JSONObject(response);

				eventData.setConfId(json.getString("mid"));
				eventData.setData(
				        "data1",
				        Long.toString(VersionManager.SDF.parse(
				                json.getString("at")).getTime()));
				eventData.setState(3);
				eventData.saveAndFinishProcessing(context);

			} catch (JSONException e) {
				// Malformed reply JSON or a date that does not parse saves the exception message
				// as the event's error.
				Log.e(TAG, "", e);
				eventData.saveWithError(context, e.getMessage());
			} catch (ParseException ex) {
				Log.e(TAG, "", ex);
				eventData.saveWithError(context, ex.getMessage());
			}
		}

		return;
	}

	/**
	 * Works only when a video file exists at the group's video path. It builds a resized
	 * thumbnail, uploads both files, and stores "mid" and the parsed "vt" time as for photos. When
	 * the file is missing, no request is made and the event is neither saved nor finished here.
	 */
	private void sendVideoChange(EventData eventData, Context context) {

		JSONObject requestParams = new JSONObject();
		try {
			/*fill up data for video send*/
			requestParams.put("id", Long.parseLong(eventData.getNumber()));
			requestParams.put("dn", VippieApplication.getSettings()
			        .getDisplayName());

			String realVideoPath = AvatarManager.getFileGroupVideoPath(eventData.getNumber());

			File file = new File(realVideoPath);
			if (file.exists()) {
				/*create thumb*/
				String thumbPath = AvatarManager.getFileGroupChatVideoThumbPath(eventData
				        .getNumber());

				// The thumbnail path returned by createResizedVideoThumbnail is the one uploaded.
				thumbPath = StorageUtils.createResizedVideoThumbnail(realVideoPath, thumbPath);

				String response = AvatarManager.sendGroupChatAvatarVideo(
				        realVideoPath,
				        thumbPath,
				        requestParams.toString());

				JSONObject json = new JSONObject(response);

				eventData.setConfId(json.getString("mid"));
				eventData.setData(
				        "data1",
				        Long.toString(VersionManager.SDF.parse(
				                json.getString("vt")).getTime()));

				eventData.setState(3);
				eventData.saveAndFinishProcessing(context);
			}

		} catch (JSONException e) {
			Log.e(TAG, "", e);
			eventData.saveWithError(context, e.getMessage());
		} catch (ParseException ex) {
			Log.e(TAG, "", ex);
			eventData.saveWithError(context, ex.getMessage());
		}

		return;
	}

	/**
	 * For example, number "123" gives the avatars folder followed by "123.jpg".
	 */
	private String getPhotoPath(EventData eventData) {
		final String groupPhotoFile = StorageUtils.getFolder("avatars/")
		        + eventData.getNumber() + ".jpg";
		return groupPhotoFile;
	}

	/**
	 * Callers pass the group number and compare the returned code with 2 to detect success.
	 */
	private int downloadGCPhoto(String confId) {
		return VippieApplication.getSipManager().getAvatarsManager()
		        .getGCAvatar(confId, AvatarManager.AvatarType.FULL_SIZE);
	}

	/**
	 * Returns the thumbnail download status code, which callers check the same way as
	 * downloadGCPhoto.
	 */
	private int downloadGCVideoThumb(String confId) {
		return VippieApplication.getSipManager().getAvatarsManager()
		        .getGCVideoAvatarThumbnail(confId);
	}

	/**
	 * Convert a JSON array of members to a map keyed by member login.
	 * 
	 * @param json - the String to transform
	 * @return map of members, or null if there is no JSON text or it cannot be parsed.
	 */
	private Map<String, GroupChatMemberData> convertJSonMembersToMap(String json) {

		// Null means the text was empty or failed to parse. An empty array "[]" gives an empty,
		// non-null map, so callers still save the group unchanged.
		Map<String, GroupChatMemberData> map = null;
		if (!TextUtils.isEmpty(json)) {
			try {
				// create JSONArray from a string
				JSONArray array = new JSONArray(json);
				map = new HashMap<String, GroupChatMemberData>();

				for (int i = 0; i < array.length(); i++) {
					final GroupChatMemberData member = GroupChatMemberData.newInstance(
					        array.getJSONObject(i),
					        GroupChatMemberData.Type.MEMBER);
					// Members are keyed by login, so a later entry with a duplicate login replaces
					// the earlier one.
					map.put(member.getLogin(), member);
				}

			} catch (JSONException ex) {
				Log.e(TAG, "", ex);
				// A map that was partly filled before the error is discarded, so the result is all
				// or nothing.
				map = null;
			}
		}
		return map;
	}
}
