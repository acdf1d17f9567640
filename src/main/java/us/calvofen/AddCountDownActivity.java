/*
 * Creates or edits a countdown, which is a titled date with a yearly-recurrence flag and alerts
 * one month, one week and one day before. onCreate binds the views, registers the title and date
 * views for validation, and then reads the "countdown" extra: a present countdown fills the form,
 * while a missing extras bundle starts the form with recurrence and all three alerts checked. The
 * date field opens a date picker whose chosen day is written back as dd/MM/yyyy text. Saving
 * validates the form, copies the fields into a countdown and sends it with PUT or POST. A
 * confirmed delete sends a delete request and broadcasts a refresh action when it completes.
 */
package us.calvofen;

import android.app.ActionBar;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import java.util.HashMap;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import us.calvofen.custom.LBCustomDoubleButtonDialog;
import us.calvofen.custom.LBProgressDialog;
import us.calvofen.model.LBCountDown;
import us.calvofen.model.LBDate;
import us.calvofen.network.CountDownPOSTRequest;
import us.calvofen.network.DeleteRequest;
import us.calvofen.network.HTTPMethod;
import us.calvofen.util.LBUrl;
import us.calvofen.util.LBUtil;

public class AddCountDownActivity extends LBActivity {
    /**
     * Log tag used for the verbose date output in setViewContent.
     */
    private static final String TAG = "AddCountDownActivity";

	/**
	 * Id passed to showDialog, onCreateDialog and onPrepareDialog to pick the date picker; the
	 * managed dialog is built once and prepared again before each showing.
	 */
	static private final int				DATE_DIALOG_ID         = 1;
	/**
	 * One map per instance. storeViews fills its entries in onCreate, and save validation reads
	 * them.
	 */
	private HashMap<Integer, View>	viewContainer          = new HashMap<Integer, View>();
	/**
	 * Progress dialog for the current save or delete request; it is replaced on each request.
	 */
	private LBProgressDialog				dialog;

