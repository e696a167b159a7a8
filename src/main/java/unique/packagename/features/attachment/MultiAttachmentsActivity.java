/*
 * Lets the user review picked images and videos, write a caption for each, and send them as
 * outgoing attachment events. The list mAttachments is shared by the pager adapter, the thumbnail
 * adapter and the caption box, and mCurrentPosition indexes into it. The caption field is written
 * back to the current item before the page changes, before state is saved and before sending.
 * Picked URIs become models on a worker thread, and addAttachments merges them on the UI thread,
 * caps the list and refreshes both adapters. Sending copies the list and the intent extras, then
 * on another thread writes a thumbnail per item, queues its event and finishes the activity.
 */
package unique.packagename.features.attachment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipFormattedUri;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.data.VideoAttachmentEventData;
import unique.packagename.features.gallery.MediaPickerActivity;
import unique.packagename.util.FileUtils;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * Preview of the images and videos picked for one conversation before they are sent: a pager with
 * the attachments, a strip of thumbnails with an "add" tile and a caption for each attachment.
 * Sending queues one attachment event per item to the receiver and finishes with RESULT_OK.
 */
public class MultiAttachmentsActivity extends VippieActionBarActivity {

    /**
     * Used as the log prefix and also as the name of both worker threads.
     */
    private static final String TAG = "MultiAttachmentsActivity";

    /**
     * Intent extra keys written by newInstance and read back in onCreate and send;
     * STATE_ATTACHMENTS is the saved-state key for the attachment list.
     */
    private static final String KEY_URIS = "uris";
    private static final String KEY_SEND_TO = "send_to";
    private static final String KEY_SEND_TO_TYPE = "send_to_type";
    private static final String KEY_REPLAY_EVENT_DATA = "replay_event_data";
    private static final String KEY_CONTACT = "contact";
    private static final String STATE_ATTACHMENTS = "attachments";

    /**
     * Request code that onActivityResult matches to accept the picker's result.
     */
    private static final int PICK_MORE_ATTACHMENTS = 1;
    /**
     * Width in dp of a thumbnail in the strip.
     */
    private static final float THUMB_WIDTH_DP = 64f;
    /**
     * The add tile disappears once the strip holds this many attachments.
     */
    private static final int MAX_ATTACHMENTS = ImageRecyclerAdapter.MAX_ITEMS_COUNT - 1;

    /**
     * Callback from the thumbnail strip: onAdd for the add tile, onItem with an index into
     * mAttachments.
     */
    public interface IOnOptionClicked {
        void onAdd();

        void onItem(int position);
    }

    /**
     * Both adapters are given this same list instance; in this class it only grows, and only in
     * addAttachments on the UI thread.
     */
    private ArrayList<MultiAttachmentModel> mAttachments = new ArrayList<>();
    private ViewPager mPager;
    private ImagePagerAdapter mPagerAdapter;
    private ImageRecyclerAdapter mThumbsAdapter;
    private EditText mCaption;
    private View mSendButton;
    /**
     * Index of the page whose caption is in mCaption; while the list is empty it equals the size,
     * so every use is bounds-checked.
     */
    private int mCurrentPosition = 0;

    /**
     * sendTo, replayEventData and contact must be Parcelable; replayEventData and contact may be
     * null. sendToType is the event type of the conversation, 3 for a chat and 4 for a group chat.
     */
    public static Intent newInstance(Context context, ArrayList<Uri> uris, SipUri sendTo, int sendToType,
                                     EventData replayEventData, Contact contact) {
        Intent i = new Intent(context, MultiAttachmentsActivity.class);
        i.putParcelableArrayListExtra(KEY_URIS, uris);
        i.putExtra(KEY_SEND_TO, sendTo);
        i.putExtra(KEY_SEND_TO_TYPE, sendToType);
        i.putExtra(KEY_REPLAY_EVENT_DATA, replayEventData);
        i.putExtra(KEY_CONTACT, contact);
        return i;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.multi_attachments);

        mPager = (ViewPager) findViewById(R.id.multi_attachments_pager);
        mCaption = (EditText) findViewById(R.id.multi_attachments_caption);
        mSendButton = findViewById(R.id.multi_attachments_send);
        RecyclerView thumbs = (RecyclerView) findViewById(R.id.multi_attachments_thumbs);

