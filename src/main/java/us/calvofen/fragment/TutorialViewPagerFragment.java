/*
 * Each page of a tutorial pager is one instance of this fragment, and the type passed to
 * newInstance decides which layout branch is shown. The two tutorial types fill a title, a message
 * and two images. The setup-profile type shows a form with a birthday field, status and country
 * spinners, and a start button. The userBirthdate field is restored from saved state or seeded to
 * now, and the nested DatePickerFragment reads and writes it through its target fragment. The
 * start button builds an LBUser from that field and the spinner positions, then sends it in the
 * inner PUT request, whose parse callback stores the returned user and finishes the activity.
 */
package us.calvofen.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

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

import us.calvofen.R;
import us.calvofen.custom.LBProgressDialog;
import us.calvofen.model.LBUser;
import us.calvofen.network.NetworkRequestFactory;
import us.calvofen.util.LBLog;
import us.calvofen.util.LBUrl;
import us.calvofen.util.LBUtil;
import us.calvofen.util.LBValidator;

public class TutorialViewPagerFragment extends LBFragment implements AdapterView.OnItemSelectedListener{
	
	// LOCAL VARIABLES
	
	private static final String TAG = "TutorialViewPagerFragment";

	/**
	 * Type keys for newInstance; any other value shows the tutorial layout with no text or phone
	 * image set.
	 */
	public static final String TUTORIAL_1 = "tutorial1";
	public static final String TUTORIAL_2 = "tutorial2";
	public static final String TUTORIAL_SETUP_PROFILE = "setupProfile";
	
	// Views in setup profile
	private RelativeLayout setupProfileView;
	private Button startButton;
	private Spinner statusSpinner;
	private Spinner countrySpinner;
	private EditText birthdayEditText;
	/**
	 * Created only on the setup-profile page by setupDateTimeFragment, so showDatePickerDialog
	 * relies on that branch having run.
	 */
	private DatePickerFragment dateTimeFragment;
	
	// Views in tutorial
	private RelativeLayout tutorialView;
	private ImageView tutorialImageView;
	private ImageView backgroundImageView;
	private TextView tutorialTitle;
	private TextView tutorialMessage;
	
	// The fragment argument representing the fragment type of the
	// tutorial that this fragment represents.
	private static final String ARG_FRAGMENT_TYPE = "param1";
	/**
	 * The birthdate is saved as epoch millis and rebuilt in onCreate in the default time zone.
	 */
	private static final String STATE_USER_BIRTHDATE = "userBirthdate";

	/**
	 * Parallel to the country spinner's entries: the label at adapter index i belongs to the code
	 * at index i.
	 */
	private ArrayList<String> countryCodes;
	/**
	 * Spinner positions index into this list, so the order of R.array.statusArray decides which of
	 * these four values is sent.
	 */
	private ArrayList<String> relationshipStatuses;
	/**
	 * Public so DatePickerFragment can read and replace it through its target fragment; null until
	 * restored or until setupDateTimeFragment runs.
	 */
	public DateTime userBirthdate;

	private String mFragmentType;

	/**
	 * Use this factory method to create a new instance of this fragment using
	 * the provided parameters.
	 * 
	 * @param fragmentType
	 *            the tutorial page type.
	 * @return A new instance of fragment TutorialViewPagerFragment.
	 */
	public static TutorialViewPagerFragment newInstance(String fragmentType) {
		TutorialViewPagerFragment fragment = new TutorialViewPagerFragment();
		// Keeping the type in the arguments bundle lets it survive the system recreating the
		// fragment, which calls the empty constructor.
		Bundle args = new Bundle();
		args.putString(ARG_FRAGMENT_TYPE, fragmentType);
		fragment.setArguments(args);
		return fragment;
	}

