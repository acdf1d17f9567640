/*
 * Shows a four-page swipeable walkthrough with a circle page indicator and a sign-in button. A
 * signed-in user, or one returning with a successful sign-up result, is sent straight to
 * DashboardActivity. onStart checks the application's signed-in flag on every start. startHomePage
 * finishes this activity, so back from the dashboard does not return here.
 */
package us.calvofen;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

import us.calvofen.adapter.SplashAdapter;

public class SplashPageActivity extends LBActivity {

	/**
	 * Only SIGN_UP_REQUEST_CODE is acted on in onActivityResult; the other codes are just declared
	 * here.
	 */
	public static final int SIGN_UP_REQUEST_CODE = 1;
	public static final int SIGN_IN_REQUEST_CODE = 2;
	public static final int ENTER_PASSCODE_REQUEST_CODE = 3;

	private ViewPager pager;
	private SplashAdapter adapter;

	private static final String TAG = "SplashPageActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setBackgroundDrawableResource(R.drawable.splash_page);

		setContentView(R.layout.intro_page);

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}

		// The order of this list is the page order, and the indicator starts on the first page.
		List<Integer> layouts = new ArrayList<Integer>();
		layouts.add(R.layout.walkthrough1);
		layouts.add(R.layout.walkthrough2);
		layouts.add(R.layout.walkthrough3);
		layouts.add(R.layout.walkthrough4);

		pager = (ViewPager) findViewById(R.id.pager);
		adapter = new SplashAdapter(this, layouts);
		pager.setAdapter(adapter);

		CirclePageIndicator pageIndicator = (CirclePageIndicator) findViewById(R.id.page_indicator);
		pageIndicator.setViewPager(pager);
		pageIndicator.setPageColor(getResources().getColor(
				R.color.LoginTransparentWhite));
		pageIndicator.setStrokeColor(getResources().getColor(
				R.color.Transparent));
		pageIndicator.setFillColor(getResources().getColor(R.color.White));

		pageIndicator.setCurrentItem(0);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Checked on each start, not only on creation, so coming back here after signing in moves
		// on to the dashboard.
		if (mApp.isSignedIn()) {
			startHomePage();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case SIGN_UP_REQUEST_CODE:
			if (resultCode == RESULT_OK) {
				startHomePage();
			}
			break;

		default:
			break;
		}

	}

	@Override
	public boolean shouldSetGenderTheme() {
		return false;
	}

	@Override
	public void onClickHandler(View view) {

		switch (view.getId()) {
		case R.id.splash_sign_in_button:
			startSignInPage();
			break;
		}

	}

	private void startSignInPage() {
		Intent intent = new Intent(SplashPageActivity.this, SignInActivity.class);
		startActivity(intent);

		// The slide animations replace the default transition into the sign-in screen.
		overridePendingTransition(R.anim.slide_to_right, R.anim.slide_to_left);
	}

	private void startHomePage() {
		Intent intent = new Intent(SplashPageActivity.this, DashboardActivity.class);
		// Together with finish, the dashboard appears without a transition and this screen leaves
		// the back stack.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
		
		finish();
	}
}
