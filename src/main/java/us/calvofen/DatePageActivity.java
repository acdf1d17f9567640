/*
 * Shows one date received in the launching intent's "date" extra and lets the user add it to or
 * remove it from the timeline, delete it, edit it or open its comments. mDate holds the date as
 * opened, and mTempDate holds the latest copy returned by the edit or comment screens;
 * setIntentData redraws the views from whichever copy arrived. Network requests show a progress
 * dialog and report back through callbacks that update mDate's moment id, finish the screen or
 * broadcast a refresh. The fromTimeline flag comes from the launching intent. It decides whether
 * those callbacks finish the screen, and whether onBackPressed updates or removes the entry in the
 * shared moments adapter.
 */
package us.calvofen;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import us.calvofen.custom.LBProgressDialog;
import us.calvofen.model.LBDate;
import us.calvofen.network.DeleteRequest;
import us.calvofen.network.HTTPMethod;
import us.calvofen.network.MomentDeleteRequest;
import us.calvofen.network.MomentPostRequest;
import us.calvofen.util.ActivityHandler;
import us.calvofen.util.LBUrl;
import us.calvofen.util.LBUtil;

public class DatePageActivity extends LBActivity {

	private static final String TAG = "DatePageActivity";
	/**
	 * Request code for CommentActivity; onActivityResult only reloads the returned date for it
	 * and, unlike an edit result, sends no refresh broadcast.
	 */
	public static final int REQUEST_CODE_COMMENT = 100;
	private TextView weekDayTextView;
	private TextView titleTextView;
	private TextView placeTextView;
	private TextView hourTimeTextView;
	private TextView descriptionTextView;
	private TextView commentTextView;
	private TextView reminderTextView;
	private CheckBox timelineCheckBox;
	private ImageButton deleteDateButton;
	private LBProgressDialog dialog;
	/**
	 * Set only from the launching intent's extras; the callbacks and onBackPressed clear it once
	 * they have acted on the timeline entry.
	 */
	private boolean fromTimeline = false;
	/**
	 * The date as opened, and the object whose moment id the timeline toggle changes; it is
	 * replaced by mTempDate only when the user chooses edit.
	 */
	private LBDate mDate;
	/**
	 * Starts as the same object as mDate and is replaced by each date that comes back from the
	 * edit or comment screens.
	 */
	private LBDate mTempDate;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.date_page);

		commentTextView = (TextView) findViewById(R.id.comment_text);
		reminderTextView = (TextView) findViewById(R.id.reminder_text);
		timelineCheckBox = (CheckBox) findViewById(R.id.timeline_checkBox);
		deleteDateButton = (ImageButton) findViewById(R.id.delete_date_imageButton);

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			if (LBMainActivity.mViewArchiveGroup) {
				actionBar.setBackgroundDrawable(getResources().getDrawable(
						R.color.ArchiveModeActionBar));
			}
		}

		// INVISIBLE rather than GONE, so the hidden toggle and delete button still keep their
		// space in the layout.
		if (LBMainActivity.mViewArchiveGroup) {
			timelineCheckBox.setVisibility(View.INVISIBLE);
			deleteDateButton.setVisibility(View.INVISIBLE);
		}

		// Must run after the comment, reminder and checkbox views are looked up above, because
		// setViewContent writes to those fields directly.
		setIntentData(getIntent(), false);

		timelineCheckBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The click has already flipped the box, so an unchecked box means the user asked
				// to remove the date from the timeline.
				if (!timelineCheckBox.isChecked()) {
					// remove it from moment
					dialog = LBProgressDialog.show(DatePageActivity.this, "",
							getResources().getString(R.string.item_lovebyting));
					MomentDeleteRequest momentDeleteRequest = new MomentDeleteRequest(
							DatePageActivity.this, mDate, dialog,
							new MomentDeleteRequest.MomentDeleteRequestCallback() {

								@Override
								public void onComplete() {
									// Opened from the timeline, the screen closes once its moment
									// is gone; otherwise moment id 0 marks the date as off the
									// timeline for later redraws and for onBackPressed.
									if (fromTimeline) {
										fromTimeline = false;
										finish();
									} else {
										mDate.setMomentId(0);
										timelineCheckBox.setChecked(false);
									}
								}
							});
					momentDeleteRequest
							.execute(LBUtil.getURL(
									DatePageActivity.this,
									LBUrl.DELETE_MOMENT.setIdAndAuthToken(
											String.valueOf(mDate.getMomentId()),
											mApp.getAuthToken())));
				} else {
					// add it to moment
					FlurryAgent.logEvent("Add Date To Timeline");
					dialog = LBProgressDialog.show(DatePageActivity.this, "",
							getResources().getString(R.string.item_lovebyting));
					MomentPostRequest post = new MomentPostRequest(
							DatePageActivity.this, mDate, HTTPMethod.POST,
							dialog, new MomentPostRequest.MomentPostRequestCallback() {
								@Override
								public void onComplete(int momentId) {
									// Keeps the server-assigned moment id so that a later uncheck
									// can address the DELETE_MOMENT URL with it.
									mDate.setMomentId(momentId);
									timelineCheckBox.setChecked(true);
								}
							});
					post.execute(LBUtil.getURL(DatePageActivity.this,
							LBUrl.ADD_MOMENT));
				}
			}
		});

		deleteDateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				dialog = LBProgressDialog.show(DatePageActivity.this, "",
						getString(R.string.item_deleting));
				DeleteRequest delete = new DeleteRequest(DatePageActivity.this,
						mDate, dialog, new DeleteRequest.DeleteRequestCallback() {
							@Override
							public void onComplete() {
								// From the timeline, the moment's entry is dropped from the shared
								// adapter before closing; otherwise other screens are told to
								// refresh and this screen stays open.
								if (fromTimeline) {
									mApp.getMomentsAdapter().removeMomentById(
											mDate.getMomentId());
									fromTimeline = false;
									finish();
								} else {
									Intent broadcastIntent = new Intent();
									broadcastIntent
											.setAction("us.calvofen.action.refresh.view.date");
									sendBroadcast(broadcastIntent);
								}
							}
						});
				delete.execute(LBUtil.getURL(
						DatePageActivity.this,
						LBUrl.DELETE_DATE.setIdAndAuthToken(
								String.valueOf(mDate.getId()),
								mApp.getAuthToken())));
			}
		});
	}

	@Override
	public boolean isBackable() {
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.single_edit_button_action, menu);
		// A deactivated account gets no edit action.
		if (LBUtil.isAccountDeactivated(this)) {
			MenuItem item = menu.findItem(R.id.action_edit);
			item.setVisible(false);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.action_edit:
			// Copies the current moment id onto the latest copy before it becomes mDate. For
			// example, if mTempDate came back from comments with moment id 0 and the user then
			// checked the timeline box, so mDate holds 42, the edit screen still receives 42.
			mTempDate.setMomentId(mDate.getMomentId());
			mDate = mTempDate;
			Intent intent = new Intent(this, AddDateActivity.class);
			intent.putExtra("date", mDate);
			startActivityForResult(intent, ActivityHandler.EDIT_DATE);
			handled = true;
			break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored, so the screen keeps what it showed.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case ActivityHandler.EDIT_DATE:
				setIntentData(data, true);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("us.calvofen.action.refresh.view.date");
				sendBroadcast(broadcastIntent);
				break;
			case REQUEST_CODE_COMMENT:
				setIntentData(data, true);
				break;
			}
		}
	}

	@Override
	public void onClickHandler(View view) {
		super.onClickHandler(view);
		switch (view.getId()) {
		case R.id.comment_layout:
			startCommentActivity();
			break;
		}
	}

	/**
	 * With acitivityResult false (the launch), both copies become the same parcelled date and the
	 * views are redrawn. With true, only mTempDate is replaced, and the views are redrawn only if
	 * LBDate.equal says it differs from mDate. An intent with no extras changes nothing.
	 */
	public void setIntentData(Intent intent, boolean acitivityResult) {
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			if (!acitivityResult) {
				fromTimeline = bundle.getBoolean("fromTimeline");
				mDate = bundle.getParcelable("date");
				mTempDate = mDate;
				setViewContent(mDate);
			} else {
				mTempDate = bundle.getParcelable("date");
				// Relies on mDate having been set from the launching intent.
				if (!mDate.equal(mTempDate)) {
					setViewContent(mTempDate);
				}
			}
		}
	}

	/**
	 * A null date leaves every view as it was.
	 */
	private void setViewContent(LBDate date) {
		if (date != null) {

			DateTime dateTime = date.getDateTime();

			// Full weekday name from Joda's default-locale formatter, upper-cased.
			DateTimeFormatter fmt = DateTimeFormat.forPattern("EEEE");
			weekDayTextView = (TextView) findViewById(R.id.weekday_textView);
			weekDayTextView.setText(fmt.print(dateTime).toUpperCase());

			// Twelve-hour clock with two-digit hours and an AM/PM marker, such as 07:30 PM.
			fmt = DateTimeFormat.forPattern("hh:mm a");
			hourTimeTextView = (TextView) findViewById(R.id.hour_time);
			hourTimeTextView.setText(fmt.print(dateTime));

			titleTextView = (TextView) findViewById(R.id.title);
			titleTextView.setText(date.getTitle());

			placeTextView = (TextView) findViewById(R.id.place);
			placeTextView.setText(date.getPlace());

			descriptionTextView = (TextView) findViewById(R.id.date_description);
			// A null description leaves whatever text the view already had.
			if (date.getDescription() != null) {
				descriptionTextView.setText(date.getDescription());
			}

			int commentsCount = date.getCommentsCount();
			String commentText = String.valueOf(commentsCount);
			commentTextView.setText(commentText);

			// One line per reminder that is on, always in month, week, day, hour order, each
			// ending in a newline. With only week and hour on, two lines result; with none on,
			// only the "never" line is shown.
			String reminder = "";

			if (returnBoolean(date.getRemindOneMonthBefore())) {
				reminder += (getString(R.string.add_date_month_before) + "\n");
			}
			if (returnBoolean(date.getRemindOneWeekBefore())) {
				reminder += (getString(R.string.add_date_week_before) + "\n");
			}
			if (returnBoolean(date.getRemindOneDayBefore())) {
				reminder += (getString(R.string.add_date_day_before) + "\n");
			}
			if (returnBoolean(date.getRemindOneHourBefore())) {
				reminder += (getString(R.string.add_date_hour_before) + "\n");
			}

			if (!returnBoolean(date.getRemindOneMonthBefore())
					&& !returnBoolean(date.getRemindOneWeekBefore())
					&& !returnBoolean(date.getRemindOneDayBefore())
					&& !returnBoolean(date.getRemindOneHourBefore())) {
				reminder += (getString(R.string.add_date_never) + "\n");
			}

			reminderTextView.setText(reminder);

			// Any positive moment id counts as being on the timeline. setChecked does not fire the
			// click listener, so redrawing sends no request.
			if (date.getMomentId() > 0) {
				timelineCheckBox.setChecked(true);
			} else {
				timelineCheckBox.setChecked(false);
			}
			
			// The activity title shows the date as day/month/year.
			fmt = DateTimeFormat.forPattern("dd/MM/yyyy");
			setTitle(fmt.print(dateTime));
		}
	}

	/**
	 * Sends the latest copy, with mDate's current moment id, as an "event" comment target; the
	 * returned date comes back through REQUEST_CODE_COMMENT.
	 */
	private void startCommentActivity() {
		Intent intent = new Intent(this, CommentActivity.class);
		mTempDate.setMomentId(mDate.getMomentId());
		intent.putExtra("date", mTempDate);
		intent.putExtra("commentable_type", "event");
		startActivityForResult(intent, REQUEST_CODE_COMMENT);
	}

	/**
	 * usually pass in a remind value of the date to show on the view
	 * 
	 * @param val
	 *            for now it should only pass in date.getRemindOneMonthBefore,
	 *            date.getRemindOneWeekBefore, date.getRemindOneDayBefore,
	 *            date.getRemindOneHourBefore()
	 * @return boolean - true for reminder is on, false for reminder is off
	 */
	private boolean returnBoolean(int val) {
		// Zero and negative values both count as off.
		return val > 0;
	}
	
	@Override
	public void onBackPressed() {
		// The timeline entry is only touched when the screen was opened from the timeline, the
		// date is still a moment and a changed copy came back. If the day, compared as day, month
		// name and year, is unchanged, the entry is updated in place with the new copy. If the
		// date moved to another day, the entry is removed by its moment id. Back navigation then
		// proceeds in every case.
		DateTimeFormatter fmt = DateTimeFormat.forPattern("dd MMM yyyy");
		if (mDate.getMomentId() != 0 && fromTimeline && !mDate.equal(mTempDate)) {
			String dateString = fmt.print(mDate.getDateTime());
			String tempDateString = fmt.print(mTempDate.getDateTime());
			if (dateString.equals(tempDateString)) {
				mDate = mTempDate;
				mApp.getMomentsAdapter().updateItem(mDate);
			} else {
				mApp.getMomentsAdapter().removeMomentById(
						mDate.getMomentId());
			}
			fromTimeline = false;
		}
		super.onBackPressed();
	}

}
