/*
 * Shows a screen of tappable rows that link to the app's social pages. Each tap opens the matching
 * fixed address in the in-app web view activity, with a display title.
 */
package us.calvofen;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

public class ConnectToUsActivity extends LBActivity {
	private static final String TAG = "ConnectToUsActivity";
	/**
	 * These fixed page addresses are passed as the web view's "url" extra.
	 */
	public static final String FACEBOOK_URL = "http://www.facebook.com/exampleapp";
	public static final String TWITTER_URL = "http://www.twitter.com/exampleapp";
	public static final String INSTAGRAM_URL = "https://www.instagram.com/exampleapp";
	public static final String MIGME_URL = "http://mig.me/u/exampleapp";
	public static final String TUMBLR_URL = "http://blog.exampleapp.example";
	
	private LinearLayout connectFacebookLinearLayout;
	private LinearLayout connectTwitterLinearLayout;
	private LinearLayout connectInstagramLinearLayout;
	private LinearLayout connectMigmeLinearLayout;
	private LinearLayout connectTumblrLinearLayout;
	
	@Override
	public boolean isBackable() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_connect_to_us);
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(true);
			// A transparent icon keeps the home slot on, so up navigation still works, without
			// drawing an app icon.
			actionBar.setIcon(new ColorDrawable(getResources().getColor(
					android.R.color.transparent)));
			actionBar.setDisplayShowTitleEnabled(true);
		}

		connectMigmeLinearLayout = (LinearLayout) findViewById(R.id.connect_migme_linearLayout);
		connectFacebookLinearLayout = (LinearLayout) findViewById(R.id.connect_facebook_linearLayout);
		connectTwitterLinearLayout = (LinearLayout) findViewById(R.id.connect_twitter_linearLayout);
		connectInstagramLinearLayout = (LinearLayout) findViewById(R.id.connect_instagram_linearLayout);
		connectTumblrLinearLayout = (LinearLayout) findViewById(R.id.connect_tumblr_linearLayout);
		
		connectMigmeLinearLayout.setOnClickListener(connectToUsOnClickListener);
		connectFacebookLinearLayout.setOnClickListener(connectToUsOnClickListener);
		connectTwitterLinearLayout.setOnClickListener(connectToUsOnClickListener);
		connectInstagramLinearLayout.setOnClickListener(connectToUsOnClickListener);
		connectTumblrLinearLayout.setOnClickListener(connectToUsOnClickListener);
	}

	/**
	 * One listener serves all five rows and chooses the address by the clicked view's id. Ids that
	 * do not match are ignored.
	 */
	private View.OnClickListener connectToUsOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.connect_migme_linearLayout:
				startWebViewActivity(MIGME_URL, "migme");
				break;
			case R.id.connect_facebook_linearLayout:
				startWebViewActivity(FACEBOOK_URL, "Facebook");
				break;
			case R.id.connect_twitter_linearLayout:
				startWebViewActivity(TWITTER_URL, "Twitter");
				break;
			case R.id.connect_instagram_linearLayout:
				startWebViewActivity(INSTAGRAM_URL, "Instagram");
				break;
			case R.id.connect_tumblr_linearLayout:
				startWebViewActivity(TUMBLR_URL, "Tumblr");
				break;
			}
		}
	};
	
	/**
	 * Sends the address and title as the "url" and "title" extras of an explicit intent to
	 * WebViewActivity.
	 */
	private void startWebViewActivity(String url, String title) {
		Intent i = new Intent();
		i.setClass(this, WebViewActivity.class);
		i.putExtra("url", url);
		i.putExtra("title", title);
		startActivity(i);
	}
}
