/*
 * Lets the user pick one of two units each for height, weight, distance and temperature. onCreate
 * reads the application's stored unit indexes and shows the matching label from each string array.
 * It then wires one shared click listener to the four rows. A row tap opens an LBCustomUnitDialog
 * of that kind; its upper choice stores index 0 and its lower choice index 1 on the application,
 * and the label updates at once. The saved value and the label use the same index, so each array
 * needs at least two entries in matching order.
 */
package us.calvofen;

import android.app.ActionBar;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import us.calvofen.custom.LBCustomUnitDialog;

public class UnitsSettingsActivity extends LBActivity {

	/**
	 * Hides the inherited mApp; all unit reads and writes in this activity go through this field,
	 * which is set in onCreate from the application context.
	 */
	private LBApplication mApp;
	private SharedPreferences mPref;
	private SharedPreferences.Editor mPrefEditor;

	private String[] heightUnitsArray;
	private String[] weightUnitsArray;
	private String[] distanceUnitsArray;
	private String[] temperatureUnitsArray;

	private RelativeLayout dashboardPrefUnitsHeight;
	private RelativeLayout dashboardPrefUnitsWeight;
	private RelativeLayout dashboardPrefUnitsDistance;
	private RelativeLayout dashboardPrefUnitsTemperature;

	private TextView heightUnitsTextView;
	private TextView weightUnitsTextView;
	private TextView distanceUnitsTextView;
	private TextView temperatureUnitsTextView;
	
