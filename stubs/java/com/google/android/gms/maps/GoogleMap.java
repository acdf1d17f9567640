// Stand-in for Google Maps' GoogleMap (not served by any registry): draws no map; keeps its markers and
// the last camera update. The my-location layer reports Android's last known location (GPS or network
// provider) once, when a listener is set while it is enabled.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	private final Context mContext;
	private final UiSettings mUiSettings = new UiSettings();
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private CameraUpdate mCamera;
	private boolean mMyLocationEnabled;
	private OnMyLocationChangeListener mMyLocationChangeListener;

	GoogleMap(Context context) {
		mContext = context;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		mMarkers.add(marker);
		return marker;
	}

	/** The markers added and not removed yet. */
	public List<Marker> getMarkers() {
		List<Marker> markers = new ArrayList<Marker>();
		for (Marker marker : mMarkers) {
			if (!marker.isRemoved()) {
				markers.add(marker);
			}
		}
		return markers;
	}

	public void animateCamera(CameraUpdate update) {
		mCamera = update;
	}

	/** The last camera update applied, or null. */
	public CameraUpdate getCameraUpdate() {
		return mCamera;
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
	}

	public void setOnMyLocationChangeListener(final OnMyLocationChangeListener listener) {
		mMyLocationChangeListener = listener;
		if (listener == null || !mMyLocationEnabled) {
			return;
		}
		final Location location = lastKnownLocation();
		if (location != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (mMyLocationEnabled && mMyLocationChangeListener == listener) {
						listener.onMyLocationChange(location);
					}
				}
			});
		}
	}

	private Location lastKnownLocation() {
		LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			try {
				Location location = lm.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			} catch (SecurityException | IllegalArgumentException e) {
				// no permission or no such provider
			}
		}
		return best;
	}
}
