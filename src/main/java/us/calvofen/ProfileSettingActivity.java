/*
 * Shows and saves the user's profile settings (birthday, relationship status, country) and sends
 * them to the server as a PUT request. onCreate finds the views and fills each field from values
 * stored on mApp, so an existing profile opens with its current values. The birthday is picked in
 * DatePickerFragment, which writes back into the activity's userBirthdate and birthday field. The
 * save menu item copies the field values into a new LBUser, adds the device time zone, and hands
 * it to SetupProfilePUTRequest; the server's reply replaces the stored user data on mApp.
 */
package us.calvofen;

import android.app.ActionBar;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;

import us.calvofen.custom.LBProgressDialog;
import us.calvofen.model.LBUser;
import us.calvofen.network.NetworkRequestFactory;
import us.calvofen.util.LBLog;
import us.calvofen.util.LBUrl;
import us.calvofen.util.LBUtil;
import us.calvofen.util.LBValidator;

public class ProfileSettingActivity extends LBActivity {

	/**
	 * Read-only display of the chosen birthday; tapping it opens the date picker instead of the
	 * keyboard.
	 */
	private EditText birthdayEditText;
	private DatePickerFragment dateTimeFragment;
	/**
	 * Date sent on save; kept in step with birthdayEditText by setupDateTimeFragment and
	 * DatePickerFragment.onDateSet.
	 */
	public DateTime userBirthdate;
	private Spinner statusSpinner;
	private Spinner countrySpinner;
	/**
	 * Values sent to the server, indexed by statusSpinner position, so their order must match the
	 * spinner's entries.
	 */
	private ArrayList<String> relationshipStatuses;
	/**
	 * ISO codes parallel to the country spinner's entries: index i here is the code of entry i
	 * there.
	 */
	private ArrayList<String> countryCodes;

	private static final String TAG = "ProfileSettingActivity";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_profile_setting);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setIcon(new ColorDrawable(getResources().getColor(
                    android.R.color.transparent)));
            actionBar.setDisplayShowTitleEnabled(true);
        }

        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

		birthdayEditText = (EditText) findViewById(R.id.birthdayEditText);
		birthdayEditText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDatePickerDialog(v);
			}
		});
		statusSpinner = (Spinner) findViewById(R.id.statusSpinner);
		countrySpinner = (Spinner) findViewById(R.id.locationSpinner);

		// Must run after the views are found above, since each setup method writes into them.
		setupDateTimeFragment();
		setupStatusSpinner();
		setupCountrySpinner();

		this.setTitle(R.string.pref_profile);

	}

