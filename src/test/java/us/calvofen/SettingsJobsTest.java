/*
 * Drives the settings and More screens end to end under Robolectric, tapping through them the way
 * a user does, with the backend reached through the base class's http and store helpers. Each test
 * creates accounts, starts activities from the intents they record, and clicks views. It then
 * checks both the screen and the matching Store record. The foreground manager is a process-wide
 * singleton, so @Before cuts it back to one listener and the not-in-foreground state before every
 * test. The passcode helpers must run in order: set the code in settings, hand the result back,
 * then pause and resume to get the lock screen.
 */
package us.calvofen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import stubs.server.Store;
import us.calvofen.fragment.MorePagesFragment;
import us.calvofen.manager.AppForegroundStateManager;
import us.calvofen.util.LBUtil;

public class SettingsJobsTest extends JobTestBase {

	/**
	 * Keypad button ids indexed by digit value, so DIGITS[3] is the 3 key; keys() depends on this
	 * order.
	 */
	private static final int[] DIGITS = { R.id.button_0, R.id.button_1, R.id.button_2, R.id.button_3, R.id.button_4,
			R.id.button_5, R.id.button_6, R.id.button_7, R.id.button_8, R.id.button_9 };

	/**
	 * AppForegroundStateManager is a singleton that outlives the application of an earlier test:
	 * keep only this test's application listener and start from "not in foreground".
	 */
	@Before
	public void resetForegroundState() throws Exception {
		AppForegroundStateManager m = AppForegroundStateManager.getInstance();
		// Reads the private listener list by reflection; field() looks only at fields declared on
		// the manager's own class.
		List<?> listeners = (List<?>) field(m, "mListeners").get(m);
		// Keeps only the last-registered listener, taken as this test's application; an empty list
		// would make subList(0, -1) throw, so at least one listener must be registered.
		listeners.subList(0, listeners.size() - 1).clear();
		// With no remembered activity and NOT_IN_FOREGROUND forced, the first resume in a test
		// starts from a not-in-foreground state instead of one left by an earlier test.
		field(m, "mForegroundActivity").set(m, null);
		field(m, "mAppForegroundState").set(m, AppForegroundStateManager.AppForegroundState.NOT_IN_FOREGROUND);
	}

	/**
	 * Finds a field declared directly on the object's runtime class and opens it to access;
	 * inherited fields are not found and raise NoSuchFieldException.
	 */
	private static Field field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/**
	 * The id must name a TextView or a subclass, otherwise the cast throws.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static boolean checked(Activity a, int id) {
		return ((CheckBox) a.findViewById(id)).isChecked();
	}

	/**
	 * Taps one keypad button per character, so "1234" clicks 1, 2, 3, 4 in turn; a character
	 * outside '0'..'9' indexes past DIGITS and throws.
	 */
	private static void keys(Activity a, String code) {
		for (char c : code.toCharArray()) {
			click(a, DIGITS[c - '0']);
		}
	}

	/**
	 * Signs in one new account and returns its Store record; iterator().next() picks the first
	 * user, which is this account only while it is the sole user.
	 */
	private Store.User ann() {
		account("Ann", "ann@example.com", false);
		signIn("ann@example.com");
		return store().users.values().iterator().next();
	}

