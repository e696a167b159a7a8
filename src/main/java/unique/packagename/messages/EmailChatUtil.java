/*
 * Builds a share-chooser intent that emails the history of one chat. getEmailForwardIntent loads
 * the chat's events through getChatContentAsEventDataList, turns each into a dated "time - sender:
 * text" line using getContentText and getNameForMessage, and can attach image files and vCards it
 * writes to disk. getContentText sends group chat events through
 * getGroupChatNotificationDescription first, and sender names fall back from contact name to event
 * name to number through getDisplayName and getNumber. The context passed in must be an Activity,
 * because the intent builder is created from a cast to Activity.
 */
package unique.packagename.messages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.ContactVCardEventData;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.GroupChatEventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.util.DateAndTimeFormater;
import unique.packagename.util.StorageUtils;

public class EmailChatUtil {
    private static final String TAG = "EmailChatUtil";

    private static final String EMAIL_PLAIN_ENTRY_FORMAT = "%s - %s: %s";
    /**
     * Cap on the summed size of attached files: 20 * 1024 * 1024 = 20,971,520 bytes. A file that
     * would push the total past it is skipped, but a smaller later file can still be attached.
     */
    private static final long MAX_ATTACHMENTS_LENGTH = 20 * 1024 * 1024;

    public static Intent getEmailForwardIntent(Context context, SipUri sipUri, int msgType, boolean attachFiles) {
        // The cast throws ClassCastException if the context is not an Activity, for example an
        // application context.
        ShareCompat.IntentBuilder eMailIntent = ShareCompat.IntentBuilder.from((Activity) context);

        eMailIntent.setType("message/rfc822");
        eMailIntent.setChooserTitle(R.string.email_chat);
        String emailSubject = context.getString(R.string.app_name) + " " + context.getString(R.string.email_chat);
        eMailIntent.setSubject(emailSubject);
        List<EventData> eventsDataList = getChatContentAsEventDataList(context, sipUri, msgType);
        String emailLinesStr = null;
        StringBuilder emailBuilder = new StringBuilder();
        long attachmentsLength = 0;

        // Events come in the order of the query, which sorts by timestamp, so the email body reads
        // oldest first.
        for (EventData event : eventsDataList) {
            String eventText = getContentText(context, event);
            // An event whose text is null or empty writes no body line, but its attachment is
            // still considered below.
            if (!TextUtils.isEmpty(eventText)) {
                // For example, a message "hi" from contact Alice becomes "<formatted date and
                // time> - Alice: hi", followed by a newline.
                emailLinesStr = String.format(EMAIL_PLAIN_ENTRY_FORMAT, DateAndTimeFormater.formatDateAsDateAndTimeSingleLine(context, new Date(event.getTimestamp())), getNameForMessage(event),
                        eventText);
                emailBuilder.append(emailLinesStr);
                emailBuilder.append("\n");
            }
            if (attachFiles) {
                String attachmentPath = null;
                long fileLength = 0;

                if (event instanceof ImageAttachmentEventData) {
                    ImageAttachmentEventData imageData = (ImageAttachmentEventData) event;
                    attachmentPath = imageData.getOrigPath();
                    if (!TextUtils.isEmpty(attachmentPath)) {
                        File attachment = new File(attachmentPath);
                        // A missing file leaves fileLength at 0, so the check below skips it and
                        // no stream is added for it.
                        if (attachment.exists()) {
                            fileLength = attachment.length();
                        }
                    }
                } else if (event instanceof ContactVCardEventData) {
                    ContactVCardEventData CVCardData = (ContactVCardEventData) event;
                    // getName() keeps only the last path segment of the contact name, so the .vcf
                    // file is always created directly in the attachments folder. Two contacts with
                    // the same name write to the same file.
                    attachmentPath = StorageUtils.getFolder("attachments/") + new File(CVCardData.getContactName() + ".vcf").getName();
                    File attachment = new File(attachmentPath);
                    try {
                        StorageUtils.saveStringInFile(attachment, CVCardData.getVCardString());
                        fileLength = attachment.length();
                    } catch (IOException e) {
                        Log.e(TAG, "ContactVCard: Problem saving vcf file in temp directory", e);
                    }
                }
                // Files go out as content URIs of the app's file provider, with a read grant, up to
                // MAX_ATTACHMENTS_LENGTH in total.
                if (fileLength > 0 && attachmentsLength + fileLength <= MAX_ATTACHMENTS_LENGTH) {
                    eMailIntent.addStream(FileProvider.getUriForFile(context, "com.dalromex.whizxpress.provider", new File(attachmentPath)));
                    attachmentsLength += fileLength;
                }
            }
        }
        // The read grant is set on the underlying send intent before createChooserIntent wraps it,
        // so the receiving mail app can open the content URIs.
        eMailIntent.getIntent().addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        eMailIntent.setText(emailBuilder.toString());
        return eMailIntent.createChooserIntent();
    }

