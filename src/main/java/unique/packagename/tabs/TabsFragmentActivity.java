/*
 * Hosts the main three-page screen (contacts, message threads, calls log) in a ViewPager with a
 * sliding tab strip and a side drawer that holds a MoreMenuFragment. onCreate runs a one-time
 * version "hello" check on a worker thread, whose results come back through mHandler so the update
 * dialogs open on the UI thread; otherwise it registers with the server directly. The start Intent
 * picks the first tab and the calls-log filter, and it may also carry a share action or call
 * intercept. Contact permission results and the contacts-sync flag kept in the account's user data
 * can make the activity relaunch the app's own launch Intent.
 */
package unique.packagename.tabs;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.astuetzC.PagerSlidingTabStrip;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

import unique.packagename.IVippieFragment;
import unique.packagename.BuildConfig;
import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.VippieApplication;
import unique.packagename.callslog.CallsLogCursorFragment;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.view.ContactsListFragment;
import unique.packagename.dialog.PhotoChangeDialogFragment;
import unique.packagename.events.service.EventsService;
import unique.packagename.events.service.EventsServiceForTextMessage;
import unique.packagename.features.tellfriend.ReferUtil;
import unique.packagename.http.FastPostHttp;
import unique.packagename.messages.MsgThreadsFragment;
import unique.packagename.messages.share.ShareMessagesActivity;
import unique.packagename.ui.TypefaceSpan;
import unique.packagename.util.NativeActionInterceptHelper;
import unique.packagename.util.ShareActionHelper;

