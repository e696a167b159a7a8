/*
 * Parses XML strings into DOM documents, creates empty documents, reads the text of single nodes
 * and writes DOM trees back to strings. Serialization walks the tree recursively. Text and CDATA
 * become escaped text, and comments are copied verbatim. A document node emits only the XML
 * declaration and its children, and every other node is written as an element with an open tag,
 * its children and a close tag.
 */
package unique.packagename.util;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlUtils {

	public static Document createDocument(String xmlString) throws IOException,
			ParserConfigurationException, SAXException {
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
				.newInstance();
		try {
			// disable external entity resolution where the parser supports it
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// features not supported by this parser
		}

		DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

		// The string is read through a StringReader, so no byte encoding is involved. Malformed
		// input surfaces as SAXException.
		Document doc = docBuilder.parse(new InputSource(new StringReader(
				xmlString)));
		return doc;
	}

	public static Document createDocument() throws ParserConfigurationException {
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
				.newInstance();

		DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

		Document doc = docBuilder
				.newDocument();
		return doc;
	}

	/**
	 * Only the first child is read: for <n>42</n> that is the text node "42", but for
	 * <n>4<!--x-->2</n> it is just "4". A null node, or one without children, yields "". A first
	 * child that is an element yields null, since DOM elements have no node value.
	 */
	public static String getNodeTextValue(Node node) {
		String ret = "";
		if (node != null) {
			Node childNode = node.getFirstChild();
			if (childNode != null) {
				ret = childNode.getNodeValue();
			}
		}
		return ret;
	}

	public static int getNodeIntValue(Node node) {
		String value = getNodeTextValue(node);
		// Null gets its own message here. An empty string still reaches parseInt, which also
		// throws NumberFormatException.
		if (value == null) {
			throw new NumberFormatException("Integer field cannot be null");
		}
		return Integer.parseInt(value);
	}

	public static String serializeToXml(Document doc) {
		return getStringFromNode(doc);
	}

	/**
	 * Hand-built writer: text and attribute values are escaped, and each
	 * attribute gets a trailing space, so an element with attribute a="1" comes out as <a a="1" >.
	 */
	public static String getStringFromNode(Node node) {
		StringBuilder strBuilder = new StringBuilder();
		if (node.getNodeType() == Node.TEXT_NODE
				|| node.getNodeType() == Node.CDATA_SECTION_NODE) {
			strBuilder.append(StringUtils.escapeXml(node.getNodeValue()));
		} else if (node.getNodeType() == Node.COMMENT_NODE) {
			// Comment text is not escaped, unlike text and attribute values.
			strBuilder.append("<!--").append(node.getNodeValue()).append("-->");
		} else {
			if (node.getNodeType() == Node.DOCUMENT_NODE) {
				// The declaration is written before the children, and a document node gets no
				// closing tag below.
				strBuilder
						.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			} else {

				StringBuffer attrBuffer = new StringBuffer();
				// This branch expects getAttributes() to be non-null, which holds for elements;
				// text, CDATA and comments are written above.
				for (int i = 0; i < node.getAttributes().getLength(); i++) {
					attrBuffer.append(" ");
					attrBuffer.append(node.getAttributes().item(i).getNodeName());
					attrBuffer.append("=\"");
					attrBuffer.append(StringUtils.escapeXml(node.getAttributes().item(i)
							.getNodeValue()));
					attrBuffer.append("\" ");
				}
				strBuilder.append("<");
				strBuilder.append(node.getNodeName());
				strBuilder.append(attrBuffer);
				strBuilder.append(">");
			}
			NodeList childNodes = node.getChildNodes();
			for (int i = 0, len = childNodes.getLength(); i < len; i++) {
				strBuilder.append(getStringFromNode(childNodes.item(i)));
			}
			if (node.getNodeType() != Node.DOCUMENT_NODE) {
				strBuilder.append("</");
				strBuilder.append(node.getNodeName());
				strBuilder.append(">");
			}
		}
		return strBuilder.toString();
	}

}
