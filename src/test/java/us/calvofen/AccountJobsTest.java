/*
 * These tests drive the account screens end to end under Robolectric. Each test seeds accounts and
 * invitations through account() and http(), then types into fields, taps views and presses dialog
 * buttons. It follows each screen into the next one that the app starts, using the intent the app
 * fired. Results are checked on both sides: the records held by store() and the app's own session
 * state from app(). The private helpers share one pattern: act on a view, then idle the main
 * looper so posted work, fragments and dialogs settle before the next check.
 */
package us.calvofen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.time.LocalDate;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.Store;
import us.calvofen.component.LBMessageService;
import us.calvofen.database.LBDatabaseManager;
import us.calvofen.model.LBMessage;
import us.calvofen.custom.LBCustomDialog;
import us.calvofen.custom.LBProgressDialog;

/** Account screens: sign in and up, invite links, password reset, reconnect, account and profile editing, sign out. */
public class AccountJobsTest extends JobTestBase {

	// ------------------------------------------------------------------ main flows

	@Test
	public void signInReachesDashboard() {
		// The third argument is the gender flag. false gives a record whose isMale is false, as
		// the account-editing tests below rely on.
		account("Ann", "ann@example.com", false);
		signIn("ann@example.com");
		assertEquals("Ann", app().getName());
		// assertSame, not assertEquals: the token the app kept must map to this very user record.
		assertSame(user("ann@example.com"), store().tokens.get(app().getAuthToken()));
	}

	@Test
	public void registerByEmailFromSignIn() {
		SignInActivity in = start(SignInActivity.class);
		click(in, R.id.sign_in_sign_up_button);
		// The sign-up screen is built from the intent the sign-in screen fired. The flow therefore
		// follows the app's own chaining rather than opening screens directly.
		SignUpActivity s = start(SignUpActivity.class, nextStarted(in, SignUpActivity.class));
		type(s, R.id.userName, "Ann");
		type(s, R.id.userEmail, "ann@example.com");
		type(s, R.id.userEmailRetyped, "ann@example.com");
		type(s, R.id.userPassword, "secret1");
		// Choosing female is what the isMale assertion below checks.
		click(s, R.id.female);
		click(s, R.id.done_button);
		AccountCreatedActivity created = start(AccountCreatedActivity.class, nextStarted(s, AccountCreatedActivity.class));
		click(created, R.id.next_button);
		// Only the start of the dashboard is checked here; it is never created.
		nextStarted(created, DashboardActivity.class);

		Store.User ann = user("ann@example.com");
		assertEquals("Ann", ann.name);
		assertFalse(ann.isMale);
		assertEquals("secret1", ann.password);
		assertSame(ann, store().tokens.get(app().getAuthToken()));
	}

	@Test
	public void joinThroughInviteLink() {
		String bob = account("Bob", "bob@example.com", true);
		// The invitation is made over HTTP with Bob's token. Its key is read as the first value of
		// the store's invitations, which is the only invitation at this point.
		http("POST", "/v2/my/invitations?auth_token=" + bob, "{\"invitation[to_email]\":\"ann@example.com\"}");
		String key = store().invitations.values().iterator().next().secretKey;

		ConnectActivity c = start(ConnectActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("calvofen://connect?secret_key=" + key)));
		type(c, R.id.userName, "Ann");
		assertEquals(c.getString(R.string.lay_your_email_hint), ((EditText) c.findViewById(R.id.userEmail)).getHint().toString());
		type(c, R.id.userEmail, "ann@example.com");
		type(c, R.id.userPassword, "secret1");
		click(c, R.id.female);
		click(c, R.id.connect_button);
		// confirm() presses the positive button of the alert that the connect button raised. It
		// fails if no alert is showing.
		confirm();
		Intent back = nextStarted(c, SplashPageActivity.class);
		// After connecting, the app goes through the splash screen, which must in turn start the
		// dashboard.
		nextStarted(start(SplashPageActivity.class, back), DashboardActivity.class);

