/*
 * Parses the country labels of the countries_list resource by their bracket markers and serves
 * them to a spinner. getView hands the closed view to the subclass; drop-down rows, code and ISO
 * lookups and flag loading are shared here. The ISO searches scan entries in order and stop at the
 * first label that holds "[XX]", so list order decides which entry wins when a code appears twice.
 * A missing resource gives an empty list, where every lookup yields an empty string or position 0.
 */
package unique.packagename.registration;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvatra.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import unique.packagename.R;

/**
 * Spinner adapter over the countries_list array, whose entries read "Poland (+48) [PL]": the
 * name, the calling code in "(+...)" and the ISO code in "[...]". The first entry names no country.
 * Subclasses draw the closed spinner; the drop-down rows show the flag, the name and the code.
 * Lookups go through getCount and getItem, so subclasses that filter the list stay consistent.
 */
public abstract class CountryAdapter extends BaseAdapter {

    /**
     * Filled with the lower-case ISO code, e.g. "pl" gives flags/pl.png inside the assets.
     */
    private static final String FLAG_ASSET_FORMAT = "flags/%s.png";

    protected Context mContext;
    protected String[] mEntries;

    public CountryAdapter(Context context) {
        mContext = context;
        loadEntries(context);
    }

    /**
     * Replaces mEntries only; a caller that reloads after the spinner is shown must call
     * notifyDataSetChanged to redraw it.
     */
    public void loadEntries(Context context) {
        try {
            mEntries = context.getResources().getStringArray(R.array.countries_list);
        } catch (Resources.NotFoundException e) {
            Log.w("CountryAdapter error loading country entries: " + e);
            // An empty array rather than null keeps getCount and the searches working.
            mEntries = new String[] {};
        }
    }

    /**
     * The view of the closed spinner for the chosen position.
     */
    protected abstract View getSpinnerView(int position, View convertView, ViewGroup parent);

    @Override
    public int getCount() {
        return mEntries.length;
    }

    @Override
    public Object getItem(int position) {
        return mEntries[position];
    }

    @Override
    public long getItemId(int position) {
        // The position is the only key an entry has, so it serves as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getSpinnerView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.registration_spinner_item_dropdown, parent, false);
        }
        String entry = (String) getItem(position);
        String code = getCountryCodeFromLabel(entry);
        TextView label = (TextView) convertView.findViewById(R.id.label);
        // An entry without a code is shown as its name alone; "Poland (+48) [PL]" is shown as
        // "Poland (+48)".
        label.setText(code.isEmpty() ? prepareCountryName(entry) : prepareCountryName(entry) + " (+" + code + ")");
        updateFlag(convertView, entry);
        return convertView;
    }

    /**
     * The calling code of the entry at the position, e.g. "48"; empty for the entry that names no
     * country and for a position outside the list (a spinner with nothing chosen reports -1).
     */
    public String getCountryCode(int position) {
        if (position < 0 || position >= getCount()) {
            return "";
        }
        return getCountryCodeFromLabel((String) getItem(position));
    }

    /**
     * The upper-case ISO code of the entry at the position, e.g. "PL"; empty as getCountryCode.
     */
    public String getCountryIso(int position) {
        if (position < 0 || position >= getCount()) {
            return "";
        }
        return getCountryIsoFromLabel((String) getItem(position));
    }

    /**
     * The position of the country with this ISO code in either case; 0 when the code is empty or
     * not in the list.
     */
    public int findCountryPosByIso(String iso) {
        if (iso == null || iso.isEmpty()) {
            return 0;
        }
        // Root-locale upper-casing turns the SIM's "pl" into "[PL]" without locale-specific case
        // rules; the brackets stop a code from matching inside a name.
        String isoLabel = "[" + iso.toUpperCase(Locale.ROOT) + "]";
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).toString().contains(isoLabel)) {
                return i;
            }
        }
        // 0 also means "not found", so a caller can't tell a miss from a match on the first entry.
        return 0;
    }

    /**
     * The calling code of the country with this ISO code; empty when it is not in the list.
     */
    public String findCountryCodeByIso(String iso) {
        if (iso == null || iso.isEmpty()) {
            return "";
        }
        String isoLabel = "[" + iso.toUpperCase(Locale.ROOT) + "]";
        for (int i = 0; i < getCount(); i++) {
            String entry = getItem(i).toString();
            if (entry.contains(isoLabel)) {
                return getCountryCodeFromLabel(entry);
            }
        }
        return "";
    }

    /**
     * "Poland (+48) [PL]" gives "48"; a label without "(+...)" gives "".
     */
    protected String getCountryCodeFromLabel(String label) {
        return between(label, "(+", ")");
    }

    /**
     * "Poland (+48) [PL]" gives "PL"; a label without "[...]" gives "".
     */
    protected String getCountryIsoFromLabel(String label) {
        return between(label, "[", "]");
    }

    /**
     * The name part of the label: "Poland (+48) [PL]" gives "Poland". A label with no code is
     * returned whole.
     */
    protected String prepareCountryName(String label) {
        // A name that itself contains " (" is cut at its first occurrence.
        int end = label.indexOf(" (");
        return end < 0 ? label : label.substring(0, end);
    }

    /**
     * Shows the flag of the label's country, read from assets/flags/<iso>.png, in the view's flag
     * image. A view without one is left alone; a country without a flag file shows none.
     */
    protected void updateFlag(View view, String label) {
        ImageView flag = (ImageView) view.findViewById(R.id.flag);
        if (flag == null) {
            return;
        }
        String iso = getCountryIsoFromLabel(label);
        Bitmap bitmap = null;
        if (!iso.isEmpty()) {
            InputStream in = null;
            try {
                in = mContext.getAssets().open(String.format(FLAG_ASSET_FORMAT, iso.toLowerCase(Locale.ROOT)));
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                Log.w("CountryAdapter no flag for " + iso);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        Log.w("CountryAdapter error closing flag asset");
                    }
                }
            }
        }
        // A null bitmap clears the image, so a recycled row never keeps the flag of the country it
        // showed before.
        flag.setImageBitmap(bitmap);
    }

    /**
     * Returns the text between the first start marker and the next end marker after it, or "" when
     * either marker is missing. For "Poland (+48) [PL]" with "[" and "]", from is 14 and to is 16,
     * giving "PL"; with "(+" and ")", from is 9 and to is 11, giving "48".
     */
    private static String between(String label, String start, String end) {
        int from = label.indexOf(start);
        if (from < 0) {
            return "";
        }
        from += start.length();
        int to = label.indexOf(end, from);
        return to < 0 ? "" : label.substring(from, to);
    }
}
