package unique.packagename.messages.groupchat;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalvatra.sip.SipFormattedUri;
import com.jalvatra.sip.SipUri;

/**
 * GcUri is a representation of Vippie URI for group chat. It is almost the same as
 * SipUri but changes only the scheme from sip to gc and other parts of URI are set to a group chat thread Id.
 */
public class GcUri extends SipUri implements Parcelable {

	public static final String GC_SCHEME = "gc";
	
	/**
	 * The scheme is forced to gc after parsing, whatever scheme the string carried.
	 */
	public GcUri(String uriString) {
		super(uriString);
		setScheme(GC_SCHEME);
	}

	/**
	 * Restoring from a parcel keeps the parcelled scheme; the constructor above does not apply
	 * here.
	 */
	public GcUri(Parcel in) {
		super(in);
	}
	
	/**
	 * The showPort flag is ignored and the formatted URI is built once, then cached.
	 */
	@Override
	public SipFormattedUri buildFormattedUri(boolean showPort) {
		if (mFormattedUri == null) {
			mFormattedUri = new SipFormattedUri(this, isExternal());
		}
		return mFormattedUri;
	}
	
	public static final Parcelable.Creator<GcUri> CREATOR = new Parcelable.Creator<GcUri>() {
		public GcUri createFromParcel(Parcel in) {
			return new GcUri(in);
		}

		public GcUri[] newArray(int size) {
			return new GcUri[size];
		}
	};
}
