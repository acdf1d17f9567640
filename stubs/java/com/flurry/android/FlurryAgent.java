// Stand-in for the Flurry Analytics SDK (not served by any registry): records nothing.
package com.flurry.android;

import android.content.Context;

import java.util.Map;

/**
 * The API key, event parameters and timing flag are all ignored.
 */
public final class FlurryAgent {

	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}

	public static void logEvent(String eventName) {
	}

	public static void logEvent(String eventName, Map<String, String> parameters) {
	}

	public static void logEvent(String eventName, boolean timed) {
	}

	public static void endTimedEvent(String eventName) {
	}

	public static void setUserId(String userId) {
	}

	public static void setGender(byte gender) {
	}
}
