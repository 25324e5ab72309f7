/*
 * Parses cashback history. parseOperations finds the cashbackOperations child and builds one entry
 * per op element through parseOperation, which reads the time, the change, the running total and
 * the comment.
 */
package app.core;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.util.XmlUtils;

public class CashbackOperation {
	public long operTime;
	public int delta;
	public int total;
	public String comment;

	public static CashbackOperation parseOperation(Element e) throws Exception {
		CashbackOperation operation = new CashbackOperation();
		operation.operTime = XmlUtils.getLong(e, "operTime");
		operation.delta = XmlUtils.getInt(e, "delta");
		operation.total = XmlUtils.getInt(e, "total");
		operation.comment = XmlUtils.getText(e, "comment");
		return operation;
	}

	public static ArrayList<CashbackOperation> parseOperations(Element info) throws Exception {
		ArrayList<CashbackOperation> operations = new ArrayList<>();
		Element cashbackOperations = XmlUtils.findChild(info, "cashbackOperations");
		// A missing container gives an empty list, unlike CashbackBalance.parseList, which returns
		// null in that case.
		if (cashbackOperations == null) return operations;
		// getElementsByTagName matches op elements at any depth below the container, not only
		// direct children.
		NodeList items = cashbackOperations.getElementsByTagName("op");
		for (int i = 0; i < items.getLength(); i++) {
			operations.add(CashbackOperation.parseOperation((Element)items.item(i)));
		}
		return operations;
	}
}
