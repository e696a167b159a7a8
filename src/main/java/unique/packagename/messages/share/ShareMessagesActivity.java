/*
 * Turns content shared into the app by a send or send-multiple intent into outgoing chat events
 * for each receiver the user picks. On creation, handleShareIntent records either file URIs with
 * their MIME types in sharedFilesMap or the plain text, and it drops file URIs that resolve inside
 * the app's data directory. Because onCreate fills this state, it is ready before processItems
 * runs. On a background thread, processItems builds one event per file by type prefix, copying
 * media into the attachments folder and writing JPEG thumbnails, and then one event for the text.
 * sendData marks, types and saves each event. The activity opens the tabs screen and finishes as
 * soon as that thread starts.
 */
package unique.packagename.messages.share;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipFormattedUri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unique.packagename.R;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.events.data.AudioAttachmentEventData;
import unique.packagename.events.data.ContactVCardEventData;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.FileEventData;
import unique.packagename.events.data.GroupChatEventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.data.LinkEventData;
import unique.packagename.events.data.MessageEventData;
import unique.packagename.events.data.VideoAttachmentEventData;
import unique.packagename.messages.MessageHtmlFormater;
import unique.packagename.messages.ShareForwardActivityAbstract;
import unique.packagename.tabs.TabsFragmentActivity;
import unique.packagename.util.FileUtils;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.imageloader.AppImageLoader;

public class ShareMessagesActivity extends ShareForwardActivityAbstract {

