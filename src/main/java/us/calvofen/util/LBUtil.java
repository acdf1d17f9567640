package us.calvofen.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

import us.calvofen.LBApplication;
import us.calvofen.R;
import us.calvofen.manager.AppForegroundStateManager;
import us.calvofen.model.LBUploadFile;

/**
 * Static helpers shared by the screens: server and storage settings, alerts, preferences for the
 * passcode lock, date labels, unit conversions and small view and bitmap utilities.
 */
public class LBUtil {

	private static final String TAG = "LBUtil";

	/**
	 * Push delivery method sent with device registrations, the same value as
	 * LBApplication.deviceType.
	 */
	public static final String DEVICE_TYPE = "GCM";

	/**
	 * ISO-8601 in UTC with milliseconds, e.g. 2015-03-01T12:00:00.000Z. Callers convert the
	 * DateTime to UTC before printing, and the text reads back with new DateTime(String).
	 */
	public static final String UTC_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

	/**
	 * Month-year headers of the moment lists, e.g. "Mar 2015".
	 */
	public static final String MON_YEAR_FORMAT = "MMM yyyy";

	/**
	 * Date dividers of the chat, e.g. "March 01, 2015".
	 */
	public static final String MONTH_DD_YEAR_FORMAT = "MMMM dd, yyyy";

	/**
	 * Folder for camera output, saved photos and temporary upload files.
	 */
	private static final String IMAGE_FOLDER = "Calvofen";

	/**
	 * Stored relationship values in the order of the statusArray resource.
	 */
	private static final List<String> RELATIONSHIP_STATUSES = Arrays.asList("Attached", "Engaged", "Married", "Complicated");

	/**
	 * Zodiac signs by month: the sign a month starts in, the last day of that sign in the month,
	 * and the sign that follows. Names double as drawable names once lower-cased.
	 */
	private static final String[] ZODIAC_SIGNS = { "Capricorn", "Aquarius", "Pisces", "Aries", "Taurus", "Gemini",
			"Cancer", "Leo", "Virgo", "Libra", "Scorpio", "Sagittarius" };
	private static final int[] ZODIAC_SIGN_STRINGS = { R.string.zodiac_capricorn, R.string.zodiac_aquarius,
			R.string.zodiac_pisces, R.string.zodiac_aries, R.string.zodiac_taurus, R.string.zodiac_gemini,
			R.string.zodiac_cancer, R.string.zodiac_leo, R.string.zodiac_virgo, R.string.zodiac_libra,
			R.string.zodiac_scorpio, R.string.zodiac_sagittarius };
	private static final int[] ZODIAC_LAST_DAYS = { 19, 18, 20, 19, 20, 20, 22, 22, 22, 22, 21, 21 };

	// =================================================================================================
	// Server and storage settings (res/values/settings.xml)
	// =================================================================================================

	/**
	 * Base address of the backend, without a trailing slash.
	 */
	public static String getIP(Context context) {
		return context.getString(R.string.server_url);
	}

	/**
	 * Absolute URL for a path or for a path already filled by one of the LBUrl builders.
	 */
	public static String getURL(Context context, String path) {
		return getIP(context) + path;
	}

	public static String getURL(Context context, LBUrl url) {
		return getURL(context, url.getURL());
	}

	public static String getS3Bucket(Context context) {
		return context.getString(R.string.s3_bucket);
	}

	public static String getS3Endpoint(Context context) {
		return context.getString(R.string.s3_endpoint);
	}

	public static String getMqttBrokerUrl(Context context) {
		return context.getString(R.string.mqtt_broker_url);
	}

	public static String getMqttServerUsername(Context context) {
		return context.getString(R.string.mqtt_username);
	}

	public static String getMqttServerPassword(Context context) {
		return context.getString(R.string.mqtt_password);
	}

	public static String getUpdateContentUrl(Context context) {
		return context.getString(R.string.update_content_url);
	}

	public static boolean getFlurryEnabled(Context context) {
		return true;
	}

	public static String getFlurryKey(Context context) {
		return "YOUR_FLURRY_API_KEY";
	}

	/**
	 * Test code (prefilled forms, skipped requests) is off.
	 */
	public static boolean isLoginTestCodeEnable(Context context) {
		return false;
	}

	/**
	 * Test code (the always-succeeding test product) is off, so real product ids are bought.
	 */
	public static boolean isInAppBillingTestCodeEnable(Context context) {
		return false;
	}

	// =================================================================================================
	// Alerts
	// =================================================================================================

	public static void alertToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	public static void alertToastLong(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Dialog with a title, a message and an OK button that closes it.
	 */
	public static void alertbox(Context context, String title, String message) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();
	}

