/*
 * Splash activity that starts the application. With no account, it posts HandleFinish at once,
 * which opens the flow for adding an account. With an account, it fetches an auth token on a
 * worker thread and checks that Settings still holds a password; if not, it removes the account
 * and clears the data. After a valid login it starts the first-time contacts and events syncs,
 * shows loading text meanwhile, and finally hands over to deep-link handling or
 * TabsFragmentActivity. handleFinish can be reached from taps, the delayed runnable and the
 * callbacks, so it is synchronized and returns early once the activity is finishing.
 */
package unique.packagename;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.jalvatra.settings.Settings;

import java.io.IOException;

import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.contacts.sync.ContactsSyncAdapter;
import unique.packagename.events.service.EventsService;
import unique.packagename.events.service.EventsServiceForTextMessage;
import unique.packagename.events.sync.EventsSyncService;
import unique.packagename.features.event.SplashEventManager;
import unique.packagename.tabs.TabsFragmentActivity;
import unique.packagename.util.DeepLinksHandler;
import unique.packagename.util.ShareActionHelper;

/**
 * This activity handles start of the application.
 */
public class Main extends Activity
{

    private static final String   TAG                         = "Main";
    /**
     * Delay in milliseconds, 3 seconds, before the posted HandleFinish runs.
     */
    private static final long  SPLASHTIME = 3000;
    private Runnable           mRunnable;
    private Handler            mHandler;
    private View mLoadingText;
    private View mLoadingBar;
    /**
     * This field is non-null once a contacts sync has started. onTouchEvent uses it to tell
     * whether a sync is still running, and onDestroy uses it to decide whether to unregister.
     */
    private BroadcastReceiver mContactsSyncBroadcastReceiver;

    public Main()
    {
        // The Handler is created with no looper argument, so it binds to the thread that creates
        // the activity, which is the main thread.
        mHandler = new Handler();
        mRunnable = new HandleFinish();
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            // On KITKAT and later, sticky immersive mode hides both the status bar and the
            // navigation bar behind the splash.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                            | View.SYSTEM_UI_FLAG_FULLSCREEN); // hide status bar
        }
        // This must run before findViewById, because the loading views belong to the splash
        // layout; without the layout both lookups would return null.
        splashLoaderDateDriven();

        mLoadingText = findViewById(R.id.text_loading);
        mLoadingBar = findViewById(R.id.loading);

        Log.e("TESTY", "onCreate in main");

        // Whichever branch follows, the image loader and the factories are always initialized
        // first.
        Account account = Authenticator.getAccount(this);
        VippieApplication.initImageLoader(this);
        VippieApplication.initFactories(this);

        // With no account, the splash is skipped: HandleFinish is posted to run right after
        // onCreate returns, and it starts adding an account.
        if (account == null)
        {
            // account not exists yet
            mHandler.post(mRunnable);
        }
        else
        {
            getAuthToken(account);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The receiver is registered only when a contacts sync was started, so it is unregistered
        // only in that case.
        if (mContactsSyncBroadcastReceiver != null)
            unregisterReceiver(mContactsSyncBroadcastReceiver);
        // The event services are stopped whenever this activity is destroyed, including after it
        // hands over to the tabs screen.
        unregisterServicesReceivers();
    }

    private void unregisterServicesReceivers() {
        EventsServiceForTextMessage.stopService(getApplicationContext());
        EventsService.stopService(getApplicationContext());

    }

    protected void splashLoaderDateDriven()
    {
        setContentView(SplashEventManager.getSplashLayoutSafe());
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent)
    {
        // A tap cancels the pending delayed finish and skips the rest of the splash. While a
        // contacts sync is running, the tap does nothing more, and the sync's broadcast continues
        // the flow instead.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
        {
            mHandler.removeCallbacks(mRunnable);
            if(mContactsSyncBroadcastReceiver == null)
                handleFinish();
        }
        return super.onTouchEvent(motionEvent);
    }

    private synchronized void handleFinish()
    {
        // This guards against a second trigger, for example a tap racing the delayed runnable or a
        // sync callback.
        if (isFinishing())
        {
            return;
        }
        Account account = Authenticator.getAccount(this);
        if (account == null)
        {
            String accType = getText(R.string.account_type).toString();
            // Starts the system flow for adding an account of this app's type, launched from this
            // activity, and then this activity finishes.
            AccountManager.get(this).addAccount(accType, null, null, null, this, null, null);
        }
        else
        {
            // If DeepLinksHandler does not handle the intent, the tabs screen opens, and
            // startMainActivity finishes the activity itself, hence the early return. If the
            // intent was handled, this activity just finishes.
            if(!DeepLinksHandler.handleIntent(this, getIntent()))
            {
                startMainActivity();
                return;
            }
        }
        finish();
    }

