/*
 * Lets the user pick a notification sound from radio buttons, plays a preview of each non-silent
 * choice through one MediaPlayer, and saves the pick to the application object only when OK is
 * pressed. setupRadioButton checks the button that matches the stored ringtone. Each radio click
 * overwrites mRingtone with a lowercased string resource and plays the raw resource of that name.
 * OK writes mRingtone back through setRingtone, while Cancel only dismisses. The player is created
 * in onCreate and released in onStop.
 */
package us.calvofen.custom;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.io.IOException;

import us.calvofen.LBApplication;
import us.calvofen.R;

public class LBCustomRingtoneDialog extends Dialog {

	private LBApplication mApp;
	private Context mContext;

	/**
	 * Holds the current choice as a lowercased resource string. It starts as the stored value,
	 * changes on every radio click, and is persisted only by OK.
	 */
	private String mRingtone;

	private Button mDialogOkButton;
	private Button mDialogCancelButton;

	private RadioGroup mRadioGroup;
	private RadioButton mSilentRadioButton;
	private RadioButton mBubbleRadioButton;
	private RadioButton mOinkRadioButton;
	private RadioButton mPingRadioButton;
	private RadioButton mRingRadioButton;
	private RadioButton mSparkRadioButton;
	private RadioButton mSparkleRadioButton;
	private MediaPlayer mMediaPlayer;
	private static final String TAG = "LBCustomRingtoneDialog";
	private Uri mSoundUri;

	public LBCustomRingtoneDialog(final Context context, final int theme) {
		super(context, theme);
		this.mContext = context;
		// The application context is cast so the stored ringtone can be read and written through
		// LBApplication.
		mApp = (LBApplication) mContext.getApplicationContext();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		getWindow().setGravity(Gravity.CENTER);
		setContentView(R.layout.dialog_custom_ringtone);

		// A single player is reused for every preview; playSong resets it before each use.
		mMediaPlayer = new MediaPlayer();

		mDialogOkButton = (Button) findViewById(R.id.button_dialog_ok);
		mDialogCancelButton = (Button) findViewById(R.id.button_dialog_cancel);

		mDialogOkButton.setOnClickListener(onClickListener);
		mDialogCancelButton.setOnClickListener(onClickListener);

		mRadioGroup = (RadioGroup) findViewById(R.id.radio_group);
		mSilentRadioButton = (RadioButton) findViewById(R.id.radio_ringtone_silent);
		mBubbleRadioButton = (RadioButton) findViewById(R.id.radio_ringtone_bubble);
		mOinkRadioButton = (RadioButton) findViewById(R.id.radio_ringtone_oink);
		mPingRadioButton = (RadioButton) findViewById(R.id.radio_ringtone_ping);
		mRingRadioButton = (RadioButton) findViewById(R.id.radio_ringtone_ring);
		mSparkRadioButton = (RadioButton) findViewById(R.id.radio_ringtone_spark);
		mSparkleRadioButton = (RadioButton) findViewById(R.id.radio_ringtone_sparkle);

		mSilentRadioButton.setOnClickListener(onClickListener);
		mBubbleRadioButton.setOnClickListener(onClickListener);
		mOinkRadioButton.setOnClickListener(onClickListener);
		mPingRadioButton.setOnClickListener(onClickListener);
		mRingRadioButton.setOnClickListener(onClickListener);
		mSparkRadioButton.setOnClickListener(onClickListener);
		mSparkleRadioButton.setOnClickListener(onClickListener);

		// Runs after the buttons are looked up because it checks one of them.
		setupRadioButton();
	}

