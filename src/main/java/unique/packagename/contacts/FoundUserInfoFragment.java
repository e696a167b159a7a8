/*
 * Shows a user found by search: a collapsing header with name and presence status, an avatar from
 * temporary storage, a one-entry numbers list with call rates, and a panel to add the user to the
 * phone book. The FoundUser arrives in the arguments set by newInstance and is read in onCreate.
 * onCreateView binds the views, each onResume calls load to fill every section and register for
 * rate callbacks, and onPause unregisters. Rate results are stored in mRatesMap, which the adapter
 * also holds, and the list refresh is posted through mHandler. Adding a contact starts a
 * PhoneBookActionsHandler action whose result returns through onActivityResult.
 */
package unique.packagename.contacts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalvatra.contacts.Phone;

import java.util.HashMap;

import unique.packagename.InnerActivity;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.VippieFragment;
import unique.packagename.contacts.add.PhoneBookActionsHandler;
import unique.packagename.features.checkrate.ICheckRateHandler;
import unique.packagename.features.search.FoundUser;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.imageloader.AppImageLoader;
import unique.packagename.widget.CollapseActionBarView;
import unique.packagename.widget.LinearListView;

public class FoundUserInfoFragment extends VippieFragment
		implements AppBarLayout.OnOffsetChangedListener, View.OnTouchListener, ICheckRateHandler.ICheckRateListener {

	private static final String P_FOUNDUSER = "p_founduser";

	private static final int REQUEST_PICK_CONTACT_FOR_PHONE_BOOK_ADD = 4;

	private static final String TAG = "FoundUserInfoFragment";

	private CollapseActionBarView collapsingHeaderView;

	private ImageView mImage;

	private LinearListView mNumbersView;

	private NumbersListAdapter mNumbersAdapter;

	private boolean isHideToolbarView = false;

	private PhoneBookActionsHandler mPhoneBookActionsHandler;

	/**
	 * Keyed by phone number. The same map instance is passed to NumbersListAdapter, so entries
	 * added in onCheckRate are visible to the adapter.
	 */
	public HashMap<String, ICheckRateHandler.RateInfo> mRatesMap = new HashMap<String, ICheckRateHandler.RateInfo>();

	private FoundUser mFoundUser;
	private boolean mStartActivityWithUserFound = false;

	/**
	 * Set when the add-contact flow starts. The next onResume sees it and onHandleContactsChanged
	 * clears it.
	 */
	private boolean mContactChanged = false;

	private AppBarLayout mAppBarLAyout;

	private LinearLayout mFoundUserSaveSection;

	private LinearLayout mFoundUserCreateNew;

	/**
	 * Created when the fragment is constructed, so it posts to the looper of the constructing
	 * thread.
	 */
	private final Handler mHandler = new Handler();

	private ICheckRateHandler mRateHandler;

	public static Fragment newInstance(FoundUser foundUser) {
		FoundUserInfoFragment fragment = new FoundUserInfoFragment();

		Bundle args = new Bundle();
		args.putParcelable(P_FOUNDUSER, foundUser);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFoundUser = getArguments().getParcelable(P_FOUNDUSER);
	}

	/**
	 * load runs on every resume, which registers the rate listener again after onPause removed it.
	 * The views from onCreateView must already exist.
	 */
	@Override
	public void onResume() {
		super.onResume();
		load();
		if (mContactChanged) {
			onHandleContactsChanged();
		}
	}

	/**
	 * The phone-book handler gets the result first, and then a successful result reloads every
	 * section.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (mPhoneBookActionsHandler != null) {
			mPhoneBookActionsHandler.handleActivityResult(this, requestCode, resultCode, data);
		}

		if (resultCode == Activity.RESULT_OK) {
			load();
		}
	}

	/**
	 * Fills the sections from mFoundUser and the presence and rate services. It is called from
	 * onResume and onActivityResult, so it may run more than once while the fragment is resumed.
	 */
	private void load() {

		mRateHandler = VippieApplication.getFeaturesManager().getCheckRateHandler();

		if (mRateHandler != null) {
			mRateHandler.registerListener(this);
		} else {
			Log.e(TAG, "problem obtaining checkrateHandler");
		}

		loadNumbersSection();

		loadAvatar();

		setContactName();

		setSipStatus();

		setupSaveFoundUserListener();
	}

	private void onHandleContactsChanged() {

		mContactChanged = false;

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mStartActivityWithUserFound) {
					mStartActivityWithUserFound = false;
				}
			}
		});
	}

	/**
	 * The SIP URI is built from the found user's phone number and login, and the status is shown
	 * in quotes. For example, Away becomes "Away". An empty status leaves the header's status as
	 * it was.
	 */
	private void setSipStatus() {
		com.jalvatra.sip.SipUri uri = new Phone(mFoundUser.getPhoneNumber(), mFoundUser.getLogin(), 0, null, false)
				.buildFormattedUri();
		String Value = VippieApplication.getSipManager()
				.getPresenceManager().getPresenceInfo(uri, -1L).getPresenceText();
		if (!TextUtils.isEmpty(Value)) {
			Value = "\"" + Value + "\"";
			collapsingHeaderView.bindStatus(Value);
		}
	}

	private void setupSaveFoundUserListener() {

		mFoundUserCreateNew.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createNewContact();
			}
		});
	}

	/**
	 * The flag is raised before the action starts, so the resume that follows the phone-book
	 * screen clears it.
	 */
	private void createNewContact() {
		mContactChanged = true;

		mPhoneBookActionsHandler = new PhoneBookActionsHandler.AddOrUpdateContactAction()
				.setData(mFoundUser)
				.perform(FoundUserInfoFragment.this);
	}

	private void setContactName() {
		String name = mFoundUser.getFirstName() + " " + mFoundUser.getLastName();
		name = TextUtils.isEmpty(name) ? mFoundUser.getLogin() : name;

		collapsingHeaderView.bindTitle(name);
	}

	/**
	 * Falls back to the email when the phone number is empty. The adapter always gets a single
	 * Phone entry built from that value and the login.
	 */
	private void loadNumbersSection() {

		String phoneNumber = mFoundUser.getPhoneNumber();
		if (TextUtils.isEmpty(phoneNumber)) {
			phoneNumber = mFoundUser.getEmail();
		}
		Phone phone = new Phone(phoneNumber, mFoundUser.getLogin(), 0, null, false);

		mNumbersAdapter = new NumbersListAdapter(getActivity(), new Phone[]{phone}, null, mRatesMap, mFoundUser, false);
		Log.e(TAG, "loading number section for foundUserInfo");
		mNumbersView.setAdapter(mNumbersAdapter);

	}

	/**
	 * Returns "" unless the user's file exists and the login is non-empty. For login "ann" the
	 * path is the StorageUtils "temp/" folder followed by "ann_thumbnail.jpg".
	 */
	private String providePhotoUri() {
		String result = "";
		if (mFoundUser.isFileExist()) {
			String login = mFoundUser.getLogin();
			if (!TextUtils.isEmpty(login)) {
				result = StorageUtils.getFolder("temp/") + login + "_thumbnail.jpg";
			}
		}
		return result;
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mRateHandler != null) {
			mRateHandler.unregisterListener(this);
		}
	}
	private void loadAvatar() {
		String photoUri = providePhotoUri();
		AppImageLoader.getInstance().displayImage(photoUri, mImage, AppImageLoader.OPTIONS_PHOTO_DEFAULT);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.founduser_info, container, false);

		init(v);

		return v;
	}

	/**
	 * The save panel is always made visible here. Only the add-new row inside it gets a click
	 * listener, in setupSaveFoundUserListener.
	 */
	private void init(View root) {
		collapsingHeaderView = root.findViewById(R.id.float_header_view);
		mImage = root.findViewById(R.id.avatar_image);
		mNumbersView = root.findViewById(R.id.contact_numbers_list);
		mAppBarLAyout = root.findViewById(R.id.appbar);

		mAppBarLAyout.addOnOffsetChangedListener(this);

		mFoundUserSaveSection = root.findViewById(R.id.panel_found_user_save);
		mFoundUserSaveSection.setVisibility(View.VISIBLE);
		mFoundUserCreateNew = root.findViewById(R.id.panel_found_user_add_new);

		setupToolbar(root);
	}

	/**
	 * Only an InnerActivity host gets this toolbar as its action bar with the up arrow. Other
	 * hosts keep their own bar.
	 */
	private void setupToolbar(View root) {

		if (getActivity() instanceof InnerActivity) {
			Toolbar toolbar = root.findViewById(R.id.toolbar);
			((InnerActivity) getActivity()).setSupportActionBar(toolbar);
			ActionBar actionBar = ((InnerActivity) getActivity()).getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}
	}

	@Override
	public String getName(Context c) {
		return null;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	/**
	 * Percentage is |offset| / total range. For example, range 400 and offset -380 give 0.95,
	 * which hides the header. isHideToolbarView is true while the header is shown and starts
	 * false, so the first callback below 0.9 shows the header. With a zero range and zero offset,
	 * 0f/0f is NaN, both comparisons fail, and nothing changes.
	 */
	@Override
	public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
		int maxScroll = appBarLayout.getTotalScrollRange();
		float percentage = (float) Math.abs(verticalOffset) / (float) maxScroll;
		if (percentage >= 0.9f && isHideToolbarView) {
			collapsingHeaderView.setVisibility(View.GONE);
			isHideToolbarView = !isHideToolbarView;
		} else if (percentage < 0.9 && !isHideToolbarView) {
			collapsingHeaderView.setVisibility(View.VISIBLE);
			isHideToolbarView = !isHideToolbarView;
		}
	}

	/**
	 * An empty rate string is dropped. Otherwise the rate is stored under its number and handed to
	 * the adapter before the refresh.
	 */
	@Override
	public void onCheckRate(ICheckRateHandler.RateInfo rateInfo, String number) {
		if (!"".equals(rateInfo.mRate)) {
			mRatesMap.put(number, rateInfo);
			mNumbersAdapter.setObtainedRate(rateInfo);
			notifyListDataChanged();
		}
	}

	@Override
	public void onError() {
		notifyListDataChanged();
	}

	/**
	 * The adapter refresh is posted to mHandler's thread rather than run on the caller's thread.
	 */
	private void notifyListDataChanged() {
		if (mHandler != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mNumbersAdapter.notifyDataSetChanged();
				}
			});
		}
	}

}
