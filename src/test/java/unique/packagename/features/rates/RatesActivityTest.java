/*
 * Covers the rates screen when the lookup fails, and the parser for rate lists. The country saved
 * in settings decides the spinner's first selection. The failed lookup must show the connection
 * toast and keep both rate sections hidden. The parser test feeds a hand-built result document
 * with incomplete rows to show which rows are kept.
 */
package unique.packagename.features.rates;

import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Document;

import java.util.ArrayList;

import unique.packagename.MainLooperWait;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsEditor;
import unique.packagename.util.XmlUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Rates by country. The rates service's address is fixed in the code (no setting names it), so on this machine
 * the request fails and the screen reports the connection problem.
 */
@RunWith(RobolectricTestRunner.class)
public class RatesActivityTest {

    @Test
    public void userCountryIsPreselectedAndAFailedLookupLeavesTheListsHidden() throws Exception {
        SettingsEditor editor = VippieApplication.getSettings().getEditor();
        // The lower-case pl still selects the entry labelled [PL], so the match ignores case.
        editor.setSetting(SettingsEditor.KEY_COUNTRY_ISO, "pl");
        editor.commit();
        RatesActivity rates = Robolectric.buildActivity(RatesActivity.class).setup().get();
        Spinner countries = rates.findViewById(R.id.rates_country_spiner);
        assertTrue(countries.getSelectedItem().toString(), countries.getSelectedItem().toString().contains("(+48) [PL]"));

        String problem = RuntimeEnvironment.getApplication().getString(R.string.registration_problem_with_internet_connection);
        // The toast is polled for because the request finishes asynchronously, after setup has
        // returned.
        MainLooperWait.until("the failed lookup", () -> problem.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, rates.findViewById(R.id.rates_call_rates).getVisibility());
        assertEquals(View.GONE, rates.findViewById(R.id.rates_sms_rates).getVisibility());
        // An empty or unknown ISO code falls back to position 0.
        assertEquals(0, rates.findCountryPosByIso(""));
        assertEquals(0, rates.findCountryPosByIso("XX"));
    }

    @Test
    public void rateRowsNeedADescriptionAndARate() throws Exception {
        // Of the four rates elements, only the first and the last have both a description and a
        // rate; the other element is not a rates element.
        Document doc = XmlUtils.createDocument("<Result><rates><description>Poland</description><rate>0.020</rate></rates>"
                + "<rates><description>Poland mobile</description></rates><other/>"
                + "<rates><rate>0.1</rate></rates><rates><description>Germany</description><rate>0.018</rate></rates></Result>");
        ArrayList<RateEntry> entries = new RatesParser().parse(doc.getFirstChild());
        assertEquals(2, entries.size());
        assertEquals("Poland", entries.get(0).getCountry());
        // The rate text gets a leading dollar sign and keeps its digits as given, so 0.020 stays
        // 0.020.
        assertEquals("$0.020", entries.get(0).getRate());
        assertEquals("Germany", entries.get(1).getCountry());
    }
}
