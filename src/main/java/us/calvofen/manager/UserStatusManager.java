/*
 * Collects the user's location, time zone and battery level, posts them as a status update, and
 * reports the outcome by broadcast. startUserStatusUpdate connects the Google API client, and
 * onConnected runs updateUserStatus. That method either posts at once or, when a fresh fix is
 * needed, requests location updates and lets onLocationChanged post. The callbacks of the
 * StatusPOSTRequest sent by postUserStatus broadcast the result and disconnect the client. One
 * instance is shared, built from the first application passed in.
 */
package us.calvofen.manager;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.Calendar;
import java.util.TimeZone;

import us.calvofen.LBApplication;
import us.calvofen.network.StatusPOSTRequest;
import us.calvofen.util.LBLog;
import us.calvofen.util.LBUrl;
import us.calvofen.util.LBUtil;

public class UserStatusManager implements GoogleApiClient.ConnectionCallbacks,
GoogleApiClient.OnConnectionFailedListener, LocationListener {
	private static final String TAG = "UserStatusManager";
	private static UserStatusManager singletonUserStatusManager = null;

	/**
	 * Action used by every outcome broadcast; receivers tell failure apart by the boolean extra
	 * "failed", which only failure broadcasts carry.
	 */
	public final static String BROADCAST_LOCATION_UPDATED = "broadcast_location_updated";
	private LBApplication mApp;
	private GoogleApiClient mGoogleApiClient; //for Geolocation
	
	private UserStatusManager(LBApplication lbApplication) {
		mApp = lbApplication;
		mGoogleApiClient = new GoogleApiClient.Builder(lbApplication)
        .addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this)
        .addApi(LocationServices.API)
        .build();
	}
	
	/**
	 * Later calls return the first instance and ignore their argument.
	 */
	public static UserStatusManager sharedInstance(LBApplication lbApplication) {
		if (singletonUserStatusManager == null) {
			singletonUserStatusManager = new UserStatusManager(lbApplication);
		}
		return singletonUserStatusManager;
	}
	public void startUserStatusUpdate() {
		if (mGoogleApiClient != null) {
			// The work itself begins in onConnected or onConnectionFailed once connect has
			// finished.
			mGoogleApiClient.connect();
		}
	}
    private void stopUserStatusUpdate() {
    	if (mGoogleApiClient != null) {
    		mGoogleApiClient.disconnect();
    	}
    }
 
	private void broadcastLocationSuccess() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_LOCATION_UPDATED);
        mApp.sendBroadcast(broadcastIntent);
    };
    private void broadcastLocationFailed() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_LOCATION_UPDATED);
        broadcastIntent.putExtra("failed", true);
        mApp.sendBroadcast(broadcastIntent);
    };
    
	@Override
	public void onConnected(Bundle bundle) {
		updateUserStatus();
		LBLog.v(TAG, "GoogleApiClient onConnected");
	}

	@Override
	public void onConnectionSuspended(int cause) {
		LBLog.v(TAG, "GoogleApiClient onConnectionSuspended");
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		LBLog.v(TAG, "GoogleApiClient onConnectionFailed");
		broadcastLocationFailed();
		stopUserStatusUpdate();
	}

	@Override
	public void onLocationChanged(Location location) {
		// Called while the update request from updateUserStatus is active; this fix is posted with
		// the current default time zone.
		if (location != null) {
			String batteryLife = null;
			String longitude = String.valueOf(location.getLongitude());
	        String latitude = String.valueOf(location.getLatitude());
	        TimeZone timeZone = TimeZone.getDefault();
	        String timeZoneId = timeZone.getID();
	        
	        // Battery is sent only when the user allows it; otherwise the field stays null.
	        if (mApp.getUserShowBatteryLife())
	        	batteryLife = Float.toString(getBatteryLevel());
			if (longitude.isEmpty() && latitude.isEmpty() && timeZoneId.isEmpty()) {
				broadcastLocationFailed();
				stopUserStatusUpdate();
			}
			else
				postUserStatus(batteryLife, latitude, longitude, timeZoneId);
			// The client is still connected here, because postUserStatus only starts the request
			// and disconnecting waits for its callback; this ends the update request.
			stopLocationUpdates();
		}
	}
	
	private float getBatteryLevel() {
		// A null receiver reads the last sticky battery broadcast without registering anything.
		Intent batteryIntent = mApp.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

		// Gives a fraction, not a percentage: level 45 on scale 100 yields 0.45, posted as "0.45".
		return ((float) level / (float) scale) ;
	}
	
	private void postUserStatus(String batteryLife, String latitude, String longitude, String timeZoneId) {
		StatusPOSTRequest post = new StatusPOSTRequest(batteryLife, latitude, longitude, timeZoneId, mApp, new StatusPOSTRequest.StatusPOSTRequestCallback() {
			@Override
			public void onComplete() {
				broadcastLocationSuccess();
				stopUserStatusUpdate();
			}

			@Override
			public void onFailed() {
				broadcastLocationFailed();
				stopUserStatusUpdate();
			}
		});
		post.execute(LBUtil.getURL(mApp, LBUrl.UPDATE_MY_STATUS));
	}
	private void updateUserStatus() {
		// A signed-out user gets a failure broadcast and a disconnect, with nothing posted.
		if (mApp.isSignedIn()) {
			String batteryLife = null;
			String longitude = null;
	        String latitude = null;
	        String timeZoneId = null;
			// With location sharing off, latitude, longitude and time zone stay null, and only the
			// battery value (or nothing) is posted.
			if (mApp.getUserShareLocation()) {
		        Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
		        // Request fresh updates when there is no fix from the last 10 seconds
		        if (location == null || location.getTime() <= (Calendar.getInstance().getTimeInMillis() - 10 * 1000)) {
					// Staleness example: at now = 100000 ms, a fix taken at 89000 is older than
					// the 90000 cutoff, so updates are requested; a fix taken at 95000 is posted
					// directly.
					LocationRequest locationRequest = new LocationRequest();
					locationRequest.setInterval(2 * 60 * 1000);
					locationRequest.setFastestInterval(1 * 60 * 1000);
					// GPS availability picks high accuracy; otherwise the low-power priority is
					// used.
					if (isGpsEnabled())
					{
						//Use GPS Location
						locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
					}
					else
					{
						//Use Network Location
						locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
					}
					LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this);
		        	// Returning hands the post to onLocationChanged, which adds the battery value
		        	// itself.
		        	return;
		        }
		        longitude = String.valueOf(location.getLongitude());
		        latitude = String.valueOf(location.getLatitude());
		        TimeZone timeZone = TimeZone.getDefault();
		        timeZoneId = timeZone.getID();
			}
	        if (mApp.getUserShowBatteryLife())
	        	batteryLife = Float.toString(getBatteryLevel());
	        
	        // Reached with a recent last fix or with location sharing off.
	        postUserStatus(batteryLife, latitude, longitude, timeZoneId);
		} else {
            broadcastLocationFailed();
            stopUserStatusUpdate();
		}
	}
    protected void stopLocationUpdates() {
		// removeLocationUpdates needs a connected client, so nothing is done after a disconnect.
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
		}
    }
    public boolean isGpsEnabled(){
        LocationManager lm = (LocationManager) mApp
                .getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        try {
            // Any exception from the provider check leaves the result false.
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        if (gps_enabled){
        	return true;
        }else{
        	return false;
        }
	}
}
