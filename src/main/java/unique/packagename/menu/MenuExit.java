/*
 * Menu entry titled "Exit (only in Debug)" that unregisters from the SIP manager. On Lollipop or
 * later it also finishes the activity and removes its task.
 */
package unique.packagename.menu;

import android.content.res.Resources;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.jalvatra.sip.ISipManager;

import unique.packagename.R;
import unique.packagename.VippieApplication;

public class MenuExit implements IMenuFragment
{
    /**
     * {@inheritDoc}
     */
    @Override
    public Fragment getFragment()
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void performAction(FragmentActivity act)
    {
        try {
            VippieApplication.getSipManager().unregister();
        } catch (ISipManager.SipManagerException e) {
            // A failed unregister is only printed, so the exit still goes ahead.
            e.printStackTrace();
        }
        // finishAndRemoveTask exists only from API 21; on older versions the activity stays open
        // after unregistering.
        if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.LOLLIPOP)
        {
            act.finishAndRemoveTask();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override public int getIconId()                             {
        return R.drawable.ic_menu_clear;
    }
    /**
     * {@inheritDoc}
     */
    @Override public String getTitle(Resources resources){
        return "Exit (only in Debug)";
    }
}
