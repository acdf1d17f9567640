package us.calvofen;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;

import us.calvofen.interfaces.IBackableActivity;
import us.calvofen.manager.AppForegroundStateManager;
import us.calvofen.util.LBLog;
import us.calvofen.util.LBUtil;

/**
 * Base of the app's screens. It applies the gender theme, shows the up arrow on backable screens,
 * reports visibility to AppForegroundStateManager, asks for the passcode when the screen lock is
 * set, and calls applicationDidBecomeActive when the app comes back after a while away.
 */
public class LBActivity extends FragmentActivity implements IBackableActivity {

	private static final String TAG = "LBActivity";

	/**
	 * Same value as the ENTER_PASSCODE_REQUEST_CODE constants of the settings screens.
	 */
	private static final int ENTER_PASSCODE_REQUEST_CODE = 3;

	protected LBApplication mApp;

	protected ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mApp = (LBApplication) getApplicationContext();

		// The theme has to be set before super.onCreate builds the window.
		if (shouldSetGenderTheme()) {
			setTheme(mApp.isUserMale() ? R.style.CalvofenTheme_Male : R.style.CalvofenTheme_Female);
		}

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Done after the subclass has set its content, so window features it requested still
		// apply.
		if (isBackable()) {
			ActionBar actionBar = getActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		AppForegroundStateManager.getInstance().onActivityVisible(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// wasInBackground is set by the transition timer when no screen resumed within its
		// limit after the last pause.
		if (mApp.wasInBackground) {
			applicationDidBecomeActive();
		}
		mApp.stopActivityTransitionTimer();

		if (LBUtil.isScreenLocked(this)) {
			LBLog.v(TAG, "screen locked, asking for passcode");
			Intent intent = new Intent(this, PasscodeActivity.class);
			intent.putExtra("request_code", PasscodeActivity.ENTER_PASSCODE_REQUEST_CODE);
			startActivityForResult(intent, ENTER_PASSCODE_REQUEST_CODE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mApp.startActivityTransitionTimer();
	}

	@Override
	protected void onStop() {
		super.onStop();
		AppForegroundStateManager.getInstance().onActivityNotVisible(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isBackable()) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Backable screens show the up arrow in the action bar, and tapping it acts as Back.
	 */
	@Override
	public boolean isBackable() {
		return false;
	}

	/**
	 * Target of android:onClick="onClickHandler" in the layouts. Subclasses switch on the view id.
	 */
	public void onClickHandler(View view) {
	}

	/**
	 * Screens that keep their own look (splash, dialog-like pickers) return false.
	 */
	public boolean shouldSetGenderTheme() {
		return true;
	}

	/**
	 * Called from onResume when the app returns from the background.
	 */
	public void applicationDidBecomeActive() {
		mApp.setStateForApplicationDidBecomeActive();
	}
}