	private void setupRadioButton() {
		mRingtone = mApp.getRingtone();
		// The comparisons ignore case, so the lowercasing does not change which button matches. If
		// the stored value matches none of the seven strings, no button is checked.
		if (mRingtone.equalsIgnoreCase(mContext.getResources().getString(R.string.ringtone_silent).toLowerCase())) {
			mSilentRadioButton.setChecked(true);
		} else if (mRingtone.equalsIgnoreCase(mContext.getResources().getString(R.string.ringtone_bubble).toLowerCase())) {
			mBubbleRadioButton.setChecked(true);
		} else if (mRingtone.equalsIgnoreCase(mContext.getResources().getString(R.string.ringtone_oink).toLowerCase())) {
			mOinkRadioButton.setChecked(true);
		} else if (mRingtone.equalsIgnoreCase(mContext.getResources().getString(R.string.ringtone_ping).toLowerCase())) {
			mPingRadioButton.setChecked(true);
		} else if (mRingtone.equalsIgnoreCase(mContext.getResources().getString(R.string.ringtone_ring).toLowerCase())) {
			mRingRadioButton.setChecked(true);
		} else if (mRingtone.equalsIgnoreCase(mContext.getResources().getString(R.string.ringtone_spark).toLowerCase())) {
			mSparkRadioButton.setChecked(true);
		} else if (mRingtone.equalsIgnoreCase(mContext.getResources().getString(R.string.ringtone_sparkle).toLowerCase())) {
			mSparkleRadioButton.setChecked(true);
		}
	}

	/**
	 * reset() puts the player back into its idle state, so a new data source can be set even while
	 * an earlier preview is still playing. The raw resource whose name equals the ringtone string
	 * is looked up, and its id is turned into an android.resource URI. For example, the bubble
	 * button resolves the raw entry named by the lowercased bubble string; getIdentifier returns 0
	 * when no such entry exists.
	 */
	private void playSong(final String ringtone) throws IllegalArgumentException, IllegalStateException, IOException {
		mMediaPlayer.reset();
		int resId = mContext.getResources().getIdentifier(ringtone, "raw", mContext.getPackageName());
		mSoundUri = Uri.parse("android.resource://" + mContext.getPackageName() + "/" + resId);

		mMediaPlayer.setDataSource(mContext, mSoundUri);
		// Uses the notification stream, so the preview follows the notification volume.
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
		mMediaPlayer.setLooping(false);
		// prepare() is synchronous, so start() can be called immediately after it.
		mMediaPlayer.prepare();
		mMediaPlayer.start();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stops playback and frees the player's native resources when the dialog stops.
		mMediaPlayer.stop();
		mMediaPlayer.release();
	}

	/**
	 * Catches IllegalStateException and IOException and only prints their stack traces; an
	 * IllegalArgumentException from playSong still propagates.
	 */
	private void play(final String ringtone) {
		try {
			playSong(ringtone);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * One listener serves every radio button and both action buttons, and it dispatches on the
	 * view id.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.radio_ringtone_silent:
				// Silent updates the choice without playing a preview.
				mRingtone = mContext.getResources().getString(R.string.ringtone_silent).toLowerCase();
				break;

			case R.id.radio_ringtone_bubble:
				mRingtone = mContext.getResources().getString(R.string.ringtone_bubble).toLowerCase();
				play(mRingtone);
				break;

			case R.id.radio_ringtone_oink:
				mRingtone = mContext.getResources().getString(R.string.ringtone_oink).toLowerCase();
				play(mRingtone);
				break;

			case R.id.radio_ringtone_ping:
				mRingtone = mContext.getResources().getString(R.string.ringtone_ping).toLowerCase();
				play(mRingtone);
				break;

			case R.id.radio_ringtone_ring:
				mRingtone = mContext.getResources().getString(R.string.ringtone_ring).toLowerCase();
				play(mRingtone);
				break;

			case R.id.radio_ringtone_spark:
				mRingtone = mContext.getResources().getString(R.string.ringtone_spark).toLowerCase();
				play(mRingtone);
				break;

			case R.id.radio_ringtone_sparkle:
				mRingtone = mContext.getResources().getString(R.string.ringtone_sparkle).toLowerCase();
				play(mRingtone);
				break;

			case R.id.button_dialog_ok:
				// Only this path persists the choice; the dialog dismisses after saving.
				mApp.setRingtone(mRingtone);
				dismiss();
				break;

			case R.id.button_dialog_cancel:
				// Cancel leaves the stored ringtone unchanged, however many previews were played.
				dismiss();
				break;
			}
		}
	};
}
