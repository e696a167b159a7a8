/*
 * Menu entry that opens MyProfileActivity for a result, with the more_my_profile title and the
 * ic_profile_id icon. It returns no fragment.
 */
package unique.packagename.menu;

import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import unique.packagename.R;
import unique.packagename.features.profile.MyProfileActivity;

public class MenuMyProfile implements IMenuFragment {
    /**
     * {@inheritDoc}
     */
    @Override
    public Fragment getFragment() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void performAction(FragmentActivity act) {
        // Request code 15 comes back to the passing activity's onActivityResult, which can match
        // on that number to handle the profile screen's result.
        act.startActivityForResult(new Intent(act, MyProfileActivity.class), 15);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getIconId() {
        return R.drawable.ic_profile_id;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTitle(Resources resources) {
        return resources.getString(R.string.more_my_profile);
    }
}
