/*
 * Bottom sheet that lets the user set a chat wallpaper from a bundled gallery, the camera or the
 * system image picker, or reset it. Camera and picker images go through CropImageActivity, which
 * writes a screen-shaped JPEG to a new file in the attachments folder. A gallery pick is used as
 * returned. The chosen URI is passed back by calling the target fragment's onActivityResult with
 * RESULT_URI_IMAGE and the host activity's intent; reset sends RESULT_RESET instead. mUriToSave is
 * saved and restored, so a crop result still finds its output file after the fragment is
 * recreated.
 */
package unique.packagename.features.wallpaper;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.camera.CropImageActivity;
import com.jalvatra.util.Log;

import java.io.File;

import unique.packagename.R;
import unique.packagename.events.data.EventData;
import unique.packagename.features.policies.Policy;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.VersionManager;

public class WallpaperChooserBottomDialog extends BottomSheetDialogFragment {

    public static final String TAG = "WallpaperChooserBottomDialog";

    /**
     * Extra key under which the chosen URI is put into the host activity's intent.
     */
    public static final String RESULT_EXTRA_URI = "extra_uri";
    /**
     * These two codes are passed as resultCode to the target fragment, not as Activity result
     * constants.
     */
    public static final int RESULT_URI_IMAGE = 0;
    public static final int RESULT_RESET = 1;
    /**
     * Request codes for the activities this sheet starts, matched in onActivityResult.
     */
    private static final int PICK_AVATAR_FROM_CAMERA = 11;
    private static final int CROP_AVATAR_FROM_CAMERA = 12;
    private static final int PICK_FROM_WALLPAPER_GALERY_FILE = 100;
    private static final int PICK_AVATAR_FROM_FILE = 13;
    /**
     * File-name prefixes for the policy-based save location, chosen by policy type in
     * getUriWallpaperToSave.
     */
    private static final String TYPE_LOGIN_CHAT = "login";
    private static final String TYPE_LOGIN_G_CHAT = "login_gc";
    private static final String KEY_URI_TO_SAVE = "uri_to_save";
    /**
     * Image handed to the cropper as input. It is not saved with instance state.
     */
    private Uri mPhotoImageUri;
    /**
     * Where the final wallpaper is written or found. It is handed back to the target fragment.
     */
    private Uri mUriToSave;
    private BottomSheetBehavior mBottomSheetBehavior;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the output location so a crop that finishes after recreation reports the right
        // file.
        if (savedInstanceState != null) {
            mUriToSave = savedInstanceState.getParcelable(KEY_URI_TO_SAVE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_URI_TO_SAVE, mUriToSave);
    }