	/**
	 * Shown when the server answers 401.
	 */
	public static void signInFailAlertbox(Context context, String title, String message) {
		alertbox(context, title, message);
	}

	public static void alertNetworkDown(Context context) {
		alertbox(context,
				context.getString(R.string.error_no_network_connection_title),
				context.getString(R.string.error_no_network_connection_description));
	}

	// =================================================================================================
	// App state
	// =================================================================================================

	/**
	 * True while one of the app's screens is visible.
	 */
	public static boolean isUsingApp(Context context) {
		return AppForegroundStateManager.getInstance().isAppInForeground();
	}

	public static boolean isPasscodeLockEnabled(Context context) {
		return getPreferences(context).getBoolean(PreferenceName.IS_PASSCODE_ENABLED.getKey(), false);
	}

	/**
	 * Set when the app leaves the foreground with the passcode lock on; PasscodeActivity clears it
	 * when the right code is entered.
	 */
	public static boolean isScreenLocked(Context context) {
		return getPreferences(context).getBoolean(PreferenceName.IS_SCREEN_LOCKED.getKey(), false);
	}

	public static void setScreenLock(Context context, boolean locked) {
		getPreferences(context).edit().putBoolean(PreferenceName.IS_SCREEN_LOCKED.getKey(), locked).commit();
	}

	/**
	 * The group is deactivated when it carries a deactivation time.
	 */
	public static boolean isAccountDeactivated(Context context) {
		return getApplication(context).getDeactivatedAt() != null;
	}

	/**
	 * Only the user who deactivated the group can reactivate it.
	 */
	public static boolean canReactivateAccount(Context context) {
		LBApplication app = getApplication(context);
		return app.getDeactivatedBy() == app.getUserId();
	}

	/**
	 * The timeline lists the user first and the partner second.
	 */
	public static boolean hasPartner(int usersCount) {
		return usersCount > 1;
	}

	/**
	 * Current time in the server's clock, using the offset measured against GET_SERVER_DATETIME
	 * (0 until measured).
	 */
	public static DateTime getServerDateTime(Context context) {
		return new DateTime(System.currentTimeMillis() + getApplication(context).getServerDateTimeOffset());
	}

	/**
	 * Local time in milliseconds, as text (chat message oid).
	 */
	public static String getCurrentTimeStamp() {
		return String.valueOf(System.currentTimeMillis());
	}

	/**
	 * Seconds since 1970-01-01 UTC.
	 */
	public static long getTimeIntervalSince1970() {
		return System.currentTimeMillis() / 1000;
	}