	private static final String TAG = "UnitsSettingsActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_units_settings);

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setIcon(new ColorDrawable(getResources().getColor(
					android.R.color.transparent)));
			actionBar.setDisplayShowTitleEnabled(true);
		}

		mApp = (LBApplication) getApplicationContext();
		mPref = PreferenceManager.getDefaultSharedPreferences(this);
		mPrefEditor = PreferenceManager
				.getDefaultSharedPreferences(this).edit();

		// Units arrays
		heightUnitsArray = getResources().getStringArray(R.array.heightUnitsArray);
		weightUnitsArray = getResources().getStringArray(R.array.weightUnitsArray);
		distanceUnitsArray = getResources().getStringArray(R.array.distanceUnitsArray);
		temperatureUnitsArray = getResources().getStringArray(R.array.temperatureUnitsArray);

		// Setup unit UI
		dashboardPrefUnitsHeight = (RelativeLayout) findViewById(R.id.dashboard_settings_height_relativeLayout);
		dashboardPrefUnitsWeight = (RelativeLayout) findViewById(R.id.dashboard_settings_weight_relativeLayout);
		dashboardPrefUnitsDistance = (RelativeLayout) findViewById(R.id.dashboard_settings_distance_relativeLayout);
		dashboardPrefUnitsTemperature = (RelativeLayout) findViewById(R.id.dashboard_settings_temperature_relativeLayout);

		heightUnitsTextView = (TextView) findViewById(R.id.height_units);
		weightUnitsTextView = (TextView) findViewById(R.id.weight_units);
		distanceUnitsTextView = (TextView) findViewById(R.id.distance_units);
		temperatureUnitsTextView = (TextView) findViewById(R.id.temperature_units);

		// updateUI reads the arrays and text views, so it must run after they are looked up above.
		updateUI();
		setupListeners();
	}

	/**
	 * One listener serves all four rows and picks the dialog type by the clicked view's id; every
	 * tap builds a fresh dialog and callback.
	 */
	private View.OnClickListener dashboardUnitsSettingsOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {

			case R.id.dashboard_settings_height_relativeLayout:
				LBCustomUnitDialog heightDialog = new LBCustomUnitDialog(
						UnitsSettingsActivity.this, LBCustomUnitDialog.CUSTOM_DIALOG_HEIGHT);
				heightDialog
						.setDialogClickListener(new LBCustomUnitDialog.DialogClickListener() {

							@Override
							public void onUpperClick() {

								// The label and the stored value change together, so the screen
								// matches the saved setting without calling updateUI again.
								heightUnitsTextView
										.setText(heightUnitsArray[0]);
								mApp.setHeightUnits(0);
							}

							@Override
							public void onLowerClick() {

								heightUnitsTextView
										.setText(heightUnitsArray[1]);
								mApp.setHeightUnits(1);
							}
						});

				heightDialog.show();
				break;

			case R.id.dashboard_settings_weight_relativeLayout:
				LBCustomUnitDialog weightDialog = new LBCustomUnitDialog(
						UnitsSettingsActivity.this, LBCustomUnitDialog.CUSTOM_DIALOG_WEIGHT);
				weightDialog
						.setDialogClickListener(new LBCustomUnitDialog.DialogClickListener() {

							@Override
							public void onUpperClick() {

								weightUnitsTextView
										.setText(weightUnitsArray[0]);
								mApp.setWeightUnits(0);
							}

							@Override
							public void onLowerClick() {

								weightUnitsTextView
										.setText(weightUnitsArray[1]);
								mApp.setWeightUnits(1);
							}
						});

				weightDialog.show();
				break;

			case R.id.dashboard_settings_distance_relativeLayout:
				LBCustomUnitDialog distanceDialog = new LBCustomUnitDialog(
						UnitsSettingsActivity.this, LBCustomUnitDialog.CUSTOM_DIALOG_DISTANCE);
				distanceDialog
						.setDialogClickListener(new LBCustomUnitDialog.DialogClickListener() {

							@Override
							public void onUpperClick() {

								distanceUnitsTextView
										.setText(distanceUnitsArray[0]);
								mApp.setDistanceUnits(0);
							}

							@Override
							public void onLowerClick() {

								distanceUnitsTextView
										.setText(distanceUnitsArray[1]);
								mApp.setDistanceUnits(1);
							}
						});

				distanceDialog.show();
				break;

			case R.id.dashboard_settings_temperature_relativeLayout:
				LBCustomUnitDialog temperatureDialog = new LBCustomUnitDialog(
						UnitsSettingsActivity.this, LBCustomUnitDialog.CUSTOM_DIALOG_TEMPERATURE);
				temperatureDialog
						.setDialogClickListener(new LBCustomUnitDialog.DialogClickListener() {

							@Override
							public void onUpperClick() {

								temperatureUnitsTextView
										.setText(temperatureUnitsArray[0]);
								mApp.setTemperatureUnits(0);
							}

							@Override
							public void onLowerClick() {

								temperatureUnitsTextView
										.setText(temperatureUnitsArray[1]);
								mApp.setTemperatureUnits(1);
							}
						});

				temperatureDialog.show();
				break;

			// Any other id is ignored.
			default:
				break;
			}
		}
	};

	private void setupListeners() {

		dashboardPrefUnitsHeight
				.setOnClickListener(dashboardUnitsSettingsOnClickListener);
		dashboardPrefUnitsWeight
				.setOnClickListener(dashboardUnitsSettingsOnClickListener);
		dashboardPrefUnitsDistance
				.setOnClickListener(dashboardUnitsSettingsOnClickListener);
		dashboardPrefUnitsTemperature
				.setOnClickListener(dashboardUnitsSettingsOnClickListener);
	}

	/**
	 * Any stored value other than 0 shows the second label, so both 1 and an unexpected 2 display
	 * array entry 1.
	 */
	private void updateUI() {

		int heightUnit = mApp.getHeightUnits();
		if (heightUnit == 0) {

			heightUnitsTextView.setText(heightUnitsArray[0]);
		} else {

			heightUnitsTextView.setText(heightUnitsArray[1]);
		}

		int weightUnit = mApp.getWeightUnits();
		if (weightUnit == 0) {

			weightUnitsTextView.setText(weightUnitsArray[0]);
		} else {

			weightUnitsTextView.setText(weightUnitsArray[1]);
		}

		int distanceUnit = mApp.getDistanceUnits();
		if (distanceUnit == 0) {

			distanceUnitsTextView.setText(distanceUnitsArray[0]);
		} else {

			distanceUnitsTextView.setText(distanceUnitsArray[1]);
		}

		int temperatureUnit = mApp.getTemperatureUnits();
		if (temperatureUnit == 0) {

			temperatureUnitsTextView.setText(temperatureUnitsArray[0]);
		} else {

			temperatureUnitsTextView.setText(temperatureUnitsArray[1]);
		}
	}

	@Override
	public boolean isBackable() {
		return true;
	}
}
