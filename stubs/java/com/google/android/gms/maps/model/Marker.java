// Stand-in for Google Maps' Marker (not served by any registry): a marker kept by the stand-in
// GoogleMap until remove().
package com.google.android.gms.maps.model;

public final class Marker {

	private final MarkerOptions mOptions;
	private boolean mRemoved;

	public Marker(MarkerOptions options) {
		mOptions = options;
	}

	public LatLng getPosition() {
		return mOptions.getPosition();
	}

	public BitmapDescriptor getIcon() {
		return mOptions.getIcon();
	}

	public void remove() {
		mRemoved = true;
	}

	public boolean isRemoved() {
		return mRemoved;
	}
}
