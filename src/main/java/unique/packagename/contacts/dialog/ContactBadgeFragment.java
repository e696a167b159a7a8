/*
 * Shows a badge dialog for a SIP uri with the contact's profile video or photo, a name and a row
 * of action icons. Only the uri and the contact's lookup key travel as arguments, and onCreate
 * reloads the contact from the provider. The parent class inflates the views in onCreateView and
 * builds the action row from getActions in onViewCreated, so both fields must be set before then.
 * If the contact has a video with no local file, a background thread downloads it. While
 * mDownloadInProgress, shared with the parent, is set, fullscreen playback uses the server URL.
 * The UI thread then clears the flag and refreshes the thumbnail.
 */
package unique.packagename.contacts.dialog;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipFormattedUri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;
import unique.packagename.contacts.ContactInfoActivity;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.features.views.ImageViewer;
import unique.packagename.features.views.VideoViewer;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.util.imageloader.AppImageLoader;

public class ContactBadgeFragment extends DetailsDialogFragment {
    private static final String TAG = "ContactDetailsDialogF";

    /**
     * Target address; it also supplies the display name when no contact is known.
     */
    private SipFormattedUri uri;
    /**
     * Null when no lookup key was passed; the badge then shows only the photo view and adds no
     * info action.
     */
    private Contact contact;

    private static final String EXTRA_CONTACT_LOOKUP_KEY = "EXTRA_CONTACT_LOOKUP_KEY";
    private static final String EXTRA_URI = "EXTRA_URI";

    private AppImageLoader appImageLoader = AppImageLoader.getInstance();

