/*
 * SAX handler that gathers the text of every "string" element in a reply into a list of numbers.
 * Text is buffered from the start tag to the end tag, trimmed, and kept only if it is not empty.
 * The results are read with getData once parsing ends.
 */
package unique.packagename.callback;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Collects the callback numbers from the billing service reply: the text of every "string"
 * element, e.g. {@code <ArrayOfString><string>4420..</string><string>4930..</string></ArrayOfString>}
 * or a single {@code <string>4420..</string>}. Empty elements are skipped.
 */
public class CallbackNumbersBodyParser extends DefaultHandler {

	private static final String NUMBER_TAG = "string";

	private final List<String> mNumbers = new ArrayList<String>();
	/**
	 * Non-null only while inside a "string" element, so text elsewhere in the document is ignored.
	 */
	private StringBuilder mText;

	@Override
	public void startDocument() {
		// Clearing at document start lets one handler instance be reused for another parse without
		// keeping the previous numbers.
		mNumbers.clear();
		mText = null;
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes attrs) {
		if (NUMBER_TAG.equals(getName(localName, qName))) {
			mText = new StringBuilder();
		}
	}

	/**
	 * Text may arrive in several chunks, so it is gathered until the element ends.
	 */
	@Override
	public void characters(char[] ch, int start, int length) {
		if (mText != null) {
			mText.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) {
		if (mText != null && NUMBER_TAG.equals(getName(localName, qName))) {
			String number = mText.toString().trim();
			if (number.length() > 0) {
				mNumbers.add(number);
			}
			// Reset so the whitespace between elements is not gathered into the next number.
			mText = null;
		}
	}

	/**
	 * Without namespace support the local name is empty and only the qualified name is given.
	 */
	private static String getName(String localName, String qName) {
		return (localName == null || localName.length() == 0) ? qName : localName;
	}

	public String[] getData() {
		// Numbers come out in document order as a new array. An empty reply gives a zero-length
		// array.
		return mNumbers.toArray(new String[mNumbers.size()]);
	}
}
