/*
 * Shows the paired partner's status on one screen: name, avatars, battery level, local time,
 * reverse-geocoded address, distance from the user, and current weather, plus the user's own
 * sharing settings. All data is read from the shared mApp store. onStart and onRefreshCompleted
 * repaint the views from that store. onRefresh shows a spinner and asks LBMainActivity to reload
 * partner data. The weather is fetched asynchronously and painted when GetWeatherDetailHandler
 * calls back into displayWeather. The static LBMainActivity.mViewArchiveGroup flag switches the
 * whole screen into a read-only archive mode: no click listeners, no data painting, and an overlay
 * layout on top.
 */
package us.calvofen.fragment;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.flurry.android.FlurryAgent;
import com.loopj.android.http.RequestParams;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.calvofen.LBActivity;
import us.calvofen.LBMainActivity;
import us.calvofen.PartnerStatusActivity;
import us.calvofen.R;
import us.calvofen.UserStatusActivity;
import us.calvofen.handler.LBAsyncHttpResponseHandler;
import us.calvofen.network.LBRestClient;
import us.calvofen.util.LBLog;
import us.calvofen.util.LBUrl;
import us.calvofen.util.LBUtil;

/**
 * Holds no status data of its own. Every update method reads fresh values from mApp, so repainting
 * is only as current as the last load done by the main activity.
 */
public class PartnerStatusFragment extends LBFragment {
    private ImageButton refreshPartnerStatusButton;

    /**
     * The refresh progress bar swaps visibility with refreshPartnerStatusButton while a reload is
     * pending. The two image progress bars are handed to AQuery so they show while avatars
     * download.
     */
    private ProgressBar refreshPartnerStatusProgressBar, batteryProgressBar, partnerImageProgressBar, userImageProgressBar;

    /**
     * rootLayout is also the parent that showArchiveMode adds its overlay to.
     */
    private RelativeLayout rootLayout, mPreviewMapRelativeLayout;

    private TextView batteryPercentageTextView, partnerNameTextView;
    private TextView partnerStreetTextView, partnerCityCountryTextView, partnerUpdatedTimeTextView;
    private TextView partnerDistanceTextView, localTimeLabel, weatherLabel;
    private Button userStatusButton;
    private ImageView distanceIconImageView, weatherImageView, partnerStatusErrorImageView;
    private ImageView userStatusBatteryImageView, userStatusLocationImageView, userStatusErrorImageView;
    private CircleImageView userImageView, partnerImageView;

    /* Non View */
    private DateTimeFormatter localTimeFormatter = DateTimeFormat
            .forPattern("hh:mm a");

    /**
     * Gates onRefreshCompleted, onRefreshFailed and reloadPartnerDetailView so only a page the
     * user sees is repainted. It is only written when not in archive mode, so there it stays
     * false.
     */
    private boolean mIsVisibleToUser;

    /**
     * Bound to the activity here; reused for every avatar load so each call can attach its own
     * progress bar.
     */
    private AQuery aq;

    private static final String TAG = "PartnerStatusFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_partner_status, container, false);

        aq = new AQuery(getActivity());

        rootLayout = (RelativeLayout) view.findViewById(R.id.root_layout);

        batteryPercentageTextView = (TextView) view.findViewById(R.id.batteryPercentageTextView);
        batteryProgressBar = (ProgressBar) view.findViewById(R.id.batteryProgressBar);

        partnerStreetTextView = (TextView) view.findViewById(R.id.partnerStreetTextView);
        partnerCityCountryTextView = (TextView) view.findViewById(R.id.partnerCityCountryTextView);

        localTimeLabel = (TextView) view.findViewById(R.id.localTimeLabel);

        weatherLabel = (TextView) view.findViewById(R.id.weatherLabel);
        weatherImageView = (ImageView) view.findViewById(R.id.weatherImageView);

        partnerNameTextView = (TextView) view.findViewById(R.id.partnerNameTextView);
        partnerStatusErrorImageView = (ImageView) view.findViewById(R.id.partnerStatusErrorImageView);

