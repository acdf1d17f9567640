package us.calvofen;

import static org.junit.Assert.*;

import org.junit.Test;

public class AccountJobsTest extends JobTestBase {

	@Test
	public void signUpThenSignInReachesDashboard() {
		SignUpActivity s = start(SignUpActivity.class);
		type(s, R.id.userName, "Ann");
		type(s, R.id.userEmail, "ann@example.com");
		type(s, R.id.userEmailRetyped, "ann@example.com");
		type(s, R.id.userPassword, "secret1");
		click(s, R.id.female);
		click(s, R.id.done_button);
		nextStarted(s, AccountCreatedActivity.class);
		assertTrue(app().isSignedIn());
		assertFalse(store().users.values().iterator().next().isMale);

		app().clearAllCache();
		assertFalse(app().isSignedIn());
		signIn("ann@example.com");
		assertEquals("Ann", app().getName());
	}
}