		assertEquals("Bob", app().getPartnerName());
		Store.User ann = user("ann@example.com");
		// Accepting through the link puts Ann into Bob's group, so both records share one groupId.
		assertEquals(user("bob@example.com").groupId, ann.groupId);
		assertSame(ann, store().tokens.get(app().getAuthToken()));
	}

	@Test
	public void resetPasswordFromSignIn() {
		account("Ann", "ann@example.com", false);
		SignInActivity in = start(SignInActivity.class);
		click(in, R.id.sign_in_forget_password_button);
		ForgetPasswordActivity f = start(ForgetPasswordActivity.class, nextStarted(in, ForgetPasswordActivity.class));
		type(f, R.id.email, "ann@example.com");
		click(f, R.id.submit_button);
		nextStarted(f, ForgetPasswordSendMailActivity.class);
		// The request is seen on the server side as resetRequestedAt being set on Ann's record.
		assertNotNull(user("ann@example.com").resetRequestedAt);
	}

	@Test
	public void reconnectDeactivatedAccount() {
		// true means Ann herself deactivated the group.
		ReconnectActivity r = signInDeactivated(true);
		click(r, R.id.reconnect_button);
		confirm();
		// The screen finishing marks the end of reactivation, and the checks after it rely on that
		// wait.
		idleUntil("reactivation", r::isFinishing);
		assertNull(store().groups.get(user("ann@example.com").groupId).deactivatedAt);
		// Both copies are cleared: the group's deactivatedAt in the store, and the one the app
		// keeps.
		assertNull(app().getDeactivatedAt());
	}

	@Test
	public void editAccountAsksToSignInAgainAfterGenderChange() {
		account("Ann", "ann@example.com", false);
		signIn("ann@example.com");
		DashboardSettingsActivity settings = start(DashboardSettingsActivity.class);
		click(settings, R.id.dashboard_settings_account_linearLayout);
		AccountActivity a = start(AccountActivity.class, nextStarted(settings, AccountActivity.class));
		type(a, R.id.my_name, "Annie");
		type(a, R.id.my_email, "annie@example.com");
		type(a, R.id.my_password, "secret2");
		click(a, R.id.radio_male);
		// Save is a menu action, so it is clicked through the activity's shadow rather than
		// through a view.
		shadowOf(a).clickMenuItem(R.id.action_save);
		idleUntil("account saved", () -> "Annie".equals(app().getName()));

		// Ann is looked up by her new email, so the lookup itself checks the email change. user()
		// fails if no record has that email.
		Store.User ann = user("annie@example.com");
		assertEquals("Annie", ann.name);
		assertEquals("secret2", ann.password);
		assertTrue(ann.isMale);
		// A gender change, unlike a name-only save, must end with the sign-in-again alert.
		assertEquals(a.getString(R.string.please_sign_in_again_for_changes),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void editProfileDetails() {
		account("Ann", "ann@example.com", false);
		signIn("ann@example.com");
		ProfileSettingActivity p = start(ProfileSettingActivity.class);
		// The month is zero-based: 2 is March, matching the 1990-03-07 expected below.
		pickDate(p, p.findViewById(R.id.birthdayEditText), 1990, 2, 7);
		Spinner country = (Spinner) p.findViewById(R.id.locationSpinner);
		// The country is chosen by its "FR " label prefix rather than by a fixed position. The
		// loop does not break, so if several entries match, the last one stays selected.
		for (int i = 0; i < country.getCount(); i++) {
			if (country.getItemAtPosition(i).toString().startsWith("FR ")) {
				country.setSelection(i);
			}
		}
		((Spinner) p.findViewById(R.id.statusSpinner)).setSelection(2);
		shadowOf(p).clickMenuItem(R.id.action_save);
		// The app's stored country changing to FR is the signal that the save answer has come
		// back.
		idleUntil("profile saved", () -> "FR".equals(app().getUserCountry()));

		Store.User ann = user("ann@example.com");
		assertEquals(LocalDate.of(1990, 3, 7), ann.birthdate);
		assertEquals("FR", ann.country);
		assertEquals("Married", ann.relationshipStatus);
		// The time zone is never set on screen; the save must send the device default.
		assertEquals(TimeZone.getDefault().getID(), ann.timeZone);
	}

	@Test
	public void signOutFromSettings() {
		String token = account("Ann", "ann@example.com", false);
		signIn("ann@example.com");
		// Registers device dev1 for Ann and gives the app the same id, so sign-out has a device
		// token to remove.
		http("POST", "/v2/my/devices?auth_token=" + token,
				"{\"device[token]\":\"dev1\",\"device[device_type]\":\"android\",\"device[api_version]\":\"1\"}");
		app().setGCMRegistrationId("dev1");
		// One stored message, which sign-out must wipe; the count check below expects 0.
		LBDatabaseManager.create(new LBMessage());

		DashboardSettingsActivity settings = start(DashboardSettingsActivity.class);
		click(settings, R.id.dashboard_signout_button);
		confirm();
		nextStarted(settings, SplashPageActivity.class);
		// The device is removed after the splash screen has started, so this waits for it.
		idleUntil("device token removed", () -> user("ann@example.com").devices.isEmpty());
		assertFalse(app().isSignedIn());
		// Signing out keeps the last login email.
		assertEquals("ann@example.com", app().getLastLoginEmail());
		assertEquals(0, LBDatabaseManager.getLBMessageCount());
		// Sign-out also stops the chat service, which is seen as the next stopped service.
		assertEquals(LBMessageService.class.getName(),
				shadowOf(app()).getNextStoppedService().getComponent().getClassName());

		SplashPageActivity splash = start(SplashPageActivity.class);
		// Once signed out, the splash screen stays on screen: it starts nothing and does not
		// finish.
		assertNull(shadowOf(splash).getNextStartedActivity());
		assertFalse(splash.isFinishing());
	}

	// ------------------------------------------------------------------ rules and error paths

	@Test
	public void signInRefusesEmptyPasswordAndWrongPassword() {
		account("Ann", "ann@example.com", false);
		SignInActivity a = start(SignInActivity.class);
		type(a, R.id.sign_in_email, "ann@example.com");
		click(a, R.id.sign_in_button);
		// An empty password is refused on the screen itself: the field gets an error before any
		// request is made.
		assertNotNull(((EditText) a.findViewById(R.id.sign_in_password)).getError());

		type(a, R.id.sign_in_password, "wrong1");
		click(a, R.id.sign_in_button);
		// A wrong password gets through to the server and comes back as the sign-in-failed alert.
		// Meanwhile the session stays empty and the screen stays open.
		idleUntil("sign-in failed alert", () -> a.getString(R.string.sign_in_failed_title)
				.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		assertFalse(app().isSignedIn());
		assertFalse(a.isFinishing());
	}

	@Test
	public void signUpChecksEmailsAndShowsServerError() {
		account("Ann", "ann@example.com", false);
		SignUpActivity s = start(SignUpActivity.class);
		type(s, R.id.userName, "Ann");
		type(s, R.id.userEmail, "ann@example.com");
		// The retyped email differs by one letter, so the first press stops at the confirmation
		// toast.
		type(s, R.id.userEmailRetyped, "anne@example.com");
		type(s, R.id.userPassword, "secret1");
		click(s, R.id.female);
		click(s, R.id.done_button);
		assertEquals(s.getString(R.string.sign_up_confirmation_invalid), ShadowToast.getTextOfLatestToast());

		type(s, R.id.userEmailRetyped, "ann@example.com");
		click(s, R.id.done_button);
		// The second press reaches the server, which refuses Ann's taken email. Its error text is
		// shown as a toast.
		idleUntil("error toast", () -> "Email has already been taken".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(s.isFinishing());
		// Only the seeded account exists, so the refused sign-up stored nothing.
		assertEquals(1, store().users.size());
	}

	@Test
	public void resetPasswordForUnknownEmailOffersMailToSupport() {
		// Set up before the screen starts, because the support path below sends a mail intent.
		installMailApp();
		ForgetPasswordActivity f = start(ForgetPasswordActivity.class);
		type(f, R.id.email, "nobody@example.com");
		click(f, R.id.submit_button);
		// An unknown email answers with the custom dialog, not an AlertDialog, so the wait checks
		// the dialog's type.
		idleUntil("email-not-found dialog", () -> ShadowDialog.getLatestDialog() instanceof LBCustomDialog);
		// The right button is the one that opens mail to support.
		ShadowDialog.getLatestDialog().findViewById(R.id.button_dialog_right).performClick();
		Intent chooser = shadowOf(f).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The mail intent travels inside the chooser as EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertFalse(f.isFinishing());
	}

	@Test
	public void tutorialSetupPageNeedsBirthdateThenSavesProfile() {
		account("Ann", "ann@example.com", false);
		signIn("ann@example.com");
		TutorialViewPagerActivity t = start(TutorialViewPagerActivity.class);
		((ViewPager) t.findViewById(R.id.tutorial_view_pager)).setCurrentItem(2);
		// The pager is set to page 2, where the profile setup sits. Idling lets it attach the
		// fragments.
		shadowOf(Looper.getMainLooper()).idle();
		View page = null;
		// Neighbouring pages may be attached too, so the one whose setupProfileView is shown is
		// picked. If none is shown, page stays null.
		for (Fragment f : t.getSupportFragmentManager().getFragments()) {
			if (f != null && f.getView() != null && f.getView().findViewById(R.id.setupProfileView).isShown()) {
				page = f.getView();
			}
		}
		page.findViewById(R.id.startButton).performClick();
		// Without a birthdate, Start marks the field and keeps the tutorial open.
		assertNotNull(((EditText) page.findViewById(R.id.birthdayEditText)).getError());
		assertFalse(t.isFinishing());

		// Month 11 is December, as the expected 1985-12-24 shows.
		pickDate(t, page.findViewById(R.id.birthdayEditText), 1985, 11, 24);
		page.findViewById(R.id.startButton).performClick();
		idleUntil("tutorial closes", t::isFinishing);
		assertEquals(LocalDate.of(1985, 12, 24), user("ann@example.com").birthdate);
	}

	@Test
	public void reconnectByTheOtherPartnerOnlyClosesAndStartNewResetsAccount() {
		// Here Bob deactivated the group. Ann's reconnect only closes the screen, and the group
		// stays deactivated.
		ReconnectActivity r = signInDeactivated(false);
		click(r, R.id.reconnect_button);
		confirm();
		assertTrue(r.isFinishing());
		int oldGroup = user("ann@example.com").groupId;
		assertNotNull(store().groups.get(oldGroup).deactivatedAt);

		// A new ReconnectActivity, started without an intent, to try the other button.
		r = start(ReconnectActivity.class);
		click(r, R.id.new_button);
		confirm();
		nextStarted(r, AccountCreatedActivity.class);
		// Starting new moves Ann to a different group and clears the app's deactivated date.
		assertNotEquals(oldGroup, user("ann@example.com").groupId);
		assertNull(app().getDeactivatedAt());
	}

	@Test
	public void accountSaveWithBlankPasswordAndSameGenderKeepsPasswordWithoutPrompt() {
		account("Ann", "ann@example.com", false);
		signIn("ann@example.com");
		AccountActivity a = start(AccountActivity.class);
		type(a, R.id.my_name, "Annie");
		// Only the name changes: the password field stays blank and the gender stays female.
		shadowOf(a).clickMenuItem(R.id.action_save);
		idleUntil("account saved", () -> a.getString(R.string.setting_account_updated_toast)
				.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Annie", user("ann@example.com").name);
		// A blank password must not overwrite the stored secret1, the password Ann signs in with
		// in the reconnect tests.
		assertEquals("secret1", user("ann@example.com").password);
		assertFalse(user("ann@example.com").isMale);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// No sign-in-again prompt: the latest alert may only be absent or a progress dialog.
		assertTrue(d == null || d instanceof LBProgressDialog);
	}

	@Test
	public void inviteLinkWhileSignedInConnectsAtOnceOrFallsBackToGroup() {
		account("Ann", "ann@example.com", false);
		String bob = account("Bob", "bob@example.com", true);
		http("POST", "/v2/my/invitations?auth_token=" + bob, "{\"invitation[to_email]\":\"ann@example.com\"}");
		String key = store().invitations.values().iterator().next().secretKey;
		signIn("ann@example.com");

		// An unknown key while signed in sends Ann to the main screen instead of a form.
		ConnectActivity wrong = start(ConnectActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("calvofen://connect?secret_key=nope")));
		nextStarted(wrong, LBMainActivity.class);

		ConnectActivity c = start(ConnectActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("calvofen://connect?secret_key=" + key)));
		// A valid key while signed in connects at once, without a form, and goes on through the
		// splash screen.
		nextStarted(c, SplashPageActivity.class);
		assertEquals(user("bob@example.com").groupId, user("ann@example.com").groupId);
		assertEquals("Bob", app().getPartnerName());
		assertTrue(app().isSignedIn());
	}

	@Test
	public void signOutFromAccountAndFromLockScreen() {
		account("Ann", "ann@example.com", false);
		signIn("ann@example.com");
		AccountActivity a = start(AccountActivity.class);
		// Sign-out from both screens must confirm, return to the splash screen and end the
		// session.
		click(a, R.id.sign_out_button);
		confirm();
		nextStarted(a, SplashPageActivity.class);
		assertFalse(app().isSignedIn());

		// Signs in again so the lock screen has a session to end.
		signIn("ann@example.com");
		// The request_code extra opens the passcode screen in its enter-passcode mode.
		Intent lock = new Intent(app(), PasscodeActivity.class).putExtra("request_code",
				PasscodeActivity.ENTER_PASSCODE_REQUEST_CODE);
		PasscodeActivity p = start(PasscodeActivity.class, lock);
		click(p, R.id.sign_out_button);
		confirm();
		nextStarted(p, SplashPageActivity.class);
		assertFalse(app().isSignedIn());
	}

	// ------------------------------------------------------------------ helpers

	/** Taps the date field, sets the date in the picker that opens (month 0-11) and presses OK. */
	private static void pickDate(FragmentActivity a, View field, int year, int month, int day) {
		// Clicking the field opens the picker as a DialogFragment tagged datePicker. Idling
		// commits that fragment before it is looked up.
		field.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) a.getSupportFragmentManager()
				.findFragmentByTag("datePicker")).getDialog();
		picker.updateDate(year, month, day);
		// Only the positive button reports the picked date back to the field, so setting the date
		// alone would change nothing.
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		// Idles so the field shows the date before the caller saves.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Ann and Bob are a couple whose group Ann (or Bob) deactivated; Ann signs in and gets ReconnectActivity. */
	private ReconnectActivity signInDeactivated(boolean byAnn) {
		String ann = account("Ann", "ann@example.com", false);
		String bob = account("Bob", "bob@example.com", true);
		// The invitation id comes from the POST's JSON answer and is needed for the accept path.
		String id = json(http("POST", "/v2/my/invitations?auth_token=" + bob,
				"{\"invitation[to_email]\":\"ann@example.com\"}")).optString("id");
		// Ann accepts with her own token, joining Bob's group before it is deactivated.
		http("PUT", "/v2/my/invitations/accept/" + id + "?auth_token=" + ann, null);
		// byAnn picks whose token deactivates the group. The two reconnect tests depend on that
		// choice.
		http("PUT", "/v2/my/group/deactivate?auth_token=" + (byAnn ? ann : bob), null);

		SignInActivity a = start(SignInActivity.class);
		type(a, R.id.sign_in_email, "ann@example.com");
		type(a, R.id.sign_in_password, "secret1");
		click(a, R.id.sign_in_button);
		// Sign-in finishing means its next screen has been started.
		idleUntil("signed in", a::isFinishing);
		Intent top = shadowOf(a).getNextStartedActivity(); // the screen started last, on top
		assertEquals(ReconnectActivity.class.getName(), top.getComponent().getClassName());
		return start(ReconnectActivity.class, top);
	}

	/** Presses the positive button of the alert on screen. */
	private static void confirm() {
		// Takes the latest alert, so it presses whatever was shown last.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no alert shown", d);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idles so the button's handler, and anything it posts, has run before the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Store.User user(String email) {
		// A linear scan by email that returns the first match in the map's order.
		for (Store.User u : store().users.values()) {
			if (u.email.equals(email)) {
				return u;
			}
		}
		// fail throws an AssertionError, so the return after it is never reached.
		fail("no user " + email);
		return null;
	}

	private static JSONObject json(String s) {
		try {
			return new JSONObject(s);
		} catch (Exception e) {
			// Wraps the checked exception so callers need no throws clause. A body that is not
			// JSON fails the test here.
			throw new RuntimeException(e);
		}
	}
}