    /**
     * Returns null for group notifications whose description is the "empty" marker, which drops
     * the line. An unknown subtype gives a null description, so the event falls through to its own
     * email string, as non-group events do.
     */
    private static String getContentText(Context context, EventData event) {
        String textNoticeEvent = null;
        String eventText = null;
        if (event instanceof GroupChatEventData) {
            textNoticeEvent = getGroupChatNotificationDescription(context, event);

            if (!TextUtils.isEmpty(textNoticeEvent)) {
                if (textNoticeEvent.equals("empty")) {
                    return null;
                } else {
                    return textNoticeEvent;
                }
            }
        }

        eventText = event.getEmailString();
        return eventText;
    }

    private static String getGroupChatNotificationDescription(Context context, EventData event) {
        String textLine = null;
        // A subtype value with no matching enum constant gives null here, and the caller then uses
        // the event's email string.
        EventsContract.GroupChatNotification.SubType subType = EventsContract.GroupChatNotification.SubType.fromSubtype(event.getSubtype());
        if (subType == null) {
            return null;
        }
        switch (subType) {
            case JOIN_GROUP:
                textLine = context.getString(R.string.gc_notification_join_simple);
                break;
            case LEAVE_GROUP:
                textLine = context.getString(R.string.gc_notification_left_simple);
                break;
            case DEL_GROUP:
                textLine = context.getString(R.string.gc_notification_group_del);
                break;
            case DEL_MEMBER:
                // For a removed member, the name shown is read from the event's "data2" field and
                // placed into the localized string.
                String targetName = event.getData("data2");
                textLine = context.getString(R.string.gc_notification_deleted_simple, targetName);
                break;
            case DEL_YOU:
                textLine = context.getString(R.string.gc_notification_deleted_local, getDisplayName(event));
                break;
            case SUBJECT_CHANGE:
                if (event.isError()) {
                    // A failed subject change uses the error string. Both branches format the same
                    // two fields, "data1" and "data2".
                    textLine = context.getString(R.string.gc_notification_subject_err, event.getData("data1"), event.getData("data2"));
                } else {
                    textLine = context.getString(R.string.gc_notification_subject_simple, event.getData("data1"), event.getData("data2"));
                }
                break;
            default:
                // Known subtypes with no text of their own return the "empty" marker, which
                // getContentText turns into null so no line is written.
                textLine = "empty";
                break;
        }

        return textLine;
    }

    /**
     * Any msgType other than 3 or 4 leaves the cursor null and returns an empty list, giving an
     * email with an empty body and no attachments.
     */
    private static List<EventData> getChatContentAsEventDataList(Context context, SipUri sipUri, int msgType) {
        Cursor chatCursor = null;

        // 3: one-to-one chat, 4: group chat
        switch (msgType) {
            case 3:
                chatCursor = context.getContentResolver().query(EventsContract.Message.CONTENT_URI, EventsContract.Message.PROJECTION, "number=? AND pay=?",
                        new String[] { sipUri.getSearchEventReference(), String.valueOf(sipUri.getExternal()) }, "timestamp");
                break;
            case 4:
                chatCursor = context.getContentResolver().query(EventsContract.GroupChat.CONTENT_JOIN_URI, EventsContract.GroupChat.JOINED_PROJECTION, "number=?", new String[] { sipUri.getGroupChatId() },
                        "timestamp");
                break;
        }

        List<EventData> eventsDataList = new ArrayList<EventData>();

        if (chatCursor != null) {
            if (chatCursor.moveToFirst()) {
                do {
                    // The factory is chosen from the integers in cursor columns 6 and 7. Rows for
                    // which no factory exists are skipped rather than failing the export.
                    IEventFactory factory = EventFactoryProvider.getFactoryByType(chatCursor.getInt(6), chatCursor.getInt(7));
                    if (factory != null) {
                        EventData eventData = factory.newData(chatCursor);
                        eventsDataList.add(eventData);
                    }
                } while (chatCursor.moveToNext());
            }
            chatCursor.close();
        }

        return eventsDataList;
    }

    private static String getNameForMessage(EventData data) {
        // Outgoing messages are labeled with the local user's display name from the application
        // settings, not with a contact lookup.
        return data.isIncoming() ? getDisplayName(data) : VippieApplication.getSettings().getDisplayName();
    }

    /**
     * Fallback order: the matched contact's display name, otherwise the event's number. With no
     * contact, the event's own display name is used, otherwise its number. If data is null and no
     * contact is found, the result is "".
     */
    private static String getDisplayName(EventData data) {
        String displayName = "";

        Contact contact = ContactsDAOProvider.getProvider().fetchByEvent(data, false);
        if (contact != null) {
            if (TextUtils.isEmpty(contact.getDisplayName())) {
                displayName = getNumber(data);
            } else {
                displayName = contact.getDisplayName();
            }
        } else if (data != null) {
            displayName = data.getDisplayName();
            if (TextUtils.isEmpty(displayName)) {
                displayName = getNumber(data);
            }
        }

        return displayName;
    }

    private static String getNumber(EventData data) {
        String number;
        // In group chats the sender is read from the gcFrom field, because the event's number
        // identifies the group rather than the person.
        if (data.isGroupChatType()) {
            number = data.getGcFrom();
        } else {
            number = data.getNumber();
        }
        return number;
    }
}