public class TabsFragmentActivity extends VippieActionBarActivity implements EasyPermissions.PermissionCallbacks,
        PhotoChangeDialogFragment.OnMyProfilePhotoChanged {

    /**
     * What codes for mHandler: the worker thread in handleHelloCheck sends one of these with the
     * text from the hello response as msg.obj.
     */
    private static final int MSG_HELLO_OBLIGATORY = 0;
    private static final int MSG_HELLO_OPTIONAL = 1;
    /**
     * Path appended to the server URI built by the servers provider in doHello.
     */
    private static final String WS_HELLO_LINK = "/hello.ashx";
    private static final String START_TAB_EXTRA = "start_tab_extra";
    private static final String START_FILTER_EXTRA = "start_filter_extra";

    public static Intent newInstance(final Context context) {
        return TabsFragmentActivity.newInstance(context, Tabs.TAB_CONTACTS, 0);
    }

    public static Intent newInstance(final Context context, final Tabs tab) {
        return TabsFragmentActivity.newInstance(context, tab, 0);
    }

    /**
     * The tab is stored by its int value, which handleStartTab uses directly as the pager
     * position; the filter goes only to the calls-log page when the adapter is built in onCreate.
     */
    public static Intent newInstance(final Context context, final Tabs tab, final int filter) {
        Intent i = new Intent(context, TabsFragmentActivity.class);

        i.putExtra(START_TAB_EXTRA, tab.getValue());
        i.putExtra(START_FILTER_EXTRA, filter);

        return i;
    }

    /**
     * Created with the no-argument constructor while the activity is being built, so it is bound
     * to the main looper; this lets the background hello thread trigger dialogs safely on the UI
     * thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_HELLO_OBLIGATORY: {
                    String versionCode = (String) msg.obj;
                    showObligatoryHelloAlert(versionCode);
                    break;
                }
                case MSG_HELLO_OPTIONAL: {
                    String versionCode = (String) msg.obj;
                    showOptionalUpdateHelloAlert(versionCode);
                    break;
                }
                default:
            }

        }
    };

    private PagerSlidingTabStrip mPagerSlidingTabStrip;
    private DialerTabsPagerAdapter mPagerAdapter;
    private ActionBar mActionBar;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private ViewPager mViewPager;
    private View mMenuFrame;
    private MoreMenuFragment mMoreMenuFragment;
    private ContactsListFragment mContactsListFragment;

    /**
     * The values match the order in which DialerTabsPagerAdapter.initPages adds the pages, so a
     * value doubles as a ViewPager index.
     */
    public enum Tabs {
        TAB_CONTACTS(0), TAB_MESSAGES(1), TAB_CALLSLOG(2);

        private int value;

        Tabs(final int value) {
            this.value = value;
        }

        public final int getValue() {
            return value;
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("TabsActivity.OnCreate");

        // Sets the sync-enable flag to true on every creation of this screen.
        SharedPreferences settings = getSharedPreferences("PastSynchronizationPreference", 0);
        Editor edit = settings.edit();

        edit.putBoolean("EnableToSync", true);
        edit.apply();

        // The hello check runs only once per application run; after that, register is skipped when
        // the SIP manager reports a start from a push notification.
        if (!VippieApplication.wasHelloChecked()) {
            handleHelloCheck();
        } else if (!VippieApplication.getSipManager().isStartedFromPushNotification()) {
            Log.d("DialerTabsFragmentActivity.onCreate register is triggered");
            VippieApplication.register();
        }
        handleSharePicker(getIntent());
        handleActivityStartIntent(getIntent());
        handleFeedbackRequest();

        Log.d("DialerTabsFragmentActivity: OnCreate end");

        // The content view is set after the intent handlers run, so those handlers must not need
        // any view from this layout.
        setContentView(R.layout.drawer_layout);
        setupToolbar();
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mPagerSlidingTabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);

        mPagerSlidingTabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Page 0 is the contacts tab; the fragment is told whether both contact
                // permissions are already granted, and it uses that to decide on its permission
                // dialog.
                if (position == 0) {
                    if (ContextCompat.checkSelfPermission(getContext(),
                            Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(getContext(),
                                    Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                        mContactsListFragment.disablePermissionRequiredDialog(true);
                    } else {
                        mContactsListFragment.disablePermissionRequiredDialog(false);

                    }
                }
            }

        });

        // The adapter constructor also assigns mContactsListFragment, which the page listener
        // above dereferences, so the adapter must be built before any page change can fire.
        mPagerAdapter = new DialerTabsPagerAdapter(getSupportFragmentManager(),
                getIntent().getIntExtra(START_FILTER_EXTRA, 0));

        // With three pages, an offscreen limit of 2 keeps every page alive next to the current
        // one.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setAdapter(mPagerAdapter);

        // Must follow setAdapter, because setCurrentItem on a pager without an adapter has no
        // pages to select.
        handleStartTab(getIntent());
        setupTabs();
        setupDrawer();
        ReferUtil.checkRefering(this);
        Account account = Authenticator.getAccount(this);
        AccountManager am = AccountManager.get(this);

        // Event services start only when this account flag holds exactly the string "true"; a null
        // or any other value leaves them unstarted.
        String finishedSync = am.getUserData(account, "com.dalromex.whizxpress.EVENTS_FIRST_TIME_SYNC_FINISHED");

        if ("true".equals(finishedSync)) {
            EventsService.startService(this);
            EventsServiceForTextMessage.startService(this);

        }
    }

    private void setupToolbar() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setupActionBar();
    }

    private void handleSharePicker(final Intent intent) {
        if (ShareActionHelper.isActionShareForIntent(intent)) {
            showContactPickerForShare(intent);
        }
    }

    private void showContactPickerForShare(final Intent intent) {
        Intent sharePickerIntent = new Intent(this, ShareMessagesActivity.class);

        ShareActionHelper.extractDataFromStartIntent(intent, sharePickerIntent, getContext());
        startActivity(sharePickerIntent);
    }

    /**
     * Reads the boolean stored under feedback_request_shown in the app settings and returns
     * without using it.
     */
    private void handleFeedbackRequest() {
        VippieApplication.getSettings().getEditor().get("feedback_request_shown").getValueBoolean();
    }

    /**
     * Re-runs the call intercept, share and tab handling for an Intent delivered to the existing
     * instance; the calls-log filter is not applied again, because it is read only when the
     * adapter is built.
     */
    @Override
    public void onNewIntent(final Intent intent) {
        Log.d("TabsActivity.onNewIntent");
        super.onNewIntent(intent);
        handleActivityStartIntent(intent);
        handleSharePicker(intent);
        handleStartTab(intent);
        Log.d("TabsActivity.onNewIntent end");
    }

    private void handleStartTab(final Intent intent) {
        // With no tab extra, the contacts tab (position 0) is used.
        int tabChooser = intent.getIntExtra(START_TAB_EXTRA, Tabs.TAB_CONTACTS.getValue());

        mViewPager.setCurrentItem(tabChooser);
    }

    private void handleActivityStartIntent(final Intent intent) {
        if (intent == null) {
            return;
        }

        // A new helper is built for each Intent; it acts only if the Intent carries a call to
        // intercept.
        NativeActionInterceptHelper nativeActionInterceptHelper = new NativeActionInterceptHelper(this);

        nativeActionInterceptHelper.handleCallInterceptFromIntentIfProvided(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Log.d("TabsActivity.onDestroy");
        // Turns off the drawer indicator before the activity is torn down.
        mDrawerToggle.setDrawerIndicatorEnabled(false);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        Log.i("DialerTabsFragmentActivity: back pressed");
        // The hidden flag is kept up to date by the drawer callbacks in setupDrawer, so while the
        // drawer menu is showing, Back closes the drawer instead of leaving the activity.
        if (!mMoreMenuFragment.isHiddenn()) {
            setDrawerState(false);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Builds all three page fragments up front in the constructor, and getItem returns those same
     * instances by position; titles and icons are indexed the same way as the pages.
     */
    class DialerTabsPagerAdapter extends FragmentPagerAdapter implements PagerSlidingTabStrip.IconAndBagesTabProvider {
        ArrayList<IVippieFragment> pages = new ArrayList<IVippieFragment>();

        String[] titles = { getString(R.string.contacts_title), getString(R.string.messages_threads_title),
                getString(R.string.calls_log_title) };

        int icon[] = { R.drawable.contacts_tab_selector, R.drawable.messages_tab_selector,
                R.drawable.callslog_tab_selector };

        DialerTabsPagerAdapter(final FragmentManager fm, final int filter) {
            super(fm);
            initPages(filter);
        }

        @Override
        public Fragment getItem(final int position) {
            return (Fragment) pages.get(position);
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            return titles[position];
        }

        void initPages(final int filter) {
            // Kept in a field of the activity so the page-change listener can reach the contacts
            // page.
            mContactsListFragment = ContactsListFragment.newInstance(ContactsFilter.BUDDY);
            pages.add(mContactsListFragment);
            pages.add(MsgThreadsFragment.newInstance(false));
            pages.add(CallsLogCursorFragment.newInstance(filter));
        }

        @Override
        public int getPageIconResId(final int position) {
            return icon[position];
        }

        @Override
        public int getCount() {
            // Fixed at three to match the pages, titles and icon arrays; a new tab needs an entry
            // in all four.
            return 3;
        }

        @Override
        public View getCustomTabView(final ViewGroup parent, final int position) {
            // Each tab shows only its selector drawable; getPageTitle text is not put into this
            // custom view.
            View tabHost = LayoutInflater.from(getContext()).inflate(R.layout.tab_layout, parent, false);

            ImageView icon = (ImageView) tabHost.findViewById(R.id.tab_title);

            icon.setImageDrawable(getResources().getDrawable(this.icon[position]));

            return tabHost;
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        Account account = Authenticator.getAccount(this);
        AccountManager am = AccountManager.get(this);

        // When the contacts-sync flag is unset or empty and both contact permissions are now held,
        // the flag is written and the app's launch Intent is started with CLEAR_TOP while this
        // instance finishes, which rebuilds the screen.
        String finishedSync = am.getUserData(account, "com.dalromex.whizxpress.CONTACTS_FINISHED_SYNC");
        if (TextUtils.isEmpty(finishedSync) &&
                EasyPermissions.hasPermissions(getContext(), Manifest.permission.READ_CONTACTS,
                        Manifest.permission.WRITE_CONTACTS)) {
            am.setUserData(Authenticator.getAccount(this), "com.dalromex.whizxpress.CONTACTS_FINISHED_SYNC", "");
            Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());

            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        }
    }

    /**
     * The network call cannot run on the main thread, so it is done on a plain Thread, and any
     * dialog is sent back through mHandler.
     */
    private void handleHelloCheck() {
        Runnable helloCheckRender = new Runnable() {
            @Override
            public void run() {
                String response = doHello();
                String versionName = VippieApplication.getAppVersion();

                Log.d("DialerTabsFragmentActivity: response from Hello: " + response + " version is: " + versionName);

                if (response != null) {
                    // Responses of three characters or fewer are not parsed; the app registers
                    // without marking the hello check done, so the next onCreate runs the check
                    // again.
                    if (response.length() > 3) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            // A missing key makes getString throw, which lands in the catch below;
                            // a non-numeric version part or a shorter local version array in
                            // isMyVersionLower ends up there too.
                            String mv = jsonObject.getString("mv");
                            String cv = jsonObject.getString("cv");
                            String rn = jsonObject.getString("rn");
                            String vArray[] = versionName.split("\\.");
                            String mvArray[] = mv.split("\\.");
                            String cvArray[] = cv.split("\\.");

                            VippieApplication.setHelloCheck(true);

                            // The mv threshold is checked first and wins. For example, with app
                            // version 2.3.1 and mv "2.4", the parts compare as 2 = 2 and then 3 <
                            // 4, so the obligatory dialog is sent. In the two dialog paths
                            // register is not called here.
                            if (isMyVersionLower(vArray, mvArray)) {
                                /* Obligatory */
                                mHandler.sendMessage(mHandler.obtainMessage(MSG_HELLO_OBLIGATORY, rn));

                            } else if (isMyVersionLower(vArray, cvArray)) {
                                /* Optional */
                                mHandler.sendMessage(mHandler.obtainMessage(MSG_HELLO_OPTIONAL, rn));
                            } else {
                                /* No updates available */
                                VippieApplication.register();
                            }
                        } catch (Exception e) {
                            /* Parsing error, just register */
                            Log.e("DialerActivity problem parsing version response, conditionaly register", e);
                            // Marks the check done even on a bad response so it is not retried,
                            // then registers as if no update were needed.
                            VippieApplication.setHelloCheck(true);
                            VippieApplication.register();
                        }
                    } else {
                        // Register on server.
                        VippieApplication.register();
                    }
                } else {
                    // doHello returns null when the request throws; this path registers without
                    // marking the hello check done.
                    Log.e("DialerTabsFragmentActivity: can't do hello check repsonse is " + response);
                    VippieApplication.register();
                }
            }
        };

        Thread worker = new Thread(helloCheckRender);
        worker.start();
    }

    /**
     * Compares versions part by part, up to the length of the server's array only. For example,
     * local 2.3.1 against 2.3 reaches the end with every part equal and returns false; against
     * 2.3.2 it sees 1 < 2 and returns true. The first unequal part decides the result.
     */
    private boolean isMyVersionLower(final String[] vArray, final String[] mvArray) {

        for (int i = 0; i < mvArray.length; i++) {
            if (Integer.valueOf(vArray[i]) > Integer.valueOf(mvArray[i])) {
                return false;
            } else if (Integer.valueOf(vArray[i]) < Integer.valueOf(mvArray[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Posts the OS tag and the app version name; any exception is logged and swallowed, so the
     * caller gets null.
     */
    private String doHello() {
        String versionName = VippieApplication.getAppVersion();
        List<NameValuePair> params = new ArrayList<NameValuePair>(2);

        params.add(new BasicNameValuePair("os", "and"));
        params.add(new BasicNameValuePair("dv", versionName));

        FastPostHttp httpComm = new FastPostHttp();
        String response = null;

        try {
            response = httpComm.request(params, VippieApplication.getWAServersProvider().createUri(WS_HELLO_LINK));
        } catch (Exception e) {
            Log.e("Error setting voicemail attachmend send email ", e);
        }

        return response;
    }

    /**
     * The negative button only dismisses the dialog, and the dialog stays cancelable, so the user
     * can go on with the current version.
     */
    private void showOptionalUpdateHelloAlert(final String rn) {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);

        adb.setTitle(R.string.hello_title_optional);

        String msg = getString(R.string.hello_message_optional);
        StringBuilder sb = new StringBuilder();

        sb.append(msg);
        // The text from the hello response goes on its own line under the fixed message.
        sb.append("\n").append(rn);
        adb.setMessage(sb.toString());
        adb.setPositiveButton(getText(R.string.hello_update), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                updateApp();
            }
        });
        adb.setNegativeButton(getText(R.string.hello_do_not_update), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
            }
        });
        adb.create().show();

    }

    private void showObligatoryHelloAlert(final String rn) {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);

        adb.setTitle(R.string.hello_title_obligatory);

        String msg = getString(R.string.hello_message_obligatory);
        StringBuilder sb = new StringBuilder();

        sb.append(msg);
        sb.append("\n").append(rn);
        adb.setMessage(sb.toString());
        adb.setPositiveButton(getText(R.string.hello_update), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                updateApp();
            }
        });
        adb.setNegativeButton(getText(R.string.hello_exit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                TabsFragmentActivity.this.exit();
            }
        });
        AlertDialog ard = adb.create();

        // Back and outside touches cannot dismiss it, so the user must choose between updating and
        // exiting the app.
        ard.setCancelable(false);
        ard.setCanceledOnTouchOutside(false);
        ard.show();

    }

    private void updateApp() {
        Intent i = new Intent(Intent.ACTION_VIEW);

        // Opens the store listing for this build's application id through the market: URI scheme.
        i.setData(Uri.parse("market://details?id=" + BuildConfig.APPLICATION_ID));
        startActivity(i);
    }

    /**
     * Shuts down application-level state through VippieApplication.exitApp and then finishes this
     * activity.
     */
    protected void exit() {
        VippieApplication.exitApp();
        finish();
    }

    /**
     * mMoreMenuFrame and mDrawerLayout must be found before the toggle is built, and
     * setDrawerState needs both fields.
     */
    private void setupDrawer() {
        mMenuFrame = findViewById(R.id.left_drawer);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(final View view) {
                super.onDrawerClosed(view);
                // Gives the options menu back to the current page, uses that page's own name as
                // the title, and rebuilds the menu.
                final int currentItem = mViewPager.getCurrentItem();
                IVippieFragment page = (IVippieFragment) mPagerAdapter.getItem(currentItem);
                ((Fragment) page).setHasOptionsMenu(true);

                final String title = (page).getName(view.getContext());

                getSupportActionBar().setTitle(title);
                supportInvalidateOptionsMenu();
                mMoreMenuFragment.setIsHidden(true);
            }

            @Override
            public void onDrawerOpened(final View drawerView) {
                super.onDrawerOpened(drawerView);
                final int currentItem = mViewPager.getCurrentItem();
                // While the drawer is open, the current page's options menu is switched off and
                // the title shows the more-menu label, so the menu reflects the drawer.
                Fragment page = mPagerAdapter.getItem(currentItem);
                page.setHasOptionsMenu(false);

                getSupportActionBar().setTitle(R.string.more_menu);
                supportInvalidateOptionsMenu();
                mMoreMenuFragment.setIsHidden(false);
            }
        };
        mDrawerToggle.setDrawerIndicatorEnabled(true);
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        mMoreMenuFragment = new MoreMenuFragment();
        // The drawer fragment is swapped into the left_drawer container; commit is asynchronous,
        // so the fragment's views may not exist yet when this method returns.
        getSupportFragmentManager().beginTransaction().replace(R.id.left_drawer, mMoreMenuFragment).commit();
    }

    /**
     * Uses the frame found in setupDrawer, so it must not be called before onCreate has run
     * setupDrawer.
     */
    public void setDrawerState(final boolean open) {
        if (open) {
            mDrawerLayout.openDrawer(mMenuFrame);
        } else {
            mDrawerLayout.closeDrawer(mMenuFrame);
        }
    }

    private void setupTabs() {
        // Stores the support action bar set by setupToolbar; setupActionBarStyle reads this field.
        mActionBar = getSupportActionBar();

        mPagerSlidingTabStrip.setViewPager(mViewPager);

    }

    /**
     * Applies TypefaceSpan to the whole app name; SPAN_INCLUSIVE_INCLUSIVE covers the full length,
     * from 0 to s.length().
     */
    private void setupActionBarStyle() {
        SpannableString s = new SpannableString(getString(R.string.app_name));

        s.setSpan(new TypefaceSpan(), 0, s.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        mActionBar.setTitle(s);
    }

    @Override
    public void onPostCreate(final Bundle savedInstanceState) {
        // Relies on mDrawerToggle being assigned in onCreate through setupDrawer.
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes configuration changes on so the drawer indicator can update.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        /*
         * The action bar home/up action should open or close the drawer. mDrawerToggle will take care
         * of this.
         */
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Has the public void (View) form that XML onClick handlers require, and always throws.
     */
    public void forceCrash(final View view) {
        throw new RuntimeException("This is a crash");
    }

    @Override
    public String getName() {
        return getString(R.string.contacts_title);
    }

    /**
     * Gives callers the strip's inner layout that holds the tab views.
     */
    public LinearLayout getTabsContainer() {
        return mPagerSlidingTabStrip.getTabsContainer();
    }

    @Override
    public void photoChanged() {
        // May be called from off the UI thread, so the avatar update is posted to it; the null
        // check covers calls made before setupDrawer has created the fragment.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mMoreMenuFragment != null) {
                    mMoreMenuFragment.setMoreMenuAvatar();
                }
            }
        });
    }

    /**
     * GONE removes the strip from layout entirely rather than leaving an empty space.
     */
    public void setupTabsVisible(final boolean visible) {
        if (visible) {
            mPagerSlidingTabStrip.setVisibility(View.VISIBLE);

        } else {
            mPagerSlidingTabStrip.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions,
                                           @NonNull final int[] grantResults) {
        // EasyPermissions turns these raw results into calls to onPermissionsGranted or
        // onPermissionsDenied on this activity.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Has the same View-parameter form as an XML onClick handler.
     */
    public void nop(final View view)
    // does nothing
    {}

    @Override
    public void onPermissionsGranted(final int requestCode, @NonNull final List<String> perms) {
        // Only request code 99 is handled; it applies the same sync-flag check and relaunch as
        // onResume, but without checking permissions again.
        if (requestCode == 99) {
            Account account = Authenticator.getAccount(this);
            AccountManager am = AccountManager.get(this);

            String finishedSync = am.getUserData(account, "com.dalromex.whizxpress.CONTACTS_FINISHED_SYNC");

            if (TextUtils.isEmpty(finishedSync)) {
                am.setUserData(Authenticator.getAccount(this), "com.dalromex.whizxpress.CONTACTS_FINISHED_SYNC", "");
                Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());

                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
            }

        }
    }

    @Override
    public void onPermissionsDenied(final int requestCode, @NonNull final List<String> perms) {
        // Check if there is any permission permanently denied
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            // Show a dialog asking the user to manually give the PERMS
            // in the AppSettings Dialog
            new AppSettingsDialog.Builder(this).build().show();
            // If no permission was permanently denied, nothing happens, so the user is asked again
            // the next time a request is made.
            return;
        }
    }
}
