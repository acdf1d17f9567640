/*
 * Exercises the partner status tab, the map screen and the screen for sharing this device's own
 * status, driving the app through Robolectric while the partner account posts its status straight
 * to the backend. Most tests build a two-member group with connectedToPartner and give this device
 * a GPS fix and battery level through system shadows. They then sign in so the dashboard opens the
 * group and posts this device's status. Assertions cover both the rendered views and the Store
 * records, using idleUntil and settle to wait for asynchronous calls.
 */
package us.calvofen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Field;
import java.util.List;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.Store;
import us.calvofen.fragment.PartnerStatusFragment;
import us.calvofen.manager.UserStatusManager;

/** Partner status: summary tab, map, sharing my status. */
public class StatusJobsTest extends JobTestBase {

	/** Ann (this device) in Singapore, Bob (the partner) in Tokyo: 5309.43 km apart. */
	private static final double ANN_LAT = 1.29, ANN_LON = 103.85;

	@Before
	public void freshStatusManager() throws Exception {
		// The manager is a process-wide singleton holding the Application; each test has a new one.
		Field f = UserStatusManager.class.getDeclaredField("singletonUserStatusManager");
		f.setAccessible(true);
		// The field is static, so null is passed as the target object.
		f.set(null, null);
	}

	// ================================================================== main flows

	@Test
	public void checkOnPartner() {
		String bob = connectedToPartner();
		// A first partner status at 40% gives the summary a value to wait for.
		partnerShares(bob, "0.40", "35.00", "135.00", "Asia/Tokyo");
		deviceAt(ANN_LAT, ANN_LON, 80);
		LBMainActivity main = enterGroup();
		View v = statusTab(main).getView();
		idleUntil("first summary", () -> text(v, R.id.batteryPercentageTextView).equals("40%"));
		settle(); // no earlier answer can land after the refreshed one

		// A second status with new place and battery; the refresh fetches it, and the wait keys on
		// the weather, which changes with the place.
		partnerShares(bob, "0.57", "35.68", "139.69", "Asia/Tokyo");
		v.findViewById(R.id.refreshPartnerStatusButton).performClick();
		idleUntil("weather of Tokyo", () -> text(v, R.id.weatherLabel).equals("8.6°C"));

		assertEquals("Bob", text(v, R.id.partnerNameTextView));
		assertEquals("57%", text(v, R.id.batteryPercentageTextView));
		// The summary tab shows the distance with two decimals and uppercase KM; the map screen
		// uses lowercase km.
		assertEquals("5309.43 KM", text(v, R.id.partnerDistanceTextView));
		assertEquals(R.drawable.status_plane, imageOf(v, R.id.distanceIconImageView));
		assertEquals(R.drawable.ic_weather_50d, imageOf(v, R.id.weatherImageView));
		assertEquals("Partner's update : Just now", text(v, R.id.partnerUpdatedTimeTextView));
		// nowIn gives two accepted times joined by '|', so contains() passes if the label shows
		// either this minute or the one before; the label is the failure message.
		assertTrue(text(v, R.id.localTimeLabel), nowIn("Asia/Tokyo").contains(text(v, R.id.localTimeLabel)));
		assertEquals(View.INVISIBLE, v.findViewById(R.id.partnerStatusErrorImageView).getVisibility());
		assertEquals(View.VISIBLE, v.findViewById(R.id.refreshPartnerStatusButton).getVisibility());
		assertEquals(View.INVISIBLE, v.findViewById(R.id.refreshPartnerStatusProgressBar).getVisibility());
		// this device's own status reached the backend when the group opened
		assertEquals("1.29", user("Ann").latitude);
		assertEquals("0.8", user("Ann").battery);
	}

