// Stand-in for the in-app billing v3 helper's Inventory (not served by any registry): always empty, as
// the stand-in billing service knows no purchases and no products.
package com.android.vending.billing.util;

public class Inventory {

	Inventory() {
	}

	/** Always null: nothing has been bought. */
	public Purchase getPurchase(String sku) {
		return null;
	}

	/** Always null: no product details are known. */
	public SkuDetails getSkuDetails(String sku) {
		return null;
	}
}
