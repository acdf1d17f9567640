package us.calvofen.manager;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import us.calvofen.util.LBLog;

/**
 * Tells whether one of the app's screens is visible. LBActivity reports each screen from onStart
 * and onStop; listeners hear every change between IN_FOREGROUND and NOT_IN_FOREGROUND.
 * Only the screen that became visible last counts, so moving from one screen to the next (the new
 * one starts before the old one stops) keeps the app in the foreground.
 */
public class AppForegroundStateManager {
	private static final String TAG = "AppForegroundStateManager";

	private static AppForegroundStateManager sInstance;

	private final List<OnAppForegroundStateChangeListener> mListeners = new ArrayList<OnAppForegroundStateChangeListener>();

	private WeakReference<Activity> mForegroundActivity;

	private AppForegroundState mAppForegroundState = AppForegroundState.NOT_IN_FOREGROUND;

	public enum AppForegroundState {
		IN_FOREGROUND,
		NOT_IN_FOREGROUND
	}

	public interface OnAppForegroundStateChangeListener {
		/**
		 * Called on the main thread each time the state changes.
		 */
		public void onAppForegroundStateChange(AppForegroundState newState);
	}

	private AppForegroundStateManager() {
	}

	public static AppForegroundStateManager getInstance() {
		if (sInstance == null) {
			sInstance = new AppForegroundStateManager();
		}
		return sInstance;
	}

	public void addListener(OnAppForegroundStateChangeListener listener) {
		mListeners.add(listener);
	}

	/**
	 * Called from onStart of a screen.
	 */
	public void onActivityVisible(Activity activity) {
		mForegroundActivity = new WeakReference<Activity>(activity);
		setState(AppForegroundState.IN_FOREGROUND);
	}

	/**
	 * Called from onStop of a screen. A screen that stops only to be recreated (rotation) keeps
	 * the app in the foreground; so does a screen that is no longer the last one shown.
	 */
	public void onActivityNotVisible(Activity activity) {
		if (activity.isChangingConfigurations()) {
			return;
		}
		if (mForegroundActivity != null && mForegroundActivity.get() == activity) {
			mForegroundActivity = null;
			setState(AppForegroundState.NOT_IN_FOREGROUND);
		}
	}

	public boolean isAppInForeground() {
		return mAppForegroundState == AppForegroundState.IN_FOREGROUND;
	}

	private void setState(AppForegroundState newState) {
		if (mAppForegroundState != newState) {
			mAppForegroundState = newState;
			LBLog.v(TAG, "app foreground state = " + newState);
			for (OnAppForegroundStateChangeListener listener : mListeners) {
				listener.onAppForegroundStateChange(newState);
			}
		}
	}
}
