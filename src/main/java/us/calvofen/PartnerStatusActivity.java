/*
 * Shows the partner's last known location next to the user's on a map, with the distance between
 * them and both profile photos. onCreate binds the views, asks for the map asynchronously and
 * starts a server request. The request's callback stores the partner's status in the shared
 * application object, then runs onRefreshCompleted to rebuild the marker bitmaps, the cover
 * layouts and the partner marker. Every method reads coordinates, photo URLs and settings from
 * that application object, and the map-dependent steps wait until the map has arrived.
 */
package us.calvofen;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import de.hdodenhof.circleimageview.CircleImageView;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import us.calvofen.model.PartnerData;
import us.calvofen.model.PartnerStatus;
import us.calvofen.network.GetPartnerDataHandler;
import us.calvofen.network.LBRestClient;
import us.calvofen.util.ImageHelper;
import us.calvofen.util.LBLog;
import us.calvofen.util.LBUrl;
import us.calvofen.util.LBUtil;

public class PartnerStatusActivity extends LBActivity {

	private static final String TAG = "PartnerStatusActivity";

	private LBApplication mApp;

	private RelativeLayout noLocationLayout;
	private RelativeLayout notConnectedLayout;

	/**
	 * Null until onMapReady runs, so the partner-side map methods check it before drawing or
	 * moving the camera.
	 */
	private GoogleMap googleMap;
	private Marker userMarker;
	private Marker partnerMarker;
	/**
	 * Composite marker bitmaps (pointer plus round photo) built by the create...MarkerImage
	 * methods; when null, markers fall back to the plain pointer drawable.
	 */
	private Bitmap userMarkerImage;
	private Bitmap partnerMarkerImage;
	/**
	 * URL of the photo last drawn into the matching marker bitmap; it stays null while only the
	 * default avatar has been drawn, which forces a rebuild on the next update.
	 */
	private String cachedUserStatusPhotoThumbnailUrl;
	private String cachedPartnerStatusPhotoThumbnailUrl;

