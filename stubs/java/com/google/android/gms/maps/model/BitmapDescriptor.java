// Stand-in for Google Maps' BitmapDescriptor (not served by any registry): holds a marker image, as a
// Bitmap or a drawable resource id.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

	private final Bitmap mBitmap;
	private final int mResourceId;

	BitmapDescriptor(Bitmap bitmap, int resourceId) {
		mBitmap = bitmap;
		mResourceId = resourceId;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	public int getResourceId() {
		return mResourceId;
	}
}