	/**
	 * Null in create mode; in edit mode it is the countdown from the intent, which updateCountdown
	 * changes in place.
	 */
	private LBCountDown						mCountDown;
	private EditText						countDownTitleEditText;
	private EditText						countDownDateEditText;
    private RelativeLayout                  yearlyRecurrenceRelativeLayout;
	private CheckBox						yearlyRecurrenceCheckBox;
    private RelativeLayout                  monthBeforeRelativeLayout;
    private RelativeLayout                  weekBeforeRelativeLayout;
    private RelativeLayout                  dayBeforeRelativeLayout;
	private CheckBox						monthBeforeCheckbox;
	private CheckBox						weekBeforeCheckbox;
	private CheckBox						dayBeforeCheckbox;
    private RelativeLayout                  bottomToolRelativeLayout;
    private ImageButton                     deleteCountdownImageButton;
    private LBCustomDoubleButtonDialog      mLBCustomDoubleButtonDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_countdown);
        ActionBar actionBar = getActionBar();
        // In archive view the action bar takes the archive colour, and a few lines below the
        // delete button is hidden.
        if ((actionBar != null)&&(LBMainActivity.mViewArchiveGroup)) actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.ArchiveModeActionBar));
		countDownTitleEditText = (EditText) findViewById(R.id.countdown_title);
		countDownDateEditText = (EditText) findViewById(R.id.countdown_date);
		yearlyRecurrenceRelativeLayout = (RelativeLayout) findViewById(R.id.yearly_recurrence_relativeLayout);
		yearlyRecurrenceCheckBox = (CheckBox) findViewById(R.id.yearly_recurrence_checkBox);
        monthBeforeRelativeLayout = (RelativeLayout) findViewById(R.id.month_before_relativeLayout);
        weekBeforeRelativeLayout = (RelativeLayout) findViewById(R.id.week_before_relativeLayout);
        dayBeforeRelativeLayout = (RelativeLayout) findViewById(R.id.day_before_relativeLayout);
		monthBeforeCheckbox = (CheckBox) findViewById(R.id.month_before_checkbox);
		weekBeforeCheckbox = (CheckBox) findViewById(R.id.week_before_checkbox);
		dayBeforeCheckbox = (CheckBox) findViewById(R.id.day_before_checkbox);
        bottomToolRelativeLayout = (RelativeLayout) findViewById(R.id.bottom_tool_layout);
        deleteCountdownImageButton = (ImageButton) findViewById(R.id.delete_countdown_imageButton);
        if (LBMainActivity.mViewArchiveGroup) deleteCountdownImageButton.setVisibility(View.INVISIBLE);

		// The three alert checkboxes take a male or female background drawable, chosen by the
		// app's user.
		if (mApp.isUserMale()){
            monthBeforeCheckbox.setBackgroundDrawable(getResources().getDrawable(R.drawable.add_date_alerts_checkbox_male));
            weekBeforeCheckbox.setBackgroundDrawable(getResources().getDrawable(R.drawable.add_date_alerts_checkbox_male));
            dayBeforeCheckbox.setBackgroundDrawable(getResources().getDrawable(R.drawable.add_date_alerts_checkbox_male));
        } else{
            monthBeforeCheckbox.setBackgroundDrawable(getResources().getDrawable(R.drawable.add_date_alerts_checkbox_female));
            weekBeforeCheckbox.setBackgroundDrawable(getResources().getDrawable(R.drawable.add_date_alerts_checkbox_female));
            dayBeforeCheckbox.setBackgroundDrawable(getResources().getDrawable(R.drawable.add_date_alerts_checkbox_female));
        }

		// storeViews must run before any save because validation reads viewContainer;
		// setIntentData runs after every view is found, since it sets their contents and
		// visibility.
		storeViews();
		setIntentData(getIntent());

		// Listene yearly recurrence click
		yearlyRecurrenceRelativeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// A tap anywhere on the row flips the recurrence checkbox.
				yearlyRecurrenceCheckBox.setChecked(!yearlyRecurrenceCheckBox.isChecked());
			}
		});

        monthBeforeRelativeLayout.setOnClickListener(alertsOnClickListener);
        weekBeforeRelativeLayout.setOnClickListener(alertsOnClickListener);
        dayBeforeRelativeLayout.setOnClickListener(alertsOnClickListener);
        monthBeforeCheckbox.setOnClickListener(alertsOnClickListener);
        weekBeforeCheckbox.setOnClickListener(alertsOnClickListener);
        dayBeforeCheckbox.setOnClickListener(alertsOnClickListener);

        deleteCountdownImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The left button only dismisses the confirmation; the right button starts the
                // delete.
                mLBCustomDoubleButtonDialog =  new LBCustomDoubleButtonDialog(AddCountDownActivity.this, R.style.CustomDialogTheme, LBCustomDoubleButtonDialog.CUSTOM_DIALOG_DELETE_COUNTDOWN, getString(R.string.countdown_remove_countdown_title), getString(R.string.countdown_remove_countdown_message), getString(R.string.cancel), getString(R.string.yes), false);
                mLBCustomDoubleButtonDialog.setDialogClickListener(new LBCustomDoubleButtonDialog.DialogClickListener() {
                    @Override
                    public void onLeftClick() {
                        mLBCustomDoubleButtonDialog.dismiss();
                    }

                    @Override
                    public void onRightClick() {
                        //remove
                        dialog = LBProgressDialog.show(AddCountDownActivity.this, "", getString(R.string.item_deleting));
                        // On completion a broadcast with the refresh action tells listeners to
                        // reload their countdown views.
                        DeleteRequest req = new DeleteRequest(AddCountDownActivity.this, mCountDown, dialog, new DeleteRequest.DeleteRequestCallback() {
                            @Override
                            public void onComplete() {
                                Intent intent = new Intent();
                                intent.setAction("us.calvofen.action.refresh.view.countdown");
                                sendBroadcast(intent);
                            }
                        });
                        req.execute(LBUtil.getURL(AddCountDownActivity.this, LBUrl.DELETE_COUNTDOWNS.setIdAndAuthToken(String.valueOf(mCountDown.getId()), mApp.getAuthToken())));
                        // The confirmation closes as soon as the request starts, while the
                        // progress dialog covers the request itself.
                        mLBCustomDoubleButtonDialog.dismiss();
                    }
                });
                mLBCustomDoubleButtonDialog.show();
            }
        });
	}

    @Override
    public boolean isBackable() {
        return true;
    }

    @Override
    public void onClickHandler(View view) {
        super.onClickHandler(view);
        switch(view.getId()){
            case R.id.countdown_date:
                // A click on the date field opens the date picker dialog.
                showDialog(DATE_DIALOG_ID);
                break;
        }
    }

    // View alert checkbox listener. A tapped box has already toggled itself, so only a tapped
    // row toggles its box here.
    private View.OnClickListener alertsOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.month_before_relativeLayout:
                    // Same as negating the current state: a checked box becomes unchecked and an
                    // unchecked box becomes checked.
                    monthBeforeCheckbox.setChecked(monthBeforeCheckbox.isChecked() ? false : true);
                    break;
                case R.id.week_before_relativeLayout:
                    weekBeforeCheckbox.setChecked(weekBeforeCheckbox.isChecked() ? false : true);
                    break;
                case R.id.day_before_relativeLayout:
                    dayBeforeCheckbox.setChecked(dayBeforeCheckbox.isChecked() ? false : true);
                    break;
                // The "never" option clears all three alerts instead of toggling one.
                case R.id.never_relativeLayout:
                case R.id.never_checkbox:
                    monthBeforeCheckbox.setChecked(false);
                    weekBeforeCheckbox.setChecked(false);
                    dayBeforeCheckbox.setChecked(false);
                    break;
            }
        }
    };

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.save_button_action, menu);
        // For a deactivated account the save item is hidden, so this screen cannot start a save
        // from the menu.
        if (LBUtil.isAccountDeactivated(AddCountDownActivity.this)) {
            MenuItem item = menu.findItem(R.id.action_save);
            item.setVisible(false);
        }
		// The superclass decides the return value here, unlike AddAlbumActivity, which returns
		// true itself.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		switch (item.getItemId()) {
			case R.id.action_save:
				// A request is sent only when LBDate.isDateValid accepts the stored title and date
				// views; otherwise nothing is sent, but the item still counts as handled.
				if (LBDate.isDateValid(viewContainer) == true) {
                    dialog = LBProgressDialog.show(AddCountDownActivity.this, "", getResources().getString(R.string.item_lovebyting));
					if (mCountDown != null) {
                        updateCountdown(mCountDown);
						// In edit mode the form is first copied into mCountDown, and that same
						// object is sent with PUT to the URL built from its id.
						CountDownPOSTRequest post = new CountDownPOSTRequest(mCountDown, AddCountDownActivity.this, HTTPMethod.PUT, dialog);
						post.execute(LBUtil.getURL(this, LBUrl.UPDATE_COUNTDOWNS.setId(String.valueOf(mCountDown.getId()))));
					}
					else {
						// In create mode a fresh countdown is built from the form and sent with
						// POST.
						LBCountDown countDown = createCountdown();
						CountDownPOSTRequest post = new CountDownPOSTRequest(countDown, AddCountDownActivity.this, HTTPMethod.POST, dialog);
						post.execute(LBUtil.getURL(this, LBUrl.CREATE_COUNTDOWNS));
					}
				}
				ret = true;
				break;
			default:
				ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	@Override
	public Dialog onCreateDialog(int id) {
		DatePickerDialog dateDlg;
		switch (id) {
			case DATE_DIALOG_ID:
				dateDlg = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// DatePicker months run from 0 and Joda months from 1, so one is added:
						// the fifth day with monthOfYear 2 prints as "05/03/" followed by the
						// year.
						DateTime dt = new DateTime(year, monthOfYear + 1, dayOfMonth, 0, 0);
						DateTimeFormatter fmt = DateTimeFormat.forPattern("dd/MM/yyyy");
						LBUtil.setString(AddCountDownActivity.this, R.id.countdown_date, fmt.print(dt));
						// In edit mode the whole form, not just the date, is copied into
						// mCountDown, so the next onPrepareDialog reopens at the chosen date.
						if (mCountDown != null)
							updateCountdown(mCountDown);
					}
				}, 2011, 0, 1);
				dateDlg.setMessage(getString(R.string.add_date_dialog_title));
				break;
			default:
				dateDlg = null;
				break;
		}
		return dateDlg;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Today is used when there is neither an edited countdown nor typed date text.
		DateTime dt = DateTime.now();
		int iMonth, iDay, iYear;
		switch (id) {
            case DATE_DIALOG_ID:
                DatePickerDialog dateDlg = (DatePickerDialog) dialog;
                String dateString = countDownDateEditText.getText().toString();
                // The edited countdown's date comes first, then the text in the date field, then
                // today. The text must match dd/MM/yyyy, or parseDateTime throws.
                if (mCountDown != null)
                    dt = mCountDown.getDate();
                else if (dateString.trim().length() != 0) {
                    DateTimeFormatter fmt = DateTimeFormat.forPattern("dd/MM/yyyy");
                    dt = fmt.parseDateTime(dateString);
                }
                iDay = dt.getDayOfMonth();
                iMonth = dt.getMonthOfYear();
                iYear = dt.getYear();

                // Converts back to DatePicker's zero-based months: Joda month 3 becomes index 2.
                dateDlg.updateDate(iYear, iMonth - 1, iDay);
                break;
            default:
                break;
        }
	}

	// Private Methods
	private void setIntentData(Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras != null) {
			// When extras exist but hold no "countdown", neither branch fills the form, so the
			// checkboxes and title keep their layout state.
			mCountDown = extras.getParcelable("countdown");
			if (mCountDown != null) {
				setViewContent(mCountDown);
                setTitle(R.string.countdown_edit_countdown_title);
                // A default countdown, one whose getDefault is positive, hides the bottom tool
                // row, so it cannot be deleted from here.
                if (returnBoolean(mCountDown.getDefault())) bottomToolRelativeLayout.setVisibility(View.INVISIBLE);
            }
		}
		else {
            // A new countdown starts as recurring with all three alerts on, and it has no delete
            // row.
            setTitle(R.string.countdown_new_countdown_title);
			yearlyRecurrenceCheckBox.setChecked(true);
			monthBeforeCheckbox.setChecked(true);
			weekBeforeCheckbox.setChecked(true);
			dayBeforeCheckbox.setChecked(true);
            bottomToolRelativeLayout.setVisibility(View.INVISIBLE);
        }
	}

	/**
	 * Keyed by view id; these two are the only views validation receives.
	 */
	private void storeViews() {
		viewContainer.put(R.id.countdown_title, findViewById(R.id.countdown_title));
		viewContainer.put(R.id.countdown_date, findViewById(R.id.countdown_date));
	}

	private void setViewContent(LBCountDown countDown) {
        // Reads mCountDown rather than the parameter, and setIntentData passes that same object. A
        // default countdown gets a fixed localized title, its title field and recurrence row are
        // disabled, and recurrence is forced on.
        if (returnBoolean(mCountDown.getDefault())) {
            countDownTitleEditText.setText(getString(R.string.countdown_yearly_anniversary));
            countDownTitleEditText.setEnabled(false);
            yearlyRecurrenceCheckBox.setChecked(true);
            yearlyRecurrenceRelativeLayout.setEnabled(false);
        } else {
            countDownTitleEditText.setText(countDown.getTitle());
            yearlyRecurrenceCheckBox.setChecked(returnBoolean(countDown.getRecurring()));
        }
		DateTime date = countDown.getDate();
		DateTimeFormatter formaterDate = DateTimeFormat.forPattern("dd/MM/yyyy");
		String dateString = formaterDate.print(date);
		Log.v(TAG, "dateString=" + dateString);
		countDownDateEditText.setText(dateString);
		monthBeforeCheckbox.setChecked(returnBoolean(countDown.getAlertOneMonthBefore()));
		weekBeforeCheckbox.setChecked(returnBoolean(countDown.getAlertOneWeekBefore()));
		dayBeforeCheckbox.setChecked(returnBoolean(countDown.getAlertOneDayBefore()));
	}

	/**
	 * Overwrites the countdown's title, date, recurrence and alerts with the form values. The date
	 * text must parse as dd/MM/yyyy. setAlert takes the flags in the order day, week, month. For a
	 * default countdown the title copied is the fixed localized text shown in the disabled field.
	 */
	private void updateCountdown(LBCountDown countDown) {
		countDown.setTitle(LBUtil.extractString(this, R.id.countdown_title));
		DateTimeFormatter fmt = DateTimeFormat.forPattern("dd/MM/yyyy");
		DateTime dt = fmt.parseDateTime(countDownDateEditText.getText().toString());
		countDown.setDate(dt);
		countDown.setRecurring(yearlyRecurrenceCheckBox.isChecked());
		countDown.setAlert(dayBeforeCheckbox.isChecked(), weekBeforeCheckbox.isChecked(), monthBeforeCheckbox.isChecked());
	}

	/**
	 * Builds a new countdown filled entirely from the form.
	 */
	private LBCountDown createCountdown() {
		LBCountDown ret = new LBCountDown();
		updateCountdown(ret);
		return ret;
	}

	/**
	 * Turns the countdown's int flags into booleans: any positive value is true, while zero or a
	 * negative value is false.
	 */
	private boolean returnBoolean(int value) {
		return value > 0;
	}
}
