/*
 * Parses XML reply bodies in three formats. The two call-through parsers build a DOM and fill a
 * CallThruNumberArray whose countries and numbers arrays are parallel: index i of one matches
 * index i of the other. The callback parser streams the body through a SAX handler and returns
 * that handler's data. When the document cannot be parsed, the DOM parsers log and return null,
 * while the callback parser returns null without logging.
 */
package unique.packagename.http;

import com.jalvatra.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import unique.packagename.VippieApplication;
import unique.packagename.callback.CallbackNumbersBodyParser;
import unique.packagename.util.StringUtils;

public class HttpResponseBodyFromXmlParser {


	/**
	 * Expects a root element named result whose children carry a country as their tag name and an
	 * access number as their first text. For example, <result><A>123</A></result> gives countries
	 * ["A"] and numbers ["123"]. A root with any other name yields a non-null result with empty
	 * arrays.
	 */
	public CallThruNumberArray parseCallThruNumbersFromXmlCustom(String response) {
		CallThruNumberArray result = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// refuse DOCTYPE declarations so external entities cannot be resolved
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
				// the parser does not support this feature
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			InputSource ins = new InputSource();
			ins.setCharacterStream(new StringReader(response));
			List<String> countries = new ArrayList<String>();
			List<String> accessNumber = new ArrayList<String>();
			Document doc = builder.parse(ins);
			Node result_node = doc.getFirstChild();
			if (result_node.getNodeName().equals("result")) {
				NodeList ans_childs = result_node.getChildNodes();
				for (int i = 0; i < ans_childs.getLength(); i++) {
					Node countryNode = ans_childs.item(i);
					// Whitespace text between elements has no child nodes, so it is skipped here.
					if (countryNode.hasChildNodes()) {
						String country = countryNode.getNodeName();
						String access = countryNode.getFirstChild().getNodeValue();
						// A pair is kept only when both parts are non-empty, and both lists grow
						// together so their indexes stay aligned.
						if (StringUtils.isNullOrEmpty(country) == false && StringUtils.isNullOrEmpty(access) == false) {
							countries.add(country);
							accessNumber.add(access);
						}
					}
				}

			}

			result = new CallThruNumberArray();
			result.countries = new String[countries.size()];
			result.numbers = new String[accessNumber.size()];
			result.countries = countries.toArray(new String[] {});
			result.numbers = accessNumber.toArray(new String[] {});
			Log.d(String.format("Correctly parsed custom xml with results: countries: %s, call numbers: %s", Arrays.toString(result.countries), Arrays.toString(result.numbers)));
		} catch (Exception e) {
			Log.e("HttpResponseBodyFromXmlParser: Problems with parsing custom Xml from http response", e);
		}
		return result;
	}

	/**
	 * Collects every AccessNumber element anywhere below the root, reading its Country, Number and
	 * PIN children.
	 */
	public CallThruNumberArray parseCallThruNumbersFromXml(String response) {
		CallThruNumberArray result = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// refuse DOCTYPE declarations so external entities cannot be resolved
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
				// the parser does not support this feature
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			InputSource ins = new InputSource();
			ins.setCharacterStream(new StringReader(response));
			Document doc = builder.parse(ins);
			Element element = doc.getDocumentElement();
			NodeList accessList = element.getElementsByTagName("AccessNumber");
			result = new CallThruNumberArray();
			result.countries = new String[accessList.getLength()];
			result.numbers = new String[accessList.getLength()];
			for (int i = 0; i < accessList.getLength(); i++) {
				Element access = (Element) accessList.item(i);
				result.countries[i] = getTextValue(access, "Country");
				String callThruNumber = getTextValue(access, "Number");
				String pinRequired = getTextValue(access, "PIN");
				String pin = VippieApplication.getSettings().getPassword();
				// When the PIN child's text is exactly PIN and the stored password is not empty,
				// the password follows a comma; number 555 with password 42 becomes "555,42".
				if (pinRequired != null && "PIN".equals(pinRequired) && !"".equals(pin)) {
					callThruNumber += "," + pin;
				}
				result.numbers[i] = callThruNumber;
			}
			// Only the count of numbers is logged, so appended passwords do not reach the log.
			Log.d(String.format("Correctly parsed xml with results: countries: %s, call numbers: %d", Arrays.toString(result.countries), result.numbers.length));
		} catch (Exception e) {
			Log.e("HttpResponseBodyFromXmlParser: Problems with parsing Xml from http response", e);
		}
		return result;
	}

	/**
	 * Inner, non-static class, so instances belong to a parser instance; the parsers set both
	 * public arrays directly.
	 */
	public class CallThruNumberArray {
		public String[] countries;
		public String[] numbers;
	}

	/**
	 * Returns the trimmed text of the first descendant with the given tag, so " 555 " becomes
	 * "555", or null when no such element exists. An element with no child throws, and the
	 * callers' catch blocks handle that.
	 */
	private static String getTextValue(Element ele, String nodeName) {
		String textVal = null;
		NodeList nl = ele.getElementsByTagName(nodeName);
		if (nl != null && nl.getLength() > 0) {
			Element el = (Element) nl.item(0);
			textVal = el.getFirstChild().getNodeValue().trim();
		}
		return textVal;
	}

	/**
	 * Encodes the body as UTF-8 bytes and feeds them to a SAX reader with
	 * CallbackNumbersBodyParser as handler. Parser setup, SAX and I/O errors return null; a null
	 * body is not caught.
	 */
	public String[] parseCallbackFromXml(String body) {
		String[] result = null;

		try {
			XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
			// refuse DOCTYPE declarations so external entities cannot be resolved
			try {
				xmlReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (SAXException ignored) {
				// the parser does not support this feature
			}
			CallbackNumbersBodyParser scanXML = new CallbackNumbersBodyParser();
			xmlReader.setContentHandler(scanXML);
			ByteArrayInputStream bs = new ByteArrayInputStream(body.getBytes("UTF-8"));
			InputSource is = new InputSource(bs);
			xmlReader.parse(is);
			result = scanXML.getData();

		} catch (ParserConfigurationException | SAXException | IOException e) {

		}

		return result;
	}

}
