/*
 * Holds a tariff catalog: price items plus tariffs grouped in lists under a string key, with
 * lookups that scan every list. getAllTariffs flattens and sorts the lists, while getFirstTariffs
 * and isCheapestTariff rely on each list's order, treating index 0 as its head. PriceItem is built
 * from an XML element and turned into an order's additional service.
 */
package app.core;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;

import app.util.XmlUtils;

public class TariffCatalog implements Serializable {
	public ArrayList<PriceItem> priceItems = new ArrayList<PriceItem>();
	public HashMap<String, ArrayList<Tariff>> tariffsByService = new HashMap<String, ArrayList<Tariff>>();

	public ArrayList<Tariff> getAllTariffs() {
		ArrayList<Tariff> result = new ArrayList<Tariff>();
		for (ArrayList<Tariff> tariffs : tariffsByService.values()) {
			for (Tariff tariff : tariffs) {
				result.add(tariff);
			}
		}

		// Orders by group string first, then by sortIndex, so group "A" index 3 comes before group
		// "B" index 1.
		Collections.sort(result, new Comparator<Tariff>() {
			@Override
			public int compare(Tariff lhs, Tariff rhs) {
				int cmp = lhs.group.compareTo(rhs.group);
				if (cmp != 0) {
					return cmp;
				}

				return Integer.valueOf(lhs.sortIndex).compareTo(rhs.sortIndex);
			}

		});
		return result;
	}

	/**
	 * Empty lists are skipped, and the result follows HashMap iteration order, not the sorted
	 * order of getAllTariffs.
	 */
	public ArrayList<Tariff> getFirstTariffs() {
		ArrayList<Tariff> result = new ArrayList<Tariff>();
		for (ArrayList<Tariff> tariffs : tariffsByService.values()) {
			if (tariffs.size() > 0) {
				result.add(tariffs.get(0));
			}
		}
		return result;
	}

	/**
	 * A linear scan that returns the first match or null; TextUtils.equals counts two nulls as
	 * equal, so a null id matches a tariff whose id is null.
	 */
	public Tariff findTariff(String id) {
		for (ArrayList<Tariff> tariffs : tariffsByService.values()) {
			for (Tariff tariff : tariffs) {
				if (TextUtils.equals(tariff.id, id)) {
					return tariff;
				}
			}
		}
		return null;
	}

	/**
	 * Only the first tariff found with this id counts, and it is compared by identity with the
	 * head of its own list; an unknown id gives false.
	 */
	public boolean isCheapestTariff(String id) {
		for (ArrayList<Tariff> tariffs : tariffsByService.values()) {
			for (Tariff tariff : tariffs) {
				if (TextUtils.equals(tariff.id, id)) {
					return tariff == tariffs.get(0);
				}
			}
		}
		return false;
	}

	public static class PriceItem implements Serializable {
		public int id;
		public int cost;
		public int relativeCost;
		public int maxAmount;
		public String name;
		public String tariffId;
		public String taxiId;

		/**
		 * For example key("eco", 5) gives "eco:5".
		 */
		public static String key(String tariffId, int id) {
			return tariffId + ":" + id;
		}

		public String getKey() {
			return key(tariffId, id);
		}

		public static PriceItem fromElement(String tariffId, String taxiId, Element addService) throws Exception {
			PriceItem item = new PriceItem();
			item.id = XmlUtils.getInt(addService, "id");
			item.cost = XmlUtils.getInt(addService, "cost");
			// A missing relativeCost falls back to 0, unlike the other numbers.
			item.relativeCost = XmlUtils.getIntOrDefault(addService, "relativeCost", 0);
			item.maxAmount = XmlUtils.getInt(addService, "maxAmount");
			item.name = XmlUtils.getText(addService, "name");
			item.tariffId = tariffId;
			item.taxiId = taxiId;
			return item;
		}

		public TaxiOrder.AdditionalService toTariffOrder(int amount) {
			TaxiOrder.AdditionalService result = new TaxiOrder.AdditionalService();
			result.taxiServiceName = taxiId;
			result.taxiId = tariffId;
			result.name = name;
			result.id = id;
			result.count = amount;
			return result;
		}
	}

	public static class Tariff implements Serializable {
		public String id; // идентификатор тарифа
		public String cantCreateWarning;
		public String iconColor;
		public String name;
		public String group;
		public String category;
		public List<Long> extraCosts = new ArrayList<Long>();
		public int minAmount;
		public int maxAmount;

		public int sortIndex; // порядок сортировки
		public int level;
		public int sortOrder;
		public long cashback;
		public long discount;
		public long baseCost;
		public long discountedCost;
		public String timeText;
		public String description;
		public String note;
		public String iconName;
		public String comment;

		/**
		 * A discountedCost of zero or less means no discount: base 500 with discounted 0 gives
		 * 500, with discounted 450 gives 450.
		 */
		public long getEffectiveCost() {
			return discountedCost <= 0 ? baseCost : discountedCost;
		}

		@Override
		public String toString() {
			return id;
		}
	}
}
