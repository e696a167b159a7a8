/*
 * Hosts a tabbed picker where the user checks recent threads, group chats and buddy contacts, then
 * acts on all of them at once. The three pages live in mPages, which the pager adapter, the
 * floating button and the selection counter all share. Each selection change recounts checked
 * items across pages to show or hide the button; a click gathers receivers from every page, one
 * per user part, and hands them to the subclass through processItems.
 */
package unique.packagename.messages;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;

import com.astuetzC.PagerSlidingTabStrip;
import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.SipFormattedUri;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unique.packagename.IVippieFragment;
import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.view.ContactPickMode;
import unique.packagename.contacts.view.ContactsListFragment;
import unique.packagename.events.data.EventData;
import unique.packagename.messages.forward.ItemSelectionChangeListener;
import unique.packagename.messages.model.MsgThreadsFilter;
import unique.packagename.messages.model.MsgThreadsPickMode;
import unique.packagename.ui.TypefaceSpan;

public abstract class ShareForwardActivityAbstract extends VippieActionBarActivity implements ItemSelectionChangeListener {

    /**
     * Order must match the titles and icons arrays in the adapter: recent, group chat, contacts.
     */
    private List<IVippieFragment> mPages;
    private FloatingActionButton mForwardFab;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forward_picker);
        // Get the ViewPager and set it's PagerAdapter so that it can display items
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        PagerSlidingTabStrip tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);

        getSupportActionBar().setElevation(0);

        mPages = new ArrayList<>();
        mPages.add(MsgThreadsFragment.newInstance(MsgThreadsFilter.RECENT, MsgThreadsPickMode.MULTIPLE, false));
        mPages.add(MsgThreadsFragment.newInstance(MsgThreadsFilter.GROUP_CHAT, MsgThreadsPickMode.MULTIPLE, false));
        mPages.add(ContactsListFragment.newInstance(ContactsFilter.BUDDY, ContactPickMode.PICK_MULTIPLE_VIPPIE_NUMBER, false));
        if (savedInstanceState != null) {
            // Reuse the pages the FragmentManager restored, so the pager and mPages share instances.
            for (int i = 0; i < mPages.size(); i++) {
                // FragmentPagerAdapter names its fragments with this tag pattern and reuses any it
                // finds, so keeping a fresh page here would read selections from a fragment that
                // is never shown.
                Fragment restored = getSupportFragmentManager().findFragmentByTag("android:switcher:" + viewPager.getId() + ":" + i);
                if (restored instanceof IVippieFragment) {
                    mPages.set(i, (IVippieFragment) restored);
                }
            }
        }

        PickerTabsPagerAdapter adapter = new PickerTabsPagerAdapter(getSupportFragmentManager(), mPages);
        // With three pages the limit is 2, keeping every page alive so its checked items survive
        // tab switches and can be read on click.
        viewPager.setOffscreenPageLimit(mPages.size() - 1);
        viewPager.setAdapter(adapter);
        // Give the PagerSlidingTabStrip the ViewPager
        tabStrip.setViewPager(viewPager);
        mForwardFab = (FloatingActionButton) findViewById(R.id.share_fab);
        mForwardFab.setOnClickListener(getFabOnClickListener());
    }

    private View.OnClickListener getFabOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keyed by user part: the first page to offer a user wins, and since pages are
                // walked in order, a thread's own event type beats the fixed type 3 used for
                // contacts. The HashMap gives the collected receivers no set order.
                Map<String, ItemReceiver> receivers = new HashMap<>();
                for (IVippieFragment page : mPages) {
                    if (page instanceof ContactsListFragment) {
                        for (Contact contact : ((ContactsListFragment) page).getCheckedContacts()) {
                            for (Phone phone : contact.getPhones()) {
                                // External numbers are skipped; one contact may add several
                                // receivers, one per distinct user part of its phones.
                                if (!phone.isExternal()) {
                                    SipFormattedUri formattedUri = phone.buildFormattedUri();
                                    if (!receivers.containsKey(formattedUri.getUser())) {
                                        receivers.put(formattedUri.getUser(), new ItemReceiver(formattedUri, 3));
                                    }
                                }
                            }
                        }
                    } else if (page instanceof MsgThreadsFragment) {
                        for (EventData eventData : ((MsgThreadsFragment) page).getCheckedEvents()) {
                            SipFormattedUri formattedUri = eventData.getRemoteSipUri();
                            if (!receivers.containsKey(formattedUri.getUser())) {
                                receivers.put(formattedUri.getUser(), new ItemReceiver(formattedUri, eventData.getType()));
                            }
                        }
                    }
                }
                processItems(receivers.values());
            }
        };
    }

    /**
     * Receives the deduplicated receivers each time the button is clicked.
     */
    public abstract void processItems(Collection<ItemReceiver> receivers);

    @Override
    public void onItemSelectionStateChange() {
        // Sums checked items over all pages; the button shows only while at least one is checked.
        int checkedCount = 0;
        for (IVippieFragment page : getPages()) {
            if (page instanceof ContactsListFragment) {
                checkedCount += ((ContactsListFragment) page).getCheckedCount();
            } else if (page instanceof MsgThreadsFragment) {
                checkedCount += ((MsgThreadsFragment) page).getCheckedCount();
            }
        }
        mForwardFab.setVisibility((checkedCount > 0) ? View.VISIBLE : View.GONE);
    }

    public List<IVippieFragment> getPages() {
        return mPages;
    }

    @Override
    public String getName() {
        return getString(R.string.forward_contact_pick_title);
    }

    /**
     * Pairs a target URI with the type taken from a thread's event, or 3 for a picked contact.
     */
    public class ItemReceiver {
        private SipFormattedUri uri;
        private int type;

        public ItemReceiver(SipFormattedUri uri, int type) {
            this.uri = uri;
            this.type = type;
        }

        public int getType() {
            return type;
        }

        public SipFormattedUri getUri() {
            return uri;
        }
    }

    class PickerTabsPagerAdapter extends FragmentPagerAdapter implements PagerSlidingTabStrip.IconTabProvider {

        /**
         * Indexed by page position, so both arrays need one entry per page in mPages.
         */
        private int[] titles = {R.string.forward_tab_recent, R.string.forward_tab_gc, R.string.forward_tab_contact};
        private int[] icons = {R.drawable.ic_recents_selected, R.drawable.tab_messages, R.drawable.tab_contacts};

        private List<IVippieFragment> pages;

        PickerTabsPagerAdapter(FragmentManager fm, List<IVippieFragment> pages) {
            super(fm);
            this.pages = pages;
        }

        @Override
        public Fragment getItem(int position) {
            // Pages come from mPages instead of new instances, so the pager and the button read
            // the same fragments.
            return (Fragment) pages.get(position);
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Applies the app's TypefaceSpan over the whole title.
            SpannableString sb = new SpannableString(getString(titles[position]));
            TypefaceSpan span = new TypefaceSpan();
            sb.setSpan(span, 0, sb.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            return sb;
        }

        @Override
        public int getPageIconResId(int position) {
            return icons[position];
        }
    }
}