    @Override
    public void setupDialog(final Dialog dialog, int style) {
        super.setupDialog(dialog, style);

        Policy.FetchValues fetchValues = Policy.FetchValues.getPolicyFetchValues(getArguments());
        // The final save location is fixed from the policy arguments before any option is chosen,
        // unless one was restored from saved state.
        // Picker and camera paths later replace it with a fresh crop file.
        if (mUriToSave == null) {
            mUriToSave = getUriWallpaperToSave(fetchValues);
        }

        View contentView = View.inflate(getContext(), R.layout.wallpaper_chooser_dialog, null);
        dialog.setContentView(contentView);


        contentView.findViewById(R.id.wallpaper_galery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), WallpaperGalleryActivity.class);
                startActivityForResult(intent, PICK_FROM_WALLPAPER_GALERY_FILE);
            }
        });
        contentView.findViewById(R.id.camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startImageCaptureIntent();
            }
        });

        contentView.findViewById(R.id.choose_galery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startPickFromFileIntent();
            }
        });

        contentView.findViewById(R.id.reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onReset();
                dismiss();
            }
        });

        // The content view's parent is the sheet container whose behavior controls its expanded or
        // collapsed state.
        mBottomSheetBehavior = BottomSheetBehavior.from((View) contentView.getParent());

        // Expanding is posted so it runs after the sheet is laid out. isAdded skips it if the
        // fragment was removed in the meantime.
        contentView.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });
    }

    /**
     * If no app handles ACTION_PICK, the failure is only logged and the sheet stays open.
     */
    private void startPickFromFileIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        try {
            intent.setType("image/*");
            if (VersionManager.getApiLevel() >= Build.VERSION_CODES.HONEYCOMB) {
                /*Disables all the shared through cloud options*/
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            }
            startActivityForResult(Intent.createChooser(intent, "Complete action using"), PICK_AVATAR_FROM_FILE);
        } catch (ActivityNotFoundException e) {
            Log.w("cannot found", e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Cancelled or failed results are ignored here but still forwarded to super.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {

                // The camera wrote into mPhotoImageUri. Since that field is not saved, it is
                // rebuilt when null; getTempUri always points to the same temp.jpg file.
                case PICK_AVATAR_FROM_CAMERA:
                    if (mPhotoImageUri == null) {
                        mPhotoImageUri = getTempUri();
                    }
                    startImageCropIntent();
                    break;

                case PICK_AVATAR_FROM_FILE:
                    Uri pickedUri = intent.getData();
                    String uriString = pickedUri.toString();

                    if (!uriString.startsWith("content://com.android.providers.media.documents") &&
                            !uriString.startsWith("content://com.google.android.apps.photos.content")){

                        String path = StorageUtils.getPath(getContext(), pickedUri);
                        if (TextUtils.isEmpty(path)) {
                            showWrongProviderToast();
                            break;
                        }
                        uriString = fixImagePath(path);
                    }

                    mPhotoImageUri = Uri.parse(uriString);
                    // Falls back to the picker's own URI if the rebuilt string is empty.
                    if (TextUtils.isEmpty(mPhotoImageUri.toString()))
                        mPhotoImageUri = intent.getData();
                    Log.d("Messages attachment path: " + mPhotoImageUri.getPath());
                    startImageCropIntent();
                    break;
                // The cropper has written its output into mUriToSave, set just before it was
                // started.
                case CROP_AVATAR_FROM_CAMERA:
                    onUriImage(mUriToSave);
                    dismiss();
                    break;
                // The bundled gallery returns a file URI that needs no cropping.
                case PICK_FROM_WALLPAPER_GALERY_FILE:
                    //coming from internal  gallery
                    mUriToSave = intent.getParcelableExtra(WallpaperGalleryFragment.KEY_RESULT_URI);
                    onUriImage(mUriToSave);
                    dismiss();
                    break;

            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private String fixImagePath(String path) {
        if (!path.startsWith("file://")) {
            path = "file://" + path;
        }
        return path;
    }

    /**
     * Get an image from the 'Camera'.
     * Direct the captured image data inside a file
     * on the current app's folder.
     */
    private void startImageCaptureIntent() {

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Every capture writes to the same temp file, overwriting the previous one.
        mPhotoImageUri = getTempUri();

        // Limits output to the mPhotoImageUri
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoImageUri);
        try {
            startActivityForResult(intent, PICK_AVATAR_FROM_CAMERA);
        } catch (ActivityNotFoundException e) {
            Log.w("cannot found", e);
        }
    }

    /**
     * Content URI for wallpaper/temp.jpg. The authority must match a FileProvider declared by the
     * app, or getUriForFile throws.
     */
    private Uri getTempUri() {
        return FileProvider.getUriForFile(getActivity(),
                "com.dalromex.whizxpress.provider",
                new File(StorageUtils.getFolder("wallpaper/") + "temp.jpg"));
    }

    /**
     * Crops the selected image with {@link CropImageActivity},
     * writing the result into a new file in the attachments folder.
     */
    private void startImageCropIntent() {
        System.gc();

        Intent intent = new Intent(getContext(), CropImageActivity.class);
        intent.setDataAndType(mPhotoImageUri, "image/jpeg");

        setCropIntentDimensions(intent);
        intent.putExtra("scale", true);

        // Limits output to the mUriToSave
        mUriToSave = Uri.fromFile(new File(StorageUtils.getFolder("attachments/"), EventData.generateLocalAttId() + ".jpg"));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mUriToSave);
        startActivityForResult(intent, CROP_AVATAR_FROM_CAMERA);
    }

    /**
     * Sets the crop output and aspect from the screen size in portrait,
     * minus the toolbar and bottom bar heights.
     *
     * @param intent the crop intent
     */
    private void setCropIntentDimensions(Intent intent) {

        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        Point size = new Point();

        display.getSize(size);

        int outputX = size.x;
        int outputY = size.y;

        // Swaps the sides on a landscape display so the crop is always portrait. For example,
        // 1920x1080 gives outputX 1080 and outputY 1920; with 200px of bars subtracted, outputY
        // becomes 1720.
        if (size.y < size.x) {
            outputX = size.y;
            outputY = size.x;
        }
        outputY = outputY - getHeightToSubtracting();

        Log.d("WallpaperChooserBottomDialog setCropIntentProperties: " +
                "\noutputX: " + outputX +
                "\noutputY: " + outputY);

        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        // The aspect is set equal to the output size, so the crop frame has the exact shape of the
        // visible chat area.
        intent.putExtra("aspectX", outputX);
        intent.putExtra("aspectY", outputY);
        intent.putExtra("scale", true);
    }

    /**
     * @return toolbar height plus bottom bar height in pixels
     */
    private int getHeightToSubtracting() {
        Resources resources = getContext().getResources();
        float toolbarHeight = resources.getDimensionPixelSize(R.dimen.toolbar_height);
        float bottomBarHeight = resources.getDimensionPixelSize(R.dimen.bars_height);
        Log.d("WallpaperChooserBottomDialog getheightToSubtracting: " +
                "\ntoolbarHeight: " + toolbarHeight  +
                "\nbottomBarHeight: " + bottomBarHeight);

        // Both heights come from getDimensionPixelSize and are whole pixels, so the cast loses
        // nothing.
        return (int)(toolbarHeight + bottomBarHeight);
    }


    private void showWrongProviderToast() {
        Toast.makeText(getContext(), getString(R.string.wrong_image_provider), Toast.LENGTH_SHORT).show();
    }

    /**
     * Type 1 uses the "login_gc" prefix and any other type uses "login". For example, type 1 with
     * identifier "42" gives login_gc42.jpg in the wallpaper folder.
     */
    private Uri getUriWallpaperToSave(Policy.FetchValues fetchValues) {
        String prefix = fetchValues.type != 1 ? TYPE_LOGIN_CHAT : TYPE_LOGIN_G_CHAT;
        return Uri.fromFile(new File(StorageUtils.getFolder("wallpaper/") + prefix + fetchValues.identifier + ".jpg"));
    }

    /**
     * The URI is put into the host activity's intent, and that intent is handed to the target
     * fragment. A target fragment must have been set before the sheet was shown.
     */
    private void onUriImage(Uri uri) {
        getActivity().getIntent().putExtra(RESULT_EXTRA_URI, uri);
        getTargetFragment().onActivityResult(getTargetRequestCode(), RESULT_URI_IMAGE, getActivity().getIntent());
    }

    /**
     * No URI is attached; the target fragment learns of the reset only through the RESULT_RESET
     * code.
     */
    private void onReset() {
        getTargetFragment().onActivityResult(getTargetRequestCode(), RESULT_RESET, getActivity().getIntent());
    }
}
