/*
 * Makes a list row Checkable by forwarding its check state to a radio button given through
 * setRadio, so a ListView's choice mode shows the selection on that button. setRadio must be
 * called before any check method, as AmountsListAdapter's holder does right after inflating;
 * otherwise each of them throws a NullPointerException.
 */
package unique.packagename.features.transfer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.RadioButton;

public class AmountsRow extends LinearLayout implements Checkable {
	private RadioButton radio;
	
	public AmountsRow(Context context) {
		super(context);
	}

	public AmountsRow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AmountsRow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setChecked(boolean isChecked) {
		radio.setChecked(isChecked);
	}

	@Override
	public boolean isChecked() {

		return radio.isChecked();
	}

	@Override
	public void toggle() {
		radio.setChecked(!radio.isChecked());
	}
	
	public void setRadio(RadioButton radio) {
		this.radio = radio;
	}
}
