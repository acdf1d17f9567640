package us.calvofen;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page given in the "url" extra, with the "title" extra as the screen title when one is
 * passed. Links stay inside this screen instead of opening a browser.
 */
public class WebViewActivity extends LBActivity {

	private static final String TAG = "WebViewActivity";

	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_web_view);

		String url = getIntent().getStringExtra("url");
		String title = getIntent().getStringExtra("title");
		if (title != null) {
			setTitle(title);
		}

		webView = (WebView) findViewById(R.id.web_view);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		if (url != null) {
			webView.loadUrl(url);
		}
	}

	@Override
	public boolean isBackable() {
		return true;
	}
}
