/*
 * Parses per-service cashback balances from the cashbackList child, with one entry for each
 * cashback item holding its taxies text and integer balance.
 */
package app.core;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import app.util.XmlUtils;

public class CashbackBalance {
	public String taxies;
	public long balance;

	public static List<CashbackBalance> parseList(Element info) throws Exception {
		Element cashbackList = XmlUtils.findChild(info, "cashbackList");
		// Returns null rather than an empty list when cashbackList is absent; a present but empty
		// list gives an empty result.
		if (cashbackList == null) return null;
		List<CashbackBalance> balances = new ArrayList<>();
		for (Element item : XmlUtils.getChildren(cashbackList, "cashback")) {
			CashbackBalance balance = new CashbackBalance();
			balance.taxies = XmlUtils.getText(item, "taxies");
			balance.balance = XmlUtils.getInt(item, "balance");
			balances.add(balance);
		}
		return balances;
	}
}
