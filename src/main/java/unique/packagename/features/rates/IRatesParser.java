/*
 * Turns a DOM node into a list of rate entries; RatesParser implements it.
 */
package unique.packagename.features.rates;

import java.util.ArrayList;

import org.w3c.dom.Node;

public interface IRatesParser {
	ArrayList<RateEntry> parse(Node node);
}
