/*
 * Shows a group chat's details dialog: the group is looked up by the id in the fragment arguments,
 * its subject becomes the name, and either its profile video or its avatar photo is shown. When
 * the video file is missing locally, a background thread downloads it while the fullscreen player
 * streams from the server instead. When that thread ends, it clears the download flag and
 * refreshes the thumbnail on the UI thread. Two actions open the conversation or the group info
 * screen, and each then closes the host activity.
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

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.features.views.ImageViewer;
import unique.packagename.features.views.VideoViewer;
import unique.packagename.messages.GroupChatActivity;
import unique.packagename.messages.groupchat.GroupChatInfoActivity;
import unique.packagename.messages.groupchat.GroupEntityImpl;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.imageloader.AppImageLoader;

public class GroupChatBadgeFragment extends DetailsDialogFragment {


	public static final String EXTRA_GROUP_ID = "group_id";

	private GroupChatThreadData groupChatData;
	
	/**
	 * Stores the group id in the argument bundle, which the framework restores on recreation, so
	 * onCreate can always read it again.
	 */
	public static GroupChatBadgeFragment newInstance(String groupId) {
		GroupChatBadgeFragment result = new GroupChatBadgeFragment();

		Bundle args = new Bundle();
		args.putString(EXTRA_GROUP_ID, groupId);

		result.setArguments(args);

		return result;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String groupId = getArguments().getString(EXTRA_GROUP_ID);

		// May yield null when no group matches; onCreateView then leaves the name and media views
		// as the base class set them.
		groupChatData = GroupEntityImpl.getInstance().fetchGroup(getContext(), groupId);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View parentView = super.onCreateView(inflater, container, savedInstanceState);

		if (groupChatData != null) {
			mName.setText(getGCSubject());

			// Video and photo are exclusive: each branch toggles the two sections through
			// setVideoState.
			if (groupChatData.hasVideo()) {
				displayVideo();
			} else {
				displayPhoto();
			}
		}

		return parentView;
	}

	protected void displayVideo() {
		setVideoState(true);

		if (groupChatData.hasVideo()) {
			// load video indicator
			mVideoIndicator.setImageResource(R.drawable.play_arrow_white);
			setBlinkingVideoView(groupChatData);

			setVideoThumb();

			// Runs after the thumbnail is set, so a missing file first shows the server thumbnail
			// and is refreshed once the download thread finishes.
			downloadVideoIfNeeded(groupChatData);

			mVideoSection.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					openProfileVideoFullscreen();
				}
			});
		}
	}

	private void downloadVideoIfNeeded(GroupChatThreadData item) {
		File fileUri = new File(item.getVideoUri());
		// The flag is set before the thread starts so a tap during the download streams from the
		// server rather than opening a partial file.
		if (!fileUri.exists()) {
			mDownloadInProgress = true;
			downloadVideo();
		}
	}

	private void setBlinkingVideoView(GroupChatThreadData item) {
		// An unseen video restarts the blinking animation; a seen one cancels it, but only if an
		// animation was started in this fragment.
		if (!item.isVideoSeen()) {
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

	private void openProfileVideoFullscreen() {
		Uri uri;

		File fileUri = new File(groupChatData.getVideoUri());

		// stream from the server while downloading or when there is no local file - otherwise open the downloaded one
		if (mDownloadInProgress || !fileUri.exists()) {
			// Example: for group id 42 the URI is the server base created for "groupchat/"
			// followed by "42/video".
			uri = Uri.parse(VippieApplication.getWAServersProvider().createUri("groupchat/") + groupChatData.getGcId() + "/"
					+ "video");
		} else {
			uri = Uri.fromFile(fileUri);
		}

		// Marking the video seen here stops the blinking indicator before the player opens.
		setVideoAsSeen(groupChatData);

		Intent intent = VideoViewer.newInstance(getContext(), uri);

		startActivity(intent);
	}

	// download video in thread
	private void downloadVideo() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				java.io.File fileId;

				int videoStatus = AvatarManager
						.getInstance()
						.getGCVideoAvatar(groupChatData.getVideoFileId());
				// Any status other than 2 removes whatever local file exists, so setVideoThumb and
				// the player fall back to the server thumbnail and streaming.
				if (videoStatus != 2) {
					fileId = new File(groupChatData.getVideoUri());
					if (fileId.exists()) {
						fileId.delete(); // download failed - remove the partial file
					}
				}

				notifyVideoAvatarDownloaded(GroupChatBadgeFragment.this);
			}

			private void notifyVideoAvatarDownloaded(final GroupChatBadgeFragment fragment) {
				// isAdded is checked before getActivity because a detached fragment has no
				// activity, and again inside the posted runnable since the fragment may detach
				// before it runs; the flag is cleared either way.
				if (fragment.isAdded()) {
					fragment.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mDownloadInProgress = false;

							if (fragment.isAdded()) {
								setVideoThumb();
							}
						}
					});
				}
			}
		}).start();
	}

	private void setVideoAsSeen(GroupChatThreadData item) {
		item.setVideoSeen(true);
		setBlinkingVideoView(item);
	}

	// set video thumb to the image - downloaded for sent video or
	// thumbnail from WA server
	private void setVideoThumb() {
		String path;

		final File selectedUriFile = new File(groupChatData.getVideoUri());
		// Example: with no local file the loader gets the thumbnail URI from the group data
		// instead of the video path.
		if (selectedUriFile.exists()) {
			path = groupChatData.getVideoUri();
		} else {
			path = groupChatData.getVideoThumbUri();
		}

		AppImageLoader.getInstance().displayImage(path, mVideo, AppImageLoader.OPTIONS_VIDEO_PROFILE_THUMBNAIL,
				new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {

					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {

					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

					}
				});
	}

	private String getGCSubject() {
		String name = groupChatData.getSubject();

		// Falls back to the generic group chat label when the subject is null or empty.
		if (TextUtils.isEmpty(name)) {
			name = getString(R.string.msg_threads_group_chat);
		}

		return name;
	}

	@Override
	protected List<DetailAction> getActions() {
		// Open-conversation is added first, then group info; both start their screen and then
		// finish the host activity, closing the dialog.
		List<DetailAction> actions = new ArrayList<>();
		DetailAction openConversation = new DetailAction();
		openConversation.iconResId = R.drawable.contact_info_free_chat;
		openConversation.onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent htcContactInfoIntent = GroupChatActivity.newInstance(getContext(), groupChatData.getGcId());
				startActivity(htcContactInfoIntent);

				getActivity().finish();
			}
		};

		actions.add(openConversation);

		DetailAction groupChatInfo = new DetailAction();
		groupChatInfo.iconResId = R.drawable.ic_info;
		groupChatInfo.onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent htcContactInfoIntent = GroupChatInfoActivity.newInstance(getContext(), groupChatData);
				startActivity(htcContactInfoIntent);

				getActivity().finish();
			}
		};
		actions.add(groupChatInfo);

		return actions;
	}

	private void displayPhoto() {
		setVideoState(false);

		// With no group data the loader is given a null path and shows the default big photo.
		if (groupChatData == null) {
			AppImageLoader.getInstance().displayImage(null, mPhoto, AppImageLoader.OPTIONS_BIG_PHOTO_WITH_DEFAULT);
			return;
		}

		// Example: group id 7 gives the avatars folder path followed by "7.jpg"; the same path is
		// reused for the fullscreen viewer.
		final String path = StorageUtils.getFolder("avatars/") + groupChatData.getGcId() + ".jpg";

		AppImageLoader.getInstance().displayImage(path, mPhoto);
		mPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openBuddyPhotoFullscreen(path);
			}
		});
	}

	/**
	 * Shows exactly one of the video section or the photo, hiding the other with GONE so it takes
	 * no layout space.
	 */
	private void setVideoState(boolean state) {
		if (state) {
			mVideoSection.setVisibility(View.VISIBLE);
			mPhoto.setVisibility(View.GONE);
		} else {
			mVideoSection.setVisibility(View.GONE);
			mPhoto.setVisibility(View.VISIBLE);
		}
	}

	private void openBuddyPhotoFullscreen(String path) {
		startActivity(ImageViewer.newInstance(getContext(), Uri.fromFile(new File(path))));
	}
}
