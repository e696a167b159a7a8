/*
 * Turns a PIDF XML body from an RLMI chunk into a PresenceInfo. parse builds a DOM and, if the XML
 * is malformed, retries once after wrapping the <text> content in CDATA; any remaining failure is
 * logged and gives null. The document's first node is treated as the presence element. Its entity
 * attribute supplies the presentity URI, tuple children give the basic open or closed status, and
 * dm:person children give an away or busy activity. The person result is preferred, and the tuple
 * status fills it in when no activity is present. Both sub-parsers read the note text and the
 * timestamp from an alc element.
 */
package unique.packagename.rlmi;

import android.util.Log;

import com.jalvatra.sip.SipUri;

import java.text.ParseException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import unique.packagename.sip.PresenceInfo;
import unique.packagename.util.VersionManager;
import unique.packagename.util.XmlUtils;

public class PidfPresenceInfo implements IPresenceInfoParser {
	private static final String TAG = "PidfPresenceInfo";
	
	@Override
	public PresenceInfo parse(RlmiNotify.Chunk chunk) {
		try {
			Document doc = null;
			
			try {
				// Only a SAXException triggers the CDATA retry. If the retry also fails, the outer
				// catch logs it and returns null.
				doc = XmlUtils.createDocument(chunk.getBody());
			} catch (SAXException ex) {
				doc = XmlUtils.createDocument(wrapNoteTextInCDATA(chunk.getBody()));
			}

			// Takes the document's first child as the presence element; a document with no
			// children yields null.
			NodeList presenceElements = doc.getChildNodes();
			
			if (presenceElements.getLength() > 0) {
				return parsePresence(presenceElements.item(0));
			}
			
			return null;
		} catch (Exception ex) {
			Log.w(TAG, "Error while parsing instance node: ", ex);
		}
		return null;
	}
	
	/**
	 * Only the first <text>...</text> pair is wrapped. For "<text>a&b</text>", start is 6 and end
	 * is 9, giving "<text><![CDATA[a&b]]></text>".
	 */
	private static String wrapNoteTextInCDATA(String chunk) {
		String openingTag = "<text>";
		String closingTag = "</text>";
		int indexOfOpeningTag = chunk.indexOf(openingTag);
		int indexOfClosingTag = chunk.indexOf(closingTag);
		
		int startPosition = indexOfOpeningTag + openingTag.length();
		int endPosition = indexOfClosingTag;
		
		// Do nothing
		if (startPosition > endPosition) {
			return chunk;
		}
		
		StringBuilder outputBuilder = new StringBuilder(chunk);
		String removedCharactersInjectedByOpenfire = "]]>";
		String cdataTagContentDelimitier = "<![CDATA[";
		// The closing marker is inserted first because it lies after startPosition, so that index
		// stays valid for the second insert.
		outputBuilder.insert(endPosition, removedCharactersInjectedByOpenfire);
		outputBuilder.insert(startPosition, cdataTagContentDelimitier);
		
		return outputBuilder.toString();
	}

	private PresenceInfo parsePresence(Node node) {
		// The entity attribute is required; its parsed SipUri is passed to both the tuple and the
		// person result.
		SipUri presentityUri = SipUri.parse(node.getAttributes().getNamedItem("entity").getNodeValue());
		
		NodeList children = node.getChildNodes();
		PresenceInfo pidf = null;
		PresenceInfo rpid = null;
		
		for (int i = 0; i < children.getLength(); i++) {
			Node n = children.item(i);
			
			// Names are compared by qualified name, so the prefixes must appear exactly as
			// written. If an element repeats, the last one wins.
			if (n.getNodeName().equals("tuple")) {
				pidf = parseTuple(n, presentityUri);
				new StringBuilder("PidfPresenceInfo: after parse tuple:").append(pidf);
			}
			else if (n.getNodeName().equals("dm:person")) {
				rpid = parseRpid(n, presentityUri);
				new StringBuilder("PidfPresenceInfo: after parse rpid:").append(rpid);
			}
		}		
		
		if (rpid == null) { // no person element, use the tuple result
			return pidf;
		}
		else {
			// no activity in person element: take the status from the tuple
			if (rpid.getPresenceStatus() == 0) {
				rpid.setPresenceStatus(pidf.getPresenceStatus());
			}
			return rpid;
		}
	}	
	
