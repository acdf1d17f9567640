/*
 * Lets the user write a new memo, or view and then edit an existing one, with a date, a timeline
 * (moment) flag, deletion and a link to its comments. onCreate binds the views and then calls
 * setIntentData. A parcelable "memo" extra puts the screen in read-only edit mode; without it the
 * screen is in add mode. The flags isEditing and isEditingToSave decide which action menu is
 * inflated and whether the fields are enabled, and onBackPressed, the edit action and the PUT
 * response switch them together. saveNote sends the memo through the inner POSTRequest as a POST
 * (new memo) or a PUT (existing memo), and its response updates the shared adapters held by mApp.
 * Archive mode is read from the static LBMainActivity.mViewArchiveGroup flag and turns off
 * editing.
 */
package us.calvofen;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.flurry.android.FlurryAgent;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;

import us.calvofen.adapter.LBMomentsAdapter;
import us.calvofen.adapter.MemoAdapter;
import us.calvofen.custom.LBProgressDialog;
import us.calvofen.model.LBMemo;
import us.calvofen.network.DeleteRequest;
import us.calvofen.network.HTTPMethod;
import us.calvofen.network.MomentDeleteRequest;
import us.calvofen.network.MomentPostRequest;
import us.calvofen.network.NetworkRequestFactory;
import us.calvofen.util.FlurryLog;
import us.calvofen.util.LBLog;
import us.calvofen.util.LBUrl;
import us.calvofen.util.LBUtil;
import us.calvofen.util.Validator;

public class AddMemoActivity extends LBActivity {

    private static final String TAG = "AddMemoActivity";
    /**
     * onActivityResult uses this code to recognise the comments screen's result and reload the
     * memo from it.
     */
    public static final int REQUEST_CODE_COMMENT = 100;

    /**
     * Author of the memo, from the "user_id" extra (0 when absent); compared with mApp.getUserId()
     * to choose whose photo is shown.
     */
    private int userId;
    private EditText contentView;
    private CheckBox timelineSwitch;
    private TextView memoDateText;
    /**
     * From the extras. It picks the analytics origin and the initial timeline switch state, and it
     * makes delete or timeline removal finish the screen.
     */
    private boolean fromTimeline = false;
    private LBProgressDialog progressDialog;
    /**
     * Null in add mode, the memo being viewed in edit mode; saveNote, deleteNote and the timeline
     * checkbox all act on it.
     */
    private LBMemo memo;
    private int milestoneId = 0;
    private AQuery aq;