	public TutorialViewPagerFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mFragmentType = getArguments().getString(ARG_FRAGMENT_TYPE);
		}
		// Restoring here, before onCreateView, stops setupDateTimeFragment from overwriting a
		// picked date with today.
		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_USER_BIRTHDATE)) {
			userBirthdate = new DateTime(savedInstanceState.getLong(STATE_USER_BIRTHDATE));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (userBirthdate != null) {
			outState.putLong(STATE_USER_BIRTHDATE, userBirthdate.getMillis());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_tutorial_view_pager, container, false);

		setupProfileView = (RelativeLayout) view.findViewById(R.id.setupProfileView);
		tutorialView = (RelativeLayout) view.findViewById(R.id.tutorialView);
		backgroundImageView = (ImageView) view.findViewById(R.id.backgroundImageView);
		// Requires mFragmentType to be set through newInstance; a fragment created without that argument
		// would fail here.
		if (mFragmentType.equals(TUTORIAL_SETUP_PROFILE)) {
			backgroundImageView.setImageResource(R.drawable.tutorial3);
			tutorialView.setVisibility(View.GONE);
			setupProfileView.setVisibility(View.VISIBLE);
			birthdayEditText = (EditText) view.findViewById(R.id.birthdayEditText);
			birthdayEditText.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showDatePickerDialog(v);
				}
			});
			startButton = (Button) view.findViewById(R.id.startButton);
			startButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The profile is sent only when the validator accepts the birthday text, which
					// is filled only by the date picker.
					if (LBValidator.ValidateEmptyString(birthdayEditText)){
						LBUser user = new LBUser();
						user.setBirthdate(userBirthdate);
						// Both spinner positions go through their parallel lists, so the server
						// gets codes and fixed status values, not the shown labels.
						String countryCode = countryCodes.get(countrySpinner.getSelectedItemPosition());
						user.setCountry(countryCode);
						String relationshipStatus = relationshipStatuses.get(statusSpinner.getSelectedItemPosition());
						user.setRelationshipStatus(relationshipStatus);
						// Device zone ID, such as "America/New_York".
						String timeZoneName = TimeZone.getDefault().getID();
						user.setTimeZone(timeZoneName);
						
						// The progress dialog is handed to the request along with the user, and
						// the URL comes from the UPDATE_USER_ACCOUNT key.
						LBProgressDialog dialog = LBProgressDialog.show(getActivity(), "", getResources().getString(R.string.item_saving));
						SetupProfilePUTRequest req = new SetupProfilePUTRequest(getActivity(), dialog, user);
						req.execute(LBUtil.getURL(getActivity(), LBUrl.UPDATE_USER_ACCOUNT));
					}
				}
			});
			statusSpinner = (Spinner) view.findViewById(R.id.statusSpinner);
			countrySpinner = (Spinner) view.findViewById(R.id.locationSpinner);
			// The spinners must already be found above, because both setup methods attach adapters
			// to them.
			setupDateTimeFragment();
			setupStatusSpinner();
			setupCountrySpinner();
		} else {
			tutorialView.setVisibility(View.VISIBLE);
			setupProfileView.setVisibility(View.GONE);
			tutorialTitle = (TextView) view.findViewById(R.id.tutorialTitle);
			tutorialMessage = (TextView) view.findViewById(R.id.tutorialMessage);
			tutorialImageView = (ImageView) view.findViewById(R.id.tutorialImageView);

			if (mFragmentType.equals(TUTORIAL_1)) {
				tutorialTitle.setText(R.string.tutorial1_title);
				tutorialMessage.setText(R.string.tutorial1_message);
				// set phone and background image view
				tutorialImageView.setImageResource(R.drawable.tutorial_phone_1);
				backgroundImageView.setImageResource(R.drawable.tutorial1);
			} else if (mFragmentType.equals(TUTORIAL_2)) {
				tutorialTitle.setText(R.string.tutorial2_title);
				tutorialMessage.setText(R.string.tutorial2_message);
				// set phone and background image view
				tutorialImageView.setImageResource(R.drawable.tutorial_phone_2);
				backgroundImageView.setImageResource(R.drawable.tutorial2);
			}
		}

		return view;
	}

	public void showDatePickerDialog(View v) {
		// The target fragment is how the dialog reaches this page's userBirthdate and
		// birthdayEditText; request code 0 is not read anywhere in this class.
		dateTimeFragment.setTargetFragment(this, 0);
		dateTimeFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
	}

	/**
	 * for spinner item to be selected
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
	}

	/**
	 * for spinner item to be selected
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	private void setupDateTimeFragment() {
		dateTimeFragment = new DatePickerFragment();
		// Only when nothing was restored does the picker fall back to opening on today.
		if (userBirthdate == null) {
			userBirthdate = DateTime.now();
		}
	}

	// Date picker fragment. The support library only adds public static fragment classes, so it
	// reaches this page through its target fragment.
	public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

		public DatePickerFragment() {

		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			DateTime userBirthdate = ((TutorialViewPagerFragment) getTargetFragment()).userBirthdate;
			int year = userBirthdate.getYear();
			// Joda months run 1 to 12 and DatePickerDialog months run 0 to 11, so March is 3 here
			// and 2 in the dialog.
			int month = userBirthdate.getMonthOfYear() - 1;
			int day = userBirthdate.getDayOfMonth();
			// create a new DatePickerDialog
			DatePickerDialog dateDlg = new DatePickerDialog(getActivity(), this, year, month, day);
			dateDlg.setMessage(getString(R.string.add_date_dialog_title));
			// Set the max date to the last day of the current year
			Calendar maxDateCalendar = Calendar.getInstance();
			// MONTH's actual maximum is 11 (December), and the day maximum is then taken for
			// December, giving the 31st of the current year.
			maxDateCalendar.set(Calendar.MONTH, maxDateCalendar.getActualMaximum(Calendar.MONTH));
			maxDateCalendar.set(Calendar.DAY_OF_MONTH, maxDateCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
			dateDlg.getDatePicker().setMaxDate(maxDateCalendar.getTimeInMillis());

			return dateDlg;
		}

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// Adds the month offset back and uses midnight in the default zone: picker values
			// (1990, 4, 15) become 15 May 1990 00:00.
			DateTime dateTime = new org.joda.time.DateTime(year, (month + 1), day, 0, 0);
			TutorialViewPagerFragment page = (TutorialViewPagerFragment) getTargetFragment();
			page.userBirthdate = dateTime;

			// Format the date before entering the date from picker to
			// edit text view
			DateTimeFormatter fmt = DateTimeFormat.forPattern("dd MMM yyyy");
			page.birthdayEditText.setText(fmt.print(dateTime));

		}
	}

	private void setupCountrySpinner() {
		String[] isoCountryCodes = Locale.getISOCountries();
		ArrayList<String> countries = new ArrayList<String>();
		countryCodes = new ArrayList<String>();

		// Countries with a blank display name are skipped, and each kept entry adds to both lists
		// together so their indexes stay aligned.
		for (String countryCode : isoCountryCodes) {
			Locale locale = new Locale("", countryCode);
			String countryName = locale.getDisplayCountry();
			if ((countryName.trim().length() > 0) && (!countries.contains(countryName))) {
				// Labels take the form "US United States", code first.
				countries.add(countryCode + " " + countryName);
				countryCodes.add(countryCode);
			}
		}

		String[] countryNames = countries.toArray(new String[countries.size()]);

		// Create an adapter that expose the List to the Spinner
		ArrayAdapter<CharSequence> countryAdapter = new ArrayAdapter<CharSequence>(getActivity(),
				android.R.layout.simple_spinner_item, countryNames);

		countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		countrySpinner.setAdapter(countryAdapter);

		// set default item selection to be countries of locale from settings
		// here is the work around to set a spinner selection
		final Configuration configuration = this.getResources().getConfiguration();
		final Locale currentLocale = configuration.locale;
		// Builds the label the same way as the loop above, so the adapter lookup can match the
		// entry for the configured locale's country.
		String defaultCountry = currentLocale.getCountry() + " " + currentLocale.getDisplayCountry();
		int spinnerPosition = countryAdapter.getPosition(defaultCountry);

		countrySpinner.setSelection(spinnerPosition);
	}

	private void setupStatusSpinner() {
		// Labels come from the resource, while the values sent are the hard-coded strings added
		// below.
		ArrayAdapter<CharSequence> statusAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.statusArray, android.R.layout.simple_spinner_item);
		relationshipStatuses = new ArrayList<String>();
		relationshipStatuses.add("Attached");
		relationshipStatuses.add("Engaged");
		relationshipStatuses.add("Married");
		relationshipStatuses.add("Complicated");

		statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		statusSpinner.setAdapter(statusAdapter);
	}

	/**
	 * Send a profile update request to the server
	 */
	private class SetupProfilePUTRequest extends NetworkRequestFactory {
		/**
		 * Built by the start button and only read when the request body is assembled.
		 */
		private LBUser user;

		public SetupProfilePUTRequest(Context context, LBProgressDialog dialog, LBUser user) {
			super(context, dialog, true);
			this.user = user;
		}

		@Override
		public HttpUriRequest sendDataToServer(String url) throws JSONException, UnsupportedEncodingException {
			HttpPut put = getHttpPut(url);
			List<BasicNameValuePair> urlParameters = new ArrayList<BasicNameValuePair>();
			// Form fields are nested under user[...] keys and sent URL-encoded as the PUT body.
			urlParameters.add(new BasicNameValuePair("user[time_zone]", user.getTimeZone()));
			urlParameters.add(new BasicNameValuePair("user[country]", user.getCountry()));
			urlParameters.add(new BasicNameValuePair("user[relationship_status]", user.getRelationshipStatus()));
			
			// Put the date as yyyy-MM-dd to server
			DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd");
			String birthdate = fmt.print(user.getBirthdate());
			
			urlParameters.add(new BasicNameValuePair("user[birthdate]", birthdate));
			// mApp comes from NetworkRequestFactory and supplies the session token.
			urlParameters.add(new BasicNameValuePair("auth_token", mApp.getAuthToken()));
			put.setEntity(new UrlEncodedFormEntity(urlParameters));
			return put;
		}

		@Override
		public void parseResponseFromServer(String result) {
			try {
				ObjectMapper mapper = new ObjectMapper();
				// The Joda module lets DateTime fields deserialize, and ignoring unknown
				// properties keeps extra server fields from failing the parse.
				mapper.registerModule(new JodaModule());
				mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
				LBUser resultUser = mapper.readValue(result, LBUser.class);
				mApp.setUserData(resultUser);
				LBLog.v(TAG, "SetupProfilePUTRequest read user SUCCESS");

			} catch (Exception e) {
				LBLog.e(TAG, "setupProfile user not read", e);
			}

			// This runs whether or not parsing succeeded, so the toast shows and the hosting
			// activity closes either way.
			LBUtil.alertToast(getActivity(), getString(R.string.setting_account_updated_toast));
			getActivity().finish();
		}

		@Override
		public void additionalExceptionHandling(int statusCode) {

		}
	}
}
