/*
 * Shows the signed-in user's status (battery level, last-seen time, local time, street and city
 * from reverse geocoding, and current weather) and lets the user toggle battery and location
 * sharing. Every view is filled once in onCreate from values held on mApp. A refresh, whether from
 * a checkbox or the menu, shows a progress dialog and asks the shared UserStatusManager to update.
 * The screen is redrawn when a "broadcast_location_updated" broadcast arrives, which also
 * dismisses that dialog. The weather is fetched asynchronously and drawn by a callback, separately
 * from the other views.
 */
package us.calvofen;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import us.calvofen.custom.LBProgressDialog;
import us.calvofen.handler.GetWeatherDetailHandler;
import us.calvofen.manager.UserStatusManager;
import us.calvofen.network.LBRestClient;
import us.calvofen.util.LBLog;
import us.calvofen.util.LBUrl;
import us.calvofen.util.LBUtil;

public class UserStatusActivity extends LBActivity {
    private static final String TAG = "UserStatusActivity";

    private TextView batteryPercentageTextView;
    private ProgressBar batteryProgressBar;
    private TextView userStreetTextView;
    private TextView userCityCountryTextView;
    private TextView userUpdatedTimeTextView;
    private CheckBox userBatteryCheckBox;
    private CheckBox userLocationCheckBox;
    private RelativeLayout troubleshootingLayout;
    private Button troubleshootButton;
    private TextView localTimeLabel;
    private TextView weatherLabel;
    private ImageView weatherImageView;

    /**
     * One progress dialog shared by both checkbox listeners, the refresh menu item and the
     * broadcast receiver; it is created only when none is showing and is dismissed only by the
     * receiver.
     */
    private LBProgressDialog dialog;
    /**
     * Twelve-hour clock with an AM/PM marker, so 14:05 prints as "02:05 PM" in an English locale.
     */
    private DateTimeFormatter localTimeFormatter = DateTimeFormat.forPattern("hh:mm a");

