/*
 * Checks the splash screen's two paths with no backend: without a token it shows a four-page
 * walkthrough and its sign-in button opens SignInActivity, while with a stored auth token it goes
 * straight to the dashboard and finishes.
 */
package us.calvofen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

	@Test
	public void splashShowsWalkthroughAndOpensSignIn() {
		ActivityController<SplashPageActivity> c = Robolectric.buildActivity(SplashPageActivity.class).setup();
		SplashPageActivity a = c.get();
		ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
		assertEquals(4, pager.getAdapter().getCount());
		a.findViewById(R.id.splash_sign_in_button).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void signedInUserGoesStraightToDashboard() {
		((LBApplication) RuntimeEnvironment.getApplication()).setAuthToken("token");
		SplashPageActivity a = Robolectric.buildActivity(SplashPageActivity.class).setup().get();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(a.isFinishing());
	}
}
