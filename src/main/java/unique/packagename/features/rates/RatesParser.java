/*
 * Builds rate entries from the "rates" children of the given node. Each one's "description" and
 * "rate" child text become the destination and the price. For example
 * <rates><description>Poland</description><rate>0.02</rate></rates> yields ("Poland", "$0.02").
 */
package unique.packagename.features.rates;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unique.packagename.util.StringUtils;

public class RatesParser implements IRatesParser {

	@Override
	public ArrayList<RateEntry> parse(Node n) {
		ArrayList<RateEntry> ret = new ArrayList<RateEntry>();
		NodeList nl = n.getChildNodes();

		for (int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);
			if (node.getNodeName().equals("rates")) {
				NodeList inner = node.getChildNodes();
				// Both values are reset for each "rates" element, so values never carry over to
				// the next one.
				String destination = "", rate = "";
				for (int j = 0; j < inner.getLength(); j++) {
					Node innerNode = inner.item(j);
					if (innerNode.getNodeName().equals("description")) {
						// Each child overwrites destination, so with several child nodes only the
						// last one's value is kept.
						for (int l = 0; l < inner.item(j).getChildNodes().getLength(); l++) {
							Node description = inner.item(j).getChildNodes().item(l);
							destination = description.getNodeValue();
						}
					}
					if (innerNode.getNodeName().equals("rate")) {
						NodeList ins = inner.item(j).getChildNodes();
						for (int k = 0; k < ins.getLength(); k++) {
							Node irate = ins.item(k);							
							rate = irate.getNodeValue();
						}
					}
				}
				// An element missing either value, or with either one empty, adds no entry.
				if (!StringUtils.isNullOrEmpty(destination)
						&& !StringUtils.isNullOrEmpty(rate)) {
					ret.add(new RateEntry(destination, "$" + rate));
				}
			}
		}
		return ret;
	}
}
