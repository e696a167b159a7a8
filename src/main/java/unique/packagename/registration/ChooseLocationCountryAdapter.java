/*
 * The closed spinner uses the drop-down row layout but shows only the entry's name and flag,
 * without its calling code. An entry with no code or ISO part, such as the first one, shows its
 * full text and no flag.
 */
package unique.packagename.registration;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import unique.packagename.R;

/**
 * Country spinner that keeps the first entry of the list, the prompt to choose a location, and
 * shows the flag and name of the chosen country when closed.
 */
public class ChooseLocationCountryAdapter extends CountryAdapter {

    public ChooseLocationCountryAdapter(Context context) {
        super(context);
    }

    @Override
    public View getSpinnerView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.registration_spinner_item_dropdown, parent, false);
        }
        // A recycled row is reused when one is given; only its label and flag are reset.
        String entry = (String) getItem(position);
        TextView label = (TextView) convertView.findViewById(R.id.label);
        label.setText(prepareCountryName(entry));
        updateFlag(convertView, entry);
        return convertView;
    }
}
