/*
 * Closing screen after a disconnect, shown with no action bar. Done returns to the splash page
 * with FLAG_ACTIVITY_CLEAR_TOP and finishes this screen. Back sends the whole task to the
 * background instead of returning to earlier screens.
 */
package us.calvofen;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class DisconnectedPartnerActivity extends LBActivity {

	private static final String TAG = "DisconnectedPartnerActivity";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.disconnected_partner);
		
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}

	}
	
	public void onClickHandler(View view) {
		switch (view.getId()) {
		case R.id.done_button:
			Intent intent = new Intent(DisconnectedPartnerActivity.this,
					SplashPageActivity.class);
			// If a splash page is already in the task, the activities above it are cleared rather
			// than a new one being stacked on top.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// true moves the task back even when this activity is not its root, so the signed-out
		// screens behind it are never shown again by Back.
		moveTaskToBack(true);
	}

}