    private static final String TAG = "ShareMessagesActivity";
    /**
     * Keyed by URI, so a URI shared twice is kept once. The value is the intent's or the resolved
     * MIME type and may be null. The map is filled on the UI thread and read later from the
     * sending thread.
     */
    private Map<Uri, String> sharedFilesMap = new HashMap<>();
    /**
     * Set only for ACTION_SEND without EXTRA_STREAM; when it is null or empty, no text event is
     * built.
     */
    private String plainTextToShare;
    /**
     * Compared with the whole type in the default branch, while the three prefixes below are
     * compared with the part up to and including the first slash.
     */
    private static final String SHARE_TYPE_VCARD = "text/x-vcard";
    private static final String SHARE_TYPE_VIDEO = "video/";
    private static final String SHARE_TYPE_IMAGE = "image/";
    private static final String SHARE_TYPE_AUDIO = "audio/";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleShareIntent(getIntent());
    }

    @Override
    public void processItems(final Collection<ItemReceiver> receivers) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (final ItemReceiver r : receivers) {
                    EventData eventData = null;

                    // first - send files
                    for (Map.Entry<Uri, String> e : sharedFilesMap.entrySet()) {
                        // The prefix runs up to and including the first "/", so "image/png" gives
                        // "image/". A type with no "/" gives an empty prefix and falls to the
                        // default branch, and so does a file whose type is unknown (null).
                        switch (e.getValue() == null ? "" : e.getValue().substring(0, e.getValue().indexOf("/") + 1)) {
                            case SHARE_TYPE_AUDIO:
                                eventData = shareAudio(e.getKey(), r.getUri());
                                break;
                            case SHARE_TYPE_VIDEO:
                                eventData = shareVideo(e.getKey(), r.getUri());
                                break;
                            case SHARE_TYPE_IMAGE:
                                eventData = shareImage(e.getKey(), r.getUri());
                                break;
                            default:
                                if (SHARE_TYPE_VCARD.equals(e.getValue())) {
                                    eventData = shareContact(e.getKey(), r.getUri());
                                } else {
                                    eventData = shareDocument(e.getKey(), e.getValue(), r.getUri());
                                }

                                break;
                        }
                        sendData(eventData, r.getType());
                    }

                    // second - send plain text
                    if (!TextUtils.isEmpty(plainTextToShare)) {
                        if (hasLinkInside(plainTextToShare)) {
                            eventData = shareLink(plainTextToShare, r.getUri());
                        } else {
                            eventData = shareText(plainTextToShare, r.getUri(), r.getType());
                        }
                        sendData(eventData, r.getType());
                    }
                }
            }
        }).start();

        // The tabs screen is started right after the thread starts, not when sending ends.
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing tabs activity forward by closing the
        // activities above it.
        Intent tabsIntent = new Intent(this, TabsFragmentActivity.class);
        tabsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(tabsIntent);
        finish();
    }

    /**
     * For ACTION_SEND, a present stream wins and any text in the intent is ignored. Any other
     * action leaves both the map and the text empty, so processItems sends nothing.
     */
    protected void handleShareIntent(Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_SEND)) {
            // with EXTRA_STREAM a single file is shared
            if (intent.getParcelableExtra(Intent.EXTRA_STREAM) != null) {
                handleShareSingleFile(intent);
            } else {
                // else, only plain text is sent with intent
                handleSharePlainText(intent);
            }
        } else if (intent.getAction().equals(Intent.ACTION_SEND_MULTIPLE)) {
            handleShareMultipleFiles(intent);
        }
    }

    /**
     * The intent's declared type is stored as it is, even a wildcard, and it then decides the
     * branch in processItems.
     */
    private void handleShareSingleFile(Intent intent) {
        String type = intent.getType();
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (isAppPrivateFileUri(uri)) {
            Log.w(TAG, "Ignoring shared file inside application data directory");
            return;
        }
        sharedFilesMap.put(uri, type);
    }

    /**
     * Only file-scheme URIs with a path are checked; null and content URIs return false and are
     * accepted. Canonical paths resolve ".." and symbolic links, so a path that climbs back into
     * the data directory is still caught. The separator suffix stops a sibling such as
     * "/data/data/appX" from matching "/data/data/app". An IOException returns true, so that file
     * is dropped.
     */
    private boolean isAppPrivateFileUri(Uri u) {
        if (u == null || !ContentResolver.SCHEME_FILE.equals(u.getScheme()) || u.getPath() == null) {
            return false;
        }
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String path = new File(u.getPath()).getCanonicalPath();
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            Log.e(TAG, "", e);
            return true;
        }
    }

    private void handleSharePlainText(Intent intent) {
        plainTextToShare = intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private void handleShareMultipleFiles(Intent intent) {
        ArrayList<Uri> fileUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        String type = intent.getType();
        boolean shouldResolveTypeForUri = type.startsWith("*/");
        for (Uri u : fileUris) {
            if (isAppPrivateFileUri(u)) {
                Log.w(TAG, "Ignoring shared file inside application data directory");
                continue;
            }
            if (shouldResolveTypeForUri) {
                type = resolveTypeForUri(u);
            }
            sharedFilesMap.put(u, type);
        }
    }

    @Nullable
    private String resolveTypeForUri(Uri u) {
        String type;
        ContentResolver resolver = getContext().getContentResolver();
        type = resolver.getType(u);
        if (type == null) {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(u.toString());
            if (fileExtension != null) {
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
            }
        }
        return type;
    }

    /**
     * A receiver type other than the two handled below returns null, so sendData skips the text
     * for that receiver.
     */
    private EventData shareText(String plainText, SipFormattedUri uri, int type) {
        EventData eventData = null;
        // 3 - single chat, 4 - group chat
        if (type == 3) {
            eventData = MessageEventData.newOutgoingMessage(uri, plainText,
                    ContactsDAOProvider.getProvider().fetchBySipUri(uri));
        } else if (type == 4) {
            eventData = GroupChatEventData.newOutgoingMessage(uri, plainText);
        }
        return eventData;
    }

    /**
     * Text with any URL match is sent whole as one link event whatever the receiver type; sendData
     * still sets the type afterwards.
     */
    private EventData shareLink(String plainText, SipFormattedUri uri) {
        EventData eventData = LinkEventData.newOutgoingLink(uri, plainText);
        return eventData;
    }

    /**
     * The content is copied under a newly generated id with a ".wav" name, whatever the source
     * format. A failed copy is logged and gives null, so nothing is sent for it.
     */
    private EventData shareAudio(Uri path, SipFormattedUri uri) {
        String name = EventData.generateLocalAttId() + ".wav";
        File attachmentFolder = new File(StorageUtils.getFolder("attachments/"));
        File file = new File(new File(attachmentFolder, name).getPath());
        EventData eventData = null;

        try {
            StorageUtils.copyFromUriToFile(getContext(), path, file);
            eventData = AudioAttachmentEventData.newOutgoingAttachment(uri,
                    file.getPath());
        } catch (IOException e) {
            Log.e(TAG, "", e);
        }
        return eventData;
    }

    /**
     * After the copy, the image loader decodes a bitmap from the video file. An event is made only
     * when the file exists and the bitmap is not null, so an undecodable video sends nothing.
     */
    private EventData shareVideo(Uri path, SipFormattedUri uri) {
        String name = EventData.generateLocalAttId() + ".mp4";
        File attachmentFolder = new File(StorageUtils.getFolder("attachments/"));
        File file = new File(new File(attachmentFolder, name).getPath());
        EventData eventData = null;

        try {
            StorageUtils.copyFromUriToFile(getContext(), path, file);
            Bitmap videoBitmap = AppImageLoader.getInstance().loadPhotoSync(file.getPath(), null);
            if (file.exists() && videoBitmap != null) {
                // For "42.mp4" this gives "thumb_42.jpg", saved beside the video as a quality-50
                // JPEG. The event itself carries only the video path.
                String thumbName = "thumb_" + file.getName().replace("mp4", "jpg");

                File fileThumb = new File(file.getParent(), thumbName);

                FileOutputStream outStream = new FileOutputStream(fileThumb);
                videoBitmap.compress(Bitmap.CompressFormat.JPEG, 50, outStream);
                outStream.close();
                eventData = VideoAttachmentEventData.newOutgoingAttachment(uri,
                        file.getPath());
            }

        } catch (IOException e) {
            Log.e(TAG, "", e);
        }
        return eventData;
    }

    private EventData shareImage(Uri path, SipFormattedUri uri) {
        File attachmentFolder = new File(StorageUtils.getFolder("attachments/"));
        String name = EventData.generateLocalAttId() + ".jpg";
        File file = new File(new File(attachmentFolder, name).getPath());
        // "thumb_" is inserted after the last slash, so ".../attachments/42.jpg" becomes
        // ".../attachments/thumb_42.jpg", the same naming used for videos.
        StringBuilder sb = new StringBuilder(file.getPath());
        sb.replace(file.getPath().lastIndexOf("/"),
                file.getPath().lastIndexOf("/") + 1, "/thumb_");
        File fileThumb = new File(sb.toString());
        EventData eventData = null;

        try {
            StorageUtils.copyFromUriToFile(getContext(), path, file);

            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            Point pSize = new Point();
            display.getSize(pSize);

            // The requested thumbnail size is 70% of the screen in each dimension, truncated to
            // int; a 1080x1920 display gives 756x1344.
            ImageSize imageSize = new ImageSize((int) (pSize.x * 0.7f), (int) (pSize.y * 0.7f));
            Bitmap thumb = AppImageLoader.getInstance().loadPhotoSync(file.getPath(), imageSize, AppImageLoader.OPTIONS_IMAGE_ATTACHMENT_THUMB);
            // If the image cannot be decoded, nothing is sent for it.
            if (thumb == null) {
                return null;
            }
            // The full copy stays untouched, and a quality-50 JPEG of the scaled bitmap is written
            // next to it. The event path first passes through FileUtils.fixImagePath.
            FileOutputStream fout = new FileOutputStream(fileThumb);
            thumb.compress(Bitmap.CompressFormat.JPEG, 50, fout);
            fout.flush();
            fout.close();

            eventData = ImageAttachmentEventData.newOutgoingAttachment(uri,
                    FileUtils.fixImagePath(file.getPath()));
        } catch (IOException e) {
            Log.e(TAG, "", e);
        }

        return eventData;
    }

    /**
     * A null stream returns null without a toast. An IOException or NullPointerException is logged
     * and shows a toast through runOnUiThread, because this runs on the sending thread, and then
     * gives null. The finally block closes the reader, which also closes the wrapped stream.
     */
    private EventData shareContact(Uri path, SipFormattedUri uri) {
        StringBuilder stringBuilder = new StringBuilder();
        BufferedReader bufferedReader = null;
        EventData eventData = null;

        try {
            InputStream is = getContentResolver().openInputStream(path);
            if (is == null) {
                return null;
            }
            bufferedReader = new BufferedReader(new InputStreamReader(is));
            // Reading continues to the end of the stream, and each line keeps its line break.
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // Lines are rejoined with CRLF whatever separator the source used, the line ending
                // the vCard format specifies.
                stringBuilder.append(line).append("\r\n");
            }
            eventData = ContactVCardEventData.newOutgoingVCard(uri, stringBuilder.toString());

        } catch (IOException | NullPointerException e) {
            Log.e(TAG, "", e);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ShareMessagesActivity.this, R.string.share_vcard_failed, Toast.LENGTH_LONG).show();
                }
            });
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch(IOException e){
                Log.e(TAG, "", e);
            }
        }
        return eventData;
    }

    /**
     * The file is not copied here; its metadata goes into the event. A null metadata result counts
     * as failure, shows a toast on the UI thread and returns null.
     */
    private EventData shareDocument(Uri path, String type, SipFormattedUri uri) {
        StorageUtils.FileMetadata fm = StorageUtils.dumpImageMetaData(getContext(), path, type);
        if (fm != null) {
            return FileEventData.newOutgoingFile(uri, fm);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ShareMessagesActivity.this, R.string.share_document_failed, Toast.LENGTH_LONG).show();
            }
        });
        return null;
    }

    /**
     * A null event from any failed share is dropped here without further notice. The block check
     * uses the event's remote SIP URI and runs only for type 3. The state is set before
     * saveForProcessing, so the saved event already carries it. The receiver type overwrites
     * whatever type the event was built with, link events included.
     */
    private void sendData(EventData eventData, int type) {
        if (eventData != null) {
            // mark single chat messages to a contact who blocked us
            if (type == 3 && checkIsBlocked(eventData.getRemoteSipUri())) {
                eventData.setState(-2);
            }
            eventData.setType(type);
            eventData.saveForProcessing(getContext());
        }
    }

    /**
     * One URL match anywhere in the text is enough to send the whole text as a link.
     */
    private boolean hasLinkInside(String plainText) {
        Pattern urlPattern = MessageHtmlFormater.WEB_URL_PATTERN;
        Matcher byMessagePattern = urlPattern.matcher(plainText);
        return byMessagePattern.find();
    }

    /**
     * A contact counts as blocked only if it is found, has a first buddy phone, and that phone
     * reports the block. Unknown contacts count as not blocked, and each call does a fresh lookup.
     */
    protected boolean checkIsBlocked(SipFormattedUri remoteSipUri) {
        Contact contact = ContactsDAOProvider.getProvider().fetchBySipUri(remoteSipUri);
        return contact != null && contact.getFirstBuddyPhone() != null && contact.getFirstBuddyPhone().isContactBlockedYou();
    }
}
