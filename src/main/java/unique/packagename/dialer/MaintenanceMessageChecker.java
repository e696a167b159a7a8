/*
 * Fetches an XML document from a fixed address and passes the text of its first message element to
 * the callback given at construction. Before parsing, it asks the parser to reject DOCTYPE
 * declarations where that feature is supported. The network read runs on the calling thread. Any
 * failure is printed and the callback is not invoked.
 */
package unique.packagename.dialer;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class MaintenanceMessageChecker {
    private static final String MAINTENANCE_URI = "https://www.app-host.example/images/msg.xml";
    private static final String MESSAGE_TAG = "message";
    IMaintenanceMessageChecker mChecker;

    public MaintenanceMessageChecker(IMaintenanceMessageChecker checker){
        mChecker = checker;
    }

    public void checkForMessages(){
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        // refuse DOCTYPE declarations where the parser supports it
        try {
            // Unsupported features throw, and the catch below lets parsing go on without the
            // restriction.
            builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // feature not supported by this parser
        }
        try {
            DocumentBuilder builder =  builderFactory.newDocumentBuilder();
            try {
                Document document= builder.parse(new URL(MAINTENANCE_URI).openStream());
                // If there is no message element, item(0) returns null, getTextContent throws, and
                // the catch-all below swallows it, so no callback happens.
                Node messageNode = document.getElementsByTagName(MESSAGE_TAG).item(0);
                String message = messageNode.getTextContent();
                mChecker.onNewMessage(message);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e){
                e.printStackTrace();
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }

    }

    public interface IMaintenanceMessageChecker {
        void onNewMessage(String msg);
    }
}
