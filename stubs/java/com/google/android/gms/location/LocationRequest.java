// Stand-in for Google Play services' LocationRequest (not served by any registry): holds the interval
// and priority the stand-in FusedLocationApi asks Android's LocationManager for.
package com.google.android.gms.location;

public class LocationRequest {

	public static final int PRIORITY_HIGH_ACCURACY = 100;
	public static final int PRIORITY_LOW_POWER = 104;

	private long mInterval = 60 * 60 * 1000;
	private long mFastestInterval = mInterval / 6;
	private int mPriority = PRIORITY_HIGH_ACCURACY;

	public LocationRequest() {
	}

	public LocationRequest setInterval(long millis) {
		mInterval = millis;
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		mFastestInterval = millis;
		return this;
	}

	public LocationRequest setPriority(int priority) {
		mPriority = priority;
		return this;
	}

	public long getInterval() {
		return mInterval;
	}

	public long getFastestInterval() {
		return mFastestInterval;
	}

	public int getPriority() {
		return mPriority;
	}
}