        mPagerAdapter = new ImagePagerAdapter(this, mAttachments);
        mPager.setAdapter(mPagerAdapter);
        // The order matters: the old caption is stored under the old position before
        // mCurrentPosition moves, then the new page's caption is shown.
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The caption being edited belongs to the page that is left.
                storeCaption();
                mCurrentPosition = position;
                showCaption();
                mPagerAdapter.disableMediaController();
            }
        });

        thumbs.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        mThumbsAdapter = new ImageRecyclerAdapter(mAttachments, THUMB_WIDTH_DP, new IOnOptionClicked() {
            @Override
            public void onAdd() {
                pickMoreAttachments();
            }

            @Override
            public void onItem(int position) {
                // Moving the pager fires onPageSelected, so caption saving and loading happen
                // there and not here.
                mPager.setCurrentItem(position);
            }
        });
        thumbs.setAdapter(mThumbsAdapter);

        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });

        // A restored list takes precedence over the intent's URIs, so a recreated screen goes
        // straight to addAttachments without copying the files again.
        ArrayList<MultiAttachmentModel> saved = savedInstanceState != null
                ? savedInstanceState.<MultiAttachmentModel>getParcelableArrayList(STATE_ATTACHMENTS) : null;
        if (saved != null) {
            addAttachments(saved);
        } else {
            loadAttachments(getIntent().<Uri>getParcelableArrayListExtra(KEY_URIS));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Text typed into the field reaches the model only through storeCaption, so it must run
        // before the list is parcelled.
        storeCaption();
        outState.putParcelableArrayList(STATE_ATTACHMENTS, mAttachments);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        mPagerAdapter.disableMediaController();
        super.onPause();
    }

    @Override
    public String getName() {
        return getString(R.string.attachment_menu_gallery);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or missing data leaves the list unchanged; the picker returns its URIs
        // under "multi_uris".
        if (requestCode == PICK_MORE_ATTACHMENTS && resultCode == Activity.RESULT_OK && data != null) {
            loadAttachments(data.<Uri>getParcelableArrayListExtra("multi_uris"));
        }
    }

    private void pickMoreAttachments() {
        // Room left under the cap is passed to the picker as its limit; with a cap of 9 and 3
        // items it allows 6, and at 0 or less nothing opens.
        int free = MAX_ATTACHMENTS - mAttachments.size();
        if (free > 0) {
            Intent intent = new Intent(this, MediaPickerActivity.class);
            intent.putExtra("max_items", free);
            startActivityForResult(intent, PICK_MORE_ATTACHMENTS);
        }
    }

    /**
     * Copies the picked files into the attachments folder off the main thread, then shows them.
     */
    private void loadAttachments(final ArrayList<Uri> uris) {
        // An empty result closes the screen only if nothing is attached yet; an empty pick made
        // later keeps the existing items.
        if (uris == null || uris.isEmpty()) {
            if (mAttachments.isEmpty()) {
                finish();
            }
            return;
        }
        // Send stays disabled while files are copied, so send cannot snapshot a half-loaded list;
        // addAttachments enables it again.
        mSendButton.setEnabled(false);
        final Context context = getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<MultiAttachmentModel> models = new ArrayList<>();
                for (Uri uri : uris) {
                    try {
                        // Models are built in URI order, and any URI whose copy throws is skipped
                        // without stopping the rest.
                        models.add(new MultiAttachmentModel(context, uri));
                    } catch (IOException e) {
                        // A file that cannot be copied is left out; the model has logged why.
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // If the activity is already finishing, the loaded models are dropped
                        // rather than added to a closing screen.
                        if (!isFinishing()) {
                            addAttachments(models);
                        }
                    }
                });
            }
        }, TAG).start();
    }

    /**
     * Models are added in order until the cap; with a cap of 9, 7 present and 4 new, only the
     * first 2 are kept. Send is enabled only for a non-empty list, and showCaption fills the field
     * for an item that has just appeared at the current position.
     */
    private void addAttachments(ArrayList<MultiAttachmentModel> models) {
        for (MultiAttachmentModel model : models) {
            if (mAttachments.size() < MAX_ATTACHMENTS) {
                mAttachments.add(model);
            }
        }
        mPagerAdapter.swapList(mAttachments);
        mThumbsAdapter.swapList(mAttachments);
        mSendButton.setEnabled(!mAttachments.isEmpty());
        showCaption();
    }

    private void storeCaption() {
        // Skipped when the list is empty, where position 0 has no item.
        if (mCurrentPosition < mAttachments.size()) {
            mAttachments.get(mCurrentPosition).setCaption(mCaption.getText().toString());
        }
    }

    private void showCaption() {
        if (mCurrentPosition < mAttachments.size()) {
            String caption = mAttachments.get(mCurrentPosition).getCaption();
            // A model with no caption clears the field rather than leaving the previous page's
            // text.
            mCaption.setText(caption == null ? "" : caption);
        }
    }

    /**
     * Builds the thumbnails and queues the events off the main thread, then closes with RESULT_OK.
     */
    private void send() {
        // Runs first so the caption still in the field is included in what is sent.
        storeCaption();
        mSendButton.setEnabled(false);
        final Context context = getApplicationContext();
        // A copy, so the worker's loop is independent of later changes to mAttachments on the UI
        // thread.
        final ArrayList<MultiAttachmentModel> attachments = new ArrayList<>(mAttachments);
        final SipUri sendTo = getIntent().getParcelableExtra(KEY_SEND_TO);
        // If the extra is missing, the type defaults to 3, the chat type.
        final int type = getIntent().getIntExtra(KEY_SEND_TO_TYPE, 3);
        final EventData replayEventData = getIntent().getParcelableExtra(KEY_REPLAY_EVENT_DATA);
        final Contact contact = getIntent().getParcelableExtra(KEY_CONTACT);
        final Point screenSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(screenSize);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // sendTo is dereferenced here, so newInstance must be given a non-null one.
                SipFormattedUri uri = sendTo.buildFormattedUri();
                for (MultiAttachmentModel attachment : attachments) {
                    // An item whose thumbnail fails is skipped; the others are still queued.
                    EventData eventData = createEventData(attachment, uri, screenSize);
                    if (eventData == null) {
                        continue;
                    }
                    if (!TextUtils.isEmpty(attachment.getCaption())) {
                        // The caption is attached under "data5" only when it is non-empty.
                        eventData.setData("data5", attachment.getCaption());
                    }
                    eventData.setType(type);
                    eventData.setEventDataReplay(replayEventData);
                    // A chat partner who blocked the user still gets the event saved, in state -2.
                    if (type == 3 && contact != null && contact.getFirstBuddyPhone() != null
                            && contact.getFirstBuddyPhone().isContactBlockedYou()) {
                        eventData.setState(-2);
                    }
                    eventData.saveForProcessing(context);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // RESULT_OK is set once the loop ends, even if every item was skipped.
                        setResult(RESULT_OK);
                        finish();
                    }
                });
            }
        }, TAG).start();
    }

    /**
     * Writes the thumbnail next to the copied file (thumb_ prefix, JPEG) and creates the event:
     * an image for type 2, a video for type 3. Returns null when no thumbnail can be made.
     */
    private EventData createEventData(MultiAttachmentModel attachment, SipFormattedUri uri, Point screenSize) {
        String path = attachment.getFullPath().getPath();
        Bitmap thumb;
        // Type 3 is treated as video and every other type as an image.
        if (attachment.getType() == 3) {
            thumb = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
        } else {
            // The thumbnail is bounded to 70% of the screen in each direction.
            ImageSize imageSize = new ImageSize((int) (screenSize.x * 0.7f), (int) (screenSize.y * 0.7f));
            // On a 1080×1920 screen the bound is 756×1344, with fractions dropped by the int cast.
            thumb = AppImageLoader.getInstance().loadPhotoSync(path, imageSize, AppImageLoader.OPTIONS_IMAGE_ATTACHMENT_THUMB);
        }
        if (thumb == null) {
            Log.w(TAG + " no thumbnail for " + path);
            return null;
        }
        try {
            FileOutputStream out = new FileOutputStream(attachment.getThumbPath().getPath());
            // The thumbnail is written at the model's thumb path as a JPEG at quality 50.
            thumb.compress(Bitmap.CompressFormat.JPEG, 50, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            Log.e(TAG + " cannot write thumbnail", e);
            return null;
        }
        if (attachment.getType() == 3) {
            // Videos keep the raw path; images go through FileUtils.fixImagePath first.
            return VideoAttachmentEventData.newOutgoingAttachment(uri, path);
        }
        return ImageAttachmentEventData.newOutgoingAttachment(uri, FileUtils.fixImagePath(path));
    }
}
