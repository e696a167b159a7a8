// Stand-in for easypermissions' AppSettingsDialog (only 3.0.0 is served, and it takes AndroidX types): a dialog that
// explains the missing permissions and opens this app's system settings screen.
package pub.devrel.easypermissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.Fragment;

public class AppSettingsDialog {

    public static final int DEFAULT_SETTINGS_REQ_CODE = 16061;

    private static final String TITLE = "Permissions Required";
    private static final String RATIONALE = "This app may not work correctly without the requested permissions. "
            + "Open the app settings screen to modify app permissions.";

    private final Activity mActivity;
    private final Fragment mFragment;

    private AppSettingsDialog(Activity activity, Fragment fragment) {
        mActivity = activity;
        mFragment = fragment;
    }

    /** The settings screen's result reaches the activity or fragment with DEFAULT_SETTINGS_REQ_CODE. */
    public void show() {
        final Activity activity = mFragment != null ? mFragment.getActivity() : mActivity;
        new AlertDialog.Builder(activity)
                .setTitle(TITLE)
                .setMessage(RATIONALE)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null));
                        if (mFragment != null) {
                            mFragment.startActivityForResult(intent, DEFAULT_SETTINGS_REQ_CODE);
                        } else {
                            activity.startActivityForResult(intent, DEFAULT_SETTINGS_REQ_CODE);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Lacks easypermissions' setters for the title, rationale, button texts and request code.
     */
    public static class Builder {
        private final Activity mActivity;
        private final Fragment mFragment;

        public Builder(Activity activity) {
            mActivity = activity;
            mFragment = null;
        }

        public Builder(Fragment fragment) {
            mActivity = null;
            mFragment = fragment;
        }

        public AppSettingsDialog build() {
            return new AppSettingsDialog(mActivity, mFragment);
        }
    }
}
