// Stand-in for the Fabric SDK (not served by any registry): starts no kit, sends nothing.
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public final class Fabric {

	private Fabric() {
	}

	public static void with(Context context, Crashlytics kit) {
	}
}
