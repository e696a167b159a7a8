/*
 * Supplies the inner-activity base with a new SettingsProfileFragment as the screen's content.
 */
package unique.packagename.settings.profile;

import android.support.v4.app.Fragment;

import unique.packagename.InnerActivity;

public class SettingsProfileActivity extends InnerActivity
{
	public SettingsProfileActivity()
	{

	}

	@Override
	public Fragment getFragment()
	{
		return new SettingsProfileFragment();
	}
}
