package us.calvofen;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;

import com.loopj.android.http.AsyncHttpClient;

import stubs.server.Backend;
import us.calvofen.component.LBMessageManager;
import us.calvofen.manager.AppForegroundStateManager;
import us.calvofen.network.LBRestClient;
import us.calvofen.manager.UserStatusManager;
import us.calvofen.util.AmazonUtil;
import stubs.server.StandIns;
import stubs.server.Store;

/**
 * Runs the app under Robolectric against the stand-ins in stubs/server: what a second device
 * (the partner) does goes straight to the backend stand-in over HTTP.
 */
@RunWith(JobTestBase.Runner.class)
public abstract class JobTestBase {

	/**
	 * Keeps the stand-ins out of Robolectric's sandboxes, so that test classes run in different
	 * sandboxes (graphics modes) share the one running set.
	 */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
					.doNotAcquirePackage("stubs.server").build();
		}
	}

	protected static final String BACKEND = "http://127.0.0.1:18080";

	@BeforeClass
	public static void startStandIns() {
		StandIns.startAll();
	}

	@Before
	public void resetStandIns() {
		StandIns.reset();
	}

	/**
	 * Each test is a fresh start of the app's process: Robolectric makes a new Application, so the
	 * process-wide singletons are cleared too, and the device's sticky battery state is there.
	 */
	@Before
	public void freshProcess() throws Exception {
		setStatic(UserStatusManager.class, "singletonUserStatusManager", null);
		setStatic(LBMessageManager.class, "mMqttClient", null);
		setStatic(LBMessageManager.class, "isServiceStarted", false);
		setStatic(AmazonUtil.class, "mS3Client", null);
		setStatic(AmazonUtil.class, "sessionCredentials", null);
		LBRestClient.clearCache();
		LBMainActivity.mViewArchiveGroup = false;
		AppForegroundStateManager m = AppForegroundStateManager.getInstance();
		List<?> listeners = (List<?>) field(AppForegroundStateManager.class, "mListeners").get(m);
		listeners.subList(0, listeners.size() - 1).clear();
		field(AppForegroundStateManager.class, "mForegroundActivity").set(m, null);
		field(AppForegroundStateManager.class, "mAppForegroundState")
				.set(m, AppForegroundStateManager.AppForegroundState.NOT_IN_FOREGROUND);
		app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100));
	}

	/**
	 * Lets the test's background requests answer within it: an answer that came later would run
	 * in the next test, on screens that are gone.
	 */
	@After
	public void drainBackgroundWork() {
		settle();
	}

	private static Field field(Class<?> cls, String name) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		field(cls, name).set(null, value);
	}

	protected LBApplication app() {
		return (LBApplication) RuntimeEnvironment.getApplication();
	}

	protected static Store store() {
		return Backend.store();
	}

	/** Runs the main looper until the app's background requests and their answers are done. */
	protected static void settle() {
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		ThreadPoolExecutor http;
		try {
			http = (ThreadPoolExecutor) field(AsyncHttpClient.class, "threadPool").get(LBRestClient.getInstance());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// Done once two checks in a row find nothing running and no new request between them: the
		// answers posted before the first check have then run on the main looper.
		long[] quietAt = {-1};
		idleUntil("background work", () -> {
			long sent = busy(tasks) || busy(http) ? -1 : tasks.getTaskCount() + http.getTaskCount();
			boolean settled = sent >= 0 && sent == quietAt[0];
			quietAt[0] = sent;
			return settled;
		});
	}

	private static boolean busy(ThreadPoolExecutor pool) {
		return pool.getCompletedTaskCount() < pool.getTaskCount();
	}

	/** Runs the main looper until cond holds, while the app's background requests answer. */
	protected static void idleUntil(String what, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out waiting for " + what);
	}

	protected static <T extends Activity> T start(Class<T> cls) {
		return Robolectric.buildActivity(cls).setup().get();
	}

	protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Waits until the activity starts the screen cls, and returns the intent it used. */
	protected static Intent nextStarted(Activity a, Class<?> cls) {
		final Intent[] found = new Intent[1];
		idleUntil("start of " + cls.getSimpleName(), () -> {
			Intent i;
			while ((i = shadowOf(a).getNextStartedActivity()) != null) {
				if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
					found[0] = i;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	protected static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	protected static void click(Activity a, int id) {
		View v = a.findViewById(id);
		v.performClick();
	}

	/** A mail app on this device, which takes message/rfc822 sends. */
	protected static void installMailApp() {
		ResolveInfo mail = new ResolveInfo();
		mail.activityInfo = new ActivityInfo();
		mail.activityInfo.applicationInfo = new ApplicationInfo();
		mail.activityInfo.packageName = mail.activityInfo.applicationInfo.packageName = "org.example.mail";
		mail.activityInfo.name = "org.example.mail.Compose";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("message/rfc822"), mail);
	}

	/** The partner's device: a raw request to the backend stand-in; returns the body. */
	protected static String http(String method, String path, String json) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(BACKEND + path).openConnection();
			c.setRequestMethod(method);
			if (json != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-type", "application/json");
				try (OutputStream o = c.getOutputStream()) {
					o.write(json.getBytes(StandardCharsets.UTF_8));
				}
			}
			InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			if (in != null) {
				in.transferTo(b);
			}
			return b.toString(StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Makes an account as the partner's device would, and returns its auth token. */
	protected static String account(String name, String email, boolean male) {
		try {
			JSONObject u = new JSONObject().put("name", name).put("email", email).put("is_male", male)
					.put("password", "secret1").put("language", "en_US");
			return new JSONObject(http("POST", "/v2/my/user", u.toString())).getString("authentication_token");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Signs in through SignInActivity, as a user would, and waits for the dashboard. */
	protected void signIn(String email) {
		SignInActivity a = start(SignInActivity.class);
		type(a, R.id.sign_in_email, email);
		type(a, R.id.sign_in_password, "secret1");
		click(a, R.id.sign_in_button);
		nextStarted(a, DashboardActivity.class);
	}
}
