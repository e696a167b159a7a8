/*
 * Footer row that reuses the contact list row layout to show a phone number, set through
 * changeText and read back by getText.
 */
package unique.packagename.contacts.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import unique.packagename.R;

/**
 * footer for phone numbers
 */
public class ListFragmentFooter extends LinearLayout {

	// Views inflated from a layout
	TextView numberView;

	public ListFragmentFooter(Context context) {
		super(context);

		final LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Attaching to this layout lets findViewById find the row's name view, which then holds
		// the number.
		inflater.inflate(R.layout.contacts_list_row, this, true);
		this.numberView = (TextView) findViewById(R.id.contacts_row_name);
	}

	public void changeText(String text) {
		// Null shows empty text, so getText then returns "".
		if (text != null) {
			numberView.setText(text);
		} else {
			numberView.setText("");
		}
	}

	public String getText() {
		return numberView.getText().toString();
	}
}