@Override
public boolean isBackable() {
	return true;
}
	@Override 
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.save_button_action, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isResult = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.action_save:
			// The save runs only when LBValidator.ValidateEmptyString accepts the birthday field;
			// otherwise the tap does nothing.
			if (LBValidator.ValidateEmptyString(birthdayEditText)) {
			LBUser user = new LBUser();

			// set day time
			user.setBirthdate(userBirthdate);

			// set country
			String countryCode = countryCodes.get(countrySpinner
					.getSelectedItemPosition());
			user.setCountry(countryCode);

			// set status
			String relationshipStatus = relationshipStatuses.get(statusSpinner
					.getSelectedItemPosition());
			user.setRelationshipStatus(relationshipStatus);

			// set time zone
			String timeZoneName = TimeZone.getDefault().getID();
			user.setTimeZone(timeZoneName);
			LBProgressDialog pd = LBProgressDialog.show(this, "",
					getResources().getString(R.string.item_saving));
			SetupProfilePUTRequest req = new SetupProfilePUTRequest(this, pd,
					user);
			req.execute(LBUtil
					.getURL(this, LBUrl.UPDATE_USER_ACCOUNT));
			}
			
			break;
		default:
			isResult =  super.onOptionsItemSelected(item);
			break;
		}
		return isResult;

	}

	public void showDatePickerDialog(View v) {
		dateTimeFragment.show(getSupportFragmentManager(), "datePicker");
	}

	/**
	 * With no stored birthdate the picker opens on today, but the text field stays empty until a
	 * date is picked.
	 */
	private void setupDateTimeFragment() {
		if (mApp.getUserBirthdate() != null) {
			userBirthdate = mApp.getUserBirthdate();
			DateTimeFormatter fmt = DateTimeFormat.forPattern("dd MMM yyyy");
			birthdayEditText.setText(fmt.print(userBirthdate));
		} else {
			userBirthdate = DateTime.now();
		}

		dateTimeFragment = new DatePickerFragment();
	}

	private void setupCountrySpinner() {
		// Builds two parallel lists: a label "CODE Name" for display and the bare code for saving,
		// e.g. "FR" gives label "FR France" and code "FR".
		String[] isoCountryCodes = Locale.getISOCountries();

		ArrayList<String> countries = new ArrayList<String>();
		countryCodes = new ArrayList<String>();
		for (String countryCode : isoCountryCodes) {
			Locale locale = new Locale("", countryCode);
			String countryName = locale.getDisplayCountry();

			// Codes whose display name is blank are skipped in both lists, keeping the lists
			// aligned.
			if (countryName.trim().length() > 0
					&& !countries.contains(countryName)) {

				countries.add(countryCode + " " + countryName);
				countryCodes.add(countryCode);
			}
		}

		String[] array = countries.toArray(new String[countries.size()]);
		ArrayAdapter<CharSequence> countryAdapter = new ArrayAdapter<CharSequence>(
				this, android.R.layout.simple_spinner_item, array);
		
		
		countryAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		countrySpinner.setAdapter(countryAdapter);

		// set default country when editing user's profile
		int spinnerPosition;

		// A stored country that is in the list is selected by its index; otherwise the device
		// locale's country is looked up by its adapter label.
		if (mApp.getUserCountry() != null) {
			if (countryCodes.contains(mApp.getUserCountry())) {
				spinnerPosition = countryCodes.indexOf(mApp.getUserCountry());
			} else {
				Locale currentLocale = getResources().getConfiguration().locale;

				String defaultCountry = currentLocale.getDisplayCountry();

				// adapter entries are "CODE Name"
				spinnerPosition = countryAdapter.getPosition(currentLocale.getCountry() + " " + defaultCountry);
			}

		} else {
			Locale currentLocale = getResources().getConfiguration().locale;

			String defaultCountry = currentLocale.getDisplayCountry();

			// adapter entries are "CODE Name"
			spinnerPosition = countryAdapter.getPosition(currentLocale.getCountry() + " " + defaultCountry);
		}

		countrySpinner.setSelection(spinnerPosition);
	}

	private void setupStatusSpinner() {
		ArrayAdapter<CharSequence> statusAdapter = ArrayAdapter
				.createFromResource(this, R.array.statusArray,
						android.R.layout.simple_spinner_item);

		// Hard-coded list read by spinner position on save, so it must have the same order and
		// length as R.array.statusArray.
		relationshipStatuses = new ArrayList<String>();

		relationshipStatuses.add("Attached");
		relationshipStatuses.add("Engaged");
		relationshipStatuses.add("Married");
		relationshipStatuses.add("Complicated");

		statusAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		statusSpinner.setAdapter(statusAdapter);

		// set default status when editing user's profile
		if (mApp.getUserRelationshipStatus() != null) {
			// A stored status not in the list leaves the spinner on its first entry.
			if (relationshipStatuses.contains(mApp
					.getUserRelationshipStatus())) {

				int spinnerPosition = relationshipStatuses.indexOf(mApp
						.getUserRelationshipStatus());

				statusSpinner.setSelection(spinnerPosition);
			}
		}
	}

	/**
	 * The support library only adds public static fragment classes, so this one reads and writes
	 * the activity's userBirthdate and birthdayEditText through getActivity().
	 */
	public static class DatePickerFragment extends DialogFragment implements
			DatePickerDialog.OnDateSetListener {
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Opens on the activity's current userBirthdate, which setupDateTimeFragment has set
			// to the stored date or today.
			DateTime userBirthdate = ((ProfileSettingActivity) getActivity()).userBirthdate;

			int year = userBirthdate.getYear();
			int month = userBirthdate.getMonthOfYear() - 1; // Joda time uses 1
															// for January not
															// 0
			int day = userBirthdate.getDayOfMonth();

			DatePickerDialog dateDlg = new DatePickerDialog(getActivity(),
					this, year, month, day);
			dateDlg.setMessage(getString(R.string.add_date_dialog_title));

			// Moves a calendar for now to the last month and last day of that month, so the latest
			// pickable date is 31 December of the current year.
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.MONTH, calendar.getActualMaximum(Calendar.MONTH));
			calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE));
			dateDlg.getDatePicker().setMaxDate(calendar.getTimeInMillis());
			
			return dateDlg;
		}

		public void onDateSet(DatePicker view, int year, int month, int day) {
			// DatePicker months start at 0 and Joda months at 1, so picker month 0 becomes January
			// (1); the time is midnight.
			DateTime dateTime = new DateTime(year, month + 1, day, 0, 0);
			ProfileSettingActivity activity = (ProfileSettingActivity) getActivity();
			activity.userBirthdate = dateTime;

			DateTimeFormatter fmt = DateTimeFormat.forPattern("dd MMM yyyy");
			activity.birthdayEditText.setText(fmt.print(dateTime));
		}
	}

	/**
	 * Represents Background task for updating the user's profile. Extends
	 * {@link NetworkRequestFactory}.
	 */
	private class SetupProfilePUTRequest extends NetworkRequestFactory {

		private LBUser user;

		/**
		 * Constructs a new SetupProfilePUTRequest object.
		 * 
		 * @param context
		 *            - The running context.
		 * @param pd
		 *            - The progress dialog.
		 * @param user
		 *            - The user object.
		 */
		public SetupProfilePUTRequest(Context context, LBProgressDialog pd,
				LBUser user) {
			super(context, pd, true);
			this.user = user;
		}

		/**
		 * Builds the PUT body as form fields; the birthdate goes as yyyy-MM-dd, e.g. 5 March 1990
		 * becomes "1990-03-05", and the auth token travels in the body.
		 */
		@Override
		public HttpUriRequest sendDataToServer(String url)
				throws JSONException, UnsupportedEncodingException {
			HttpPut put = getHttpPut(url);

			// Send user to server
			List<BasicNameValuePair> urlParameters = new ArrayList<BasicNameValuePair>();
			urlParameters.add(new BasicNameValuePair("user[time_zone]", user
					.getTimeZone()));

			urlParameters.add(new BasicNameValuePair("user[country]", user
					.getCountry()));

			urlParameters.add(new BasicNameValuePair(
					"user[relationship_status]",
					user.getRelationshipStatus()));

			DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd");
			String birthdate = fmt.print(user.getBirthdate());
			urlParameters.add(new BasicNameValuePair("user[birthdate]",
					birthdate));

			urlParameters.add(new BasicNameValuePair("auth_token", mApp
					.getAuthToken()));

			put.setEntity(new UrlEncodedFormEntity(urlParameters));
			return put;
		}

		@Override
		public void parseResponseFromServer(String result) {
			// Unknown JSON fields are ignored and Joda types are read through JodaModule, so extra
			// server fields do not stop the user being read.
			try {
				// Read the updated LBUser with Jackson, with Joda date support
				ObjectMapper mapper = new ObjectMapper();
				mapper.registerModule(new JodaModule());
				mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

				LBUser resultUser = mapper.readValue(result, LBUser.class);

				mApp.setUserData(resultUser);
				LBLog.v(TAG, "SetupProfilePUTRequest read user SUCCESS");
			} catch (Exception e) {
				// On any parse failure the stored user data is left as it was.
				LBLog.e(TAG, "setupProfile user not read", e);
			}

			// The success toast is shown whether or not the response could be parsed.
			LBUtil.alertToast(ProfileSettingActivity.this,
					getString(R.string.setting_account_updated_toast));
		}

		public void additionalExceptionHandling(int statusCode) {

		}

	}

}