        partnerUpdatedTimeTextView = (TextView) view.findViewById(R.id.partnerUpdatedTimeTextView);
        partnerDistanceTextView = (TextView) view.findViewById(R.id.partnerDistanceTextView);

        distanceIconImageView = (ImageView) view.findViewById(R.id.distanceIconImageView);

        userStatusButton = (Button) view.findViewById(R.id.userStatusButton);
        refreshPartnerStatusButton = (ImageButton) view.findViewById(R.id.refreshPartnerStatusButton);
        refreshPartnerStatusProgressBar = (ProgressBar) view.findViewById(R.id.refreshPartnerStatusProgressBar);

        userStatusBatteryImageView = (ImageView) view.findViewById(R.id.userStatusBatteryImageView);
        userStatusLocationImageView = (ImageView) view.findViewById(R.id.userStatusLocationImageView);
        userStatusErrorImageView = (ImageView) view.findViewById(R.id.userStatusErrorImageView);

        partnerImageView = (CircleImageView) view.findViewById(R.id.partnerImageView);
        userImageView = (CircleImageView) view.findViewById(R.id.userImageView);
        partnerImageProgressBar = (ProgressBar) view.findViewById(R.id.progressBarRightProfile);
        userImageProgressBar = (ProgressBar) view.findViewById(R.id.progressBarLeftProfile);

        mPreviewMapRelativeLayout = (RelativeLayout) view.findViewById(R.id.preview_map_relativeLayout);

