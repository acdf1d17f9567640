// Stand-in for Google Maps' CameraUpdate (not served by any registry): a camera target with a zoom
// level, or a box to fit with padding.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

	private final LatLng mTarget;
	private final float mZoom;
	private final LatLngBounds mBounds;
	private final int mPadding;

	CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
		mTarget = target;
		mZoom = zoom;
		mBounds = bounds;
		mPadding = padding;
	}

	/** Null for a bounds update. */
	public LatLng getTarget() {
		return mTarget;
	}

	public float getZoom() {
		return mZoom;
	}

	/** Null for a target update. */
	public LatLngBounds getBounds() {
		return mBounds;
	}

	public int getPadding() {
		return mPadding;
	}
}
