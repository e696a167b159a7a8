/*
 * Base for the transfer step fragments: each subclass supplies a layout ID, which setLayout
 * inflates without attaching it to the container, and the HTTP action for its step, which may be
 * null.
 */
package unique.packagename.features.transfer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import unique.packagename.VippieFragment;
import unique.packagename.http.IHttpAction;

public abstract class TransferFragment  extends VippieFragment{

	protected abstract int getLayoutID();
	public abstract IHttpAction getAction();

	protected View setLayout(LayoutInflater inflater, ViewGroup container) {

		return inflater.inflate(getLayoutID(), container, false);
	}
	
}
