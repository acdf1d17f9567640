// Stand-in for the WVersionManager library (not served by any registry): a small working replacement.
// checkVersion fetches the version content URL ({"version_code":<int>,"content":"<html>"}) on a
// background thread and, when version_code is above the app's versionCode, shows the content in a
// dialog.
package com.winsontan520.wversionmanager.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WVersionManager {
	private static final String TAG = "WVersionManager";

	private final Activity mActivity;
	private String mVersionContentUrl;

	public WVersionManager(Activity activity) {
		mActivity = activity;
	}

	public void setVersionContentUrl(String url) {
		mVersionContentUrl = url;
	}

	public void checkVersion() {
		final String url = mVersionContentUrl;
		if (url == null) {
			return;
		}
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				String body = fetch(url);
				if (body == null) {
					return;
				}
				try {
					JSONObject json = new JSONObject(body);
					int versionCode = json.getInt("version_code");
					final String content = json.optString("content", "");
					if (versionCode > getCurrentVersionCode()) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								showUpdateDialog(content);
							}
						});
					}
				} catch (JSONException e) {
					Log.w(TAG, "bad version content", e);
				}
			}
		}).start();
	}

	/**
	 * The response body of a GET that answers 200, else null.
	 */
	private static String fetch(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("GET");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (IOException e) {
			Log.w(TAG, "version check failed", e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private int getCurrentVersionCode() {
		try {
			return mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	private void showUpdateDialog(String content) {
		if (mActivity.isFinishing()) {
			return;
		}
		// Only Update and Later are offered, and no choice is remembered between checks; the
		// library also offers to ignore this version and keeps ignore and remind-later choices in
		// shared preferences.
		new AlertDialog.Builder(mActivity)
				.setTitle("New Update Available")
				.setMessage(Html.fromHtml(content))
				.setPositiveButton("Update", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("market://details?id=" + mActivity.getPackageName())));
						} catch (ActivityNotFoundException e) {
							Log.w(TAG, "no app store", e);
						}
					}
				})
				.setNegativeButton("Later", null)
				.show();
	}
}