	private AQuery aq;
	private CircleImageView partnerImageView;
	private CircleImageView userImageView;
	private TextView partnerDistanceTextView;
	private ImageView distanceIconImageView;
	private ProgressBar partnerImageProgressBar;
	private ProgressBar userImageProgressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_partner_status);

		// The application object is the single store for user and partner coordinates, photo URLs,
		// gender flags, connection state and distance units; this activity only reads it, except
		// in the request callback.
		mApp = (LBApplication) getApplicationContext();
		aq = new AQuery(this);

		partnerDistanceTextView = (TextView) findViewById(R.id.partnerDistanceTextView);

		distanceIconImageView = (ImageView) findViewById(R.id.distanceIconImageView);
		partnerImageView = (CircleImageView) findViewById(R.id.partnerImageView);
		userImageView = (CircleImageView) findViewById(R.id.userImageView);

		noLocationLayout = (RelativeLayout) findViewById(R.id.noLocationLayout);
		notConnectedLayout = (RelativeLayout) findViewById(R.id.notConnectedLayout);

		partnerImageProgressBar = (ProgressBar) findViewById(R.id.progressBarRightProfile);
		userImageProgressBar = (ProgressBar) findViewById(R.id.progressBarLeftProfile);

		SupportMapFragment mapFrag =
				(SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.googleMapFragment);
		// The map arrives later through this callback, so the marker and camera work that needs it
		// is started from here rather than directly in onCreate.
		mapFrag.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap returnGoogleMap) {
				googleMap = returnGoogleMap;

				googleMap.setMyLocationEnabled(true);

				// The built-in location button is hidden; tapping the user's photo zooms to the
				// user instead.
				googleMap.getUiSettings().setMyLocationButtonEnabled(false);

				// This is the first partner marker draw that can succeed, because
				// updatePartnerMarker adds nothing while googleMap is null.
				updateMapView();

				// Each location fix redraws the user marker and distance text. The Location passed
				// in is not read; both methods take coordinates from the application object.
				googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {

					@Override
					public void onMyLocationChange(Location arg0) {
						updateUserMarker();
						updateDistanceView();
					}
				});

			}
		});

		// call server and load status data
		loadPartnerData();

		// initialize user / partner image view
		updatePartnerImageView();
		// The user's marker bitmap is not built here, only in onRefreshCompleted, so the user
		// marker shows the plain pointer until a refresh has finished.
		updateUserImageView();
		// Builds the partner marker bitmap from whatever photo the image cache holds now.
		updatePartnerMarkerImage();

		// initialize view layout
		updateMapCoverView();

		// Each photo or icon tap moves the camera and logs a named analytics event.
		userImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				zoomToMyLocationMarker();
				FlurryAgent.logEvent("Zoom To User");
			}
		});
		partnerImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				zoomToPartnerMarker();
				FlurryAgent.logEvent("Zoom To Partner");
			}
		});
		distanceIconImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				zoomToBothMarker();
				FlurryAgent.logEvent("Tap On Distance Icon");
			}
		});
	}

	/**
	 * Loads the partner photo URL into the round view through AQuery, with the progress bar shown
	 * during the download. With no URL it shows the boy or girl avatar chosen by the partner's
	 * gender flag.
	 */
	private void updatePartnerImageView() {
		String imageUrl = mApp.getPartnerStatusPhotoThumnailUrl();
		if (imageUrl != null) {
			ImageOptions options = new ImageOptions();
			// Corner radius of 10 dp, converted to pixels for this screen's density.
			options.round = (int) LBUtil.convertDpToPixel(10, this);
			((AQuery) aq.id(partnerImageView).progress(partnerImageProgressBar)).image(imageUrl, options);
		} else {
			// image does not exist for this user
			if (mApp.isPartnerMale()) {
				partnerImageView.setImageResource(R.drawable.dashboard_boy);
			} else {
				partnerImageView.setImageResource(R.drawable.dashboard_girl);
			}
		}
	}

	/**
	 * Same as updatePartnerImageView for the user's own photo and progress bar, but with a 45 dp
	 * corner radius.
	 */
	private void updateUserImageView() {
		String imageUrl = mApp.getUserStatusPhotoThumnailUrl();
		if (imageUrl != null) {
			ImageOptions options = new ImageOptions();
			options.round = (int) LBUtil.convertDpToPixel(45, this);
			((AQuery) aq.id(userImageView).progress(userImageProgressBar)).image(imageUrl, options);
		} else {
			// image does not exist for this user
			if (mApp.isUserMale()) {
				userImageView.setImageResource(R.drawable.dashboard_boy);
			} else {
				userImageView.setImageResource(R.drawable.dashboard_girl);
			}
		}
	}

	/**
	 * Picks which overlay covers the map. No connection shows the not-connected layout and leaves
	 * the no-location layout as it is. A connected partner with a missing latitude or longitude
	 * string shows the no-location layout.
	 */
	private void updateMapCoverView() {
		// update map coverview according to situation
		if (!mApp.isPartnerConnected()) {
			// there is no connection with my partner
			notConnectedLayout.setVisibility(View.VISIBLE);
		} else {
			if (notConnectedLayout.getVisibility() == View.VISIBLE) {
				notConnectedLayout.setVisibility(View.INVISIBLE);
			}
			if (mApp.getPartnerLatitude() == null || mApp.getPartnerLongitude() == null) {
				// if there is no location data in local storage
				noLocationLayout.setVisibility(View.VISIBLE);
			} else {
				if (noLocationLayout.getVisibility() == View.VISIBLE) {
					noLocationLayout.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	// update maps with new location of partner
	private void updateMapView() {
		updatePartnerMarker();
		// Re-centres on the partner every time the map view is updated, including after each
		// refresh.
		zoomToPartnerMarker();
	}

	// update partner marker with new location information
	private void updatePartnerMarker() {
		// A coordinate of exactly 0 counts as no location, so a partner at latitude 0 or longitude
		// 0 gets no marker.
		float latitude = mApp.getPartnerLatitudeFloat();
		float longitude = mApp.getPartnerLongitudeFloat();
		if (latitude != 0 && longitude != 0) {
			LatLng partnerLatLng = new LatLng(latitude, longitude);
			if (partnerMarker != null) {
				// The old marker is removed before a new one is added, so at most one partner
				// marker is on the map.
				partnerMarker.remove();
			}
			if (googleMap != null) {
				// Uses the composite photo bitmap if one has been built; otherwise uses the bare
				// pointer drawable.
				if (partnerMarkerImage != null) {
					partnerMarker =
							googleMap.addMarker(new MarkerOptions().position(partnerLatLng).icon(
									BitmapDescriptorFactory.fromBitmap(partnerMarkerImage)));
				} else {
					partnerMarker =
							googleMap.addMarker(new MarkerOptions().position(partnerLatLng).icon(
									BitmapDescriptorFactory.fromResource(R.drawable.status_pointer)));
				}
			}
		} else {
			if (partnerMarker != null) {
				partnerMarker.remove();
				partnerMarker = null;
			}
		}
	}

	// zoom in on the partner marker
	private void zoomToPartnerMarker() {
		float latitude = mApp.getPartnerLatitudeFloat();
		float longitude = mApp.getPartnerLongitudeFloat();
		// Zoom level 16 centred on the partner; does nothing before the map is ready or when a
		// coordinate is 0.
		if (latitude != 0 && longitude != 0 && googleMap != null) {
			googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 16));
		}
	}

	// zoom-in / zoom-out to fit both markers to field of view
	private void zoomToBothMarker() {
		// Needs both markers on the map; otherwise the tap on the distance icon has no effect.
		if (userMarker != null && partnerMarker != null) {
			LatLngBounds.Builder b = new LatLngBounds.Builder();
			b.include(userMarker.getPosition());
			b.include(partnerMarker.getPosition());

			// The 150-pixel padding keeps both markers away from the map edges after fitting.
			CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(b.build(), 150);
			googleMap.animateCamera(cu);
		}
	}

	// update user marker with new location information
	private void updateUserMarker() {
		// Same rules as updatePartnerMarker: a 0 coordinate removes the marker, and the photo
		// bitmap is used when present.
		double latitude = mApp.getUserLatitudeFloat();
		double longitude = mApp.getUserLongitudeFloat();
		if (latitude != 0 && longitude != 0) {
			LatLng userLatLng = new LatLng(latitude, longitude);
			if (userMarker != null) {
				userMarker.remove();
			}
			if (userMarkerImage != null) {
				userMarker =
						googleMap.addMarker(new MarkerOptions().position(userLatLng).icon(
								BitmapDescriptorFactory.fromBitmap(userMarkerImage)));
			} else {
				userMarker =
						googleMap.addMarker(new MarkerOptions().position(userLatLng).icon(
								BitmapDescriptorFactory.fromResource(R.drawable.status_pointer)));
			}
		} else {
			if (userMarker != null) {
				userMarker.remove();
				userMarker = null;
			}
		}
	}

	// zoom in on the user's location
	private void zoomToMyLocationMarker() {
		// Checks that the stored coordinate strings exist before reading their numeric forms, then
		// applies the same zero check and zoom 16 as zoomToPartnerMarker.
		if (mApp.getUserLatitude() != null && mApp.getUserLongitude() != null) {
			double latitude = mApp.getUserLatitudeFloat();
			double longitude = mApp.getUserLongitudeFloat();
			if (latitude != 0 && longitude != 0 && googleMap != null) {
				googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 16));
			}
		}
	}

	/**
	 * Writes the distance text in the chosen units and picks a travel icon by distance. If either
	 * side lacks coordinates (a 0 value), it shows the unknown-distance text with the unit name
	 * and the UFO icon.
	 */
	private void updateDistanceView() {
		float userLatitude = mApp.getUserLatitudeFloat();
		float userLongitude = mApp.getUserLongitudeFloat();
		float partnerLatitude = mApp.getPartnerLatitudeFloat();
		float partnerLongitude = mApp.getPartnerLongitudeFloat();

		// calculates distance between two location
		Location userLocation = new Location("user's Location");
		if (userLatitude != 0 && userLongitude != 0) {
			userLocation.setLatitude(userLatitude);
			userLocation.setLongitude(userLongitude);
			if (partnerLatitude != 0 && partnerLongitude != 0) {
				Location partnerLocation = new Location("partner's Location");
				partnerLocation.setLatitude(partnerLatitude);
				partnerLocation.setLongitude(partnerLongitude);
				// Distance in metres between the two points.
				float distance = partnerLocation.distanceTo(userLocation);
				// Units setting 0 means kilometres and any other value means miles. For 2500 m
				// this gives "2.50" km, or 2500 × 0.00062137 ≈ "1.55" miles.
				if (mApp.getDistanceUnits() == 0) {
					partnerDistanceTextView.setText(String.format("%.2f", distance / 1000) + " "
							+ getString(R.string.status_distance_km));
				} else {
					partnerDistanceTextView.setText(String.format("%.2f", distance * 0.00062137) + " "
							+ getString(R.string.status_distance_miles));
				}
				// The icon thresholds are in metres whatever the display units: under 1 km
				// footsteps, under 10 km bicycle, under 100 km car, otherwise plane.
				if (distance < 1000) {
					distanceIconImageView.setImageResource(R.drawable.status_footsteps);
				} else if (distance < 10000) {
					distanceIconImageView.setImageResource(R.drawable.status_bicycle);
				} else if (distance < 100000) {
					distanceIconImageView.setImageResource(R.drawable.status_car);
				} else {
					distanceIconImageView.setImageResource(R.drawable.status_plane);
				}
			} else {
				partnerDistanceTextView.setText(getString(R.string.status_unknown_distance) + " "
						+ getString(mApp.getDistanceUnits() == 0 ? R.string.status_distance_km
								: R.string.status_distance_miles));
				distanceIconImageView.setImageResource(R.drawable.status_ufo);
			}
		} else {
			partnerDistanceTextView.setText(getString(R.string.status_unknown_distance) + " "
					+ getString(mApp.getDistanceUnits() == 0 ? R.string.status_distance_km
							: R.string.status_distance_miles));
			distanceIconImageView.setImageResource(R.drawable.status_ufo);
		}
	}

	@Override
	public boolean isBackable() {
		return true;
	}

	/**
	 * Refreshing only starts the request; the screen is updated later, from the request callback.
	 */
	public void onRefresh() {
		loadPartnerData();
	}

	/**
	 * The bitmaps are rebuilt before updateMapView, so the new partner marker is drawn with the
	 * fresh image. The user marker bitmap is rebuilt here but used only at the next location fix.
	 */
	public void onRefreshCompleted() {
		updatePartnerMarkerImage();
		updateUserMarkerImage();
		updateMapCoverView();
		updateMapView();
	}

	/**
	 * A failed request leaves the current screen and stored data unchanged.
	 */
	public void onRefreshFailed() {
	}

	/**
	 * Rebuilds when there is no bitmap yet, when the last build used the default avatar (cached
	 * URL null), or when the stored photo URL differs from the one drawn.
	 */
	private void updatePartnerMarkerImage() {
		if (partnerMarkerImage == null || cachedPartnerStatusPhotoThumbnailUrl == null
				|| !cachedPartnerStatusPhotoThumbnailUrl.equals(mApp.getPartnerStatusPhotoThumnailUrl())) {
			partnerMarkerImage = createPartnerMarkerImage();
		}
	}

	private void updateUserMarkerImage() {
		if (userMarkerImage == null || cachedUserStatusPhotoThumbnailUrl == null
				|| !cachedUserStatusPhotoThumbnailUrl.equals(mApp.getUserStatusPhotoThumnailUrl())) {
			userMarkerImage = createUserMarkerImage();
		}
	}

	/**
	 * Draws the pointer drawable over the whole 150×150 bitmap and the partner's circular photo
	 * inside it. It uses only an image already in AQuery's cache and never downloads one.
	 */
	private Bitmap createPartnerMarkerImage() {
		Bitmap bitmap = null;
		try {
			int MAP_MARKER_WIDTH = 150;
			int MAP_MARKER_HEIGHT = 150;

			// If anything here throws, the method returns null and updatePartnerMarker falls back
			// to the plain pointer icon.
			bitmap = Bitmap.createBitmap(MAP_MARKER_WIDTH, MAP_MARKER_HEIGHT, Bitmap.Config.ARGB_4444);
			Canvas c = new Canvas(bitmap);

			int iconLeft = 30;
			int iconTop = 10;
			int iconRight = 120;
			int iconBottom = 100;

			Resources res = getResources();
			Bitmap mapMarkerBitmap = BitmapFactory.decodeResource(res, R.drawable.status_pointer);

			String imageUrl = mApp.getPartnerStatusPhotoThumnailUrl();
			Bitmap partnerIconBitmap = null;

			if (imageUrl != null) {
				partnerIconBitmap = aq.getCachedImage(imageUrl);
			}
			if (partnerIconBitmap != null) {
				// The URL is recorded only once its photo is in the cache. Until then the default
				// avatar is drawn and updatePartnerMarkerImage rebuilds on the next call.
				cachedPartnerStatusPhotoThumbnailUrl = imageUrl; // cache imageUrl
			} else {
				if (mApp.isPartnerMale()) {
					partnerIconBitmap = BitmapFactory.decodeResource(res, R.drawable.dashboard_boy);
				} else {
					partnerIconBitmap = BitmapFactory.decodeResource(res, R.drawable.dashboard_girl);
				}
			}

			// A radius of half the width turns a square photo into a circle.
			Bitmap partnerIconRoundedBitmap =
					ImageHelper.getRoundedCornerBitmap(partnerIconBitmap, partnerIconBitmap.getWidth() / 2);

			Drawable pointerDrawable = new BitmapDrawable(res, mapMarkerBitmap);
			Drawable iconDrawable = new BitmapDrawable(res, partnerIconRoundedBitmap);

			pointerDrawable.setBounds(0, 0, MAP_MARKER_WIDTH, MAP_MARKER_HEIGHT);
			// The scale factor 150 / MAP_MARKER_WIDTH is 1, so the photo fills the square from
			// (30,10) to (120,100), 90 pixels a side, in the pointer's upper part.
			iconDrawable.setBounds(iconLeft * 150 / MAP_MARKER_WIDTH, iconTop * 150 / MAP_MARKER_WIDTH,
					iconRight * 150 / MAP_MARKER_WIDTH, iconBottom * 150 / MAP_MARKER_WIDTH);

			// The pointer is drawn first so that the photo lies on top of it.
			pointerDrawable.draw(c);
			iconDrawable.draw(c);
		} catch (Exception e) {
			// keep whatever has been drawn so far
		}
		return bitmap;
	}

	/**
	 * Mirror of createPartnerMarkerImage for the user's photo URL and gender flag.
	 */
	private Bitmap createUserMarkerImage() {
		Bitmap bitmap = null;
		try {
			int MAP_MARKER_WIDTH = 150;
			int MAP_MARKER_HEIGHT = 150;

			bitmap = Bitmap.createBitmap(MAP_MARKER_WIDTH, MAP_MARKER_HEIGHT, Bitmap.Config.ARGB_4444);
			Canvas c = new Canvas(bitmap);

			int iconLeft = 30;
			int iconTop = 10;
			int iconRight = 120;
			int iconBottom = 100;

			Resources res = getResources();
			Bitmap mapMarkerBitmap = BitmapFactory.decodeResource(res, R.drawable.status_pointer);

			String imageUrl = mApp.getUserStatusPhotoThumnailUrl();
			Bitmap userIconBitmap = null;

			if (imageUrl != null) {
				userIconBitmap = aq.getCachedImage(imageUrl);
			}
			if (userIconBitmap != null) {
				// As with the partner, the URL is recorded only when the cached photo was found,
				// so a default-avatar build is redone on the next update.
				cachedUserStatusPhotoThumbnailUrl = imageUrl; // cache imageUrl
			} else {
				if (mApp.isUserMale()) {
					userIconBitmap = BitmapFactory.decodeResource(res, R.drawable.dashboard_boy);
				} else {
					userIconBitmap = BitmapFactory.decodeResource(res, R.drawable.dashboard_girl);
				}
			}

			Bitmap userIconRoundedBitmap =
					ImageHelper.getRoundedCornerBitmap(userIconBitmap, userIconBitmap.getWidth() / 2);

			Drawable pointerDrawable = new BitmapDrawable(res, mapMarkerBitmap);
			Drawable iconDrawable = new BitmapDrawable(res, userIconRoundedBitmap);

			pointerDrawable.setBounds(0, 0, MAP_MARKER_WIDTH, MAP_MARKER_HEIGHT);
			iconDrawable.setBounds(iconLeft * 150 / MAP_MARKER_WIDTH, iconTop * 150 / MAP_MARKER_WIDTH,
					iconRight * 150 / MAP_MARKER_WIDTH, iconBottom * 150 / MAP_MARKER_WIDTH);

			pointerDrawable.draw(c);
			iconDrawable.draw(c);
		} catch (Exception e) {
			// keep whatever has been drawn so far
		}
		return bitmap;
	}

	/*
	 * Request server for partner data
	 */
	private void loadPartnerData() {
		// callback for updating activity after the request is done
		GetPartnerDataHandler handler =
				new GetPartnerDataHandler(this, new GetPartnerDataHandler.GetPartnerDataRequestCallback() {

					// Copies the server's partner data into the application object and then
					// refreshes the screen from it.
					@Override
					public void onComplete(PartnerData partnerData) {

						// Any online value, whatever it is, marks the app state as active.
						if (partnerData.getPartnerIsOnline() != null) {
							mApp.setState("active");
						}

						// The timestamp must be a date and time separated by a space, followed by
						// a numeric zone offset.
						String mongodbFormat = "yyyy-MM-dd HH:mm:ss Z";
						DateTimeFormatter formatter = DateTimeFormat.forPattern(mongodbFormat);

						// parse and save last online time
						if (partnerData.getPartnerLastOnlineAt() != null) {
							DateTime dt = formatter.parseDateTime(partnerData.getPartnerLastOnlineAt());
							mApp.setPartnerLastOnlineAt(dt);
							LBLog.v(TAG, "PartnerData: partnerLastOnlineAt = " + dt.toString());
						}

						// parse and save partner status
						PartnerStatus partnerStatus = partnerData.getPartnerStatus();
						// Empty strings are stored as null, the same as missing ones, so later
						// null checks such as updateMapCoverView treat both as absent.
						if (partnerStatus.getBattery() != null && !partnerStatus.getBattery().isEmpty()) {
							mApp.setPartnerBattery(partnerStatus.getBattery());
						} else {
							mApp.setPartnerBattery(null);
						}
						if (partnerStatus.getLatitude() != null && !partnerStatus.getLatitude().isEmpty()) {
							mApp.setPartnerLatitude(partnerStatus.getLatitude());
						} else {
							mApp.setPartnerLatitude(null);
						}
						if (partnerStatus.getLongitude() != null && !partnerStatus.getLongitude().isEmpty()) {
							mApp.setPartnerLongitude(partnerStatus.getLongitude());
						} else {
							mApp.setPartnerLongitude(null);
						}
						if (partnerStatus.getTimezone() != null && !partnerStatus.getTimezone().isEmpty()) {
							mApp.setPartnerTimezone(partnerStatus.getTimezone());
						} else {
							mApp.setPartnerTimezone(null);
						}
						// Unlike the fields above, a missing update time leaves the previously
						// stored value in place.
						if (partnerStatus.getUpdatedAt() != null) {
							mApp.setPartnerUpdatedAt(partnerStatus.getUpdatedAt());
						}

						// Runs only after all fields are stored, so the redraw reads the new
						// values.
						onRefreshCompleted();
					}

					@Override
					public void onFailed() {
						onRefreshFailed();
					}

				});
		// GET request with the stored auth token attached to the partner-data URL; the handler
		// routes the result to onComplete or onFailed.
		LBRestClient.get(LBUrl.GET_PARTNERDATA.setAuthToken(mApp.getAuthToken()), null, handler);
	}
}
