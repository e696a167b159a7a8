/*
 * Preference activity base that puts a toolbar, with a white back arrow and a settings title,
 * above the main preference list and above each nested preference screen the user opens. From Ice
 * Cream Sandwich on, the toolbar is inserted as the first child of the LinearLayout that holds the
 * list. Older versions instead rebuild the content root, pushing the list down with top padding
 * and stacking the toolbar over it. It also pairs the finish-request handler with onCreate and
 * onDestroy, and notifies activity listeners when a pause ends in finishing.
 */
package unique.packagename;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.jalvatra.util.Log;

import unique.packagename.ui.IActivity;

public class VippiePreferenceActivity extends PreferenceActivity implements IActivity {

	private final ActivityFinishRequestHandler finishRequestHandler = new ActivityFinishRequestHandler();
	private static IActivityStartListener sActivityStartListener;
	private ActivityListeners mListeners = new ActivityListeners();

	public static void notifyActivityStarted() {
		if (sActivityStartListener != null) {
			sActivityStartListener.onActivityStarted();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		notifyActivityStarted();
		finishRequestHandler.init(this);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		Toolbar bar;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// Assumes the list sits three levels below a LinearLayout; index 0 places the toolbar
			// above everything else in that layout.
			LinearLayout root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
			bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, root, false);
			root.addView(bar, 0);
		} else {
			ViewGroup root = (ViewGroup) findViewById(android.R.id.content);
			ListView content = (ListView) root.getChildAt(0);
			
			// The list is detached and added back so the toolbar, added after it, is drawn on top
			// of it.
			root.removeAllViews();

			bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, root, false);
			
			int height;
	        TypedValue tv = new TypedValue();
	        if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
	            // Converts the theme's action bar size to pixels; for example, a 56dp value at
	            // density 2.0 gives 112.
	            height = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
	        }else{
	        	// A freshly inflated view that has not been laid out yet reports 0 here, and the
	        	// list then gets no top padding.
	        	height = bar.getHeight();
	        }

			// Top padding equal to the toolbar height keeps the first preference row from sitting
			// under the toolbar.
			content.setPadding(0, height, 0, 0);
			
			root.addView(content);
			root.addView(bar);
		}

		setupToolBar(bar);

		bar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				VippiePreferenceActivity.this.finish();
			}
		});
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {

		super.onPreferenceTreeClick(preferenceScreen, preference);

		if (preference instanceof PreferenceScreen) {
			try {
				PreferenceScreen preferenceScreen1 = (PreferenceScreen) preference;
				setUpNestedScreen(preferenceScreen1);
			}catch (NullPointerException ex){
				Log.w("SettingsActivity the problem of creation Action bar", ex);
			}
		}
		// Always false, whatever the superclass returned.
		return false;
	}

	@SuppressWarnings("deprecation")
	public void setUpNestedScreen(PreferenceScreen preferenceScreen) {

		final Dialog dialog = preferenceScreen.getDialog();

		final Toolbar bar;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// In the nested dialog the LinearLayout is the list's direct parent, one level up
			// instead of three.
			LinearLayout root = (LinearLayout) dialog.findViewById(android.R.id.list).getParent();
			bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, root, false);
			root.addView(bar, 0);
		} else {
			ViewGroup root = (ViewGroup) dialog.findViewById(android.R.id.content);
			ListView content = (ListView) root.getChildAt(0);

			root.removeAllViews();

			bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, root, false);
			
			int height;
	        TypedValue tv = new TypedValue();
	        if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
	            height = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
	        }else{
	        	height = bar.getHeight();
	        }

			content.setPadding(0, height, 0, 0);

			root.addView(content);
			root.addView(bar);
		}

		bar.setTitle(preferenceScreen.getTitle());
		setupToolBar(bar);

		bar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes only the nested screen and returns to its parent, whereas the main
				// toolbar's arrow finishes the whole activity.
				dialog.dismiss();
			}
		});
	}

	@SuppressWarnings("deprecation")
	private void setupToolBar(Toolbar bar) {
		Drawable arrow = getArrow();
		bar.setNavigationIcon(arrow);
		bar.setTitleTextColor(getResources().getColor(R.color.white));
		bar.setTitle(getStringTitle());
	}

	/**
	 * Subclasses can override this to show a different toolbar title.
	 */
	protected String getStringTitle() {
		return getString(R.string.settings_title);
	}

	@SuppressWarnings("deprecation")
	private Drawable getArrow() {
		Drawable arrow = getResources().getDrawable(R.drawable.ic_arrow_back_white_24dp);
		// SRC_ATOP keeps the icon's shape and paints it white.
		arrow.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
		return arrow;
	}

	@Override
	protected void onDestroy() {
		finishRequestHandler.destroy();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Listeners are told only when the pause is part of finishing.
		if (isFinishing()) {
			mListeners.notifyOnFinish(this);
		}
	}

	@Override
	public void addActivityListener(IActivityListener listener) {
		mListeners.add(listener);
	}

	@Override
	public void removeActivityListener(IActivityListener listener) {
		mListeners.remove(listener);
	}

	@Override
	public Context getContext() {
		return this;
	}

	@Override
	public boolean isFinishing() {
		return super.isFinishing();
	}
}