    private void getAuthToken(final Account account)
    {
        // AccountManagerFuture.getResult blocks and must not be called on the main thread, which
        // is why this work runs on a worker thread.
        Thread T = new Thread() {
            public void run() {
                AccountManagerFuture<Bundle> result = AccountManager.get(Main.this).getAuthToken(account,
                        "",
                        null,
                        null,
                        null,
                        null);
                try
                {
                    String authToken = result.getResult().getString(AccountManager.KEY_AUTHTOKEN);
                    // With an empty token the worker simply stops, and the splash stays on screen
                    // until the user taps, which leads to startMainActivity.
                    if (TextUtils.isEmpty(authToken))
                    {
                        Log.w(TAG, "getAuthToken empty token!");
                        return;
                    }

            /*
             * Make sure the info saved in AccountManager and the info saved in Settings are in sync (e.g. in the case we removed application data or
             * reinstalled application on the phone we have only the info saved in Account Manager but not in Settings - so we must ask the user to
             * enter his credentials again)
             */
                    if (!verifyIfDataIsNotInterrupted())
                    {
                        // Removing the account is asynchronous. Its callback clears the data and
                        // calls handleFinish, which then finds no account and starts sign-in
                        // again.
                        deleteAccount(account);
                        return;
                    }

                    processNextStep();

                }
                catch (OperationCanceledException e)
                {
                    // Failures are only logged, and the splash then waits for a tap, the same as
                    // with an empty token.
                    Log.e(TAG, "OperationCanceledException", e);
                }
                catch (IOException e)
                {
                    Log.e(TAG, "IOException", e);
                }
                catch (AuthenticatorException e)
                {
                    Log.e(TAG, "AuthenticatorException", e);
                }
            }
        };
        T.start();
    }

