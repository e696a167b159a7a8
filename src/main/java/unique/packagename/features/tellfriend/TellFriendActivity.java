/*
 * Invite-friends screen with invite buttons, a server-supplied promo text, and a row showing who
 * invited the user. onCreate inflates the layout and creates TellFriendUtils. It then binds views,
 * fills texts, sets listeners, and starts two asynchronous fetches. The fetch callbacks post UI
 * changes through mHandler. Contact picks launched from the SMS button and from the who-invites
 * row return through onActivityResult, told apart by request code. Once a recommender is known or
 * already set, the who-invites row stops accepting clicks.
 */
package unique.packagename.features.tellfriend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.ContactMode;
import unique.packagename.contacts.ContactsFragmentActivity;
import unique.packagename.features.recomend.IRecomendationProvider;
import unique.packagename.features.recomend.RecomendationProvider;
import unique.packagename.features.resources.IResourceProvider;
import unique.packagename.features.resources.ResourceGeter;
import unique.packagename.sip.PhoneNumberVippie;
import unique.packagename.util.VersionManager;

public class TellFriendActivity extends VippieActionBarActivity
{
	private static final int PICK_RECOMMENDER_NUMBER = 1;

	protected static final int PICK_INVITE_SMS_NUMBER = 2;

	private TextView mUrlDolars;
	private Context mContext;
	private TextView mInvitedBy;
	private LinearLayout mWhoInvites;
	private ImageButton mInviteSms;
	private ImageButton mInviteEmail;
	private ImageButton mInviteFacebook;
	private ImageButton mInviteTwitter;
	/**
	 * One instance per activity. getRecomenderData re-registers a fresh callback on it each time
	 * it runs.
	 */
	private RecomendationProvider mRecomendationProvider = new RecomendationProvider();
	private TellFriendUtils mTFUtils;
	/**
	 * Created when the activity is instantiated, so posted runnables run on the main thread where
	 * views may be touched.
	 */
	Handler mHandler = new Handler();
	private TextView mInviteAndCall;
	private ImageView mWhoInvitesIcon;
	private TextView mWhoInvitesText;
	private ViewSwitcher mUrlDolarsSwitcher;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tell_friend);
		mTFUtils = new TellFriendUtils(this);

		setupInviteButtons();

		mUrlDolars = (TextView) findViewById(R.id.tell_url_get_dolars);
		mUrlDolarsSwitcher = (ViewSwitcher) findViewById(R.id.tell_get_dolars_switcher);
		mInvitedBy = (TextView) findViewById(R.id.tell_invite_by_vippie);
		mInviteAndCall = (TextView) findViewById(R.id.tell_invite_and_call);

		mWhoInvites = (LinearLayout) findViewById(R.id.tell_who_invites);
		mWhoInvitesIcon = (ImageView) findViewById(R.id.tell_who_invites_icon);
		mWhoInvitesText = (TextView) findViewById(R.id.tell_who_invites_text);

		// Listeners below use mContext to build their intents, so it must be set before
		// setupButtonsListeners.
		mContext = this;

		setupCustomTexts();

		// Listeners need mTFUtils and the views bound above, so this call must come after them.
		setupButtonsListeners();
		getServerProvidedContent();
	}

	@Override
	public void onActivityResult(final int reqCode, final int resultCode,
			final Intent data) {
		// Cancelled picks are ignored, but super still receives every result.
		if (resultCode == Activity.RESULT_OK) {
			switch (reqCode) {
			case PICK_RECOMMENDER_NUMBER:
				onRecomenderNumberPicked(data);
				break;
			case PICK_INVITE_SMS_NUMBER:
				onInviteSmsPicked(data);
				break;
			}
		}
		super.onActivityResult(reqCode, resultCode, data);
	}

	private void onRecomenderNumberPicked(final Intent data) {
		SipUri contact = (SipUri) data.getParcelableExtra("uri");
		if (contact != null) {
			// Only the SIP user part is kept and normalized as a phone number. The SMS path
			// instead passes the full URI string.
			String number = PhoneNumberVippie.normalizeNumber(contact.getUser());
			Log.d("Tell friend activity: number picked and prepared: "
					+ number);
			mRecomendationProvider.setRecomenderFromPhonenumber(number);
		} else {
			Log.w("No contact in activity result!");
		}
	}

	private void onInviteSmsPicked(final Intent data) {
		SipUri contact = (SipUri) data.getParcelableExtra("uri");
		if (contact != null) {
			String number = contact.getUriString();
			mTFUtils.tellBySms(number);
		}
	}

	private void getServerProvidedContent()
	{
		getUrlDolarsText();
		getRecomenderData();
	}

	private void disableWhoInvitesOnCLick()
	{
		mHandler.post(new Runnable()
		{
			@SuppressWarnings("deprecation")
			@Override
			public void run()
			{
				mWhoInvites.setOnClickListener(null);
				mWhoInvites.setClickable(false);
				// INVISIBLE hides the icon but keeps its layout space.
				mWhoInvitesIcon.setVisibility(View.INVISIBLE);
			}
		});
	}

	private void getRecomenderData()
	{
		IRecomendationProvider provider = new IRecomendationProvider()
		{

			@Override
			public void onWhoRecomendsResponse(final String type,
					final String value)
			{
				// An empty type or value means no recommender. The row is left unchanged and stays
				// clickable.
				if ("".equals(type) || "".equals(value))
				{
					return;
				}
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						String recomenderText = "";
						// For "pn" the value is a number, shown through its display name. For "un"
						// nothing is shown. Both cases, and any other type, then disable the row.
						if ("pn".equals(type))
						{
							String nrText = VippieApplication
									.getDisplayName(value);
							recomenderText = getString(R.string.tell_you_were_invited)
									+ " " + nrText;
							mWhoInvitesText.setText(recomenderText);
						} else if ("un".equals(type))
						{
							// user names are not displayed
						}
						disableWhoInvitesOnCLick();
					}
				});
			}

			@Override
			public void onRecomenderSetResponse(final String response)
			{
				Log.d("TellFriendActivity: onRecomenderSetResponse: " + response);
				mHandler.post(new Runnable()
				{

					@Override
					public void run()
					{
						// After a recommender is set, the data is fetched again so the row shows
						// it and becomes disabled.
						getRecomenderData();
					}
				});
			}

			@Override
			public void onRecomenderAlreadySet(String response)
			{
				// Safe to call from any thread, because the disabling work is posted through
				// mHandler.
				disableWhoInvitesOnCLick();
			}

		};

		mRecomendationProvider.setRecomendationProvider(provider);
		mRecomendationProvider.getRecomender();

	}

	private void getUrlDolarsText()
	{
		IResourceProvider resourceProvider = new IResourceProvider()
		{
			@Override
			public void onResource(final String resourceString)
			{
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						mUrlDolars.setText(resourceString);
						// Flips the switcher to its other child once the text arrives; each
						// further callback would flip it again.
						mUrlDolarsSwitcher.showNext();
					}
				});
			}
		};

		Context c = getApplicationContext();
		ResourceGeter rg = new ResourceGeter();
		rg.setResourceProvider(resourceProvider);

		// Locale.toString gives forms like "en_US", which prepareLocaleString turns into "en-US"
		// before the request.
		String ci = c.getResources().getConfiguration().locale.toString();
		rg.provideStringResource("tf", prepareLocaleString(ci));
	}

	public static String prepareLocaleString(String localeString)
	{
		// Replaces every underscore, not just the first.
		return localeString.replace("_", "-");
	}

	private void setupInviteButtons()
	{
		mInviteSms = (ImageButton) findViewById(R.id.tell_sms);
		mInviteEmail = (ImageButton) findViewById(R.id.tell_mail);
		mInviteFacebook = (ImageButton) findViewById(R.id.tell_facebook);
		mInviteTwitter = (ImageButton) findViewById(R.id.tell_twitter);

		// Option 0 shows the SMS button, 1 mail, and 3 Twitter. Any other value has no case here
		// and changes nothing.
		for(final int inviteOption: VersionManager.INVITE_FRIENDS_OPTIONS)
		{
			switch(inviteOption)
        	{
        		case 0:
        			findViewById(R.id.tell_sms_container).setVisibility(View.VISIBLE);
        			break;
        		case 1:
        			findViewById(R.id.tell_mail_container).setVisibility(View.VISIBLE);
        			break;
        		case 3:
        			findViewById(R.id.tell_twitter_container).setVisibility(View.VISIBLE);
        			break;
        	}
		}
		if(!TextUtils.isEmpty("http://www.brand.example/"))
		{
			findViewById(R.id.tell_facebook_container).setVisibility(View.VISIBLE);
		}
		if(!TextUtils.isEmpty("https://twitter.com/ExampleBrand"))
		{
			findViewById(R.id.tell_facebook_container).setVisibility(View.VISIBLE);
		}
	}

	private void setupCustomTexts()
	{

		// Inserts the app name into each string resource's format placeholder.
		mInvitedBy.setText(String.format(
				getString(R.string.tell_invite_to_vippie),
				getString(R.string.app_name)));
		mInviteAndCall.setText(String.format(
				getString(R.string.tell_invite_and_call),
				getString(R.string.app_name)));
	}

	@SuppressWarnings("deprecation")
	private void setupButtonsListeners()
	{
    	mInviteSms.setOnClickListener(new View.OnClickListener()
    	{

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(mContext,
						ContactsFragmentActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				// The SMS pick uses type filter 2 and the SMS mode, while the recommender pick
				// below uses filter 1. REORDER_TO_FRONT reuses an existing contacts activity
				// instead of stacking a new one.
				ContactMode.setTypeFilter(intent, 2);
				ContactMode.setMode(ContactMode.PICK_PHONE_NUMBER_FOR_TELL_SMS,
						intent);
				startActivityForResult(intent, PICK_INVITE_SMS_NUMBER);
			}
		});

		mInviteEmail.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mTFUtils.tellByEmail();
			}
		});

		mInviteFacebook.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The Facebook and Twitter buttons both go through processInvitation with
				// different codes and no extra data.
				mTFUtils.processInvitation(getContext(), 3, null);
			}
		});

		mInviteTwitter.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				mTFUtils.processInvitation(getContext(), 4, null);
			}
		});

		mWhoInvites.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(mContext,
						ContactsFragmentActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				ContactMode.setTypeFilter(intent, 1);
				ContactMode.setMode(ContactMode.PICK_PHONE_NUMBER_FOR_TELL,
						intent);
				// The result arrives in onActivityResult under PICK_RECOMMENDER_NUMBER and sets
				// the recommender from the picked number.
				startActivityForResult(intent, PICK_RECOMMENDER_NUMBER);
			}
		});

		mUrlDolars.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
			}
		});

	}

	@Override
	public String getName()
	{
		return getString(R.string.more_tell_friends);
	}
}
