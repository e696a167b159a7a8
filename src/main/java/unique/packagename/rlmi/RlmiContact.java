/*
 * Models a resource-list entry keyed by URI with a set of display names, serialized as an XML
 * entry element. equals and hashCode use only the URI, so display names never affect map or set
 * membership.
 */
package unique.packagename.rlmi;

import java.util.HashSet;
import java.util.Iterator;

import unique.packagename.util.StringUtils;

public class RlmiContact {
	/**
	 * Being a set, it drops duplicates, and serialize writes names in set iteration order, not
	 * insertion order.
	 */
	private final HashSet<String> mDisplayNames;
	private String mUri;
	
	public RlmiContact(String uri) {
		// A null URI is rejected because equals, hashCode and serialize all dereference it.
		if (uri == null ) {
			throw new NullPointerException();
		}
		
		mDisplayNames = new HashSet<String>();
		mUri = uri;
	}

	public String getUri() {
		return mUri;
	}
	
	public int getDisplayNamesCount() {
		return mDisplayNames.size();
	}
	
	public Iterator<String> getDisplayNamesIterator() {
		return mDisplayNames.iterator();
	}
	
	public void addDisplayName(String displayName) {
		// Null, empty or whitespace-only names are ignored. Other names are stored untrimmed, so
		// "Ann" and "Ann " are distinct.
		if (StringUtils.isNullOrEmptyWhenTrimmed(displayName)) {
			return;
		}
		
		if (!mDisplayNames.contains(displayName)) {
			mDisplayNames.add(displayName);
		}
	}
	
	@Override
	public boolean equals(Object o) {
		// instanceof is false for null, so equals(null) returns false.
		if (false == o instanceof RlmiContact) {
			return false;
		}

		if (o == this) {
			return true;
		}
		
		RlmiContact rhs = (RlmiContact) o;
		return mUri.equals(rhs.mUri);
	}
	
	@Override
	public int hashCode() {
		return mUri.hashCode();
	}
	
	/**
	 * Returns string representation of RlmiContact suitable
	 * for Android storage.
	 * 
	 * @return serialized RlmiContact
	 */
	public String serialize() {
		StringBuffer buffer = new StringBuffer(64);
		
		buffer.append("<entry uri=\"").append(StringUtils.escapeXml(mUri)).append("\">");

		// With no names, the URI doubles as the display name; for example, sip:a@b gives <entry
		// uri="sip:a@b"><display-name>sip:a@b</display-name></entry>.
		if (getDisplayNamesCount() == 0) {
			buffer.append("<display-name>").append(StringUtils.escapeXml(mUri)).append("</display-name>");
		}
		else {
			Iterator<String> iter = getDisplayNamesIterator();
			while (iter.hasNext()) {
				// Names and the URI are written with XML escaping.
				buffer.append("<display-name>").append(StringUtils.escapeXml(iter.next())).append("</display-name>");
			}
		}
		
		buffer.append("</entry>");
		
		return buffer.toString();
	}
}
