/*
 * Shows a list dialog that lets the user take an avatar photo with the camera, pick one from the
 * gallery, or optionally delete the current one. Camera and gallery results both go to the same
 * square crop activity, and only the crop result reaches OnPhotoActionChosen.onCrop as a file
 * path. The pending image URI is held in mPhotoImageUri and saved across recreation, because the
 * camera and crop activities run while the fragment may be rebuilt. When the host activity
 * supplies no callback, a default one uploads or deletes the user's own avatar on a background
 * thread and updates the local profile, contact and image cache.
 */
package unique.packagename.dialog;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.android.camera.CropImageActivity;
import com.jalvatra.settings.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.operations.MyContactChange;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.features.profile.IUserProfile;
import unique.packagename.features.profile.UserProfileProvider;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.VersionManager;
import unique.packagename.util.imageloader.AppImageLoader;

public class PhotoChangeDialogFragment extends DialogFragment {
    private static final String TAG = "PhotoChangeDialogFr";

    /**
     * Request codes passed to startActivityForResult, which onActivityResult switches on to choose
     * the next step. CROP_AVATAR_FROM_CAMERA is also used when the crop follows a gallery pick.
     */
    private static final int PICK_AVATAR_FROM_CAMERA = 11;
    private static final int CROP_AVATAR_FROM_CAMERA = 12;
    private static final int PICK_AVATAR_FROM_FILE = 13;
    /**
     * Width and height in pixels requested from the crop activity. With a 1:1 aspect, the avatar
     * comes out as a 400x400 square.
     */
    private static final int AVATAR_SIZE = 400;

    private static final String AVATARS_FOLDER = "avatars/";
    /**
     * FileProvider.getUriForFile needs this to match a provider authority declared for the app
     * when it builds the camera output URI.
     */
    private static final String AUTHORITY_FILE_PROVIDER = "com.dalromex.whizxpress.provider";

    /**
     * The image the crop step works on: either the camera output URI or the URI built from a
     * gallery pick.
     */
    private Uri mPhotoImageUri;

    private OnPhotoActionChosen mCallback;

    /**
     * The flag decides whether the list offers a third, delete entry. onCreateView reads it back
     * from the arguments, so the fragment must be created through this factory.
     */
    public static PhotoChangeDialogFragment newInstance(boolean delOption) {
        PhotoChangeDialogFragment fragment = new PhotoChangeDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("showDelOption", delOption);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The pending URI is restored only on recreation. On first creation it stays null until an
        // intent is started.
        if (savedInstanceState != null) {
            mPhotoImageUri = savedInstanceState.getParcelable("photoImageUri");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("photoImageUri", mPhotoImageUri);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host activity that implements the interface handles results itself. Otherwise the
        // default callback updates the avatar of the user named in the settings.
        if (activity instanceof OnPhotoActionChosen) {
            mCallback = (OnPhotoActionChosen) activity;
        } else {
            mCallback = new UpdateMyProfileAvatarCallback(getActivity());
        }
    }

    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // Order matters here. onItemClick maps positions 0, 1 and 2 to camera, gallery and delete,
        // so both arrays must keep camera and gallery first.
        String[] ALL_PHOTO_OPTIONS = new String[]{
                getString(R.string.profile_camera),
                getString(R.string.profile_phone),
                getString(R.string.date_delete),
        };

        String[] WITHOUT_DELETE_OPTION = new String[]{
                getString(R.string.profile_camera),
                getString(R.string.profile_phone),
        };

        String[] optionsArray = getArguments().getBoolean("showDelOption") ? ALL_PHOTO_OPTIONS : WITHOUT_DELETE_OPTION;
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_dialog_item, optionsArray);