        // In archive mode no listener is attached, so the refresh button, user-status button and
        // map preview do nothing when tapped.
        if (!LBMainActivity.mViewArchiveGroup) {
            refreshPartnerStatusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onRefresh();
                    FlurryAgent.logEvent("Refresh Partner Status");
                }
            });

            userStatusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showUserStatusActivity();
                }
            });

            mPreviewMapRelativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The partner map screen opens only if location services are on. Otherwise a
                    // toast explains why, and the status bar is repainted so its error icon shows
                    // the disabled state.
                    if (LBUtil.isLocationServiceEnabled(getActivity())) {
                        Intent intent = new Intent(mContext, PartnerStatusActivity.class);
                        startActivity(intent);
                    } else {
                        LBUtil.alertToast(getActivity(), mContext.getString(R.string.location_not_enabled_message));
                        updateUserStatusBarView();
                    }
                }
            });
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStart paints every section except distance; updateDistanceView runs only from
        // onRefreshCompleted.
        if (LBMainActivity.mViewArchiveGroup) {
            this.showArchiveMode();
        } else {
            updatePartnerDetailView();
            updatePartnerImageView();
            updateUserImageView();

            updatePartnerLastUpdatedView();

            updateBatteryView();

            updateLocalTimeView();

            updateLocationView();

            // Weather is fetched last because it is asynchronous; its views are filled later by
            // the handler callback.
            loadWeatherDetail();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!LBMainActivity.mViewArchiveGroup) {
            // Repainted on every resume so sharing toggles changed in UserStatusActivity show up
            // when the user comes back.
            updateUserStatusBarView();
        }

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (!LBMainActivity.mViewArchiveGroup) {
            // The pager can call this before onCreateView, which is why onRefresh null-checks its
            // views.
            mIsVisibleToUser = isVisibleToUser;

            if (isVisibleToUser) {
                // Each time the page becomes visible a full reload is started. Its result arrives
                // through onRefreshCompleted or onRefreshFailed.
                this.onRefresh();
                FlurryAgent.logEvent("View Partner Status");
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void updatePartnerDetailView() {
        String partnerLabelText = mApp.getPartnerName();
        // A null name leaves whatever text the view already shows.
        if (partnerLabelText != null) {
            partnerNameTextView.setText(partnerLabelText);
        }

    }

    private void updatePartnerImageView() {
        String imageUrl = mApp.getPartnerStatusPhotoThumnailUrl();
        // A remote thumbnail wins. Without one, a gendered placeholder avatar is chosen from the
        // partner's stored gender.
        if (imageUrl != null) {
            aq.id(partnerImageView).progress(partnerImageProgressBar).image(imageUrl);
        } else if (mApp.isPartnerMale()) {
            partnerImageView.setImageResource(R.drawable.avatar_boy);
        } else {
            partnerImageView.setImageResource(R.drawable.avatar_girl);
        }
    }

    private void updateUserImageView() {
        String imageUrl = mApp.getUserStatusPhotoThumnailUrl();
        if (imageUrl != null) {
            aq.id(userImageView).progress(userImageProgressBar).image(imageUrl);
        } else if (mApp.isUserMale()) {
            userImageView.setImageResource(R.drawable.avatar_boy);
        } else {
            userImageView.setImageResource(R.drawable.avatar_girl);
        }
    }

    private void updatePartnerLastUpdatedView() {
        String partnerLabelText = null;
        // With no update time stored, the label keeps its previous text rather than being cleared.
        if (mApp.getPartnerUpdatedAt() != null) {
            partnerLabelText = getString(R.string.status_partners_update)
                    + " : "
                    + LBUtil.getTimeAgoLabelByDateTime(getActivity(),
                    mApp.getPartnerUpdatedAt());

            partnerUpdatedTimeTextView.setText(partnerLabelText);
        }
    }

    private void updateBatteryView() {
        float batteryLevel = this.getBatteryLevel();

        // 0 stands for "no reading": a stored "0.57" gives 57.0, the bar is set to 57 and the
        // label to "57%". A missing, unparsable or zero value shows the battery_unknown string
        // instead.
        if (batteryLevel != 0) {
            batteryProgressBar.setProgress((int) batteryLevel);
            batteryPercentageTextView.setText((int) batteryLevel + "%");
        } else {
            batteryPercentageTextView.setText(this.getString(R.string.battery_unknown));
        }
    }

    /**
     * Converts the stored fraction to a percentage. A null or malformed string is swallowed by the
     * catch and yields 0.
     */
    public float getBatteryLevel() {
        String partnerBatteryLevel = mApp.getPartnerBattery();

        float level = 0;
        try {
            level = Float.parseFloat(partnerBatteryLevel);
        } catch (Exception exception) { }

        // For example, "0.8" parses to 0.8f and returns 80.0f; the caller truncates it to an int.
        return (level * 100);
    }

    private void updateLocalTimeView() {
        // Returns early when the view was never inflated.
        if (localTimeLabel == null) {
            return;
        } else if (mApp.getPartnerTimezone() != null && !mApp.getPartnerTimezone().isEmpty() &&
                mApp.getPartnerLatitude() != null && mApp.getPartnerLongitude() != null) {
            // Builds "now" in the partner's zone and prints only the time of day with the hh:mm a
            // pattern, e.g. 02:05 PM. The time zone is shown only when coordinates are also known.
            DateTimeZone partnerTimeZone = DateTimeZone.forID(mApp.getPartnerTimezone());
            DateTime partnerLocalDateTime = new DateTime(partnerTimeZone);
            String partnerLocalTimeString = localTimeFormatter.print(partnerLocalDateTime
                    .toLocalTime());

            localTimeLabel.setText(partnerLocalTimeString);
        } else {
            localTimeLabel.setText(R.string.timezone_unknown);
        }
    }

    private void updateLocationView() {
        String addressLine1 = null, adminArea = null, countryName = null;
        // Without coordinates, the error icon is shown and all three address parts stay null, so
        // the street falls back to status_unknown and the city line is blanked.
        if (mApp.getPartnerLatitude() != null && mApp.getPartnerLongitude() != null) {
            partnerStatusErrorImageView.setVisibility(View.INVISIBLE);
            Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());

        /* get geocoded location */
            List<Address> addresses = null;
            double partnerLatitude = mApp.getPartnerLatitudeFloat();
            double partnerLongitude = mApp.getPartnerLongitudeFloat();
            try {
                // Asks for at most one result. On either caught exception, addresses stays null
                // and is treated like "no address found".
                addresses = geocoder.getFromLocation(partnerLatitude, partnerLongitude, 1);
            } catch (IOException ioException) {
                // Catch network or other I/O problems
                LBLog.e(TAG, "service_not_available", ioException);
            } catch (IllegalArgumentException illegalArgumentException) {
                // Catch invalid latitude or longitude values
                LBLog.e(TAG, "invalid_lat_long_used. Latitude = " + partnerLatitude
                        + ", Longitude = " + partnerLongitude, illegalArgumentException);
            }

            // Handle case where no address was found
            if (addresses == null || addresses.size() == 0) {
                LBLog.e(TAG, "no address was found");
            } else {
                Address address = addresses.get(0);
                addressLine1 = address.getAddressLine(0);
                adminArea = address.getAdminArea();
                countryName = address.getCountryName();
            }
        } else {
            partnerStatusErrorImageView.setVisibility(View.VISIBLE);
        }

        // The city line shows "adminArea, country" when both are present, only the country when
        // the admin area is missing, and empty text when there is no country.
        if (countryName != null) {
            if (adminArea != null) {
                partnerCityCountryTextView.setText(adminArea + ", " + countryName);
            } else {
                partnerCityCountryTextView.setText(countryName);
            }
        } else {
            partnerCityCountryTextView.setText("");
        }

        if (addressLine1 != null) {
            partnerStreetTextView.setText(addressLine1);
        } else {
            partnerStreetTextView.setText(this.getString(R.string.status_unknown));
        }
    }

    /**
     * Coordinates equal to 0 are treated as unknown for both people. In that case the text shows
     * the unknown-distance string with the chosen unit and a UFO icon.
     */
    private void updateDistanceView() {
        float userLatitude = mApp.getUserLatitudeFloat();
        float userLongitude = mApp.getUserLongitudeFloat();

        float partnerLatitude = mApp.getPartnerLatitudeFloat();
        float partnerLongitude = mApp.getPartnerLongitudeFloat();

        Location userLocation = new Location("user's Location");

        if (userLatitude != 0 && userLongitude != 0) {
            userLocation.setLatitude(userLatitude);
            userLocation.setLongitude(userLongitude);

            if (partnerLatitude != 0 && partnerLongitude != 0) {
                Location partnerLocation = new Location("partner's Location");
                partnerLocation.setLatitude(partnerLatitude);
                partnerLocation.setLongitude(partnerLongitude);

                // distanceTo returns meters. For 2500 m, unit 0 prints "2.50 KM"; any other unit
                // prints 2500 × 0.00062137 ≈ "1.55" followed by the miles string.
                float distance = partnerLocation.distanceTo(userLocation);

                if (mApp.getDistanceUnits() == 0) {
                    partnerDistanceTextView.setText(String.format("%.2f", distance / 1000)
                            + " KM");
                } else {
                    partnerDistanceTextView.setText(String.format("%.2f",
                            distance * 0.00062137)
                            + " " + getString(R.string.status_distance_miles));
                }

                // Pick a travel icon by distance in meters
                if (distance < 1000) {
                    // Thresholds are in meters: under 1 km footsteps, under 10 km bicycle, under
                    // 100 km car, otherwise plane. So 2500 m picks the bicycle.
                    distanceIconImageView.setImageResource(R.drawable.status_footsteps);
                } else if (distance < 10000) {
                    distanceIconImageView.setImageResource(R.drawable.status_bicycle);
                } else if (distance < 100000) {
                    distanceIconImageView.setImageResource(R.drawable.status_car);
                } else {
                    distanceIconImageView.setImageResource(R.drawable.status_plane);
                }
            } else {
                partnerDistanceTextView.setText(this.getString(R.string.status_unknown_distance)
                        + " " + getString(mApp.getDistanceUnits() == 0
                        ? R.string.status_distance_km : R.string.status_distance_miles));

                distanceIconImageView.setImageResource(R.drawable.status_ufo);
            }
        } else {
            partnerDistanceTextView.setText(this.getString(R.string.status_unknown_distance)
                    + " " + getString(mApp.getDistanceUnits() == 0
                    ? R.string.status_distance_km : R.string.status_distance_miles));

            distanceIconImageView.setImageResource(R.drawable.status_ufo);
        }
    }

    private void displayWeather(String icon, String temp, String weather) {
        // The weather callback can arrive after the fragment is detached, when getString,
        // getResources and getActivity are no longer usable.
        if (!this.isAdded()) {
            return;
        }

        if (icon != null && temp != null && weather != null) {
            try {
                String weatherLabelText;
                if (mApp.getTemperatureUnits() == 0) {
                    // The temperature is treated as Kelvin: "293.15" gives 20.0°C with unit 0.
                    float tempInCelcius = Float.parseFloat(temp) - 273.15f;
                    weatherLabelText = String.format("%.1f", tempInCelcius) + "°C";
                } else {
                    // With any other unit it gives (20 × 9 / 5) + 32 = 68.0°F for "293.15". A
                    // non-numeric temperature falls to the catch and shows weather_unknown.
                    float tempInFehrn = (((Float.parseFloat(temp) - 273.15f) * 9) / 5) + 32F;
                    weatherLabelText = String.format("%.1f", tempInFehrn) + "°F";
                }
                weatherLabel.setText(weatherLabelText);
            } catch (NumberFormatException numberFormatException) {
                numberFormatException.printStackTrace();
                weatherLabel.setText(R.string.weather_unknown);
            }

            try {
                // The drawable is looked up by name at runtime, so an icon code such as "10d"
                // needs a drawable named ic_weather_10d. An exception here falls back to the
                // unknown icon.
                String iconName = "ic_weather_" + icon;
                weatherImageView.setImageResource(getResources().getIdentifier(iconName,
                        "drawable", getActivity().getPackageName()));
            } catch (Exception e) {
                weatherImageView.setImageResource(R.drawable.ic_weather_unknown);
            }
        } else {
            weatherLabel.setText(this.getString(R.string.weather_unknown));
            weatherImageView.setImageResource(R.drawable.ic_weather_unknown);
        }
    }

    private void loadWeatherDetail() {
        // Weather is requested only for known partner coordinates. Otherwise the unknown label and
        // icon are painted straight away.
        if (mApp.getPartnerLatitude() != null && mApp.getPartnerLongitude() != null) {
            GetWeatherDetailHandler handler = new GetWeatherDetailHandler((LBActivity)getActivity());
            String url = LBUrl.OPEN_WEATHER_API.getURL();

            RequestParams requestParams = new RequestParams();
            // Query parameters lat, lon and APPID are what the weather endpoint reads. The
            // coordinates are sent as the stored strings.
            requestParams.put("lat", mApp.getPartnerLatitude());
            requestParams.put("lon", mApp.getPartnerLongitude());
            requestParams.put("APPID", "YOUR_OPENWEATHER_APP_ID");

            LBRestClient.getFromExternal(url, requestParams, handler);
        } else {
            this.displayWeather(null, null, null);
        }
    }

    private void updateUserStatusBarView() {
        // Reflects the user's own sharing choices, independent of the partner data.
        if (mApp.getUserShowBatteryLife()) {
            userStatusBatteryImageView.setImageResource(R.drawable.status_battery_on);
        } else {
            userStatusBatteryImageView.setImageResource(R.drawable.status_battery_off);
        }
        if (mApp.getUserShareLocation()) {
            userStatusLocationImageView.setImageResource(R.drawable.status_location_on);
        } else {
            userStatusLocationImageView.setImageResource(R.drawable.status_location_off);
        }

        // The warning icon tracks the device's current location-service setting and is rechecked
        // on every call.
        if (LBUtil.isLocationServiceEnabled(getActivity())) {
            userStatusErrorImageView.setVisibility(View.INVISIBLE);
        } else {
            userStatusErrorImageView.setVisibility(View.VISIBLE);
        }
    }

    /* Public Methods */
    public void onRefresh() {
        // Views may not exist yet when called from setUserVisibleHint, so the spinner swap is
        // skipped rather than failing.
        if (refreshPartnerStatusButton != null && refreshPartnerStatusProgressBar != null) {
            refreshPartnerStatusButton.setVisibility(View.INVISIBLE);
            refreshPartnerStatusProgressBar.setVisibility(View.VISIBLE);
        }
        // The reload is owned by the main activity. This fragment only learns the outcome through
        // onRefreshCompleted or onRefreshFailed.
        LBMainActivity mainActivity = (LBMainActivity) getActivity();
        mainActivity.loadPartnerData();
    }

    public void onRefreshCompleted() {
        // isAdded is checked because getString and getActivity in the update methods need an
        // attached fragment. The visibility flag keeps hidden pages from repainting.
        if (mIsVisibleToUser && this.isAdded()) {
            refreshPartnerStatusButton.setVisibility(View.VISIBLE);
            refreshPartnerStatusProgressBar.setVisibility(View.INVISIBLE);

            updatePartnerLastUpdatedView();

            updateBatteryView();

            updateLocalTimeView();

            updateLocationView();

            // Only this path computes distance, so it appears after the first completed refresh.
            updateDistanceView();

            updatePartnerDetailView();
            updatePartnerImageView();
            updateUserImageView();

            loadWeatherDetail();

            updateUserStatusBarView();
        }
    }

    public void onRefreshFailed() {
        // Only restores the refresh button. The previously shown data is left as it was.
        if (mIsVisibleToUser) {
            refreshPartnerStatusButton.setVisibility(View.VISIBLE);
            refreshPartnerStatusProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    public void reloadPartnerDetailView() {
        // Repaints only the name and the two avatars, leaving the other sections as they were.
        if (mIsVisibleToUser) {
            updatePartnerDetailView();
            updatePartnerImageView();
            updateUserImageView();
        }
    }

    /* Private Methods */
    private void showUserStatusActivity() {
        Intent intent = new Intent(getActivity(), UserStatusActivity.class);
        startActivity(intent);
    }

    /**
     * Inflated without a parent and then added on top of rootLayout, so it covers the regular
     * status views.
     */
    private void showArchiveMode() {
        View archiveLayout = LayoutInflater.from(mContext).inflate(
                R.layout.fragment_partner_status_view_archive, null);
        // Setting even a null listener makes the overlay clickable, so taps are consumed by it
        // instead of reaching the views beneath.
        archiveLayout.setOnClickListener(null);

        rootLayout.addView(archiveLayout);
    }

    /**
     * Inner class, so its callbacks can reach displayWeather and TAG on the enclosing fragment.
     */
    private class GetWeatherDetailHandler extends LBAsyncHttpResponseHandler {

        public GetWeatherDetailHandler(LBActivity act) {
            super(act);
        }

        @Override
        public void onSuccess(int statusCode, String response) {
            // The superclass overload with TAG is called before parsing.
            super.onSuccess(statusCode, response, TAG);

            this.processResponse(response);
        }

        @Override
        public void onFailure(Throwable error, String msg) {
            super.onFailure(error, msg, TAG);

            displayWeather(null, null, null);
        }

        /**
         * A null body does nothing, leaving the weather views as they were. Parse errors fall back
         * to the unknown weather display.
         */
        private void processResponse(String response) {
            if (response != null) {
                try {
                    JSONObject resultObj = new JSONObject(response);

                    JSONArray weatherArray = resultObj.getJSONArray("weather");
                    // Only the first entry of the weather array is used, for both the condition
                    // text and the icon code.
                    JSONObject mainWeatherObj = weatherArray.getJSONObject(0);
                    String condition = mainWeatherObj.getString("main");
                    String icon = mainWeatherObj.getString("icon");
                    // The temperature is read as a string from the separate "main" object and
                    // converted to a number in displayWeather.
                    JSONObject whetherMainObj = resultObj.getJSONObject("main");
                    String temperature = whetherMainObj.getString("temp");

                    displayWeather(icon, temperature, condition);
                } catch (JSONException jsonException) {
                    LBLog.e(TAG, "onSuccess", jsonException);
                    displayWeather(null, null, null);
                }
            }
        }
    }
}