    private BroadcastReceiver mLocationUpdatedReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_status);
        setTitle(R.string.status_title);

        // setupView must run first because every update method below writes into the views it
        // looks up.
        setupView();
        registerBroadcastReceiver();
        updateUserLastUpdatedView();
        updateBatteryView();
        updateLocalTimeView();
        updateLocationView();
        loadWeatherDetail();

        FlurryAgent.logEvent("View User Status");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the troubleshooting banner reflects the new setting once the
        // user returns from the system location settings.
        updateTroubleshootingLayout();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering a receiver that was never registered throws, so the error is only logged
        // and onDestroy still completes.
        try {
            unregisterReceiver(mLocationUpdatedReceiver);
        } catch(Exception e){
            LBLog.e(TAG, e.toString());
        }
    }

    private void setupView() {
        batteryPercentageTextView = (TextView) findViewById(R.id.batteryPercentageTextView);
        batteryProgressBar = (ProgressBar) findViewById(R.id.batteryProgressBar);
        userStreetTextView = (TextView) findViewById(R.id.userStreetTextView);
        userCityCountryTextView = (TextView) findViewById(R.id.userCityCountryTextView);
        localTimeLabel = (TextView) findViewById(R.id.localTimeLabel);
        weatherLabel = (TextView) findViewById(R.id.weatherLabel);
        weatherImageView = (ImageView) findViewById(R.id.weatherImageView);
        userUpdatedTimeTextView = (TextView) findViewById(R.id.userUpdatedTimeTextView);
        userBatteryCheckBox = (CheckBox) findViewById(R.id.userBatteryCheckBox);
        userLocationCheckBox = (CheckBox) findViewById(R.id.userLocationCheckBox);
        troubleshootingLayout = (RelativeLayout) findViewById(R.id.troubleshootingLayout);
        troubleshootButton = (Button) findViewById(R.id.troubleshootButton);

        // Initial states are set before the listeners are attached, so loading the saved
        // preferences does not fire onCheckedChanged and start a refresh.
        userBatteryCheckBox.setChecked(mApp.getUserShowBatteryLife());
        userLocationCheckBox.setChecked(mApp.getUserShareLocation());

        userBatteryCheckBox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        mApp.setUserShowBatteryLife(isChecked);
                        // A second toggle while an update is in flight reuses the dialog already
                        // showing instead of stacking another one.
                        if( dialog == null || !dialog.isShowing()){
                            dialog = LBProgressDialog.show(UserStatusActivity.this, // context
                                    "", getResources().getString(R.string.item_updating));
                        }
                        UserStatusActivity.this.onRefresh();
                    }
                });

        userLocationCheckBox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        mApp.setUserShareLocation(isChecked);
                        if( dialog == null || !dialog.isShowing()){
                            dialog = LBProgressDialog.show(UserStatusActivity.this, // context
                                    "", getResources().getString(R.string.item_updating));
                        }
                        UserStatusActivity.this.onRefresh();
                    }
                });

        troubleshootButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                showLocationServiceSettingDialog();
                FlurryAgent.logEvent("Troubleshoot User Status");
            }
        });
    }

    /**
     * Each call builds a new receiver and replaces the field, so every register must be matched by
     * the unregister in onDestroy.
     */
    private void registerBroadcastReceiver() {
        IntentFilter locationUpdatedIntentFilter =
                new IntentFilter();
        locationUpdatedIntentFilter.addAction("broadcast_location_updated");
        mLocationUpdatedReceiver =
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();
                        LBLog.v(TAG, "mLocationRequestReceiver=" + action);

                        // A broadcast without the "failed" extra counts as a success.
                        boolean failed = intent.getBooleanExtra("failed", false);
                        if(failed) {
                            LBUtil.alertToast(UserStatusActivity.this, getString(R.string.item_failed));
                        } else {
                            LBUtil.alertToast(UserStatusActivity.this, getString(R.string.item_update_success));
                        }

                        if(dialog != null){
                            dialog.dismiss();
                        }
                        // Runs whether the update failed or not, so the views are redrawn from
                        // whatever values mApp now holds.
                        onRefreshCompleted();

                    }
                };

        registerReceiver(mLocationUpdatedReceiver, locationUpdatedIntentFilter);
    }

    private void updateUserLastUpdatedView(){
        // With no update time, the label keeps its current text.
        if(mApp.getUserUpdatedAt() != null){
            String userLabelText = getString(R.string.status_last_seen) + " : " + LBUtil
                    .getTimeAgoLabelByDateTime(this, mApp.getUserUpdatedAt());
            userUpdatedTimeTextView.setText(userLabelText);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_user_status, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;

        if ( item.getItemId() == R.id.action_refresh ) {
            if( dialog == null || !dialog.isShowing()){
                dialog = LBProgressDialog.show(UserStatusActivity.this, // context
                        "", getResources().getString(R.string.item_updating));
            }
            onRefresh();

            FlurryAgent.logEvent("Refresh User Status");
        } else {
            returnValue = super.onOptionsItemSelected(item);
        }

        return returnValue;
    }

    @Override
    public boolean isBackable() {
        return true;
    }

    private void updateBatteryView() {
        float batteryLevel = this.getBatteryLevel();

        // A level of 0 also covers an unparseable value, so it shows the "unknown" text and leaves
        // the progress bar untouched.
        if(batteryLevel != 0){
            batteryProgressBar.setProgress((int) batteryLevel);
            batteryPercentageTextView.setText((int) batteryLevel + "%");
        } else {
            batteryPercentageTextView.setText(getString(R.string.battery_unknown));
        }
    }

    /**
     * The stored value is a fraction, so "0.42" becomes 42.0. Null or unparseable input is caught
     * and yields 0.
     */
    public float getBatteryLevel() {
        String userBatteryLevel = mApp.getUserBattery();
        float level = 0;
        try {
            level = Float.parseFloat(userBatteryLevel);
        } catch (Exception e){
            //parsing failed
        }

        return level * 100;
    }

    private void updateLocalTimeView() {
        if(mApp.getUserTimeZone() == null || mApp.getUserTimeZone().isEmpty()
                || mApp.getUserLatitude() == null || mApp.getUserLongitude() == null) {
            localTimeLabel.setText(R.string.timezone_unknown);
            return;
        }

        // The time is computed on the device at the moment of the call in the user's stored zone,
        // so it stays current only while refreshes keep happening.
        DateTimeZone userTimeZone = DateTimeZone.forID(mApp.getUserTimeZone());
        DateTime userLocalDateTime = new DateTime(userTimeZone);
        String userLocalTimeString = localTimeFormatter.print(userLocalDateTime.toLocalTime());
        localTimeLabel.setText(userLocalTimeString);

    }

    private void updateLocationView() {

        String cityName = null;
        String streetName = null;
        String countryName = null;

        double latitude = mApp.getUserLatitudeFloat();
        double longitude = mApp.getUserLongitudeFloat();

        // A coordinate of exactly zero on either axis is treated as no location, and the labels
        // fall through to their empty or unknown text.
        if(latitude == 0 || longitude == 0){
            // No location info
        }
        else {
            Geocoder g = new Geocoder(this, Locale.getDefault());

            List<Address> addresses = null;
            try {
                // Only the first match is requested. On an I/O or argument error the list stays
                // null and is handled as "no address".
                addresses = g.getFromLocation(latitude, longitude, 1);
            } catch (IOException ioException) {
                // Catch network or other I/O problems.
                LBLog.e(TAG, "service_not_available", ioException);
            } catch (IllegalArgumentException illegalArgumentException) {
                // Catch invalid latitude or longitude values.
                LBLog.e(TAG, "invalid_lat_long_used. Latitude = " + latitude + ", " + "Longitude = " + longitude, illegalArgumentException);
            }

            if (addresses == null || addresses.size()  == 0) {
                LBLog.e(TAG, "no address was found");
            } else {
                Address address = addresses.get(0);
                streetName = address.getAddressLine(0);
                // The admin area, such as a state or province, fills the city slot.
                cityName = address.getAdminArea();
                countryName = address.getCountryName();
            }
        }

        // Without a country the city line is cleared even if a city was found; with a country but
        // no city, only the country is shown.
        if(countryName != null){
            if(cityName != null){
                userCityCountryTextView.setText(cityName + ", " + countryName);
            } else {
                userCityCountryTextView.setText(countryName);
            }
        } else {
            userCityCountryTextView.setText("");
        }

        if(streetName != null){
            userStreetTextView.setText(streetName);
        } else {
            userStreetTextView.setText(getString(R.string.status_unknown));
        }
    }

    private void updateTroubleshootingLayout() {
        // The banner, and the button inside it that opens the settings dialog, is visible only
        // while location services are off.
        if(LBUtil.isLocationServiceEnabled(this)){
            troubleshootingLayout.setVisibility(View.GONE);
        } else {
            troubleshootingLayout.setVisibility(View.VISIBLE);
        }
    }

    private void displayWeather(String iconName, String temperature, String conditionStr) {
        // Any missing piece, including the failure callback, shows the "unknown" weather text and
        // leaves the icon unchanged.
        if(iconName == null || temperature == null || conditionStr == null){
            weatherLabel.setText(getString(R.string.weather_unknown));
            return;
        }

        try {
            // The temperature arrives in kelvin. Units 0 means Celsius and any other value
            // Fahrenheit; 293.15 gives 20.0°C, or 68.0°F.
            if(mApp.getTemperatureUnits() == 0){
                //Degree Celsius
                float temp = Float.parseFloat(temperature);
                temp = temp - 273.15F;
                conditionStr = String.format("%.1f", temp) + "\u00b0C";
            } else {
                //Degree Fahrenheit
                float temp = Float.parseFloat(temperature);
                temp = (temp - 273.15F ) * 9.0F / 5.0F + 32.0F;
                conditionStr = String.format("%.1f", temp) + "\u00b0F";
            }
        } catch(NumberFormatException e){
            e.printStackTrace();
        }

        weatherLabel.setText(conditionStr);
        // The drawable is looked up by name at runtime, so an icon code "01d" resolves to a
        // resource named ic_weather_01d.
        String weatherIconStr = "ic_weather_" + iconName;
        weatherImageView.setImageResource(getResources().getIdentifier(weatherIconStr, "drawable", getPackageName()));
    }

    private void loadWeatherDetail() {
        if(mApp.getUserLatitude() == null || mApp.getUserLongitude() == null) {
            displayWeather(null, null, null);
            return;
        }
        // The callback delivers (condition, icon, temperature), while displayWeather takes (icon,
        // temperature, condition), so the arguments are reordered here.
        GetWeatherDetailHandler handler = new GetWeatherDetailHandler(this, new GetWeatherDetailHandler.GetWeatherDetailCallback() {
            @Override
            public void onComplete(String condition, String icon, String temperature) {
                displayWeather(icon, temperature, condition);
            }

            @Override
            public void onFailed() {
                displayWeather(null, null, null);
            }
        });

        //get detail from network
        String baseUrl = LBUrl.OPEN_WEATHER_API.getURL();

        RequestParams params = new RequestParams();

        // The stored latitude and longitude are sent as they are. Only their null check above
        // gates the request, not the zero check used for geocoding.
        params.put("lat", mApp.getUserLatitude());
        params.put("lon", mApp.getUserLongitude());
        params.put("APPID", "YOUR_OPENWEATHERMAP_APP_ID");

        LBRestClient.getFromExternal(baseUrl, params, handler);
    }

    public void onRefresh() {

        // Returns at once; the result is handled by the broadcast receiver, not here.
        UserStatusManager.sharedInstance(mApp).startUserStatusUpdate();
    }

    /**
     * Redraws every view, including the troubleshooting banner, and starts a new weather request
     * each time.
     */
    public void onRefreshCompleted() {
        updateUserLastUpdatedView();
        updateBatteryView();
        updateLocalTimeView();
        updateLocationView();
        updateTroubleshootingLayout();
        loadWeatherDetail();
    }

    public void showLocationServiceSettingDialog() {
        // The local builder shadows the progress-dialog field of the same name, so that field is
        // left untouched.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(getResources().getString(R.string.location_not_enabled_message));
        dialog.setPositiveButton(getResources().getString(R.string.enable), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                UserStatusActivity.this.startActivity(myIntent);
            }
        });
        // The empty listener just lets the button close the alert.
        dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface paramDialogInterface, int paramInt) {

            }
        });
        dialog.show();
    }
}