	@Test
	public void mapOfBoth() {
		String bob = connectedToPartner();
		partnerShares(bob, "0.57", "35.68", "139.69", "Asia/Tokyo");
		deviceAt(ANN_LAT, ANN_LON, 80);
		LBMainActivity main = enterGroup();
		statusTab(main).getView().findViewById(R.id.preview_map_relativeLayout).performClick();
		PartnerStatusActivity a = start(PartnerStatusActivity.class, nextStarted(main, PartnerStatusActivity.class));
		// The map field stays null until the map is ready, so the wait checks it before counting
		// both markers.
		idleUntil("both markers", () -> map(a) != null && map(a).getMarkers().size() == 2);
		GoogleMap map = map(a);

		List<Marker> markers = map.getMarkers();
		// Markers are added partner first, then this device.
		assertLatLng(35.68, 139.69, markers.get(0).getPosition());
		assertLatLng(ANN_LAT, ANN_LON, markers.get(1).getPosition());
		// The camera starts on the partner.
		assertLatLng(35.68, 139.69, map.getCameraUpdate().getTarget());
		assertEquals("5309.43 km", ((TextView) a.findViewById(R.id.partnerDistanceTextView)).getText().toString());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.noLocationLayout).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.notConnectedLayout).getVisibility());

		click(a, R.id.userImageView);
		assertLatLng(ANN_LAT, ANN_LON, map.getCameraUpdate().getTarget());
		// Tapping the own avatar centres on this device at zoom 16.
		assertEquals(16f, map.getCameraUpdate().getZoom(), 0f);
		click(a, R.id.distanceIconImageView);
		CameraUpdate both = map.getCameraUpdate();
		// The distance icon fits both points; this device at (1.29, 103.85) is lower in both
		// latitude and longitude than the partner at (35.68, 139.69), so it becomes the south-west
		// corner.
		assertLatLng(ANN_LAT, ANN_LON, both.getBounds().southwest);
		assertLatLng(35.68, 139.69, both.getBounds().northeast);
		click(a, R.id.partnerImageView);
		assertLatLng(35.68, 139.69, map.getCameraUpdate().getTarget());
	}

	@Test
	public void shareMyStatus() {
		connectedToPartner();
		deviceAt(ANN_LAT, ANN_LON, 80);
		LBMainActivity main = enterGroup();
		statusTab(main).getView().findViewById(R.id.userStatusButton).performClick();
		UserStatusActivity u = start(UserStatusActivity.class, nextStarted(main, UserStatusActivity.class));
		// This weather belongs to the fix this device reported.
		idleUntil("own weather", () -> text(u, R.id.weatherLabel).equals("29.2°C"));
		assertEquals("80%", text(u, R.id.batteryPercentageTextView));

		click(u, R.id.userBatteryCheckBox);
		idleUntil("update toast", () -> "Updated".equals(ShadowToast.getTextOfLatestToast()));
		settle();
		// Turning battery sharing off posts a status with no battery, so the server keeps null and
		// the screen shows Battery unknown.
		assertNull(user("Ann").battery);
		assertEquals("Battery unknown", text(u, R.id.batteryPercentageTextView));

		deviceAt(48.85, 2.35, 80);
		// Clears the last toast so the earlier Updated cannot satisfy the next wait.
		ShadowToast.reset();
		shadowOf(u).clickMenuItem(R.id.action_refresh);
		idleUntil("second update", () -> "Updated".equals(ShadowToast.getTextOfLatestToast()));
		Store.User ann = user("Ann");
		assertEquals("48.85", ann.latitude);
		assertEquals("2.35", ann.longitude);
		// The posted zone is the id of the JVM's default time zone.
		assertEquals(TimeZone.getDefault().getID(), ann.statusTimezone);
		// Battery stays unshared after the refresh.
		assertNull(ann.battery);
		idleUntil("weather of Paris", () -> text(u, R.id.weatherLabel).equals("0.7°C"));
	}

	// ================================================================== rules and error paths

	@Test
	public void distanceAndTemperatureFollowTheUnitsSetting() {
		String bob = connectedToPartner();
		partnerShares(bob, "0.57", "35.68", "139.69", "Asia/Tokyo");
		deviceAt(ANN_LAT, ANN_LON, 80);
		// Unit setting 1 is stored before the group opens, so the first render already uses it.
		app().setDistanceUnits(1);
		app().setTemperatureUnits(1);
		LBMainActivity main = enterGroup();
		View v = statusTab(main).getView();
		settle();
		// 8.6°C is 8.6 × 1.8 + 32 = 47.48°F, shown as 47.5.
		assertEquals("47.5°F", text(v, R.id.weatherLabel));
		// The same 5309.43 km distance, given in miles.
		assertEquals("3299.12 miles", text(v, R.id.partnerDistanceTextView));
	}

	@Test
	public void partnerNotSharingLocationShowsUnknownsAndNoPartnerMarker() {
		String bob = connectedToPartner();
		// the partner's device sends empty fields when sharing is off
		partnerShares(bob, "0.57", "", "", "");
		deviceAt(ANN_LAT, ANN_LON, 80);
		LBMainActivity main = enterGroup();
		View v = statusTab(main).getView();
		settle();
		assertEquals("57%", text(v, R.id.batteryPercentageTextView));
		assertEquals("Unknown", text(v, R.id.partnerStreetTextView));
		assertEquals("Time unknown", text(v, R.id.localTimeLabel));
		assertEquals("Weather unknown", text(v, R.id.weatherLabel));
		// Without the partner's place the distance reads "-- km" and the icon changes from the
		// plane to the UFO drawable.
		assertEquals("-- km", text(v, R.id.partnerDistanceTextView));
		assertEquals(R.drawable.status_ufo, imageOf(v, R.id.distanceIconImageView));
		assertEquals(View.VISIBLE, v.findViewById(R.id.partnerStatusErrorImageView).getVisibility());

		v.findViewById(R.id.preview_map_relativeLayout).performClick();
		PartnerStatusActivity a = start(PartnerStatusActivity.class, nextStarted(main, PartnerStatusActivity.class));
		// Only this device's marker is placed, and the no-location cover appears.
		idleUntil("my marker", () -> map(a) != null && map(a).getMarkers().size() == 1);
		idleUntil("no-location cover", () -> a.findViewById(R.id.noLocationLayout).getVisibility() == View.VISIBLE);
		assertLatLng(ANN_LAT, ANN_LON, map(a).getMarkers().get(0).getPosition());
	}

	@Test
	public void stoppingLocationSharingSendsBatteryWithoutPlace() {
		connectedToPartner();
		deviceAt(ANN_LAT, ANN_LON, 80);
		LBMainActivity main = enterGroup();
		statusTab(main).getView().findViewById(R.id.userStatusButton).performClick();
		UserStatusActivity u = start(UserStatusActivity.class, nextStarted(main, UserStatusActivity.class));

		// Turning location sharing off posts a status with no place: the server nulls latitude,
		// longitude and zone but keeps battery 0.8.
		click(u, R.id.userLocationCheckBox);
		idleUntil("update toast", () -> "Updated".equals(ShadowToast.getTextOfLatestToast()));
		Store.User ann = user("Ann");
		assertNull(ann.latitude);
		assertNull(ann.longitude);
		assertNull(ann.statusTimezone);
		assertEquals("0.8", ann.battery);
		assertEquals("Unknown", text(u, R.id.userStreetTextView));
		assertEquals("Time unknown", text(u, R.id.localTimeLabel));
		assertEquals("Weather unknown", text(u, R.id.weatherLabel));
	}

	@Test
	public void withoutAFixTheStatusIsPostedWhenTheFirstFixArrives() {
		connectedToPartner();
		// Battery only, with no GPS fix yet.
		battery(80);
		openGroup();
		// Without a fix nothing has been posted after sign-in.
		assertNull(user("Ann").statusUpdatedAt);

		fix(ANN_LAT, ANN_LON);
		// The first fix triggers the post that was held back.
		idleUntil("own status posted", () -> app().getUserUpdatedAt() != null);
		assertEquals("1.29", user("Ann").latitude);
		assertEquals("0.8", user("Ann").battery);
	}

	@Test
	public void signedOutOnServerRefreshFailsAndKeepsLastValues() {
		String bob = connectedToPartner();
		partnerShares(bob, "0.57", "35.68", "139.69", "Asia/Tokyo");
		deviceAt(ANN_LAT, ANN_LON, 80);
		LBMainActivity main = enterGroup();
		View v = statusTab(main).getView();
		settle();
		v.findViewById(R.id.userStatusButton).performClick();
		UserStatusActivity u = start(UserStatusActivity.class, nextStarted(main, UserStatusActivity.class));

		store().tokens.clear(); // the session ended on the server: every call now answers 401
		// A new partner battery of 10% that must not appear, since the refresh can no longer
		// authenticate.
		partnerShares(bob, "0.10", "35.68", "139.69", "Asia/Tokyo");

		v.findViewById(R.id.refreshPartnerStatusButton).performClick();
		// The refresh button comes back and the progress bar hides even when the call fails.
		idleUntil("button back", () -> v.findViewById(R.id.refreshPartnerStatusButton).getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, v.findViewById(R.id.refreshPartnerStatusProgressBar).getVisibility());
		assertEquals("57%", text(v, R.id.batteryPercentageTextView));

		ShadowToast.reset();
		shadowOf(u).clickMenuItem(R.id.action_refresh);
		// The own status refresh shows Failed and keeps the last 80% on screen.
		idleUntil("failure toast", () -> "Failed".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("80%", text(u, R.id.batteryPercentageTextView));
	}

	@Test
	public void locationServicesOffBlockTheMapAndOfferSettings() {
		connectedToPartner();
		deviceAt(ANN_LAT, ANN_LON, 80);
		LBMainActivity main = enterGroup();
		View v = statusTab(main).getView();
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		// Location services go off after the group has already opened.
		shadowOf(lm).setLocationEnabled(false);

		v.findViewById(R.id.preview_map_relativeLayout).performClick();
		// With location off the map preview shows a toast, starts nothing, and the own status
		// shows its error icon.
		assertEquals("Location services are off. Please turn them on.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(View.VISIBLE, v.findViewById(R.id.userStatusErrorImageView).getVisibility());

		v.findViewById(R.id.userStatusButton).performClick();
		UserStatusActivity u = start(UserStatusActivity.class, nextStarted(main, UserStatusActivity.class));
		assertEquals(View.VISIBLE, u.findViewById(R.id.troubleshootingLayout).getVisibility());
		click(u, R.id.troubleshootButton);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles the main looper so whatever the dialog button posted has run.
		shadowOf(Looper.getMainLooper()).idle();
		// The positive button opens the system location settings.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(u).getNextStartedActivity().getAction());
	}

	// ================================================================== helpers

	/** Ann (this device) and Bob (the partner's device) in one group; returns Bob's token. */
	private String connectedToPartner() {
		String ann = account("Ann", "ann@example.com", false);
		String bob = account("Bob", "bob@example.com", true);
		try {
			// Here the partner's token travels in the JSON body, not the query string.
			JSONObject inv = new JSONObject(http("POST", "/v2/my/invitations",
					new JSONObject().put("auth_token", bob).put("invitation[to_email]", "ann@example.com").toString()));
			// This device's account accepts with its own token, forming the group.
			http("PUT", "/v2/my/invitations/accept/" + inv.getInt("id") + "?auth_token=" + ann, null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return bob;
	}

	/** The partner's device posts its status (UPDATE_MY_STATUS), as its UserStatusManager does. */
	private static void partnerShares(String token, String battery, String lat, String lon, String zone) {
		try {
			// Battery is sent as a 0–1 fraction string, so "0.57" shows as 57%.
			http("POST", "/v2/my/user/status", new JSONObject().put("auth_token", token).put("status[battery]", battery)
					.put("status[latitude]", lat).put("status[longitude]", lon).put("status[timezone]", zone).toString());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** This device's fresh GPS fix and battery level, as the system reports them. */
	private void deviceAt(double lat, double lon, int batteryPercent) {
		fix(lat, lon);
		battery(batteryPercent);
	}

	private void fix(double lat, double lon) {
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		// Enables the GPS provider before the fix is simulated, so the fix comes from a provider
		// reported as on.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		// A new Location has time 0; stamping it now makes the fix current.
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(l);
	}

	private void battery(int batteryPercent) {
		// A sticky broadcast stays stored, so receivers registered later still get it; level 80
		// over scale 100 is 80%.
		app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, batteryPercent).putExtra(BatteryManager.EXTRA_SCALE, 100));
	}

	/** Ann signs in; the dashboard enters the group by itself, which posts her own status. */
	private LBMainActivity enterGroup() {
		LBMainActivity main = openGroup();
		// openGroup only signs in and follows intents; this also waits until this device's own
		// status has been posted, which needs a fix.
		idleUntil("own status posted", () -> app().getUserUpdatedAt() != null);
		return main;
	}

	private LBMainActivity openGroup() {
		// Signs in through the form, then follows dashboard to LBMainActivity without waiting on
		// any network result.
		SignInActivity s = start(SignInActivity.class);
		type(s, R.id.sign_in_email, "ann@example.com");
		type(s, R.id.sign_in_password, "secret1");
		click(s, R.id.sign_in_button);
		DashboardActivity d = start(DashboardActivity.class, nextStarted(s, DashboardActivity.class));
		return start(LBMainActivity.class, nextStarted(d, LBMainActivity.class));
	}

	/** Swipes to tab 2, the partner status page. */
	private static PartnerStatusFragment statusTab(LBMainActivity main) {
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		pager.setCurrentItem(2);
		// Idles so the pager has created the fragment before the adapter hands it out.
		shadowOf(Looper.getMainLooper()).idle();
		return ((LBMainActivity.LBPagerAdapter) pager.getAdapter()).getPartnerStatusFragment();
	}

	private static GoogleMap map(PartnerStatusActivity a) {
		try {
			// googleMap is private in PartnerStatusActivity and read by reflection; callers wait
			// for it to become non-null.
			Field f = PartnerStatusActivity.class.getDeclaredField("googleMap");
			f.setAccessible(true);
			return (GoogleMap) f.get(a);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	private static Store.User user(String name) {
		// Holds the store's lock while scanning so the read does not interleave with other code
		// that locks the store; findFirst().get() throws if no user has that name.
		synchronized (store()) {
			return store().users.values().stream().filter(u -> u.name.equals(name)).findFirst().get();
		}
	}

	/** The local time there now and a minute later (the clock may turn over meanwhile). */
	private static String nowIn(String zone) {
		DateTime now = new DateTime(DateTimeZone.forID(zone));
		// Formats the zone's time as "hh:mm a", e.g. "09:05 PM|09:04 PM", so a label read just
		// after the minute turns over still matches.
		return DateTimeFormat.forPattern("hh:mm a").print(now) + "|" + DateTimeFormat.forPattern("hh:mm a").print(now.minusMinutes(1));
	}

	private static void assertLatLng(double lat, double lon, LatLng p) {
		// A 1e-4 degree tolerance absorbs rounding in the map coordinates.
		assertEquals(lat, p.latitude, 1e-4);
		assertEquals(lon, p.longitude, 1e-4);
	}

	private static int imageOf(View v, int id) {
		// Returns the resource id the drawable was loaded from, for comparison with R.drawable
		// constants.
		return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Overloads for a fragment's root view and for an activity.
	 */
	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