	public static int getCurrentAPILevel() {
		return Build.VERSION.SDK_INT;
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			LBLog.e(TAG, "getVersionName", e);
			return "";
		}
	}

	/**
	 * The invite link carries the public key as its last path segment, e.g.
	 * calvofen://invite/&lt;public_key&gt;. A query or fragment after it is dropped.
	 */
	public static String fetchPublicKey(String uri) {
		String key = uri;
		int end = key.indexOf('?');
		if (end >= 0) {
			key = key.substring(0, end);
		}
		end = key.indexOf('#');
		if (end >= 0) {
			key = key.substring(0, end);
		}
		while (key.endsWith("/")) {
			key = key.substring(0, key.length() - 1);
		}
		return key.substring(key.lastIndexOf('/') + 1);
	}

	// =================================================================================================
	// Device
	// =================================================================================================

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	public static boolean isLocationServiceEnabled(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	public static boolean isAppInstalled(String packageName, Context context) {
		try {
			context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static void hideSoftKeyboard(Activity activity) {
		if (activity == null) {
			return;
		}
		View view = activity.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static float convertDpToPixel(float dp, Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return dp * (metrics.densityDpi / 160f);
	}

	/**
	 * Centre of the view in screen coordinates, as {x, y}.
	 */
	public static double[] getLocation(ImageView view) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		return new double[] { location[0] + view.getWidth() / 2.0, location[1] + view.getHeight() / 2.0 };
	}

	// =================================================================================================
	// Views of the calling screen
	// =================================================================================================

	public static String extractString(Context context, int viewId) {
		TextView textView = (TextView) ((Activity) context).findViewById(viewId);
		return textView.getText().toString();
	}

	public static void setString(Context context, int viewId, String text) {
		TextView textView = (TextView) ((Activity) context).findViewById(viewId);
		textView.setText(text);
	}

	// =================================================================================================
	// Dates and labels
	// =================================================================================================

	/**
	 * "Just now", "5 minutes ago", "2 hours ago", "Yesterday", "3 days ago", and the date itself
	 * from a week back. Times ahead of now count as just now.
	 */
	public static String getTimeAgoLabelByDateTime(Context context, DateTime dateTime) {
		if (dateTime == null) {
			return "";
		}
		long seconds = (System.currentTimeMillis() - dateTime.getMillis()) / 1000;
		long minutes = seconds / 60;
		long hours = minutes / 60;
		long days = hours / 24;

		if (minutes < 1) {
			return context.getString(R.string.time_ago_just_now);
		} else if (minutes == 1) {
			return context.getString(R.string.time_ago_one_minute);
		} else if (hours < 1) {
			return context.getString(R.string.time_ago_minutes, minutes);
		} else if (hours == 1) {
			return context.getString(R.string.time_ago_one_hour);
		} else if (days < 1) {
			return context.getString(R.string.time_ago_hours, hours);
		} else if (days == 1) {
			return context.getString(R.string.time_ago_yesterday);
		} else if (days < 7) {
			return context.getString(R.string.time_ago_days, days);
		}
		return DateTimeFormat.forPattern("dd MMM yyyy").print(dateTime);
	}

	/**
	 * Sign name in English ("Aries" ... "Pisces"); its lower-case form names the sign's drawable.
	 */
	public static String getZodiacSignsString(Context context, DateTime birthdate) {
		return ZODIAC_SIGNS[getZodiacSignIndex(birthdate)];
	}

	/**
	 * Sign name for display, in the app's language.
	 */
	public static String getZodiacSignsByDate(Context context, DateTime birthdate) {
		return context.getString(ZODIAC_SIGN_STRINGS[getZodiacSignIndex(birthdate)]);
	}

	private static int getZodiacSignIndex(DateTime birthdate) {
		int month = birthdate.getMonthOfYear() - 1;
		if (birthdate.getDayOfMonth() <= ZODIAC_LAST_DAYS[month]) {
			return month;
		}
		return (month + 1) % 12;
	}

	/**
	 * Position of the stored relationship value in the statusArray resource; 0 for an unknown
	 * value.
	 */
	public static int getRelationshipStatusString(String relationshipStatus) {
		int position = RELATIONSHIP_STATUSES.indexOf(relationshipStatus);
		return position < 0 ? 0 : position;
	}

	// =================================================================================================
	// Units
	// =================================================================================================

	/**
	 * Centimetres to feet, rounded to two decimals (170 gives 5.58).
	 */
	public static double convertCMtoFeet(double cm) {
		return Math.round(cm / 30.48 * 100) / 100.0;
	}

	/**
	 * Kilograms to pounds, rounded to two decimals (60 gives 132.28).
	 */
	public static double convertKGtoLB(double kg) {
		return Math.round(kg * 2.20462 * 100) / 100.0;
	}

	// =================================================================================================
	// Images
	// =================================================================================================

	public static ColorFilter getGrayScaleFilter() {
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0);
		return new ColorMatrixColorFilter(matrix);
	}

	public static Bitmap convertBitmapToGrayScale(Bitmap bitmap) {
		Bitmap grayBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(grayBitmap);
		Paint paint = new Paint();
		paint.setColorFilter(getGrayScaleFilter());
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return grayBitmap;
	}

	/**
	 * New file name for a camera picture, IMG_&lt;yyyyMMdd_HHmmss&gt;.jpg in the image folder.
	 */
	public static File generateNewImageFileName() {
		String timeStamp = DateTimeFormat.forPattern("yyyyMMdd_HHmmss").print(DateTime.now());
		return new File(getImageFolder(), "IMG_" + timeStamp + ".jpg");
	}

	/**
	 * New temporary file for an upload, &lt;prefix&gt;_&lt;uuid&gt;.jpeg, so parallel uploads do not
	 * share a file.
	 */
	public static LBUploadFile generateNewImageFileName(String prefix) {
		String uuid = UUID.randomUUID().toString();
		return new LBUploadFile(getImageFolder(), prefix + "_" + uuid + ".jpeg", uuid);
	}

	/**
	 * Saves the photo as a JPEG in the image folder and asks the media scanner to add it to the
	 * gallery.
	 */
	public static void saveBitmapToSDCard(Bitmap bitmap, Context context) {
		File file = generateNewImageFileName();
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
		} catch (IOException e) {
			LBLog.e(TAG, "saveBitmapToSDCard", e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					LBLog.e(TAG, "saveBitmapToSDCard", e);
				}
			}
		}
	}

	private static File getImageFolder() {
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), IMAGE_FOLDER);
		folder.mkdirs();
		return folder;
	}

	private static SharedPreferences getPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	private static LBApplication getApplication(Context context) {
		return (LBApplication) context.getApplicationContext();
	}
}
