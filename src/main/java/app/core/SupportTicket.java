/*
 * Keeps a ticket's messages in entries and answers every query with a linear scan over that list.
 * An entry counts as active when its status is 2 and archived is false. findActiveEntry and
 * countActiveEntries each repeat that test, so changing the rule means editing both. The newest
 * timestamp is a plain maximum that starts from 0.
 */
package app.core;

import java.util.ArrayList;

public class SupportTicket {
	public int orderNumber;
	public long createdAt;
	public long updatedAt;
	public String title;
	public int stateCode;
	/**
	 * Never null at construction. Entries keep insertion order, and findActiveEntry relies on that
	 * order.
	 */
	public ArrayList<SupportMessage> entries = new ArrayList<SupportMessage>();


	/** @return active record (unarchived) */
	public SupportMessage findActiveEntry() {
		// Returns the first matching entry in list order, or null when none match.
		for (int i = 0; i < entries.size(); i++) {
			SupportMessage entry = entries.get(i);
			if (entry.status == 2 && !entry.archived)
				return entry;
		}
		return null;
	}

	public long latestTimestamp() {
		// Stays 0 for an empty list or when no timestamp is positive.
		long result = 0;
		for (int i = 0; i < entries.size(); i++) {
			SupportMessage entry = entries.get(i);
			if (entry.timestamp > result)
				result = entry.timestamp;
		}
		return result;
	}

	public int countActiveEntries() {
		int result = 0;
		for (int i = 0; i < entries.size(); i++) {
			SupportMessage entry = entries.get(i);
			if (entry.status == 2 && !entry.archived)
				result++;
		}
		return result;
	}
}
