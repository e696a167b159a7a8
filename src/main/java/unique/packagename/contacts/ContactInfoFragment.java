/*
 * Reads the contact id or lookup key once in onCreate, then on every resume registers as a rate
 * listener and loads the contact asynchronously through the contacts DAO. The loaded contact fills
 * the header, avatar, numbers list, favourite and edit panels and, for an app user, a chat options
 * fragment. Rates that arrive are kept in mRatesMap, which is handed to the numbers adapter, and
 * each arrival posts a list redraw. The app bar's scroll offset hides or shows the floating
 * header. Phone book edits started here return through onActivityResult to the handler that
 * started them.
 */
package unique.packagename.contacts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;

import java.util.HashMap;

import unique.packagename.InnerActivity;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.VippieFragment;
import unique.packagename.contacts.add.PhoneBookActionsHandler;
import unique.packagename.features.checkrate.ICheckRateHandler;
import unique.packagename.features.profile.UserProfileProvider;
import unique.packagename.sip.PresenceInfo;
import unique.packagename.util.imageloader.AppImageLoader;
import unique.packagename.widget.CollapseActionBarView;
import unique.packagename.widget.LinearListView;
import unique.packagename.widget.PolicyOptionsChatFragment;

/**
 * Shows a phone-book contact given by the EXTRA_CONTACT_ID or EXTRA_LOOKUP_KEY extra of the host
 * activity: photo, name, presence, numbers with their actions and rates, the favourite star and
 * editing in the phone book. A contact that uses the app also gets the chat options.
 */