    /**
     * Only the lookup key is stored, not the contact object, and onCreate fetches the contact
     * again by that key. A null contact leaves the badge working from the uri alone.
     */
    public static ContactBadgeFragment newInstance(SipFormattedUri uri, @Nullable Contact contact) {
        ContactBadgeFragment fragment = new ContactBadgeFragment();
        Bundle arguments = new Bundle();
        if (contact != null) {
            arguments.putString(EXTRA_CONTACT_LOOKUP_KEY, contact.getLookupKey());
        }
        arguments.putParcelable(EXTRA_URI, uri);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String lookupKey = getArguments().getString(EXTRA_CONTACT_LOOKUP_KEY);
        // isEmpty covers both a missing key and an empty one, so contact stays null in either
        // case.
        if (!TextUtils.isEmpty(lookupKey)) {
            contact = ContactsDAOProvider.getProvider().fetchByLookupKey(lookupKey);
        }
        uri = getArguments().getParcelable(EXTRA_URI);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The parent call must come first, because it inflates the layout and binds mName, mPhoto
        // and the video views used below.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        String name = contact == null ? uri.getDisplayName() : contact.getDisplayName();

        // A video takes priority over the photo whenever the contact has one, and each branch
        // decides which of the two sections is visible.
        if (contact != null && contact.hasVideo()) {
            displayVideo();
        } else {
            displayPhoto();
        }

        mName.setText(name);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void displayVideo() {

        setVideoState(true);

        if (contact.hasVideo()) {
            mVideoIndicator.setImageResource(R.drawable.play_arrow_white);

            setBlinkingVideoView(contact);

            setVideoThumb();

            downloadVideoIfNeeded(contact);

            mVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openProfileVideoFullscreen();
                }
            });

        }
    }

    public void openProfileVideoFullscreen() {
        /**
         * try to find local video file, if not exist use video avatar from server
         */
        File video = new File(contact.getVideoUri());
        Uri uri;
        // An existing local file is skipped while mDownloadInProgress is set, so a file the
        // download is still writing is not played. The fallback URL is the avatar/video server
        // path followed by the contact's video file id.
        if (!mDownloadInProgress && video.exists()) {
            uri = Uri.fromFile(video);
        } else {
            uri = Uri.parse(VippieApplication.getWAServersProvider().createUri("avatar/video") + "/" +
                    contact.getVideoFileId());
        }
        // Marking the video as seen here stops the indicator from blinking before the viewer
        // opens.
        setVideoAsSeen(contact);

        Intent intent = VideoViewer.newInstance(getContext(), uri);
        startActivity(intent);

    }

    private void setVideoAsSeen(Contact contact) {
        contact.setVideoSeen(true);
        setBlinkingVideoView(contact);
    }

    private void downloadVideoIfNeeded(Contact contact) {
        // Download video only if not downloaded yet
        File video = new File(contact.getVideoUri());
        // The flag is raised on the UI thread before the thread starts, so the next tap already
        // takes the server URL.
        if (!video.exists()) {
            mDownloadInProgress = true;
            downloadVideo();
        }
    }

    private void downloadVideo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the UI thread; the download is keyed by the login of the contact's
                // first phone.
                int result = AvatarManager.getInstance().downloadVideoAvatar(contact.getFirstPhone().getLogin());
                // any result other than 2 drops the partially downloaded file
                if (result != 2) {
                    File file = new File(contact.getVideoUri());
                    if (file.exists()) file.delete();
                }
                notifyVideoAvatarDownloaded(ContactBadgeFragment.this);
            }

            private void notifyVideoAvatarDownloaded(final ContactBadgeFragment fragment) {
                // isAdded is checked here because getActivity() returns null once the fragment is
                // detached. It is checked again on the UI thread because the fragment can detach
                // before the posted runnable runs.
                if (fragment.isAdded()) {
                    fragment.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mDownloadInProgress = false;
                            if (fragment.isAdded()) {
                                // Refreshing the thumbnail picks up the downloaded file, or falls
                                // back to the server thumbnail when the file was deleted after a
                                // failed download.
                                setVideoThumb();
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Show/hide video section in the dialog
     *
     * @param show
     */
    private void setVideoState(boolean show) {
        // The video section and the photo are exclusive, so exactly one of them is visible.
        if (show) {
            mVideoSection.setVisibility(View.VISIBLE);
            mPhoto.setVisibility(View.GONE);
        } else {
            mVideoSection.setVisibility(View.GONE);
            mPhoto.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Blinking video icon for new video profile
     *
     * @param contact
     */
    private void setBlinkingVideoView(Contact contact) {
        // Clearing before starting keeps repeated calls from stacking animations. The cancel
        // branch acts only if an animation was started earlier.
        if (!contact.isVideoSeen()) {
            mVideoIndicator.clearAnimation();
            animationVideoIndicator = AnimationUtils.loadAnimation(getContext(), R.anim.profile_video_play);
            mVideoIndicator.startAnimation(animationVideoIndicator);
        } else {
            if (animationVideoIndicator != null) {
                animationVideoIndicator.cancel();
                mVideoIndicator.clearAnimation();
            }
        }
    }

    /**
     * Set video thumbnail from file
     */
    private void setVideoThumb() {
        String logo;
        File file = new File(contact.getVideoUri());
        // When the local video file exists, its path is given to the image loader as the thumbnail
        // source; otherwise the contact's thumbnail uri is used.
        if (file.exists()) {
            logo = contact.getVideoUri();
        } else {
            logo = contact.getVideoThumbUri();
        }
        mAppImageLoader.displayImage(logo, mVideo, AppImageLoader.OPTIONS_VIDEO_PROFILE_THUMBNAIL, new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        });
    }

    private void displayPhoto() {

        setVideoState(false);

        if (contact == null) {
            appImageLoader.displayImage(null, mPhoto, AppImageLoader.OPTIONS_BIG_PHOTO_WITH_DEFAULT);
        } else {
            appImageLoader.displayImage(contact.getPhotoUri(), mPhoto, AppImageLoader.OPTIONS_BIG_PHOTO_WITH_DEFAULT);
        }

        // The listener is set even without a contact; openBuddyPhotoFullscreen then ignores the
        // tap.
        mPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBuddyPhotoFullscreen(contact);
            }
        });
    }

    @Override
    protected List<DetailAction> getActions() {
        // External uris get chat and call only, and other uris also get a video call. The info
        // icon is appended last when a contact exists. Example: an external uri with a known
        // contact gives three icons, as does a non-external uri without a contact.
        List<DetailAction> actions = uri.isExternal() ? getOffnetActions() : getFreeActions();
        if (contact != null) {
            DetailAction infoAction = new DetailAction();
            infoAction.iconResId = R.drawable.ic_info;
            infoAction.onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ContactInfoActivity.class);
                    intent.putExtra("EXTRA_CONTACT_ID", contact.getId());
                    startActivity(intent);
                }
            };
            actions.add(infoAction);
        }
        return actions;
    }

    private List<DetailAction> getFreeActions() {
        List<DetailAction> freeActions = new ArrayList<>();

        DetailAction promptAction = new DetailAction();
        promptAction.iconResId = R.drawable.contact_info_free_chat;
        promptAction.onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = MessagesFragmentActivity.newInstance(getContext(), uri, contact);
                getContext().startActivity(intent);
                // Finishing the host activity closes the badge once the chat screen is launched;
                // the call actions do the same.
                getActivity().finish();
            }
        };

        freeActions.add(promptAction);

        DetailAction callAction = new DetailAction();
        callAction.iconResId = R.drawable.contact_info_free_call;
        callAction.onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The last argument is false here and true in videoAction, which is the only
                // difference between the two call actions.
                CallActivity.makeOutgoingCall(getActivity(), uri, contact, false);
                getActivity().finish();
            }
        };

        freeActions.add(callAction);

        DetailAction videoAction = new DetailAction();
        videoAction.iconResId = R.drawable.contact_info_free_video;
        videoAction.onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallActivity.makeOutgoingCall(getActivity(), uri, contact, true);
                getActivity().finish();
            }
        };
        freeActions.add(videoAction);

        return freeActions;
    }

    /**
     * Gives the same chat and call actions and icons as getFreeActions, but no video call.
     */
    private List<DetailAction> getOffnetActions() {
        List<DetailAction> offnetActions = new ArrayList<>();

        DetailAction promptAction = new DetailAction();
        promptAction.iconResId = R.drawable.contact_info_free_chat;
        promptAction.onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = MessagesFragmentActivity.newInstance(getContext(), uri, contact);
                getContext().startActivity(intent);
                getActivity().finish();
            }
        };

        offnetActions.add(promptAction);

        DetailAction callAction = new DetailAction();
        callAction.iconResId = R.drawable.contact_info_free_call;
        callAction.onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallActivity.makeOutgoingCall(getActivity(), uri, contact, false);
                getActivity().finish();
            }
        };
        offnetActions.add(callAction);

        return offnetActions;
    }

    /**
     * Open fullscreen photo for buddy
     */
    private void openBuddyPhotoFullscreen(Contact contact) {
        // Without a contact or a photo uri the tap is ignored, so a badge built from a uri alone
        // has no fullscreen photo.
        if (contact != null && contact.getPhotoUri() != null) {
            Uri uri = Uri.parse(contact.getPhotoUri());
            Intent intent = ImageViewer.newInstance(getContext(), uri);
            startActivity(intent);
        }
    }
}
