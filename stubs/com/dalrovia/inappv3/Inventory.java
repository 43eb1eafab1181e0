/* Billing stand-in: what the user owns at the store, by sku. */
package com.dalrovia.inappv3;

import java.util.Map;

public class Inventory {

	Map<String, Purchase> purchases;

	Inventory(Map<String, Purchase> purchases) {
		this.purchases = purchases;
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