        View view = inflater.inflate(R.layout.photo_chooser_dialog, container, false);
        ListView list = (ListView) view.findViewById(android.R.id.list);
        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    startImageCaptureIntent();
                } else if (position == 1) {
                    startPickFromFileIntent();
                } else {
                    mCallback.deletePhotoChosen();
                    dismiss();
                }
            }
        });
        getDialog().setTitle(R.string.profile_select_image);
        return view;
    }

    private void startImageCaptureIntent() {
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes the full photo into this fixed temp file in the avatars folder. The
        // default onCrop callback deletes the file afterwards in its finally block.
        File img = new File(StorageUtils.getFolder(AVATARS_FOLDER) + "VippieAvatarTemp.jpg");
        // The camera app receives a content URI from the FileProvider, and the same URI is kept as
        // the input for the crop step.
        mPhotoImageUri = FileProvider.getUriForFile(getContext(), AUTHORITY_FILE_PROVIDER, img);
        i.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoImageUri);
        try {
            // If no camera app exists, the failure is only logged and the dialog stays open.
            startActivityForResult(i, PICK_AVATAR_FROM_CAMERA);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "startImageCaptureIntent ActivityNotFoundException", e);
        }
    }

    private void startPickFromFileIntent() {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        galleryIntent.setType("image/*");
        // EXTRA_LOCAL_ONLY is added only on API level 11 and above.
        if (VersionManager.getApiLevel() >= 11) {
            galleryIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        }
        try {
            Intent i = Intent.createChooser(galleryIntent, "Complete action using");
            startActivityForResult(i, PICK_AVATAR_FROM_FILE);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "startImageCaptureIntent ActivityNotFoundException", e);
        }
    }

    private void startImageCropIntent() {
        // The crop input is mPhotoImageUri, so it must be set before this runs. outputX/outputY
        // and aspectX/aspectY ask for a 400x400 square, scaled to fit.
        Intent i = new Intent(getActivity(), CropImageActivity.class);
        i.setDataAndType(mPhotoImageUri, "image/*");
        i.putExtra("outputX", AVATAR_SIZE);
        i.putExtra("outputY", AVATAR_SIZE);
        i.putExtra("aspectX", 1);
        i.putExtra("aspectY", 1);
        i.putExtra("scale", true);
        // The crop result is read later from the returned intent's data, not from this output file
        // directly.
        i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(StorageUtils.getFolder(AVATARS_FOLDER) + "VippieCropTemp.jpg")));
        startActivityForResult(i, CROP_AVATAR_FROM_CAMERA);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, which leaves the dialog open.
        if (resultCode == Activity.RESULT_OK) {
            Uri uri;
            String path;
            switch (requestCode) {
                case PICK_AVATAR_FROM_CAMERA:
                    // The photo is already at mPhotoImageUri, so the crop can start straight away.
                    startImageCropIntent();
                    break;
                case PICK_AVATAR_FROM_FILE:
                    uri = data.getData();
                    String result = uri.toString();
                    // Document and Google Photos content URIs are used as they are
                    if (!result.startsWith("content://com.android.providers.media.documents") && !result.startsWith("content://com.google.android.apps.photos.content")) {
                        // URIs from other providers are resolved to a file system path. An empty
                        // result means the image cannot be read this way, so the user is told and
                        // the flow stops.
                        path = StorageUtils.getPath(getActivity(), uri);
                        if (TextUtils.isEmpty(path)) {
                            showWrongProviderToast();
                            return;
                        }
                        result = fixImagePath(path);
                    }
                    mPhotoImageUri = Uri.parse(result);
                    // Falls back to the URI as picked if the built string is empty.
                    if (TextUtils.isEmpty(mPhotoImageUri.toString())) {
                        mPhotoImageUri = data.getData();
                    }
                    startImageCropIntent();
                    break;
                case CROP_AVATAR_FROM_CAMERA:
                    uri = data.getData();
                    path = uri.getPath();
                    mCallback.onCrop(path);
                    // The dialog closes only once the callback has the cropped path. The delete
                    // choice dismisses it separately in onItemClick.
                    dismiss();
                    break;
            }
        }
    }

    private void showWrongProviderToast() {
        Toast.makeText(getActivity(), getString(R.string.wrong_image_provider), Toast.LENGTH_SHORT).show();
    }

    private String fixImagePath(String path) {
        if (!path.startsWith("file://")) {
            path = "file://" + path;
        }
        return path;
    }

    /**
     * Hosts implement this to receive either the cropped image's file path or the delete choice.
     * onCrop is called once per finished crop.
     */
    public interface OnPhotoActionChosen {
        void onCrop(String path);

        void deletePhotoChosen();
    }

    /**
     * Optional host interface that the default callback uses to tell the activity its avatar
     * changed.
     */
    public interface OnMyProfilePhotoChanged {
        void photoChanged();
    }

    static class UpdateMyProfileAvatarCallback implements OnPhotoActionChosen {
        /**
         * Held weakly so the callback does not keep a finished activity alive. Both methods do
         * nothing once the reference has been cleared.
         */
        private final WeakReference<Activity> mActivity;

        UpdateMyProfileAvatarCallback(Activity activity) {
            this.mActivity = new WeakReference<Activity>(activity);
        }

        @Override
        public void deletePhotoChosen() {
            final Activity activity = mActivity.get();
            if (activity != null) {
                Settings settings = VippieApplication.getSettings();
                final String username = settings.getUserName();

                // Local removal runs first, on the calling thread: the manager entry, the cached
                // avatar file and the image loader cache entry.
                AvatarManager.getInstance().deleteAvatar(username);

                File f = new File(StorageUtils.getFolder(AVATARS_FOLDER) + username + "av.jpg");
                f.delete();
                AppImageLoader.getInstance().removeFromCache(StorageUtils.getFolder(AVATARS_FOLDER) + username + "av.jpg");

                new Thread(new Runnable() {
                    public void run() {
                        // The server-side delete runs off the main thread. Only a non-null,
                        // non-empty timestamp counts as success; it is then stored in the profile
                        // and applied to the user's own contact with no photo.
                        String ts = AvatarManager.deleteMyAvatar();
                        if (ts != null && !ts.equals("")) {
                            IUserProfile p = UserProfileProvider.getMyProfile();
                            p.edit().setAvatarTimestamp(ts).commit();
                            new MyContactChange().findAndUpdateMyContact(activity, null, p.getAvatarTimestamp());
                        }
                    }
                }).start();
                // This is called right after the thread starts, so the host is notified before the
                // server delete finishes.
                if (activity instanceof OnMyProfilePhotoChanged) {
                    ((OnMyProfilePhotoChanged) activity).photoChanged();
                }
            }
        }

        @Override
        public void onCrop(String path) {
            final Activity activity = mActivity.get();
            if (activity == null || path == null) {
                return;
            }

            // The bitmap is decoded on the calling thread. The worker thread then writes it twice:
            // once for upload and once as the local avatar file.
            final Bitmap photo = BitmapFactory.decodeFile(path);
            new Thread(new Runnable() {
                public void run() {
                    try {
                        // Save image to a temporary file in the avatars folder
                        String tempAvatarPath = StorageUtils.getFolder(AVATARS_FOLDER) + "VippieAvatarTemp.jpg";
                        File f = new File(tempAvatarPath);
                        OutputStream outStream = new FileOutputStream(f);
                        photo.compress(Bitmap.CompressFormat.JPEG, 95, outStream);
                        outStream.flush();
                        outStream.close();

                        // A returned timestamp longer than three characters is treated as a
                        // successful upload. Anything shorter skips every local update below.
                        String ts = AvatarManager.sendAvatar(f.getPath());
                        Settings settings = VippieApplication.getSettings();
                        if (ts.length() > 3) {
                            IUserProfile p = UserProfileProvider.getMyProfile();
                            p.edit().setAvatarTimestamp(ts).commit();

                            String username = settings.getUserName();
                            // The local avatar file is named after the user; for example, username
                            // jdoe gives jdoeav.jpg in the avatars folder.
                            f = new File(StorageUtils.getFolder(AVATARS_FOLDER) + username + "av.jpg");
                            outStream = new FileOutputStream(f);
                            photo.compress(Bitmap.CompressFormat.JPEG, 95, outStream);
                            outStream.flush();
                            outStream.close();

                            new MyContactChange().findAndUpdateMyContact(activity, photo, p.getAvatarTimestamp());
                            // Evicts the old cached image for that path, so the loader reads the
                            // new file.
                            AppImageLoader.getInstance().removeFromCache(StorageUtils.getFolder(AVATARS_FOLDER) + username + "av.jpg");

                            // This notification is made from the worker thread, not the main
                            // thread.
                            if (activity instanceof OnMyProfilePhotoChanged) {
                                ((OnMyProfilePhotoChanged) activity).photoChanged();
                            }
                        }
                    } catch (Exception e) {
                        // Any failure, including file or upload errors, is only logged.
                        com.jalvatra.util.Log.e("MyProfileActivity: error sending avatar", e);
                    } finally {
                        // Both temp files, the camera and crop outputs, are removed whether or not
                        // the upload worked.
                        File f = new File(StorageUtils.getFolder(AVATARS_FOLDER) + "VippieAvatarTemp.jpg");
                        if (f.exists()) {
                            f.delete();
                        }
                        f = new File(StorageUtils.getFolder(AVATARS_FOLDER) + "VippieCropTemp.jpg");
                        if (f.exists()) {
                            f.delete();
                        }
                    }
                }
            }).start();
        }
    }
}
