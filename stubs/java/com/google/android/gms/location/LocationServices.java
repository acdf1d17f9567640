// Stand-in for Google Play services' LocationServices (not served by any registry): FusedLocationApi
// takes its locations from Android's LocationManager (GPS and network providers) instead of the Play
// services app.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class LocationServices {

	public static final Api API = new Api();

	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationStandIn();

	private LocationServices() {
	}

	private static final class FusedLocationStandIn implements FusedLocationProviderApi {
		private final Map<LocationListener, android.location.LocationListener> mListeners =
				new HashMap<LocationListener, android.location.LocationListener>();

		/**
		 * The newer of the GPS and network providers' last known locations, or null.
		 */
		@Override
		public Location getLastLocation(GoogleApiClient client) {
			LocationManager lm = locationManager(client);
			Location best = null;
			for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
				try {
					Location location = lm.getLastKnownLocation(provider);
					if (location != null && (best == null || location.getTime() > best.getTime())) {
						best = location;
					}
				} catch (SecurityException | IllegalArgumentException e) {
					// no permission or no such provider: nothing from this one
				}
			}
			return best;
		}

		/**
		 * Delivers the last known location (if any) at once, then each new location from GPS and
		 * network (high accuracy) or network only (other priorities), until removeLocationUpdates.
		 */
		@Override
		public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
				final LocationListener listener) {
			removeLocationUpdates(client, listener);
			LocationManager lm = locationManager(client);
			final android.location.LocationListener forward = new android.location.LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					listener.onLocationChanged(location);
				}
			};
			mListeners.put(listener, forward);

			String[] providers = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
					? new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }
					: new String[] { LocationManager.NETWORK_PROVIDER };
			for (String provider : providers) {
				try {
					lm.requestLocationUpdates(provider, request.getInterval(), 0, forward, Looper.getMainLooper());
				} catch (SecurityException | IllegalArgumentException e) {
					// no permission or no such provider: no updates from this one
				}
			}

			final Location last = getLastLocation(client);
			if (last != null) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (mListeners.get(listener) == forward) {
							listener.onLocationChanged(last);
						}
					}
				});
			}
		}

		@Override
		public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
			android.location.LocationListener forward = mListeners.remove(listener);
			if (forward != null) {
				locationManager(client).removeUpdates(forward);
			}
		}

		private static LocationManager locationManager(GoogleApiClient client) {
			return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
		}
	}
}
