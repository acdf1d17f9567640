// Stand-in for Google Maps' UiSettings (not served by any registry): keeps the settings, shows nothing.
package com.google.android.gms.maps;

public final class UiSettings {

	private boolean mMyLocationButtonEnabled = true;

	UiSettings() {
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		mMyLocationButtonEnabled = enabled;
	}

	public boolean isMyLocationButtonEnabled() {
		return mMyLocationButtonEnabled;
	}
}