    /**
     * Date label format only; the date picker compares days with its own "dd MMM yyyy" pattern.
     */
    private DateTimeFormatter memoDateFormatter = DateTimeFormat.forPattern("dd/MM/yyyy");
    /**
     * isEditing true means read-only viewing with the edit action. isEditingToSave true means the
     * user pressed edit, so back returns to read-only instead of leaving. Every place that sets
     * them keeps isEditingToSave equal to !isEditing.
     */
    private boolean isEditing = false;
    private boolean isEditingToSave = false;
    /**
     * The date the memo is saved with; set by setIntentData, disableButtons or the date picker,
     * and read by updateMemo and createMemo.
     */
    private DateTime date;
    private ImageButton deleteMemoButton;
    private ImageView commentImageView;
    private TextView commentTextView;
    private RelativeLayout bottomLayout;
    private LinearLayout newMemoSwitchContainer;
    private ScrollView scrollView;
    private LinearLayout newMemoSwitchInner;
    private CircleImageView profileImageView;
    private RelativeLayout containerLayout;
    private RelativeLayout rootLayout;
    private CheckBox timelineCheckBox;
    private RelativeLayout noteTopRelativeLayout;
    /**
     * Set by the date picker when the picked day differs from the memo's date. A successful PUT
     * then removes the moment from the moments adapter instead of updating it, and resets this
     * flag.
     */
    private boolean dateChanged = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_memo);

        aq = new AQuery(this);
        rootLayout = (RelativeLayout) findViewById(R.id.root_layout);
        containerLayout = (RelativeLayout) findViewById(R.id.container_layout);
        contentView = (EditText) findViewById(R.id.memo_content);
        timelineSwitch = (CheckBox) findViewById(R.id.new_memo_timeline_switch);
        memoDateText = (TextView) findViewById(R.id.memo_date);
        timelineCheckBox = (CheckBox) findViewById(R.id.timeline_checkBox);
        deleteMemoButton = (ImageButton) findViewById(R.id.deleteMemo);
        commentImageView = (ImageView) findViewById(R.id.comment_image);
        commentTextView = (TextView)findViewById(R.id.comment_text);
        bottomLayout = (RelativeLayout)findViewById(R.id.bottom_layout);
        newMemoSwitchContainer = (LinearLayout)findViewById(R.id.new_memo_switch_container);
        profileImageView = (CircleImageView) findViewById(R.id.profile_imageView);
        scrollView = (ScrollView)findViewById(R.id.scroll_view);
        noteTopRelativeLayout = (RelativeLayout)findViewById(R.id.note_top);
        newMemoSwitchInner = (LinearLayout)findViewById(R.id.new_memo_switch_inner);
        // The date label opens the picker only outside archive mode; in archive mode the fields
        // are disabled instead.
        if (LBMainActivity.mViewArchiveGroup) {
            modifyInArchiveMode();
        } else {
            memoDateText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDateSelection();
                }
            });
        }
        ActionBar actionBar = this.getActionBar();
        if (actionBar != null && LBMainActivity.mViewArchiveGroup) {
            actionBar.setBackgroundDrawable(this.getResources().getDrawable(R.color.ArchiveModeActionBar));
        }

        // The tutorial overlay is added to rootLayout before the memo is loaded, so it sits above
        // the note views.
        showTutorial();

        contentView.setText("");
        // Must run before updateProfileImageView and the isEditing branch below, because it sets
        // isEditing, userId and the date.
        setIntentData(getIntent());

        // Tile the note lines across the screen width and size the text to fit between them
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        Bitmap x = BitmapFactory.decodeResource(getResources(), R.drawable.notes_lines);
        // The line bitmap is stretched to the screen width at its own height, so one tile is one
        // ruled line; that height is the unit for text size and paddings below.
        x = Bitmap.createScaledBitmap(x, width, x.getHeight(), true);
        BitmapDrawable TileMe = new BitmapDrawable(x);
        TileMe.setTileModeX(Shader.TileMode.REPEAT);
        TileMe.setTileModeY(Shader.TileMode.REPEAT);
        int singleNoteHeight = x.getHeight();
        RelativeLayout view = (RelativeLayout) findViewById(R.id.background_notes_lines);
        // 150 lines of minimum height keep the ruled background longer than the text area for long
        // memos.
        view.setMinimumHeight(singleNoteHeight*150);
        view.setBackgroundDrawable(TileMe);
        final ScrollView backgroundScrollView = (ScrollView)findViewById(R.id.background_scroll_view);

        // The background scroll view copies the memo scroll position so the ruled lines move with
        // the text.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {

            @Override
            public void onScrollChanged() {
                backgroundScrollView.scrollTo(0, scrollView.getScrollY());
            }
        });
        // Example: a 50 px line gives 30 px text and 14.7 px of extra spacing, added on top of the
        // normal line height because the multiplier is 1.0.
        float textSize = singleNoteHeight*.60f;
        float lineSpacing = textSize*.49f;
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        contentView.setLineSpacing(lineSpacing, 1.0f);

        // Tapping anywhere on the container toggles the timeline switch, not only the box itself.
        newMemoSwitchContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                timelineSwitch.setChecked(!timelineSwitch.isChecked());
            }
        });

        updateProfileImageView();
        // Edit mode starts read-only and uses 3 lines of top padding, since setIntentData hid the
        // switch container. Add mode pads that container by one line on each side and leaves 5
        // lines at the top.
        if (isEditing) {
            memoDateText.setEnabled(false);
            contentView.setEnabled(false);
            scrollView.setPadding(singleNoteHeight, singleNoteHeight*3, singleNoteHeight, singleNoteHeight*2);
            noteTopRelativeLayout.setPadding(0, singleNoteHeight, 0, 0);

        } else {
            memoDateText.setEnabled(true);
            contentView.setEnabled(true);
            newMemoSwitchContainer.setPadding(singleNoteHeight, singleNoteHeight, singleNoteHeight, singleNoteHeight);
            newMemoSwitchInner.setMinimumHeight(singleNoteHeight);
            scrollView.setPadding(singleNoteHeight, singleNoteHeight*5, singleNoteHeight, singleNoteHeight);
        }
        // Both the comment icon and its count label open the comments screen for the current memo.
        commentImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddMemoActivity.this.startCommentActivity();
            }
        });
        commentTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddMemoActivity.this.startCommentActivity();
            }
        });
    }
    
    @Override
    public void onClickHandler(View v) {
		// Clicks are routed by view id after the base handler; only the timeline checkbox and the
		// delete button get handling here.
		super.onClickHandler(v);
        switch (v.getId()) {
            case R.id.timeline_checkBox:
                onTimelineCheckBoxClicked();
                break;
            case R.id.deleteMemo:
                deleteNote();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Archive mode is read-only, so back leaves without a save check.
        if (LBMainActivity.mViewArchiveGroup) {
            super.onBackPressed();
            return;
        }
        // With no change, back either ends an edit session (fields disabled, edit menu restored)
        // or leaves the screen. Only the text is compared, so a date-only change does not trigger
        // the save prompt.
        if (isNoteUnchange()) {
            if (isEditingToSave) {
                isEditing = true;
                isEditingToSave = !isEditing;
                memoDateText.setEnabled(false);
                contentView.setEnabled(false);
                invalidateOptionsMenu();
            } else {
                super.onBackPressed();
            }
        } else {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setMessage(getResources().getString(R.string.item_cancel_saving_message));
            // Save returns to read-only at once while the request is still running. In add mode
            // the screen is left later, by returnToCaller after a successful POST.
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveNote();
                    if(isEditingToSave) {
                        isEditing = true;
                        isEditingToSave = !isEditing;
                        memoDateText.setEnabled(false);
                        contentView.setEnabled(false);
                        invalidateOptionsMenu();
                    }
                }
            });
            // Don't Save in an edit session restores the text from the memo and goes read-only; in
            // add mode it leaves the screen.
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.dont_save), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if(isEditingToSave) {
                        isEditing = true;
                        isEditingToSave = !isEditing;
                        memoDateText.setEnabled(false);
                        contentView.setEnabled(false);
                        invalidateOptionsMenu();
                        contentView.setText(memo.toString());
                    } else {
                        AddMemoActivity.super.onBackPressed();
                    }
                }
            });
            alertDialog.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result from the comments screen is handled; its intent goes through
        // setIntentData, which reruns the edit-mode setup with the returned memo.
        if (resultCode == Activity.RESULT_OK) {
            switch(requestCode) {
                case AddMemoActivity.REQUEST_CODE_COMMENT:
                    setIntentData(data);
                    break;
            }
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Rebuilt after each invalidateOptionsMenu call: edit mode shows the edit action,
        // otherwise the save action, and either is hidden for a deactivated account.
        if (isEditing) {
            inflater.inflate(R.menu.single_edit_button_action, menu);
            if (LBUtil.isAccountDeactivated(this)) {
                MenuItem item = menu.findItem(R.id.action_edit);
                item.setVisible(false);
            }
        } else {
            inflater.inflate(R.menu.save_button_action, menu);
            if (LBUtil.isAccountDeactivated(this)) {
                MenuItem item = menu.findItem(R.id.action_save);
                item.setVisible(false);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case R.id.action_save:
                saveNote();
                break;
            // Enables the fields and flips the flags so the rebuilt menu shows save and back ends
            // the edit session.
            case R.id.action_edit:
		memoDateText.setEnabled(true);
                contentView.setEnabled(true);
                invalidateOptionsMenu();
                isEditing = false;
                isEditingToSave = !isEditing;
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void setIntentData(Intent intent) {
        // if there is no intent data show them add memo page
        // else show them the edit memo page
        Bundle extras = intent.getExtras();
        // Without extras, or without a "memo" extra, the screen is set up for a new memo.
        if (extras != null) {
            memo = (LBMemo) extras.getParcelable("memo");
            fromTimeline = extras.getBoolean("fromTimeline");
            milestoneId = extras.getInt("milestoneId");
            userId = intent.getIntExtra("user_id", 0);
            if (memo != null) {
                isEditing = true;
                contentView.setText(memo.toString());
                findViewById(R.id.new_memo_switch_container).setVisibility(View.GONE);
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                setTitle(R.string.edit_memo);
                // Memos without their own date fall back to the creation date, so date is never
                // left null in edit mode.
                if (memo.getDate() == null) {
                    date = memo.getDateCreatedAt();
                } else {
                    date = memo.getDate();
                }
                // A positive moment id means the memo is already on the timeline.
                if (memo.getMomentId() > 0) {
                    timelineCheckBox.setChecked(true);
                }
                memoDateText.setText(memoDateFormatter.print(date));
                // The count label is only overwritten when there is at least one comment.
                int commentsCount = memo.getCommentsCount();
                if (commentsCount > 0) {
                    String commentText = String.valueOf(commentsCount);
                    this.commentTextView.setText(commentText);
                }

                // The keyboard stays hidden because edit mode starts read-only.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            } else {
                setTitle(R.string.add_memo);
                timelineSwitch.setChecked(fromTimeline);
                disableButtons();
            }
        } else {
            setTitle(R.string.add_memo);
            timelineSwitch.setChecked(fromTimeline);
            disableButtons();
        }
    }

    /**
     * Add-mode setup: the bottom bar with the comment, timeline and delete controls is hidden, and
     * the date defaults to now.
     */
    private void disableButtons() {
        bottomLayout.setVisibility(View.GONE);
        date = new DateTime();
        memoDateText.setText(memoDateFormatter.print(date));
        memoDateText.setEnabled(true);
    }

    @Override
    public boolean isBackable() {
        return true;
    }
    
    private void showDateSelection() {
        // Shown through the support fragment manager; the fragment writes the result straight into
        // this activity's fields.
        DialogFragment newFragment = new DatePickerFragment();
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }
    
    /**
     * The support library only adds public static fragment classes, so this one reads and writes
     * the activity's date, memo and date text through getActivity().
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AddMemoActivity a = (AddMemoActivity) getActivity();
            // Use the current date as the default date in the picker
            if (a.date==null) {
                // Fills in today's date if none is set yet, so the picker always has a starting
                // value.
                a.date = DateTime.now();
            }
            final int year = a.date.getYear();
            // Joda months run 1 to 12 and the picker's run 0 to 11, so Joda month 3 becomes picker
            // month 2; onDateSet adds the 1 back.
            final int month = a.date.getMonthOfYear()-1;
            final int day = a.date.getDayOfMonth();

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            AddMemoActivity a = (AddMemoActivity) getActivity();
            DateTimeFormatter fmt = DateTimeFormat.forPattern("dd MMM yyyy");
            // The picked day is stored at midnight.
            a.date = new DateTime(year, month+1, day, 0, 0);

            // dateChanged is only tracked when editing an existing memo. Both dates are formatted
            // to day precision, so a different time on the same day does not count as a change.
            if (a.memo != null) {
                String dateString = fmt.print(a.memo.getDate());
                String tempDateString = fmt.print(a.date);
                if (dateString.equals(tempDateString)) {
                    a.dateChanged = false;
                } else {
                    a.dateChanged = true;
                }
            }
            a.memoDateText.setText(a.memoDateFormatter.print(a.date));
        }
    }
    
    private void saveNote() {
        // Nothing is sent, and no progress dialog appears, unless Validator.ValidateEmptyString
        // accepts the text field.
        if (Validator.ValidateEmptyString(contentView)) {
            progressDialog = LBProgressDialog.show(this, "", getResources().getString(R.string.item_lovebyting));
            // An existing memo has the new text and date written into it, then goes out as a PUT
            // to its id's URL. A new memo is built by createMemo and goes out as a POST.
            if (memo != null) { // update or edit existing Note
                FlurryAgent.logEvent("update memo");
                updateMemo(memo);
                POSTRequest post = new POSTRequest(memo, AddMemoActivity.this, HTTPMethod.PUT, progressDialog);
                post.execute((LBUtil.getURL(AddMemoActivity.this, LBUrl.UPDATE_MEMO.setId(String.valueOf(memo.getId())))));
            } else {
                if (fromTimeline) {
                    FlurryLog.logEventWithOriginParam("Share Date", "timeline");
                } else {
                    FlurryLog.logEventWithOriginParam("Share Date", "more");
                }
                LBMemo tempMemo = createMemo();
                POSTRequest post = new POSTRequest(tempMemo, AddMemoActivity.this, HTTPMethod.POST, progressDialog);
                post.execute((LBUtil.getURL(AddMemoActivity.this, LBUrl.ADD_MEMO)));
            }
        }
    }
    
    /**
     * Asks for confirmation first; only "yes" sends the delete request for the current memo.
     */
    private void deleteNote() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setMessage(getResources().getString(R.string.item_delete_message));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                progressDialog = LBProgressDialog.show(AddMemoActivity.this, "", getResources().getString(R.string.item_deleting));
                DeleteRequest delete = new DeleteRequest(AddMemoActivity.this, memo, progressDialog, new DeleteRequest.DeleteRequestCallback() {
                    @Override
                    public void onComplete() {
                        // From the timeline, the moment is dropped from the shared moments adapter
                        // and the screen closes. Otherwise only a refresh broadcast is sent.
                        if (fromTimeline) {
                            mApp.getMomentsAdapter().removeMomentById(memo.getMomentId());
                            fromTimeline = false;
                            finish();
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("us.calvofen.action.refresh.view.memo");
                            AddMemoActivity.this.sendBroadcast(broadcastIntent);
                        }
                    }
                });
                // The delete URL carries the memo id and the auth token.
                delete.execute((LBUtil.getURL(AddMemoActivity.this, LBUrl.DELETE_MEMO.setIdAndAuthToken(String.valueOf(memo.getId()), 
                		mApp.getAuthToken()))));
            }
        });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }
    
    /**
     * In add mode, unchanged means the text is empty; in edit mode, it means the text equals the
     * memo's content. The date is not compared.
     */
    private boolean isNoteUnchange() {
        return memo == null ? contentView.getText().toString().isEmpty() :
            memo.getMemoContent().equals(contentView.getText().toString());
    }
    
    /**
     * Changes the memo object itself before the request is sent, so later comparisons in
     * isNoteUnchange use the new text.
     */
    private void updateMemo(LBMemo memo) {
        memo.setMemo(contentView.getText().toString());
        memo.setDate(date);
    }

    /**
     * Defaults the date to now when no date was set, and keeps that value in the field too.
     */
    private LBMemo createMemo() {
        LBMemo memo = new LBMemo(contentView.getText().toString(), this);
        if (date==null) {
            date = new DateTime();
        }
        memo.setDate(date);
        return memo;
    }

    /**
     * The result comes back through onActivityResult with REQUEST_CODE_COMMENT.
     */
    private void startCommentActivity() {
        Intent intent = new Intent(this, CommentActivity.class);
        intent.putExtra("memo", memo);
        intent.putExtra("commentable_type", "memo");
        startActivityForResult(intent, REQUEST_CODE_COMMENT);
    }

    private void onTimelineCheckBoxClicked() {
        // The checkbox state has already changed when this runs. Unchecked removes the memo's
        // moment by id; checked creates a moment and stores the id the server returns.
        if (!timelineCheckBox.isChecked()) {
            progressDialog = LBProgressDialog.show(this, "", getResources().getString(R.string.item_lovebyting));
            MomentDeleteRequest momentDeleteRequest = new MomentDeleteRequest(this, memo, progressDialog,
                new MomentDeleteRequest.MomentDeleteRequestCallback() {
		    @Override
		    public void onComplete() {
                        // After removal, a screen opened from the timeline closes. Otherwise the
                        // moment id is reset to 0, matching the "not on timeline" test in
                        // setIntentData.
                        if (fromTimeline) {
                            fromTimeline = false;
                            finish();
                        } else {
                            memo.setMomentId(0);
                            timelineCheckBox.setChecked(false);
                        }
		    }
		});
            momentDeleteRequest.execute((LBUtil.getURL(this, LBUrl.DELETE_MOMENT.setIdAndAuthToken(String.valueOf(memo.getMomentId()), 
            		mApp.getAuthToken()))));
        } else {
            FlurryAgent.logEvent("Add Memo To Timeline");
            progressDialog = LBProgressDialog.show(this, "", getResources().getString(R.string.item_lovebyting));
            MomentPostRequest post = new MomentPostRequest(this, memo, HTTPMethod.POST, progressDialog,
                new MomentPostRequest.MomentPostRequestCallback() {
                    @Override
                    public void onComplete(int momentId) {
                        memo.setMomentId(momentId);
                        timelineCheckBox.setChecked(true);
                    }
                });
            post.execute((LBUtil.getURL(this, LBUrl.ADD_MOMENT)));
        }
    }
    
    /**
     * Built per save. sendDataToServer builds the multipart request for the given method, and
     * parseResponseFromServer applies the server's memo to the app state and the screen.
     */
    private class POSTRequest extends NetworkRequestFactory {

        private LBMemo memo;
        private HTTPMethod method;

        public POSTRequest(LBMemo memo, Context context, HTTPMethod method, LBProgressDialog pd) {
            super(context, pd, true);
            this.memo = memo;
            this.method = method;
        }
        
        @Override
        public HttpUriRequest sendDataToServer(String url)
                throws JSONException, UnsupportedEncodingException {
            HttpUriRequest request;
            // POST sends content, date (DateTime.toString), the auth token and, when the timeline
            // switch is on, is_moment=1. PUT sends the same fields without is_moment. Content and
            // date are encoded as UTF-8.
            if (method == HTTPMethod.POST) {
                HttpPost httppost = getHttpPost(url);
                MultipartEntity entity = new MultipartEntity(HttpMultipartMode.STRICT);
                Charset chars = Charset.forName("UTF-8");
                entity.addPart("memo[content]", new StringBody(memo.getMemoContent(), chars));
                entity.addPart("memo[date]", new StringBody(memo.getDate().toString(), chars));
                if (timelineSwitch.isChecked()) {
                    FlurryAgent.logEvent("Add Memo To Timeline");
                    entity.addPart("memo[is_moment]", new StringBody("1"));
                }
                entity.addPart("auth_token", new StringBody(mApp.getAuthToken()));
                httppost.setEntity(entity);
                request = httppost;
            } else {
                HttpPut httpPut = getHttpPut(url);
                MultipartEntity entity = new MultipartEntity(HttpMultipartMode.STRICT);
                Charset chars = Charset.forName("UTF-8");
                entity.addPart("memo[content]", new StringBody(memo.getMemoContent(), chars));
                entity.addPart("memo[date]", new StringBody(memo.getDate().toString(), chars));
                entity.addPart("auth_token", new StringBody(mApp.getAuthToken()));
                httpPut.setEntity(entity);
                request = httpPut;
            }
            
            return request;
        }

        @Override
        public void parseResponseFromServer(String result) {
            // A null result, or a body that fails to parse, is only logged and leaves the screen
            // unchanged.
            if (result != null) {
                LBMemo memo = null;
                try {
                    // JodaModule lets DateTime fields parse, and unknown JSON properties are
                    // ignored instead of failing.
                    ObjectMapper om = new ObjectMapper();
                    om.registerModule(new JodaModule());
                    om.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                    memo = om.readValue(result, LBMemo.class);
                } catch (Exception e) {
                    LBLog.e(TAG, e.toString());
                }   
                if (memo != null) {
                    // A created memo raises the memo count by one, is inserted into the memo list
                    // if that adapter exists, and the screen closes with a result.
                    if (method == HTTPMethod.POST) {
                        mApp.setMemosCount(mApp.getMemosCount()+1);
                        MemoAdapter adapter = mApp.getMemoAdapter();
                        if (adapter != null) {
                            adapter.insertItem(memo);
                        }
                        returnToCaller();
                        LBUtil.alertToast(context, context.getString(R.string.item_calvofen_success));
                    } else if (method == HTTPMethod.PUT) {
                        LBUtil.alertToast(context, context.getString(R.string.item_calvofen_success));
                        MemoAdapter memoAdapter = mApp.getMemoAdapter();
                        if (memoAdapter != null) {
                            memoAdapter.updateItem(memo);
                        }
                        LBMomentsAdapter momentsAdapter = mApp.getMomentsAdapter();
                        if (momentsAdapter != null) {
                            if (dateChanged == true) {
                                momentsAdapter.removeMomentById(memo.getMomentId());
                                dateChanged = false;
                            } else {
                                momentsAdapter.updateItem(memo);
                            }
                        }
                        memoDateText.setEnabled(false);
                        contentView.setEnabled(false);
                        isEditing = true;
                        isEditingToSave = !isEditing;
                        invalidateOptionsMenu();
                    }
                }
            }
        }

        /**
         * No screen-specific action is taken for status codes here.
         */
        @Override
        public void additionalExceptionHandling(int status) {
            
        }

        /**
         * The result extra holds this request's memo, the one that was sent, not the object parsed
         * from the response.
         */
        private void returnToCaller() {
            Intent intent = new Intent();
            intent.putExtra("memo", memo);
            AddMemoActivity.this.setResult(Activity.RESULT_OK, intent);
            AddMemoActivity.this.finish();
        }
    }

    /**
     * Archive mode: the fields are disabled, and the timeline and delete controls are made
     * invisible but keep their layout space.
     */
    private void modifyInArchiveMode() {
        memoDateText.setEnabled(false);
        contentView.setEnabled(false);
        timelineCheckBox.setVisibility(View.INVISIBLE);
        deleteMemoButton.setVisibility(View.INVISIBLE);
    }

	private void updateProfileImageView() {
        String imageUrl = null;
        boolean isPartner = false;
        
        // When viewing, the memo author's photo is used (the user's own, or the partner's when
        // userId differs); when adding, it is always the user's own. Without a URL, a drawable for
        // that person's gender is used.
        if (isEditing) {
        	if (userId == mApp.getUserId()) {
        		imageUrl = mApp.getUserStatusPhotoThumnailUrl(); 
        	} else {
        		isPartner = true;
        		imageUrl = mApp.getPartnerStatusPhotoThumnailUrl();
        	}
        } else {
        	imageUrl = mApp.getUserStatusPhotoThumnailUrl();
        }

        LBLog.v(TAG, "updateProfileImageView imageUrl="+imageUrl);
        if (imageUrl != null) {
			((AQuery)aq.id(profileImageView).progress(new ProgressBar(this))).image(imageUrl);
        } else {
        	if (!isPartner) {
        		if (mApp.isUserMale()) {
        			profileImageView.setImageResource(R.drawable.dashboard_boy);
                } else {
                	profileImageView.setImageResource(R.drawable.dashboard_girl);
                }
        	} else {
        		if (mApp.isPartnerMale()) {
        			profileImageView.setImageResource(R.drawable.dashboard_boy);
        		} else {
        			profileImageView.setImageResource(R.drawable.dashboard_girl);
        		}
        	}
        }	
    }
	
	private void showTutorial() {
        // The tutorial overlay appears until the user taps it, which clears the flag through mApp.
        if (mApp.getShowNotesTutorial()) {
            showNotesTutorial();
        }
    }
    private void showNotesTutorial() {
        // Inflated with no parent and added to the root layout; tapping it hides it and clears the
        // flag.
        final View notesTutorialView = LayoutInflater.from(this).inflate(R.layout.add_memo_tutorial, null);
        rootLayout.addView(notesTutorialView);
        notesTutorialView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notesTutorialView.setVisibility(View.GONE);
                mApp.setShowNotesTutorial(false);
            }
        });
    }

}
