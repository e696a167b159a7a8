/*
 * Makes a PreferenceActivity look and behave like an AppCompat screen. It hands content views,
 * menus, the title and each lifecycle step to one AppCompatDelegate, which is created on first
 * use. The delegate must see onCreate, onPostCreate, onStart, onPostResume,
 * onConfigurationChanged, onStop and onDestroy in step with the activity, or the support action
 * bar is not built or kept up to date. A finish-request handler is set up in onCreate and released
 * in onDestroy, so its lifetime matches the activity's.
 */
package unique.packagename.settings.preference;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.annotation.LayoutRes;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import unique.packagename.ActivityFinishRequestHandler;

/**
 * Preference activity with the AppCompat action bar: the content and the window decor go through
 * an AppCompatDelegate, as they do in AppCompatActivity. It closes with the other screens when the
 * app exits.
 */
public class VippiePreferenceActivity extends PreferenceActivity {

    /**
     * Created with the activity, initialised in onCreate and destroyed first in onDestroy, before
     * the framework and the delegate tear down.
     */
    private final ActivityFinishRequestHandler mFinishRequestHandler = new ActivityFinishRequestHandler();
    private AppCompatDelegate mDelegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view factory must be installed before super.onCreate, because a LayoutInflater takes
        // a factory only once and only before any inflation; installed later, widgets would not
        // get their AppCompat versions.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        mFinishRequestHandler.init(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        // All content goes through the delegate, which places it inside its own decor below the
        // support action bar.
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    @Override
    protected void onStart() {
        super.onStart();
        getDelegate().onStart();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Keeps the support action bar's title in step with setTitle.
        getDelegate().setTitle(title);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onDestroy() {
        mFinishRequestHandler.destroy();
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    public void invalidateOptionsMenu() {
        // Rebuilt through the delegate so the support action bar shows the new menu.
        getDelegate().invalidateOptionsMenu();
    }

    private AppCompatDelegate getDelegate() {
        // Lazy creation gives every caller the same delegate, even a method the framework calls
        // before onCreate; the null callback means no AppCompatCallback hears about action modes.
        if (mDelegate == null) {
            mDelegate = AppCompatDelegate.create(this, null);
        }
        return mDelegate;
    }
}
