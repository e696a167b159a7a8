/*
 * Shows a two-page swipeable screen of message data usage, with a tab strip above the pager and a
 * refresh action in the menu. One page counts messages and the other totals transferred bytes.
 * onCreate connects the layout's pager to the inner adapter, then hands the pager to the tab
 * strip, which takes its tabs from that adapter. The adapter keeps its own list of page fragments,
 * and the refresh action looks up the fragment for the pager's current position in that list and
 * tells it to reload.
 */
package unique.packagename.datausage;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.astuetzC.PagerSlidingTabStrip;

import java.util.ArrayList;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.ui.TypefaceSpan;

public class DataUsageActivity extends VippieActionBarActivity {

    private ViewPager mViewPager;
    private PagerSlidingTabStrip mPagerSlidingTabStrip;
    private DataUsagePagerAdapter mPagerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.data_usage);
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mPagerSlidingTabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);

        mPagerAdapter = new DataUsagePagerAdapter(getSupportFragmentManager());

        // With only two pages, a limit of 2 keeps both fragments alive off screen, so switching
        // tabs neither rebuilds a page nor reruns its loaders.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setAdapter(mPagerAdapter);
        mPagerSlidingTabStrip.setViewPager(mViewPager);
    }

    @Override
    public String getName() {
        return getString(R.string.data_usage_title);
    }

    /**
     * Page order is fixed: index 0 is the message count page and index 1 the transferred bytes
     * page. The titles array uses the same indexes, so adding a page means extending both.
     */
    class DataUsagePagerAdapter extends FragmentPagerAdapter implements PagerSlidingTabStrip.CustomTabProvider {

        ArrayList<DataUsageFragment> pages;
        String[] titles = {getString(R.string.data_usage_tab_messages), getString(R.string.data_usage_tab_size)};

        public DataUsagePagerAdapter(FragmentManager fm) {
            super(fm);
            pages = new ArrayList<>();
            // Fragments are built once, here, and instantiateItem swaps in any restored instance,
            // so refresh() reaches the fragment on screen.
            initPages();
        }

        @Override
        public DataUsageFragment getItem(int position) {
            return pages.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            DataUsageFragment fragment = (DataUsageFragment) super.instantiateItem(container, position);
            pages.set(position, fragment);
            return fragment;
        }

        /**
         * Wraps the whole title in a TypefaceSpan; SPAN_INCLUSIVE_INCLUSIVE also covers any text
         * later inserted at either end.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            SpannableString spannableString = new SpannableString(titles[position]);
            spannableString.setSpan(new TypefaceSpan(), 0, spannableString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            return spannableString;
        }

        public void initPages() {
            pages.add(DataUsageFragment.newInstance(DataUsageFragment.MODE_MESSAGES_COUNT));
            pages.add(DataUsageFragment.newInstance(DataUsageFragment.MODE_MESSAGES_TRANSFERRED_BYTES));
        }

        /**
         * Inflates its own tab layout and sets the plain title string, without the span that
         * getPageTitle adds.
         */
        @Override
        public View getCustomTabView(ViewGroup parent, int position) {
            View tab = LayoutInflater.from(getContext()).inflate(R.layout.tab_layout_text, parent, false);
            ((TextView) tab.findViewById(R.id.tab_title)).setText(titles[position]);
            return tab;
        }

        @Override
        public void tabSelected(View tab) {

        }

        @Override
        public void tabUnselected(View tab) {

        }

        /**
         * The count comes from the list filled in initPages, so it is 2.
         */
        @Override
        public int getCount() {
            return pages.size();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.storage_usage, menu);
        return true;
    }

    /**
     * Only the fragment at the pager's current position is reloaded; the other page keeps its
     * data. The event still goes to the superclass, and its result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.storage_refresh) {
            mPagerAdapter.getItem(mViewPager.getCurrentItem()).refresh();
        }
        return super.onOptionsItemSelected(item);
    }
}
