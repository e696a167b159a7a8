package unique.packagename.registration;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unique.packagename.R;
import unique.packagename.registration.signup.LoginCountryAdapter;
import unique.packagename.registration.signup.NumberCountryAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** The countries_list entries ("Poland (+48) [PL]") as the registration spinners read them. */
@RunWith(RobolectricTestRunner.class)
public class CountryAdapterTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void entriesGiveTheirCodeAndIsoAndAreFoundByIso() {
        CountryAdapter countries = new LoginCountryAdapter(mApp);
        int poland = countries.findCountryPosByIso("pl");
        assertEquals("Poland (+48) [PL]", countries.getItem(poland));
        assertEquals(poland, countries.findCountryPosByIso("PL"));
        assertEquals("48", countries.getCountryCode(poland));
        assertEquals("PL", countries.getCountryIso(poland));
        assertEquals("44", countries.findCountryCodeByIso("gb"));
        assertEquals("7", countries.findCountryCodeByIso("KZ"));

        // unknown or missing countries fall back to the first entry, and no choice gives no code
        assertEquals(0, countries.findCountryPosByIso("zz"));
        assertEquals(0, countries.findCountryPosByIso(""));
        assertEquals(0, countries.findCountryPosByIso(null));
        assertEquals("", countries.findCountryCodeByIso("zz"));
        assertEquals("", countries.getCountryCode(-1));
        assertEquals("", countries.getCountryIso(countries.getCount()));
    }

    @Test
    public void signUpListsLeaveOutTheChooseEntryThatTheLocationListKeeps() {
        CountryAdapter location = new ChooseLocationCountryAdapter(mApp);
        CountryAdapter number = new NumberCountryAdapter(mApp);
        assertEquals(location.getCount() - 1, number.getCount());
        assertEquals(location.getItem(1), number.getItem(0));
        assertEquals("", location.getCountryCode(0));
        assertEquals("", location.getCountryIso(0));
        assertEquals(mApp.getResources().getStringArray(R.array.countries_list)[0],
                label(location.getView(0, null, new FrameLayout(mApp))));
    }

    @Test
    public void spinnerViewsShowCodeNameAndFlag() {
        FrameLayout parent = new FrameLayout(mApp);
        NumberCountryAdapter number = new NumberCountryAdapter(mApp);
        int poland = number.findCountryPosByIso("pl");
        assertEquals("+48", ((TextView) number.getView(poland, null, parent).findViewById(R.id.country_code)).getText().toString());

        LoginCountryAdapter login = new LoginCountryAdapter(mApp);
        View closed = login.getView(poland, null, parent);
        assertEquals("Poland", ((TextView) closed.findViewById(R.id.country_name)).getText().toString());
        View row = login.getDropDownView(poland, null, parent);
        assertEquals("Poland (+48)", label(row));
        assertNotNull(flag(row));

        // the entry that names no country shows no flag
        View choose = new ChooseLocationCountryAdapter(mApp).getDropDownView(0, null, parent);
        assertNull(flag(choose));
    }

    private static Bitmap flag(View row) {
        return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.flag)).getDrawable()).getBitmap();
    }

    private static String label(View view) {
        return ((TextView) view.findViewById(R.id.label)).getText().toString();
    }
}
