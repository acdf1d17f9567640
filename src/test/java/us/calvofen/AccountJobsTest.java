package us.calvofen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.Spinner;

import java.time.LocalDate;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.Store;
import us.calvofen.custom.LBCustomDialog;

/** Issue 5: account jobs 1-9 of jobs.md (job 1 is in StartJobTest). */
public class AccountJobsTest extends JobTestBase {

	// ------------------------------------------------------------------ one test per job

	@Test
	public void job2_signInReachesDashboard() {
		account("Ann", "ann@example.com", false);
		signIn("ann@example.com");
		assertEquals("Ann", app().getName());
		assertSame(user("ann@example.com"), store().tokens.get(app().getAuthToken()));
	}

	@Test
	public void job3_registerByEmailFromSignIn() {
		SignInActivity in = start(SignInActivity.class);
		click(in, R.id.sign_in_sign_up_button);
		SignUpActivity s = start(SignUpActivity.class, nextStarted(in, SignUpActivity.class));
		type(s, R.id.userName, "Ann");
		type(s, R.id.userEmail, "ann@example.com");
		type(s, R.id.userEmailRetyped, "ann@example.com");
		type(s, R.id.userPassword, "secret1");
		click(s, R.id.female);
		click(s, R.id.done_button);
		AccountCreatedActivity created = start(AccountCreatedActivity.class, nextStarted(s, AccountCreatedActivity.class));
		click(created, R.id.next_button);
		nextStarted(created, DashboardActivity.class);

		Store.User ann = user("ann@example.com");
		assertEquals("Ann", ann.name);
		assertFalse(ann.isMale);
		assertEquals("secret1", ann.password);
		assertSame(ann, store().tokens.get(app().getAuthToken()));
	}

	@Test
	public void job4_joinThroughInviteLink() {
		String bob = account("Bob", "bob@example.com", true);
		String key = json(http("POST", "/v2/my/invitations?auth_token=" + bob,
				"{\"invitation[to_email]\":\"ann@example.com\"}")).optString("id");
		key = store().invitations.get(Integer.parseInt(key)).secretKey;

		ConnectActivity c = start(ConnectActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("calvofen://connect?secret_key=" + key)));
		type(c, R.id.userName, "Ann");
		type(c, R.id.userEmail, "ann@example.com");
		type(c, R.id.userPassword, "secret1");
		click(c, R.id.female);
		click(c, R.id.connect_button);
		confirm();
		nextStarted(c, SplashPageActivity.class);

		assertEquals("Bob", app().getPartnerName());
		Store.User ann = user("ann@example.com");
		assertEquals(user("bob@example.com").groupId, ann.groupId);
		assertSame(ann, store().tokens.get(app().getAuthToken()));
	}

	@Test
	public void job5_resetPasswordFromSignIn() {
		account("Ann", "ann@example.com", false);
		SignInActivity in = start(SignInActivity.class);
		click(in, R.id.sign_in_forget_password_button);
		ForgetPasswordActivity f = start(ForgetPasswordActivity.class, nextStarted(in, ForgetPasswordActivity.class));
		type(f, R.id.email, "ann@example.com");
		click(f, R.id.submit_button);
		nextStarted(f, ForgetPasswordSendMailActivity.class);
		assertNotNull(user("ann@example.com").resetRequestedAt);
	}

	@Test
	public void job6_reconnectDeactivatedAccount() {
		ReconnectActivity r = signInDeactivated(true);
		click(r, R.id.reconnect_button);
		confirm();
		idleUntil("reactivation", r::isFinishing);
		assertNull(store().groups.get(user("ann@example.com").groupId).deactivatedAt);
		assertNull(app().getDeactivatedAt());
	}

	// ------------------------------------------------------------------ rules and error paths

	@Test
	public void signInRefusesEmptyPasswordAndWrongPassword() {
		account("Ann", "ann@example.com", false);
		SignInActivity a = start(SignInActivity.class);
		type(a, R.id.sign_in_email, "ann@example.com");
		click(a, R.id.sign_in_button);
		assertNotNull(((android.widget.EditText) a.findViewById(R.id.sign_in_password)).getError());

		type(a, R.id.sign_in_password, "wrong1");
		click(a, R.id.sign_in_button);
		idleUntil("sign-in failed alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(a.getString(R.string.sign_in_failed_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertFalse(app().isSignedIn());
		assertFalse(a.isFinishing());
	}

	@Test
	public void signUpChecksEmailsAndShowsServerError() {
		account("Ann", "ann@example.com", false);
		SignUpActivity s = start(SignUpActivity.class);
		type(s, R.id.userName, "Ann");
		type(s, R.id.userEmail, "ann@example.com");
		type(s, R.id.userEmailRetyped, "anne@example.com");
		type(s, R.id.userPassword, "secret1");
		click(s, R.id.female);
		click(s, R.id.done_button);
		assertEquals(s.getString(R.string.sign_up_confirmation_invalid), ShadowToast.getTextOfLatestToast());

		type(s, R.id.userEmailRetyped, "ann@example.com");
		click(s, R.id.done_button);
		idleUntil("error toast", () -> "Email has already been taken".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(s.isFinishing());
		assertEquals(1, store().users.size());
	}

	@Test
	public void resetPasswordForUnknownEmailOffersMailToSupport() {
		ForgetPasswordActivity f = start(ForgetPasswordActivity.class);
		type(f, R.id.email, "nobody@example.com");
		click(f, R.id.submit_button);
		idleUntil("email-not-found dialog", () -> ShadowDialog.getLatestDialog() instanceof LBCustomDialog);
		ShadowDialog.getLatestDialog().findViewById(R.id.button_dialog_right).performClick();
		Intent chooser = shadowOf(f).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertFalse(f.isFinishing());
	}

	// ------------------------------------------------------------------ helpers

	/** Ann and Bob are a couple whose group Ann (or Bob) deactivated; Ann signs in and gets ReconnectActivity. */
	private ReconnectActivity signInDeactivated(boolean byAnn) {
		String ann = account("Ann", "ann@example.com", false);
		String bob = account("Bob", "bob@example.com", true);
		String id = json(http("POST", "/v2/my/invitations?auth_token=" + bob,
				"{\"invitation[to_email]\":\"ann@example.com\"}")).optString("id");
		http("PUT", "/v2/my/invitations/accept/" + id + "?auth_token=" + ann, null);
		http("PUT", "/v2/my/group/deactivate?auth_token=" + (byAnn ? ann : bob), null);

		SignInActivity a = start(SignInActivity.class);
		type(a, R.id.sign_in_email, "ann@example.com");
		type(a, R.id.sign_in_password, "secret1");
		click(a, R.id.sign_in_button);
		return start(ReconnectActivity.class, nextStarted(a, ReconnectActivity.class));
	}

	/** Presses the positive button of the alert on screen. */
	private static void confirm() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no alert shown", d);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Store.User user(String email) {
		for (Store.User u : store().users.values()) {
			if (u.email.equals(email)) {
				return u;
			}
		}
		fail("no user " + email);
		return null;
	}

	private static JSONObject json(String s) {
		try {
			return new JSONObject(s);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
