/*
 * Lets the user choose between two units for height, weight, distance or temperature; the measure
 * is picked by a style code given to the constructor. setupView sets the title and both option
 * labels from string resources. It checks the upper option when the application stores 0 for that
 * measure, and the lower option otherwise. A click on either option calls the matching listener
 * method and then dismisses. The dialog never writes the setting itself, so the listener is
 * responsible for storing it.
 */
package us.calvofen.custom;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import us.calvofen.LBApplication;
import us.calvofen.R;

public class LBCustomUnitDialog extends Dialog {

	/**
	 * The listener is told which option was clicked and is expected to store the chosen unit.
	 */
	public interface DialogClickListener {
		void onUpperClick();
		void onLowerClick();
	}

	private RadioButton mUpperRadioButton;
	private RadioButton mLowerRadioButton;
	private TextView mDialogTitleTextView;
	private DialogClickListener mDialogClickListener;
	private int mStyle;
	private Context mContext;
	/**
	 * Style codes 0 to 3 choose the measure, and setupView switches on them.
	 */
	public static final int CUSTOM_DIALOG_HEIGHT = 0;
	public static final int CUSTOM_DIALOG_WEIGHT = 1;
	public static final int CUSTOM_DIALOG_DISTANCE = 2;
	public static final int CUSTOM_DIALOG_TEMPERATURE = 3;
	private static final String TAG = "LBCustomUnitDialog";
	private LBApplication mApp;

	public void setDialogClickListener(final DialogClickListener dialogClickListener) {
		mDialogClickListener = dialogClickListener;
	}

	public LBCustomUnitDialog(final Context context, final int style) {
		// The theme is always CustomDialogTheme; callers cannot pass a different one.
		super(context, R.style.CustomDialogTheme);
		this.mContext = context;
		this.mStyle = style;
		
		mApp = (LBApplication) mContext.getApplicationContext();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		getWindow().setGravity(Gravity.CENTER);
		setContentView(R.layout.dialog_custom_unit);

		mDialogTitleTextView = (TextView) findViewById(R.id.textView_dialog_title);
		mUpperRadioButton = (RadioButton) findViewById(R.id.button_dialog_upper);
		mLowerRadioButton = (RadioButton) findViewById(R.id.button_dialog_lower);

		mUpperRadioButton.setOnClickListener(onClickListener);
		mLowerRadioButton.setOnClickListener(onClickListener);

		setupView();
	}

	private void setupView() {
		// A style outside 0 to 3 leaves the layout's default texts and no button checked.
		switch (mStyle) {
			case CUSTOM_DIALOG_HEIGHT:
				mDialogTitleTextView.setText(mContext.getString(R.string.dashboard_pref_units_height_title));
				mUpperRadioButton.setText(mContext.getString(R.string.dashboard_pref_units_height_upper_option));
				mLowerRadioButton.setText(mContext.getString(R.string.dashboard_pref_units_height_lower_option));
				// A stored value of 0 checks the upper option; any other value, such as 1 or -1,
				// checks the lower option.
				int height = mApp.getHeightUnits();
				if (height == 0) {
					mUpperRadioButton.setChecked(true);
				} else {
					mLowerRadioButton.setChecked(true);
				}
				break;
				
			case CUSTOM_DIALOG_WEIGHT:
				mDialogTitleTextView.setText(mContext.getString(R.string.dashboard_pref_units_weight_title));
				mUpperRadioButton.setText(mContext.getString(R.string.dashboard_pref_units_weight_upper_option));
				mLowerRadioButton.setText(mContext.getString(R.string.dashboard_pref_units_weight_lower_option));
				int weight = mApp.getWeightUnits();
				if (weight == 0) {
					mUpperRadioButton.setChecked(true);
				} else {
					mLowerRadioButton.setChecked(true);
				}
				break;
				
			case CUSTOM_DIALOG_DISTANCE:
				mDialogTitleTextView.setText(mContext.getString(R.string.dashboard_pref_units_distance_title));
				mUpperRadioButton.setText(mContext.getString(R.string.dashboard_pref_units_distance_upper_option));
				mLowerRadioButton.setText(mContext.getString(R.string.dashboard_pref_units_distance_lower_option));
				int distance = mApp.getDistanceUnits();
				if (distance == 0) {
					mUpperRadioButton.setChecked(true);
				} else {
					mLowerRadioButton.setChecked(true);
				}
				break;
				
			case CUSTOM_DIALOG_TEMPERATURE:
				mDialogTitleTextView.setText(mContext.getString(R.string.dashboard_pref_units_temperature_title));
				mUpperRadioButton.setText(mContext.getString(R.string.dashboard_pref_units_temperature_upper_option));
				mLowerRadioButton.setText(mContext.getString(R.string.dashboard_pref_units_temperature_lower_option));
				int temperature = mApp.getTemperatureUnits();
				if (temperature == 0) {
					mUpperRadioButton.setChecked(true);
				} else {
					mLowerRadioButton.setChecked(true);
				}
				break;
		}
	}

	View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
				// The dialog dismisses only when a listener is set. Without a listener, a click
				// just checks the radio button and the dialog stays open.
				case R.id.button_dialog_upper: {
					if (mDialogClickListener != null) {
						mDialogClickListener.onUpperClick();
						dismiss();
					}
					break;
				}
				
				case R.id.button_dialog_lower: {
					if (mDialogClickListener != null) {
						mDialogClickListener.onLowerClick();
						dismiss();
					}
					break;
				}
			}

		}
	};
}
