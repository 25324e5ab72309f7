/*
 * Parses a getCashBack reply by handing the whole body to CashbackBalance.parseList and keeping
 * the resulting list.
 */
package app.server;

import java.util.List;

import org.w3c.dom.Element;

import app.core.CashbackBalance;

public class CashBackResponse extends ServerResponse {

	public List<CashbackBalance> cashBacks;

	@Override
	void parseBody(Element body) throws Exception {
		cashBacks = CashbackBalance.parseList(body);
	}
}