	private PresenceInfo parseTuple(Node node, SipUri xmppUri) {
		NodeList children = node.getChildNodes();
		
		long timestamp = 0;
		String note = null;
        // Defaults to closed when no basic element is present.
        int status = 3;
        
		for (int i = 0; i < children.getLength(); i++) {
			Node n = children.item(i);
			
			if (n.getNodeName().equals("status")) {
				NodeList tmp = n.getChildNodes();
				
				for (int j = 0; j < tmp.getLength(); j++) {
					Node m = tmp.item(j);
				
					if (m.getNodeName().equals("basic")) {
						// Any value other than exactly "open", including " open " with spaces,
						// counts as closed.
						String s = m.getTextContent();
						// 2 = open, 3 = closed
						if ("open".equals(s)) {
							status = 2;
						}
						else {
							status = 3;
                        }
					}
				}
			}
			else if (n.getNodeName().equals("note")) {
				NodeList tmp = n.getChildNodes();
				
				for (int j = 0; j < tmp.getLength(); j++) {
					Node m = tmp.item(j);
					
					if (m.getNodeName().equals("alc")) {
						try {
								// Tries SDF, then SDF2. If both fail, a warning is logged and the
								// timestamp keeps its earlier value, 0 at first.
								timestamp = VersionManager.SDF.parse(m.getTextContent()).getTime();
						}
						catch (ParseException ex) {
							try {
								timestamp = VersionManager.SDF2.parse(m.getTextContent()).getTime();
							}
							catch (ParseException ex2) {
								Log.w("Rlmi", "RlmiPresenceInfo cannot parse date", ex2);
							}
						}
					} else if (m.getNodeName().equals("text")) {
						note = m.getTextContent();
					}
				}
			}
		}
		
		return new PresenceInfo(xmppUri, status, note, timestamp);
	}

	private PresenceInfo parseRpid(Node node, SipUri xmppUri) {
		NodeList children = node.getChildNodes();

		long timestamp = 0;
		String note = null;                    
		// 0 means no activity was found, which tells parsePresence to take the tuple's status.
		int status = 0;
		
		for (int i = 0; i < children.getLength(); i++) {
			Node n = children.item(i);
			
			if (n.getNodeName().equals("rpid:activities")) {
				NodeList tmp = n.getChildNodes();
				
				for (int j = 0; j < tmp.getLength(); j++) {

					Node m = tmp.item(j);
				
					// 4 = away, 5 = busy
					if (m.getNodeName().equals("rpid:away")) {
						// The last matching activity wins; for example, away followed by busy
						// gives 5.
						status = 4;
					}
					else if (m.getNodeName().equals("rpid:busy")) {
						status = 5;
					}
				}
			}
			else if (n.getNodeName().equals("dm:note")) {
				NodeList tmp = n.getChildNodes();
				
				for (int j = 0; j < tmp.getLength(); j++) {
					Node m = tmp.item(j);
					
					if (m.getNodeName().equals("alc")) {
						try {
								timestamp = VersionManager.SDF.parse(m.getTextContent()).getTime();
						}
						catch (ParseException ex) {
							try {
									timestamp = VersionManager.SDF2.parse(m.getTextContent()).getTime();
							}
							catch (ParseException ex2) {
								Log.w("Rlmi", "RlmiPresenceInfo cannot parse date", ex2);
							}
						}
					} else if (m.getNodeName().equals("text")) {
                        note = m.getTextContent();
					}
				}
			}
		}		

		return new PresenceInfo(xmppUri, status, note, timestamp);
	}	
	
	public static final String CONTENT_TYPE_PIDF_XML = "application/pidf+xml";
	
	@Override
	public String getContentType() {
		return CONTENT_TYPE_PIDF_XML;
	}
}