public class ContactInfoFragment extends VippieFragment
		implements AppBarLayout.OnOffsetChangedListener, ICheckRateHandler.ICheckRateListener {

	private static final String TAG = "ContactInfoFragment";

	/**
	 * Floating header holding the title, presence icon and status text; onOffsetChanged hides it
	 * when the app bar is nearly collapsed.
	 */
	private CollapseActionBarView collapsingHeaderView;

	private ImageView mImage;

	private LinearListView mNumbersView;

	private NumbersListAdapter mNumbersAdapter;

	private ImageView mFavoriteIcon;

	private LinearLayout mFavoriteSection;

	private LinearLayout mEditSection;

	/**
	 * True once the header was last made visible by onOffsetChanged. It starts false, so the first
	 * callback below 90% shows the header and sets the flag, while a first callback at 90% or more
	 * does nothing.
	 */
	private boolean isHideToolbarView = false;

	/**
	 * Set by the latest edit click and null before any edit, so onActivityResult can route the
	 * phone book's result back to that handler.
	 */
	private PhoneBookActionsHandler mPhoneBookActionsHandler;

	/**
	 * Rates keyed by number, filled by onCheckRate. The map survives reloads and is passed to
	 * every new NumbersListAdapter.
	 */
	public HashMap<String, ICheckRateHandler.RateInfo> mRatesMap = new HashMap<String, ICheckRateHandler.RateInfo>();

	/**
	 * Null until the first load finishes; the bind methods and click listeners read it without
	 * checking.
	 */
	private Contact mContact;

	/**
	 * Starts as the intent's value and is replaced by the loaded contact's id, so a screen opened
	 * by lookup key fetches by id on later resumes.
	 */
	private long mContactId = Contact.ID_INVALID;

	private String mLookupKey;

	/**
	 * Created on the fragment's creating thread and used to post adapter redraws back to that
	 * thread.
	 */
	private final Handler mHandler = new Handler();

	/**
	 * Fetched again on every resume; it may be null, and then no rates arrive.
	 */
	private ICheckRateHandler mRateHandler;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The ids come from the host activity's intent, not from fragment arguments.
		Intent intent = getActivity().getIntent();
		mContactId = intent.getLongExtra(ContactInfoActivity.EXTRA_CONTACT_ID, Contact.ID_INVALID);
		mLookupKey = intent.getStringExtra(ContactInfoActivity.EXTRA_LOOKUP_KEY);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Not attached here, because the fragment manager adds the returned view to the container
		// itself.
		View v = inflater.inflate(R.layout.contact_info, container, false);

		init(v);

		return v;
	}

	private void init(View root) {
		collapsingHeaderView = root.findViewById(R.id.float_header_view);
		mImage = root.findViewById(R.id.avatar_image);
		mNumbersView = root.findViewById(R.id.contact_numbers_list);
		AppBarLayout appBarLayout = root.findViewById(R.id.appbar);
		// From here on every scroll of the app bar reaches onOffsetChanged.
		appBarLayout.addOnOffsetChangedListener(this);

		mFavoriteSection = root.findViewById(R.id.panel_contact_favorite);
		mFavoriteIcon = root.findViewById(R.id.contact_info_favorite_icon);
		mEditSection = root.findViewById(R.id.panel_contact_edit);

		setupToolbar(root);
	}

	private void setupToolbar(View root) {
		// Only an InnerActivity gets the toolbar as its action bar with an up button; any other
		// host leaves the toolbar unset.
		if (getActivity() instanceof InnerActivity) {
			Toolbar toolbar = root.findViewById(R.id.toolbar);
			((InnerActivity) getActivity()).setSupportActionBar(toolbar);
			ActionBar actionBar = ((InnerActivity) getActivity()).getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so edits made in the phone book show when coming back; onPause
		// unregisters the rate listener again.
		mRateHandler = VippieApplication.getFeaturesManager().getCheckRateHandler();
		if (mRateHandler != null) {
			mRateHandler.registerListener(this);
		} else {
			Log.e(TAG, "problem obtaining checkrateHandler");
		}
		loadContact();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mRateHandler != null) {
			mRateHandler.unregisterListener(this);
		}
	}

	/**
	 * The id wins over the lookup key; with neither, or without permission to read contacts,
	 * the screen closes.
	 */
	private void loadContact() {
		IContactsDAO dao = ContactsDAOProvider.getProvider();
		IContactLoaderCallback callback = new IContactLoaderCallback() {
			@Override
			public void onContactLoaded(Contact contact) {
				// Ignores the result when canPerformCallbackAction says the fragment may not act
				// on it, since the load finishes after this method returned.
				if (!canPerformCallbackAction("onContactLoaded")) {
					return;
				}
				if (contact == null) {
					Log.w(TAG, "contact not found, id: " + mContactId + " lookup key: " + mLookupKey);
					// A contact that is gone, for example deleted in the phone book while the
					// screen was away, closes the screen on the next resume.
					getActivity().finish();
					return;
				}
				mContact = contact;
				mContactId = contact.getId();
				bindContact();
			}
		};
		if (mContactId != Contact.ID_INVALID) {
			dao.fetchByContactId(mContactId, callback);
		} else if (!TextUtils.isEmpty(mLookupKey)) {
			dao.fetchByLookupKey(mLookupKey, callback);
		} else {
			Log.w(TAG, "no contact to show");
			getActivity().finish();
		}
	}

	/**
	 * Every step reads mContact. On each resume all of them rebind, except that initInfoOptions
	 * adds its fragment only the first time.
	 */
	private void bindContact() {
		collapsingHeaderView.bindTitle(mContact.getDisplayName());
		setSipStatus();
		loadAvatar();
		loadNumbersSection();
		setupFavorite();
		setupEdit();
		initInfoOptions();
	}

	/**
	 * Only a contact with an app number has a presence to show.
	 */
	private void setSipStatus() {
		// Presence is looked up for the first app phone only, together with the contact id.
		Phone buddyPhone = mContact.getFirstBuddyPhone();
		if (buddyPhone == null) {
			return;
		}
		PresenceInfo presence = VippieApplication.getSipManager().getPresenceManager()
				.getPresenceInfo(buddyPhone, mContact.getId());
		collapsingHeaderView.bindPresenceIcon(UserProfileProvider.getPresenceIcon(presence.getPresenceStatus()));
		String value = presence.getPresenceText();
		if (!TextUtils.isEmpty(value)) {
			// Wraps the presence text in quotes, so a status of Busy is shown as "Busy".
			collapsingHeaderView.bindStatus("\"" + value + "\"");
		}
	}

	private void loadAvatar() {
		String photoUri = mContact.getPhotoUri();
		// A null uri becomes an empty string, so the loader never gets null and shows its default
		// photo options instead.
		AppImageLoader.getInstance().displayImage(TextUtils.isEmpty(photoUri) ? "" : photoUri, mImage,
				AppImageLoader.OPTIONS_PHOTO_DEFAULT);
	}

	private void loadNumbersSection() {
		// A new adapter on every bind, so numbers changed in the phone book show after a resume;
		// the shared rates map lets rates already known appear at once.
		Phone[] phones = mContact.getPhoneList().toArray(new Phone[0]);
		mNumbersAdapter = new NumbersListAdapter(getActivity(), phones, mContact, mRatesMap, null, true);
		mNumbersView.setAdapter(mNumbersAdapter);
	}

	private void setupFavorite() {
		updateFavoriteIcon();
		mFavoriteSection.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The provider and the in-memory contact get the same toggled value, and the icon
				// is then redrawn from the in-memory flag.
				boolean favorite = !mContact.isFavorite();
				ContactsDAOProvider.getProvider().setContactFavorite(getActivity(), mContact.getId(), favorite);
				mContact.setFavorite(favorite);
				updateFavoriteIcon();
			}
		});
	}

	private void updateFavoriteIcon() {
		mFavoriteIcon.setImageResource(mContact.isFavorite()
				? R.drawable.ic_starred_message : R.drawable.ic_starred_message_off);
	}

	private void setupEdit() {
		mEditSection.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The handler is kept in the field because the edit result comes back later,
				// through onActivityResult.
				mPhoneBookActionsHandler = new PhoneBookActionsHandler.EditContactAction(mContact)
						.perform(ContactInfoFragment.this);
			}
		});
	}

	/**
	 * The chat options (mute, block, media, starred messages) exist only for an app user; they are
	 * added once, keyed by that user's login, in the activity's manager, where they show their
	 * wallpaper chooser.
	 */
	private void initInfoOptions() {
		Phone buddyPhone = mContact.getFirstBuddyPhone();
		// The check is on the container, so a fragment added on an earlier resume stops a second
		// one from being added.
		if (buddyPhone == null || getActivity().getSupportFragmentManager().findFragmentById(R.id.content_policy_fragment) != null) {
			return;
		}
		PolicyOptionsChatFragment fragment = PolicyOptionsChatFragment.newInstance(mContact,
				buddyPhone.getLogin(), buddyPhone.getLogin());
		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.content_policy_fragment, fragment);
		transaction.commit();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Results that arrive before any edit click are only passed to the superclass.
		if (mPhoneBookActionsHandler != null) {
			mPhoneBookActionsHandler.handleActivityResult(this, requestCode, resultCode, data);
		}
	}

	@Override
	public String getName(Context c) {
		return null;
	}

	@Override
	public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
		int maxScroll = appBarLayout.getTotalScrollRange();
		// A bar with no scroll range would mean dividing by zero; the header is left as it is.
		if (maxScroll == 0) {
			return;
		}
		// Example: a range of 300 and an offset of -270 give 0.9, which hides the header; an
		// offset of -150 gives 0.5, which shows it again.
		float percentage = (float) Math.abs(verticalOffset) / (float) maxScroll;
		// Hides the header once the bar is at least 90% collapsed; the flag toggles so each change
		// happens only once per crossing.
		if (percentage >= 0.9f && isHideToolbarView) {
			collapsingHeaderView.setVisibility(View.GONE);
			isHideToolbarView = !isHideToolbarView;
		} else if (percentage < 0.9 && !isHideToolbarView) {
			collapsingHeaderView.setVisibility(View.VISIBLE);
			isHideToolbarView = !isHideToolbarView;
		}
	}

	@Override
	public void onCheckRate(ICheckRateHandler.RateInfo rateInfo, String number) {
		// Rates with an empty rate string are ignored, leaving the list as it is.
		if (!"".equals(rateInfo.mRate)) {
			// Keyed by the number the rate was asked for, so a later rate for the same number
			// replaces the earlier one.
			mRatesMap.put(number, rateInfo);
			if (mNumbersAdapter != null) {
				// The adapter is null before the first bind; the map entry still lets the next
				// adapter show this rate.
				mNumbersAdapter.setObtainedRate(rateInfo);
			}
			notifyListDataChanged();
		}
	}

	@Override
	public void onError() {
		// A failed rate check still redraws the list with the rates already held.
		notifyListDataChanged();
	}

	/**
	 * Rate callbacks may arrive on another thread, so the redraw is posted to the main thread.
	 */
	private void notifyListDataChanged() {
		// The adapter is checked when the runnable runs, not when it is posted, because a bind may
		// replace it in between.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mNumbersAdapter != null) {
					mNumbersAdapter.notifyDataSetChanged();
				}
			}
		});
	}
}
