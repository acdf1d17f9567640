/*
 * Collects the details of a date to add or edit, such as title, place, day, time, description and
 * reminder choices, and sends it to the server. onCreate binds the views and reads the intent
 * extras. The date field being null or not decides whether the screen adds a new entry or edits
 * one. Date and time are chosen through two picker dialogs that write formatted text into the
 * fields. Saving checks the fields and the reminder boxes, then builds or updates an LBDate from
 * the text fields and posts it with DatePOSTRequest, as a POST for a new entry or a PUT for an
 * existing one.
 */
package us.calvofen;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import us.calvofen.custom.LBProgressDialog;
import us.calvofen.model.Coupon;
import us.calvofen.model.LBDate;
import us.calvofen.network.DatePOSTRequest;
import us.calvofen.network.HTTPMethod;
import us.calvofen.util.FlurryLog;
import us.calvofen.util.LBUrl;
import us.calvofen.util.LBUtil;

public class AddDateActivity extends LBActivity  {
	private static final String TAG = "AddDateActivity";
	/**
	 * Dialog ids passed to showDialog by onClickHandler and matched in both onCreateDialog and
	 * onPrepareDialog.
	 */
	private static final int DATE_DIALOG_ID = 1;
	private static final int TIME_DIALOG_ID = 2;
	public static final int REQUEST_CODE_DATE_REMINDER = 100;
	private EditText dateTitleEditText;
	private EditText dateEditText;	
	private EditText timeEditText;	
	private EditText descriptionEditText;
	private TextView descriptionCountTextView;
	/**
	 * Keyed by view id. onCreate fills the same four keys. LBDate.isDateValid
	 * reads this map when saving.
	 */
	private HashMap<Integer, View> viewContainer = new HashMap();
	private LBProgressDialog dialog;
	private static final int MAX_LENGTH_DESCRIPTION = 150;
	private EditText reminderEditText;
	private int selectedReminderType;
	private RelativeLayout timelineSwitchContainer;
	private RelativeLayout monthBeforeRelativeLayout;
	private RelativeLayout weekBeforeRelativeLayout;
	private RelativeLayout dayBeforeRelativeLayout;
	private RelativeLayout hourBeforeRelativeLayout;
	private RelativeLayout neverRelativeLayout;
	private CheckBox monthBeforeCheckbox;
	private CheckBox weekBeforeCheckbox;
	private CheckBox dayBeforeCheckbox;
	private CheckBox hourBeforeCheckbox;
	private CheckBox neverCheckbox;
	/**
	 * Filled from intent extras; stays false and 0 when the activity starts with no extras.
	 */
	private boolean fromTimeline = false;
	private int milestoneId = 0;
	private CompoundButton timelineSwitch;
	/**
	 * Null in add mode and the loaded entry in edit mode; save, the pickers and onPrepareDialog
	 * all branch on it.
	 */
	private LBDate date;
	/**
	 * Set only when a coupon extra arrives; it is then passed along with a new entry's POST.
	 */
	private Coupon coupon;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_date);
        
    
        timelineSwitchContainer = (RelativeLayout)  findViewById(R.id.timeline_switch_container);
    	timelineSwitch = (CompoundButton) findViewById(R.id.new_date_timeline_switch);
    	
    	dateTitleEditText = (EditText) findViewById(R.id.date_title);
    	dateEditText = (EditText) findViewById(R.id.date_date);    	    	
    	timeEditText = (EditText) findViewById(R.id.date_time);    	    	
    	descriptionEditText = (EditText) findViewById(R.id.date_description);
    	descriptionCountTextView = (TextView) findViewById(R.id.date_description_count_textView);
    	
    	monthBeforeRelativeLayout = (RelativeLayout) findViewById(R.id.month_before_relativeLayout);
    	weekBeforeRelativeLayout = (RelativeLayout) findViewById(R.id.week_before_relativeLayout);
    	dayBeforeRelativeLayout = (RelativeLayout) findViewById(R.id.day_before_relativeLayout);
    	hourBeforeRelativeLayout = (RelativeLayout) findViewById(R.id.hour_before_relativeLayout);
    	neverRelativeLayout = (RelativeLayout) findViewById(R.id.never_relativeLayout);
    	
    	monthBeforeCheckbox = (CheckBox) findViewById(R.id.month_before_checkbox);
    	weekBeforeCheckbox = (CheckBox) findViewById(R.id.week_before_checkbox);
    	dayBeforeCheckbox = (CheckBox) findViewById(R.id.day_before_checkbox);
    	hourBeforeCheckbox = (CheckBox) findViewById(R.id.hour_before_checkbox);
    	neverCheckbox = (CheckBox) findViewById(R.id.never_checkbox);
    	
    	// The five reminder boxes get the same background, picked by the user's gender setting.
    	if(mApp.isUserMale()){
    		monthBeforeCheckbox.setBackgroundDrawable(getResources().getDrawable(R.drawable.add_date_alerts_checkbox_male));
        	weekBeforeCheckbox.setBackgroundDrawable(getResources().getDrawable(R.drawable.add_date_alerts_checkbox_male));
        	dayBeforeCheckbox.setBackgroundDrawable(getResources().getDrawable(R.drawable.add_date_alerts_checkbox_male));
        	hourBeforeCheckbox.setBackgroundDrawable(getResources().getDrawable(R.drawable.add_date_alerts_checkbox_male));
        	neverCheckbox.setBackgroundDrawable(getResources().getDrawable(R.drawable.add_date_alerts_checkbox_male));
    	}else{
    		monthBeforeCheckbox.setBackgroundDrawable(getResources().getDrawable(R.drawable.add_date_alerts_checkbox_female));
        	weekBeforeCheckbox.setBackgroundDrawable(getResources().getDrawable(R.drawable.add_date_alerts_checkbox_female));
        	dayBeforeCheckbox.setBackgroundDrawable(getResources().getDrawable(R.drawable.add_date_alerts_checkbox_female));
        	hourBeforeCheckbox.setBackgroundDrawable(getResources().getDrawable(R.drawable.add_date_alerts_checkbox_female));
        	neverCheckbox.setBackgroundDrawable(getResources().getDrawable(R.drawable.add_date_alerts_checkbox_female));
    	}
		// The map must be filled before any save, since the validation on save reads only these
		// views.
		storeViews();
		
		// Runs after every view is bound, because it writes extras straight into the fields and
		// the boxes.
		setIntentData(getIntent());
		// In edit mode the switch's container is hidden, so this value only matters for new
		// entries.
		timelineSwitch.setChecked(fromTimeline);
		
		// A tap anywhere on the row flips the switch, not just a tap on the switch itself.
		timelineSwitchContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				timelineSwitch.setChecked(!timelineSwitch.isChecked());
			}
		});
		
			descriptionEditText.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable s) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					// Shows the characters left out of 150, so 40 typed characters show "110".
					int length = s.toString().length();
					descriptionCountTextView.setText(Integer.toString(MAX_LENGTH_DESCRIPTION
							- length));

				}

			});
		
		monthBeforeRelativeLayout.setOnClickListener(alertsOnClickListener);
		weekBeforeRelativeLayout.setOnClickListener(alertsOnClickListener);
		dayBeforeRelativeLayout.setOnClickListener(alertsOnClickListener);
		hourBeforeRelativeLayout.setOnClickListener(alertsOnClickListener);
		neverRelativeLayout.setOnClickListener(alertsOnClickListener);
		
		monthBeforeCheckbox.setOnClickListener(alertsOnClickListener);
		weekBeforeCheckbox.setOnClickListener(alertsOnClickListener);
		dayBeforeCheckbox.setOnClickListener(alertsOnClickListener);
		hourBeforeCheckbox.setOnClickListener(alertsOnClickListener);
		neverCheckbox.setOnClickListener(alertsOnClickListener);
		
    }
 
    @Override
    public boolean isBackable() {
        return true;
    }
 
    @Override
    public void onClickHandler(View v) {
		// The base handler runs first. Only the date and time fields open a picker from here.
		super.onClickHandler(v);
		switch (v.getId()) {
			case R.id.date_time:
				showDialog(TIME_DIALOG_ID);				
				break;
			case R.id.date_date:
				showDialog(DATE_DIALOG_ID);	
				break;
     }
    }
 
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save_button_action, menu);
		//hide save if acct deact

		if (LBUtil.isAccountDeactivated(this)) {
			menu.findItem(R.id.action_save).setVisible(false);
		}

        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;
		switch (item.getItemId()) {
			case R.id.action_save:
				// Both checks must pass before the progress dialog appears. A failing check shows
				// its own message and nothing is sent.
				if (LBDate.isDateValid(viewContainer) && validateAlerts()) {
					dialog = LBProgressDialog.show(this, "", getResources().getString(R.string.item_lovebyting));					
					// Edit mode copies the current field text into the loaded entry and sends a
					// PUT to the URL built with that entry's id.
					if (date != null) {
						updateDate(date);
						DatePOSTRequest post = new DatePOSTRequest(date, this, HTTPMethod.PUT,
								dialog);
						post.execute(LBUtil.getURL(this, LBUrl.UPDATE_DATE.setId(String.valueOf(date.getId()))));
					} else {
						// The analytics event records where the new entry was started from: the
						// timeline or the more screen.
						if(fromTimeline){
							FlurryLog.logEventWithOriginParam("new memo", "timeline");
						}else{
							FlurryLog.logEventWithOriginParam("new memo", "more");	
						}
						LBDate tempDate = createDate();
						// A new entry also carries the switch state, the milestone id and any
						// coupon.
						DatePOSTRequest post = new DatePOSTRequest(tempDate, this, HTTPMethod.POST,
								dialog, timelineSwitch
										.isChecked(), milestoneId, coupon);
						post.execute(LBUtil.getURL(this, LBUrl.ADD_DATE));
					}
				}
				break;
			default:
				res = super.onOptionsItemSelected(item);
		} //switch

        return res;
    }
    
    @Override
	public Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
        switch (id) {
		case DATE_DIALOG_ID:
	        // Android creates this dialog once per id and reuses it. onPrepareDialog resets the
	        // shown day before each display, so the 2011-01-01 start is only the first default.
	        DatePickerDialog dateDlg = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
	                @Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) { 
	                	 // The picker's month starts at 0 and Joda's at 1, so picker month 11
	                	 // becomes 12, December, before it is printed as dd/MM/yyyy.
	                	 DateTime dateTime = new DateTime(year, ++monthOfYear, dayOfMonth, 0, 0);
	                	 DateTimeFormatter fmt = DateTimeFormat.forPattern("dd/MM/yyyy");
	                	 LBUtil.setString(AddDateActivity.this,  R.id.date_date, fmt.print(dateTime));
	                	// In edit mode the loaded entry is refreshed from the fields right away,
	                	// so reopening a picker starts from the new choice.
	                	if(date != null){
	                		updateDate(date);
	                	}
	                }
	            },
	            2011, 0, 1
	        );
	        dateDlg.setMessage(getString(R.string.add_date_dialog_title));	      
	        dialog = dateDlg;
			break;
		case TIME_DIALOG_ID:
	        final Calendar c = Calendar.getInstance();
	        int hour = c.get(Calendar.HOUR_OF_DAY);
	        int minute = c.get(Calendar.MINUTE);
			
			TimePickerDialog timeDlg = new TimePickerDialog(this,
					new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker view, int hour,
								int minute) {
							SimpleDateFormat df = new SimpleDateFormat("hh:mm a");							
							// Only the hour and minute matter here. Hour 14 and minute 5 format as
							// "02:05 PM" under hh:mm a.
							c.set(0, 0, 0, hour, minute);
							LBUtil.setString(AddDateActivity.this,
									R.id.date_time, df.format(c.getTime()));
							if(date != null){
				                 updateDate(date);
							}
						}
					}, hour, minute, false);
			timeDlg.setMessage(getString(R.string.add_date_time_dialog_title));
			dialog = timeDlg;
			break;
        }
        return dialog;
    }
 
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) { 
    	 // Now is the fallback when there is no loaded entry and the field is empty.
    	 DateTime dateTime = DateTime.now();
         switch (id) {
         case DATE_DIALOG_ID:
        	 DatePickerDialog dateDlg = (DatePickerDialog) dialog; 
        	 String dateString = dateEditText.getText().toString();
        	 // A loaded entry wins over the field text. Otherwise a non-blank field is parsed back
        	 // with the same pattern it was written in.
        	 if(date != null){
        		 dateTime = date.getDateTime();
        	 }else if(dateString.trim().length() != 0){
        		 DateTimeFormatter fmt = DateTimeFormat.forPattern("dd/MM/yyyy");
        		 dateTime = fmt.parseDateTime(dateString);
        	 }
         
        	 int iDay = dateTime.getDayOfMonth();
        	 int iMonth = dateTime.getMonthOfYear();
        	 int iYear = dateTime.getYear();
        	 // Joda's month runs from 1 to 12, so it is moved back to the picker's 0-based month.
        	 dateDlg.updateDate(iYear, iMonth - 1, iDay);		 
         	break;
         case TIME_DIALOG_ID:
        	 TimePickerDialog timePickerDlg = (TimePickerDialog) dialog;
	         
        	 String timeString = LBUtil.extractString(this,  R.id.date_time); 
             if(date != null){
            	 dateTime = date.getDateTime();
        	 }else if(timeString.trim().length() != 0){	         
        		 DateTimeFormatter fmt = DateTimeFormat.forPattern("hh:mm a");
        		 dateTime = fmt.parseDateTime(timeString);
        	 }
        	 int iHour = dateTime.getHourOfDay();
        	 Log.e(TAG, "iHour="+iHour);
        	 int iMinute = dateTime.getMinuteOfHour();
        	 Log.e(TAG, "iMinute="+iMinute);
             timePickerDlg.updateTime(iHour, iMinute);    
         	break;        	
         }
    }
    
    /**
     * With no extras the screen is in add mode with the day-before reminder preselected. A date
     * extra switches to edit mode and fills every field. A coupon extra then replaces the title
     * and the description, whichever mode was chosen first.
     */
    private void setIntentData(Intent intent) {
		Bundle bundle = intent.getExtras();

		if (bundle != null) {
			date = (LBDate) bundle.getParcelable("date");
			fromTimeline = bundle.getBoolean("fromTimeline");
			milestoneId = bundle.getInt("milestoneId");
			String listItemContent = bundle.getString("list_content");
			
			 if (date != null) {
					setViewContent(date);
					// An existing entry can't be placed on the timeline from this screen, so the
					// switch row is hidden.
					findViewById(R.id.timeline_switch_container).setVisibility(View.GONE);
					setTitle(R.string.edit_date);
			 } else {
					// A new entry may start with its title taken from the list_content extra.
					dateTitleEditText.setText(listItemContent);
					setTitle(R.string.add_date);
					dayBeforeCheckbox.setChecked(true);
			 }
			 
			// Runs after the mode branch, so its title replaces either the edit title or the add
			// title.
			Coupon coupon = (Coupon) bundle.getParcelable("coupon");
		    if(coupon != null){
		    	this.coupon = coupon;
		    	setTitle(R.string.Done_It);
		    	descriptionEditText.setText(coupon.getContent());
		    }
		} else {
			setTitle(R.string.add_date);
			dayBeforeCheckbox.setChecked(true);
		}

	}
    
    private void setReminderIntentData(Intent intent) {
		Bundle bundle = intent.getExtras();
		
		if (bundle != null) {
			int reminderType = bundle.getInt("reminderType");
			String[] list = getResources().getStringArray(R.array.reminderArray);
			String reminderText = list[reminderType];
			reminderEditText.setText(reminderText);
			selectedReminderType = reminderType;
		}
	}
    
    /**
     * Registers the views the save-time validation reads, keyed by their own ids.
     */
    private void storeViews() {   	
    	viewContainer.put(R.id.date_title, findViewById(R.id.date_title));
    	viewContainer.put(R.id.date_place, findViewById(R.id.date_place));
    	viewContainer.put(R.id.date_date, findViewById(R.id.date_date));
    	viewContainer.put(R.id.date_time, findViewById(R.id.date_time));
    }
    
    /**
     * Writes the entry into the fields in the same formats the pickers use: dd/MM/yyyy and hh:mm
     * a. The reminder boxes follow its four flags.
     */
    private void setViewContent(LBDate date) {
    	dateTitleEditText.setText(date.getTitle());
    	EditText edit = (EditText) findViewById(R.id.date_place); 
    	edit.setText(date.getPlace());
    	DateTime dateTime = date.getDateTime();
    	DateTimeFormatter  formatterDate =  DateTimeFormat.forPattern("dd/MM/yyyy");
    	String dateString = formatterDate.print(dateTime);
    	Log.v(TAG, "dateString=" + dateString);
    	dateEditText.setText(dateString);
    	
    	DateTimeFormatter  formatterTime =  DateTimeFormat.forPattern("hh:mm a");
    	String timeString = formatterTime.print(dateTime);
    	Log.v(TAG, "timeString=" + timeString);
    	timeEditText.setText(timeString);
    	
    	descriptionEditText.setText(date.getDescription());
    	// The counter starts from the loaded description's length, just as it does while typing.
    	descriptionCountTextView.setText(Integer.toString(MAX_LENGTH_DESCRIPTION - date.getDescription().length()));
    	
    	monthBeforeCheckbox.setChecked(returnBoolean(date.getRemindOneMonthBefore()));
    	weekBeforeCheckbox.setChecked(returnBoolean(date.getRemindOneWeekBefore()));
    	dayBeforeCheckbox.setChecked(returnBoolean(date.getRemindOneDayBefore()));
    	hourBeforeCheckbox.setChecked(returnBoolean(date.getRemindOneHourBefore()));   	
    	
    	// The never box is checked only when all four reminder flags are zero or below.
    	if(!returnBoolean(date.getRemindOneMonthBefore())
		   && !returnBoolean(date.getRemindOneWeekBefore())
		   && !returnBoolean(date.getRemindOneDayBefore())
		   && !returnBoolean(date.getRemindOneHourBefore())) {
    		neverCheckbox.setChecked(true);
    	}
    }
    
    /**
     * Shared by the add and edit paths, and by the pickers in edit mode. It overwrites the entry
     * with whatever the fields hold now.
     */
    private void updateDate(LBDate date) {
    	date.setTitle(LBUtil.extractString(this, R.id.date_title));     	   	
    	date.setPlace(LBUtil.extractString(this, R.id.date_place));       	
    	date.setDescription(LBUtil.extractString(this, R.id.date_description));    	
    	DateTimeFormatter fmt = DateTimeFormat.forPattern("dd/MM/yyyy hh:mm a");
		// The two fields are joined and parsed as one value, so "25/12/2014" and "02:05 PM" give
		// 25 Dec 2014 at 14:05. Both fields must hold text in the formats the pickers write.
		DateTime dateTime =  fmt.parseDateTime(dateEditText.getText().toString() + " " + timeEditText.getText().toString());
		date.setDateTime(dateTime);		
		// Arguments go from hour to month, the reverse of the screen order. The never box is not
		// passed, so it counts only as four false flags.
		date.setReminder(hourBeforeCheckbox.isChecked(),
				dayBeforeCheckbox.isChecked(),
				weekBeforeCheckbox.isChecked(),
				monthBeforeCheckbox.isChecked());
    }
       
    /**
     * A new entry is filled by the same field-reading code the edit path uses.
     */
    private LBDate createDate() {
    	LBDate date = new LBDate();
         
    	updateDate(date);     	
    	    	
    	return date;
    }
    
    private void startDateReminderActivity() {
		Intent intent = new Intent(this, DateReminderActivity.class);
		startActivityForResult(intent, REQUEST_CODE_DATE_REMINDER);
	}
	
	/**
	 * Accepts any single checked box, never included. With all five clear it shows a toast and
	 * returns false, which blocks the save.
	 */
	private boolean validateAlerts() {
		if (monthBeforeCheckbox.isChecked() || weekBeforeCheckbox.isChecked()
				|| dayBeforeCheckbox.isChecked() || hourBeforeCheckbox.isChecked()
				|| neverCheckbox.isChecked()) {
			return true;
		} else {
			LBUtil.alertToast(this, "alert at least have one selection.");
			return false;
		}

	}
	
	// Toggles the tapped reminder; "never" clears all the others. A tapped box has already
	// toggled itself, so only a tapped row toggles its box here.
	private View.OnClickListener alertsOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Each row case falls through into its box's case on purpose. A row tap first flips
			// the box, then shares the box's follow-up. Tapping the week row with never checked
			// turns week on and never off.
			switch(v.getId()){
			case R.id.month_before_relativeLayout:
				monthBeforeCheckbox.setChecked(!monthBeforeCheckbox.isChecked());
			case R.id.month_before_checkbox:
				neverCheckbox.setChecked(false);
				break;
			case R.id.week_before_relativeLayout:
				weekBeforeCheckbox.setChecked(!weekBeforeCheckbox.isChecked());
			case R.id.week_before_checkbox:
				neverCheckbox.setChecked(false);
				break;
			case R.id.day_before_relativeLayout:
				dayBeforeCheckbox.setChecked(!dayBeforeCheckbox.isChecked());
			case R.id.day_before_checkbox:
				neverCheckbox.setChecked(false);
				break;
			case R.id.hour_before_relativeLayout:
				hourBeforeCheckbox.setChecked(!hourBeforeCheckbox.isChecked());
			case R.id.hour_before_checkbox:
				neverCheckbox.setChecked(false);
				break;
			case R.id.never_relativeLayout:
				neverCheckbox.setChecked(!neverCheckbox.isChecked());
			// Clearing the other four happens even when this tap turned never off. In that case no
			// box is left checked, and the save is refused until one is picked.
			case R.id.never_checkbox:
				monthBeforeCheckbox.setChecked(false);
		    	weekBeforeCheckbox.setChecked(false);
		    	dayBeforeCheckbox.setChecked(false);
		    	hourBeforeCheckbox.setChecked(false);
				break;
			}
		}
	};
	
	/**
	 * Turns the entry's integer reminder flags into checkbox states: 1 gives true, and 0 or any
	 * negative value gives false.
	 */
	private boolean returnBoolean(int value){
		return value > 0;
	}
}
