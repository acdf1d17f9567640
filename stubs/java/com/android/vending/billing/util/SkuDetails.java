// Stand-in for the in-app billing v3 helper's SkuDetails (not served by any registry); the stand-in
// billing service never makes one.
package com.android.vending.billing.util;

public class SkuDetails {

	private final String mPrice;

	SkuDetails(String price) {
		mPrice = price;
	}

	public String getPrice() {
		return mPrice;
	}
}
