// Stand-in for Google Play services Analytics' HitBuilders (not served by any registry): builds an empty hit.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	public static class AppViewBuilder {

		public AppViewBuilder() {
		}

		public Map<String, String> build() {
			return new HashMap<String, String>();
		}
	}
}