    private void processNextStep()
    {
        // This switches to the UI thread, because the steps below change views and register a
        // receiver while the caller is the worker thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Above LOLLIPOP_MR1, the contacts sync is attempted only if at least one of
                // READ_CONTACTS or WRITE_CONTACTS is granted; otherwise only the events sync is
                // started.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    if (ContextCompat.checkSelfPermission(Main.this, android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(Main.this, android.Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {

                        if (startFirstTimeEventsSync()) {
                            return;
                        } else {
                            mHandler.postDelayed(mRunnable, SPLASHTIME);
                            return;
                        }
                    } else {
                        if (startFirstTimeContactsSync()) {
                            return;
                        } else if (startFirstTimeEventsSync()) {
                            return;
                        }
                    }
                } else {
                    if (startFirstTimeContactsSync()) {
                        return;
                    } else if (startFirstTimeEventsSync()) {
                        return;
                    }
                }

                if (startFirstTimeContactsSync()) {
                    return;
                } else if (startFirstTimeEventsSync()) {
                    return;
                }

                mHandler.postDelayed(mRunnable, SPLASHTIME);
            }
        });
    }

    private boolean startFirstTimeContactsSync()
    {
        Account account = Authenticator.getAccount(this);
        AccountManager accountManager = AccountManager.get(this);
        String synced = accountManager.getUserData(account, "com.dalromex.whizxpress.CONTACTS_FINISHED_SYNC");
        // Any non-empty value under this key means the contacts were already synced, and the
        // caller moves on to the events sync.
        if (!TextUtils.isEmpty(synced))
        {
            return false;
        }
        else
        {
            setLoadingContentPage(R.string.msg_loading_contact);
            // The receiver and the sync thread are created only once. A later call while the sync
            // is waiting only refreshes the loading text and still returns true, so the caller
            // stops there.
            if (mContactsSyncBroadcastReceiver == null)
            {
                mContactsSyncBroadcastReceiver = new BroadcastReceiver() {

                    @Override
                    public void onReceive(Context context, Intent intent)
                    {
                        Log.e(TAG, "mContactsSyncBroadcastReceiver catch intent " + intent.getExtras());
                        String sync = intent.getStringExtra("com.dalromex.whizxpress.CONTACTS_SYNC");
                        // Only the status "ok" continues to the events sync; any other value is
                        // ignored and the splash keeps waiting.
                        if ("ok".equals(sync))
                        {
                            Log.e(TAG, "mContactsSyncBroadcastReceiver catch intent2");
                            startFirstTimeEventsSync();
                        }
                    }
                };
                // The receiver is registered before the sync thread starts, so a result broadcast
                // that arrives quickly is not missed.
                registerReceiver(mContactsSyncBroadcastReceiver, new IntentFilter("com.dalromex.whizxpress.CONTACTS_SYNC"));
                Bundle bundle = new Bundle();
                bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                Thread t = new Thread(new Runnable() {

                    @Override
                    public void run()
                    {
                        Log.e("TESTY", "weszlo w startFirstTimeContact w thread");
                        // The sync adapter's onPerformSync is run directly on this plain thread
                        // with a fresh SyncResult, rather than requested through ContentResolver.
                        ContactsSyncAdapter contactsSyncAdapter = new ContactsSyncAdapter(Main.this.getApplicationContext(), true);

                        contactsSyncAdapter.onPerformSync(Authenticator.getAccount(Main.this.getApplicationContext()), null, null,
                                null, new SyncResult());
                    }
                });
                t.start();
                Log.e("TESTY", "weszlo w startFirstTimeContact");
            }
            return true;
        }
    }


    private boolean startFirstTimeEventsSync()
    {
        Account account = Authenticator.getAccount(this);
        AccountManager accountManager = AccountManager.get(this);
        String synced = accountManager.getUserData(account, "com.dalromex.whizxpress.EVENTS_SYNC_FINISHED");
        // Marks the account for a custom events sync and starts EventsSyncService, then goes
        // straight to handleFinish without waiting for the sync to complete. For that reason the
        // method always returns true.
        accountManager.setUserData(account, "com.dalromex.whizxpress.EVENTS_SYNC_CUSTOM", "true");
        EventsSyncService.startService(this);
        handleFinish();
        return true;

    }

    private void startMainActivity()
    {
        // The first-run bookkeeping and the service starts happen here, just before the tabs
        // screen opens.
        FirstRunStrategy.initialize(Main.this);
        Intent intent = new Intent(this, TabsFragmentActivity.class);
        // Copies data from the launch intent, such as shared content, into the intent that opens
        // the tabs screen.
        ShareActionHelper.extractDataFromStartIntent(getIntent(), intent, this);

        if (ShareActionHelper.isActionShareForIntent(getIntent()))
        {
            com.jalvatra.util.Log.d("Received share action in Main Activity");
            // Only a share action also gets FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // CLEAR_TOP brings an existing TabsFragmentActivity forward and removes any activities
        // above it. NO_ANIMATION suppresses the transition.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
    }

    private void setLoadingContentPage(int resIdText)
    {
        // Either view may be missing from the splash layout, so each is null-checked. The text
        // view is cast to TextView.
        if (mLoadingText != null)
        {
            if (mLoadingText.getVisibility() != View.VISIBLE)
            {
                mLoadingText.setVisibility(View.VISIBLE);
            }
            ((TextView) mLoadingText).setText(resIdText);
        }
        if (mLoadingBar != null && mLoadingBar.getVisibility() != View.VISIBLE)
            mLoadingBar.setVisibility(View.VISIBLE);
    }


    /**
     * Deletes local account information related with Vippie account.
     *
     * @param account
     */
    private void deleteAccount(Account account)
    {
        // Any running contacts sync for the account is cancelled before the account is removed.
        ContentResolver.cancelSync(account, ContactsContract.AUTHORITY);
        AccountManager am = AccountManager.get(this);
        am.removeAccount(account, new AccountManagerCallback<Boolean>() {

            @Override
            public void run(AccountManagerFuture<Boolean> future)
            {
                VippieApplication.clearData(Main.this);
                handleFinish();
            }
        }, null);
    }

    /**
     * Verifies if previous sign in was not interrupted.
     *
     * @return true if a password is stored in Settings
     */
    private boolean verifyIfDataIsNotInterrupted()
    {
        Settings settings = VippieApplication.getSettings();
        String pass = settings.getPassword();
        return !TextUtils.isEmpty(pass);
    }

    /**
     * A single named Runnable is used so the same instance can be both posted and cancelled by
     * removeCallbacks; a new instance would not match the posted one.
     */
    class HandleFinish implements Runnable
    {
        private HandleFinish()
        {
        }

        @Override
        public void run()
        {
            handleFinish();
        }

    }
}