	/** Sets the passcode through DashboardSettings -> PasscodeActivity, as the user does. */
	private ActivityController<DashboardSettingsActivity> settingsWithPasscode(String code) {
		// setup() runs create, start and resume; the controller is returned so callers can later
		// pause and resume this same instance.
		ActivityController<DashboardSettingsActivity> c = Robolectric.buildActivity(DashboardSettingsActivity.class).setup();
		DashboardSettingsActivity s = c.get();
		click(s, R.id.dashboard_settings_passcode_relativeLayout);
		Intent set = nextStarted(s, PasscodeActivity.class);
		PasscodeActivity p = start(PasscodeActivity.class, set);
		// While a code is being set the sign-out button is hidden; the lock screen in passcodeLock
		// shows it.
		assertEquals(View.INVISIBLE, p.findViewById(R.id.sign_out_button).getVisibility());
		assertEquals(p.getString(R.string.lay_enter_passcode), text(p, R.id.instruction_text));
		keys(p, code);
		// Four digits do not finish the screen; it asks again, so a new code needs two identical
		// entries.
		assertEquals(p.getString(R.string.reenter_passcode), text(p, R.id.instruction_text));
		keys(p, code);
		assertTrue(p.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
		// Robolectric does not pass a finished activity's result back by itself, so it is handed
		// to the settings activity here; the checkbox checks that follow rely on it.
		shadowOf(s).receiveResult(set, Activity.RESULT_OK, null);
		return c;
	}

	/** The app goes to the background and comes back; returns the lock screen it asks for. */
	private PasscodeActivity leaveAndReturn(ActivityController<? extends Activity> c) {
		// Pausing, stopping, restarting and resuming the same instance is how leaving and
		// returning to the app looks to the activity; the resumed activity then starts the lock
		// screen.
		c.pause().stop();
		c.restart().resume();
		Intent enter = nextStarted(c.get(), PasscodeActivity.class);
		return start(PasscodeActivity.class, enter);
	}

	@Test
	public void passcodeLock() {
		ann();
		ActivityController<DashboardSettingsActivity> c = settingsWithPasscode("1234");
		assertTrue(checked(c.get(), R.id.dashboard_settings_passcode_checkbox));

		PasscodeActivity lock = leaveAndReturn(c);
		// The lock flag stays set while the lock screen is up and is cleared only by the right
		// code.
		assertTrue(LBUtil.isScreenLocked(lock));
		assertEquals(View.VISIBLE, lock.findViewById(R.id.sign_out_button).getVisibility());
		assertEquals(lock.getString(R.string.lay_enter_passcode), text(lock, R.id.instruction_text));
		// A wrong code keeps the lock open and changes the instruction to the wrong-passcode text.
		keys(lock, "4321");
		assertFalse(lock.isFinishing());
		assertEquals(lock.getString(R.string.wrong_passcode), text(lock, R.id.instruction_text));
		keys(lock, "1234");
		assertTrue(lock.isFinishing());
		assertFalse(LBUtil.isScreenLocked(lock));
	}

	@Test
	public void preferences() {
		Store.User me = ann();
		// ShadowMediaPlayer rejects a data source it has no MediaInfo for; this provider gives
		// every source an empty one, so any sound the ringtone dialog sets is accepted.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
		DashboardSettingsActivity s = start(DashboardSettingsActivity.class);

		// moment reminders: the row opens once the account is read; the stand-in says they are on
		idleUntil("account read", () -> s.findViewById(R.id.dashboard_settings_moment_reminders_relativeLayout).isEnabled());
		assertTrue(checked(s, R.id.dashboard_settings_moments_checkbox));
		click(s, R.id.dashboard_settings_moment_reminders_relativeLayout);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Confirming turns reminders off; the change reaches the server asynchronously, hence the
		// wait before the Store record is checked.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil("reminders off", () -> !checked(s, R.id.dashboard_settings_moments_checkbox));
		assertFalse(me.remindMoment);

		// notification sound
		click(s, R.id.dashboard_settings_notifications_linearLayout);
		// The ringtone picker is a plain Dialog, not an AlertDialog, so it is fetched through
		// ShadowDialog.
		Dialog ring = ShadowDialog.getLatestDialog();
		ring.findViewById(R.id.radio_ringtone_oink).performClick();
		ring.findViewById(R.id.button_dialog_ok).performClick();
		assertEquals("oink", app().getRingtone());

		// camera roll and flipped photos are kept on the device
		boolean camera = app().getSavePhotoToLocal();
		click(s, R.id.dashboard_settings_camera_relativeLayout);
		assertEquals(!camera, app().getSavePhotoToLocal());
		boolean flip = app().getFlipProfilePhoto();
		click(s, R.id.dashboard_settings_flip_profile_relativeLayout);
		assertEquals(!flip, app().getFlipProfilePhoto());

		// units
		click(s, R.id.dashboard_settings_units_relativeLayout);
		UnitsSettingsActivity u = start(UnitsSettingsActivity.class, nextStarted(s, UnitsSettingsActivity.class));
		assertEquals("km", text(u, R.id.distance_units));
		click(u, R.id.dashboard_settings_distance_relativeLayout);
		// The lower button of the units dialog chooses miles, which is stored as distance unit 1.
		ShadowDialog.getLatestDialog().findViewById(R.id.button_dialog_lower).performClick();
		assertEquals("miles", text(u, R.id.distance_units));
		assertEquals(1, app().getDistanceUnits());
		// A fresh UnitsSettingsActivity reads the stored value back, so the choice outlives the
		// screen that made it.
		assertEquals("miles", text(start(UnitsSettingsActivity.class), R.id.distance_units));
	}

	@Test
	public void contactAndInfoPages() {
		ann();
		DashboardSettingsActivity s = start(DashboardSettingsActivity.class);
		click(s, R.id.dashboard_settings_terms_linearLayout);
		WebViewActivity terms = start(WebViewActivity.class, nextStarted(s, WebViewActivity.class));
		// The web screen's title and the URL recorded for its WebView both match the terms row.
		assertEquals(s.getString(R.string.dashboard_pref_terms_of_service), terms.getTitle().toString());
		assertEquals(DashboardSettingsActivity.TERMS_OF_SERVICE_URL, loaded(terms));

		click(s, R.id.dashboard_settings_connect_linearLayout);
		ConnectToUsActivity connect = start(ConnectToUsActivity.class, nextStarted(s, ConnectToUsActivity.class));
		// The connect page opens an external page in the same WebViewActivity, with its own title
		// and URL.
		click(connect, R.id.connect_facebook_linearLayout);
		WebViewActivity fb = start(WebViewActivity.class, nextStarted(connect, WebViewActivity.class));
		assertEquals("Facebook", fb.getTitle().toString());
		assertEquals(ConnectToUsActivity.FACEBOOK_URL, loaded(fb));

		// The More tab lives in the group screen, so morePage() first forms a group with a second
		// account.
		MorePagesFragment more = morePage();
		more.getView().findViewById(R.id.faqs_linearLayout).performClick();
		WebViewActivity faq = start(WebViewActivity.class, nextStarted(more.getActivity(), WebViewActivity.class));
		assertEquals(MorePagesFragment.FAQS_URL, loaded(faq));

		more.getView().findViewById(R.id.feedback_linearLayout).performClick();
		SendFeedbackActivity f = start(SendFeedbackActivity.class, nextStarted(more.getActivity(), SendFeedbackActivity.class));
		type(f, R.id.send_feedback_editText, "Love it");
		click(f, R.id.send_feedback_button);
		// With no app able to take the send intent, the screen shows the failure toast and stays
		// open.
		assertEquals(f.getString(R.string.fp_email_failure_alert_message), ShadowToast.getTextOfLatestToast());
		assertFalse(f.isFinishing());
		// After a mail app is installed the same tap starts a chooser; the actual ACTION_SEND
		// intent sits inside it as EXTRA_INTENT.
		installMailApp();
		click(f, R.id.send_feedback_button);
		Intent chooser = shadowOf(f).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Love it", mail.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(f.isFinishing());
	}

	/**
	 * Returns the last URL Robolectric recorded as loaded into the web view.
	 */
	private static String loaded(WebViewActivity a) {
		return shadowOf((WebView) a.findViewById(R.id.web_view)).getLastLoadedUrl();
	}

	/** Ann and Ben are a couple; Ann opens the group and its "More" tab. */
	private MorePagesFragment morePage() {
		// The second account is created with true as its third argument, unlike ann(), and becomes
		// the inviting side.
		String ben = account("Ben", "ben@example.com", true);
		try {
			// The partner's token goes in the query string; the invitation is addressed to the
			// signed-in email and then accepted with the app's own token, which puts both accounts
			// in one group.
			String inv = http("POST", "/v2/my/invitations?auth_token=" + ben,
					new JSONObject().put("invitation[to_email]", "ann@example.com").toString());
			// The invitation id comes from the JSON reply and goes into the accept path.
			int id = new JSONObject(inv).getInt("id");
			http("PUT", "/v2/my/invitations/accept/" + id + "?auth_token=" + app().getAuthToken(), null);
		} catch (Exception e) {
			// JSONException is checked, so it is rethrown unchecked to keep the helper free of
			// throws clauses.
			throw new RuntimeException(e);
		}
		DashboardActivity d = start(DashboardActivity.class);
		LBMainActivity main = start(LBMainActivity.class, nextStarted(d, LBMainActivity.class));
		// Selects the More tab by its adapter index; its fragment view appears only after the
		// looper runs, hence the wait.
		main.getActionBar().selectTab(main.getActionBar().getTabAt(LBMainActivity.LBPagerAdapter.FRAGMENT_MORE));
		idleUntil("more page", () -> app().getPagerAdapter().getMorePagesFragment().getView() != null);
		return app().getPagerAdapter().getMorePagesFragment();
	}

	@Test
	public void recommendedApps() {
		ann();
		MorePagesFragment more = morePage();
		RecyclerView strip = (RecyclerView) more.getView().findViewById(R.id.recommend_app_recycler_view);
		// The list fills after an asynchronous request, so this waits for an adapter and at least
		// one laid-out row before counting.
		idleUntil("recommended apps", () -> strip.getAdapter() != null && strip.getChildCount() > 0);
		// The backend data holds two recommended apps.
		assertEquals(2, strip.getAdapter().getItemCount());
		View first = strip.getChildAt(0);
		assertEquals("Mini Me", ((TextView) first.findViewById(R.id.app_name_textView)).getText().toString());
		first.findViewById(R.id.recommend_app_linearLayout).performClick();

		ViewRecommendedAPPActivity v = start(ViewRecommendedAPPActivity.class,
				nextStarted(more.getActivity(), ViewRecommendedAPPActivity.class));
		assertEquals("Calvo Labs", text(v, R.id.company_name_textView));
		// The detail screen for the tapped app lists four preview images.
		assertEquals(4, ((RecyclerView) v.findViewById(R.id.preview_image_recycler_view)).getAdapter().getItemCount());
		click(v, R.id.download_button);
		// The download button starts a VIEW intent whose data is the store link for that app.
		Intent play = shadowOf(v).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("market://details?id=com.calvofen.minime", play.getDataString());
	}

	@Test
	public void passcodeMismatchIsRefusedAndTurningItOffStopsTheLock() {
		ann();
		ActivityController<DashboardSettingsActivity> c = Robolectric.buildActivity(DashboardSettingsActivity.class).setup();
		DashboardSettingsActivity s = c.get();
		click(s, R.id.dashboard_settings_passcode_relativeLayout);
		Intent set = nextStarted(s, PasscodeActivity.class);
		PasscodeActivity p = start(PasscodeActivity.class, set);
		// A second entry that differs from the first is refused: the screen stays open on the
		// wrong-passcode text and the lock stays disabled.
		keys(p, "1234");
		keys(p, "5678");
		assertFalse(p.isFinishing());
		assertEquals(p.getString(R.string.wrong_passcode), text(p, R.id.instruction_text));
		assertFalse(LBUtil.isPasscodeLockEnabled(p));
		// a slip corrected with the back key, then the first code confirmed
		keys(p, "19");
		// button_cancel removes the last digit: "19" becomes "1", and "234" then completes "1234",
		// which matches the first entry.
		click(p, R.id.button_cancel);
		keys(p, "234");
		assertTrue(p.isFinishing());
		shadowOf(s).receiveResult(set, Activity.RESULT_OK, null);
		assertTrue(checked(s, R.id.dashboard_settings_passcode_checkbox));

		// A tap on the row while the code is on turns it off directly and starts no activity,
		// which the null check after resuming also covers.
		click(s, R.id.dashboard_settings_passcode_relativeLayout);
		assertFalse(checked(s, R.id.dashboard_settings_passcode_checkbox));
		c.pause().stop();
		c.restart().resume();
		// Idles the main looper so any lock request posted on resume would already be recorded.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(s).getNextStartedActivity());
		assertFalse(LBUtil.isScreenLocked(s));
	}

	@Test
	public void lockScreenSignOutDeregistersTheDevice() {
		Store.User me = ann();
		// Registers the push id on the server so that sign-out has a device to remove.
		app().setGCMRegistrationId("gcm-1");
		http("POST", "/v2/my/devices?auth_token=" + app().getAuthToken(), "{\"device[token]\":\"gcm-1\"}");
		assertTrue(me.devices.containsKey("gcm-1"));
		ActivityController<DashboardSettingsActivity> c = settingsWithPasscode("1234");
		PasscodeActivity lock = leaveAndReturn(c);

		click(lock, R.id.sign_out_button);
		// Confirming the sign-out alert removes the device on the server asynchronously, hence the
		// wait.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil("device removed", () -> !me.devices.containsKey("gcm-1"));
		assertFalse(app().isSignedIn());
		assertFalse(LBUtil.isScreenLocked(lock));
		// The lock screen finishes with the sign-out result code and opens the splash page; the
		// settings activity below it finishes too.
		assertEquals(DashboardSettingsActivity.SIGN_OUT_RESULT_CODE, shadowOf(lock).getResultCode());
		assertNotNull(nextStarted(lock, SplashPageActivity.class));
		assertTrue(c.get().isFinishing());
	}

	@Test
	public void momentReminderRefusedTokenKeepsTheSetting() {
		Store.User me = ann();
		DashboardSettingsActivity s = start(DashboardSettingsActivity.class);
		idleUntil("account read", () -> s.findViewById(R.id.dashboard_settings_moment_reminders_relativeLayout).isEnabled());
		// Emptying the server's tokens makes the next authenticated call fail, as when the session
		// ended elsewhere.
		store().tokens.clear();
		click(s, R.id.dashboard_settings_moment_reminders_relativeLayout);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String failed = s.getString(R.string.sign_in_failed_title);
		// The wait checks the title because the confirm dialog is also an AlertDialog and would
		// otherwise match.
		idleUntil("sign-in failed alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& failed.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		// A failed call leaves the checkbox, the local setting and the server record all
		// unchanged.
		assertTrue(checked(s, R.id.dashboard_settings_moments_checkbox));
		assertTrue(app().getUserRemindMoment());
		assertTrue(me.remindMoment);
	}

	@Test
	public void ringtoneDialogShowsTheStoredSoundAndKeepsSilent() {
		ann();
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
		DashboardSettingsActivity s = start(DashboardSettingsActivity.class);
		click(s, R.id.dashboard_settings_notifications_linearLayout);
		Dialog d = ShadowDialog.getLatestDialog();
		// bubble is preselected for a new account.
		assertTrue(((RadioButton) d.findViewById(R.id.radio_ringtone_bubble)).isChecked());
		d.findViewById(R.id.radio_ringtone_silent).performClick();
		d.findViewById(R.id.button_dialog_ok).performClick();
		assertEquals("silent", app().getRingtone());

		click(s, R.id.dashboard_settings_notifications_linearLayout);
		Dialog again = ShadowDialog.getLatestDialog();
		// Reopening the dialog shows the stored choice.
		assertTrue(((RadioButton) again.findViewById(R.id.radio_ringtone_silent)).isChecked());
		again.findViewById(R.id.radio_ringtone_spark).performClick();
		// Cancel drops the pending spark selection, so the stored sound stays silent.
		again.findViewById(R.id.button_dialog_cancel).performClick();
		assertEquals("silent", app().getRingtone());
	}

	@Test
	public void emptyFeedbackIsNotSent() {
		// The feedback screen opens without any account or sign-in.
		SendFeedbackActivity f = start(SendFeedbackActivity.class);
		click(f, R.id.send_feedback_button);
		// An empty message sets an error on the text field, starts no intent and leaves the screen
		// open.
		assertNotNull(((TextView) f.findViewById(R.id.send_feedback_editText)).getError());
		assertNull(shadowOf(f).getNextStartedActivity());
		assertFalse(f.isFinishing());
	}
}
