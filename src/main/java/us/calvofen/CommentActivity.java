/*
 * Shows the comment thread for one photo, memo, date or coupon, and lets the user add, copy or
 * delete comments. On create it reads the item type and item from the intent, binds the app's
 * cached comment list to the list view, then requests the first page from the server. The list
 * adapter gets a Messenger and can ask for older comments; the handler starts at most one page
 * load at a time. On back, the item goes back to the caller together with the "directly" flag.
 */
package us.calvofen;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Display;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.List;

import us.calvofen.adapter.CommentAdapter;
import us.calvofen.adapter.CommentAdapter.CommentViewHolder;
import us.calvofen.adapter.CouponAdapter;
import us.calvofen.adapter.DateAdapter;
import us.calvofen.adapter.MemoAdapter;
import us.calvofen.adapter.PhotoAdapter;
import us.calvofen.component.CommentEditText;
import us.calvofen.component.CommentEditText.OnKeyboardBackPressedListener;
import us.calvofen.custom.LBProgressDialog;
import us.calvofen.model.Comment;
import us.calvofen.model.Coupon;
import us.calvofen.model.LBDate;
import us.calvofen.model.LBMemo;
import us.calvofen.model.LBPhoto;
import us.calvofen.network.AddCommentRequest;
import us.calvofen.network.DeleteCommentRequest;
import us.calvofen.network.GetCommentRequest;
import us.calvofen.util.LBUrl;
import us.calvofen.util.LBUtil;

@SuppressWarnings("deprecation")
public class CommentActivity extends LBActivity {

	private static final String TAG = "CommentActivity";
	/**
	 * These type strings go in requests as the commentable type and serve as keys for the app's
	 * comment cache. They also pick which of the four item fields is used.
	 */
	public static final String TYPE_PHOTO = "photo";
	public static final String TYPE_MEMO = "memo";
	public static final String TYPE_DATE = "event";
	public static final String TYPE_COUPON = "coupon";
	public static final int LOAD_MORE_COMMENTS = 1;
	
	private RelativeLayout mainLayout;
	private ListView commentListView;
	private View emptyCommentView;
	private Button commentButton;
	private CommentEditText commentEditText;
	private ProgressBar progressBar;
	
	/**
	 * This is the app-level cached list for the current item, so requests that update it also
	 * update what the adapter shows.
	 */
	private List<Comment> commentList;
	private CommentAdapter commentAdapter;
	private String commentableType;
	private LBPhoto photo;
	private LBMemo memo;
	private LBDate date;
	private Coupon coupon;
	
	private boolean isKeyboardShown;
	
	private Handler mHandler;
	private Messenger mMessenger;
	/**
	 * This is the offset of the last older-comments page requested. It starts at 0, and a message
	 * repeating the same offset is ignored.
	 */
	private int mLastIndex;
	/**
	 * Guards against overlapping page loads. The handler checks it before starting another one.
	 */
	private boolean isLoadingMoreItems = false;
	
	/**
	 * Read from the intent and sent back unchanged in the result on back press.
	 */
	private boolean directly;
	
	@Override
	public boolean isBackable() {
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comments_layout);
		mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
		commentEditText = (CommentEditText) findViewById(R.id.comment_edit_text);
		commentButton = (Button) findViewById(R.id.comment_button);
		emptyCommentView = findViewById(R.id.comment_list_empty);
		commentListView = (ListView) findViewById(R.id.comment_list_view);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
        	// In archive mode the action bar gets the archive colour, and the input box is hidden
        	// further down.
        	if (LBMainActivity.mViewArchiveGroup) {
        		actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.ArchiveModeActionBar));
        	}
        }

		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what){
				case LOAD_MORE_COMMENTS:
					// Loads only for a new offset when no load is running. Example: with
					// mLastIndex 0, arg1 20 stores 20 and fetches from offset 20, and a second
					// message with 20 does nothing.
					if (mLastIndex != msg.arg1 && !isLoadingMoreItems()){
						mLastIndex = msg.arg1;
						getPreviousComments();
					}
					break;
				}
			}
		};

		mMessenger = new Messenger(mHandler);
		
		// The order matters: the item must be read from the intent before updateUI and getComments
		// resolve its id.
		setupListeners();
		setIntentContent();
		updateUI();
		getComments();
		
		if (LBMainActivity.mViewArchiveGroup) {
			modifyInArchiveMode();
		}
	}
	
	public void onBackPressed() {
		Intent intent = new Intent();
		// Returns the same item object under the extra key that matches its type, so the caller
		// can see changes such as a new comment count.
		if (commentableType.equals(TYPE_PHOTO)){
			intent.putExtra("photo", photo);
		}else if (commentableType.equals(TYPE_MEMO)){
			intent.putExtra("memo", memo);
		}else if (commentableType.equals(TYPE_DATE)){
			intent.putExtra("date", date);
		}else if (commentableType.equals(TYPE_COUPON)){
			intent.putExtra("coupon", coupon);
		}
		
		intent.putExtra("directly", directly);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	  MenuInflater inflater = getMenuInflater();
      ContextMenuInfo i;
	  Comment comment = null;
	  switch (v.getId()){
	  case R.id.comment_list_view:
		  i = menuInfo;
		  AdapterContextMenuInfo info = (AdapterContextMenuInfo) i;
		  View convertView = info.targetView;
		  CommentViewHolder viewHolder = null;
		  if (convertView != null)
			  viewHolder = (CommentViewHolder)convertView.getTag();
		  if (viewHolder != null)
			  comment = viewHolder.getComment();
		  inflater.inflate(R.menu.comment_context_menu, menu);
		  if (comment != null){
			  // Delete is shown only for the current user's own comments. If no comment can be
			  // found in the row tag, both inflated items stay as the menu defines them.
			  if (mApp.getUserId() == comment.getUserId()){
				  menu.findItem(R.id.comment_delete).setVisible(true);
			  }else{
				  menu.findItem(R.id.comment_delete).setVisible(false);
			  }
		  }
		  break;
	  }
	  
	  super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo)item.getMenuInfo();

		switch (item.getItemId()) {
		case R.id.comment_copy:
			copyComment(info);
			break;
		case R.id.comment_delete:
			deleteComment(info);
			break;
		}
		// Both actions take the comment from the long-pressed row's view-holder tag.
		return super.onContextItemSelected(item);	
	}

	@SuppressLint("NewApi")
	private void setupListeners(){		
		commentEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override       
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
		    public void afterTextChanged(Editable e) {
				// An empty box dims the button to 30% and makes it unclickable. Text enables it
				// only when the account is not deactivated, so a deactivated account keeps a dead
				// button. setAlpha is called only on API 11 and above, where View.setAlpha exists.
				if (e.length() == 0){
					if (LBUtil.getCurrentAPILevel() >= 11) commentButton.setAlpha(0.3f);
					commentButton.setClickable(false);
				}else{
					if (!LBUtil.isAccountDeactivated(CommentActivity.this)){
						if (LBUtil.getCurrentAPILevel() >= 11) commentButton.setAlpha(1.0f);
						commentButton.setClickable(true);
					}
				}
				
			}
		});
		
		commentEditText.setOnKeyboardBackPressedListener(new OnKeyboardBackPressedListener(){
			@Override
			public void OnKeyboardBackPressed() {
				// Back while the keyboard is up only drops focus from the box; it does not leave
				// the activity.
				commentEditText.clearFocus();
			}
		});
		
		commentEditText.setOnTouchListener(new View.OnTouchListener(){
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		    	// On the first tap, when the keyboard is not marked shown, the layout grows to
		    	// full height. Returning false lets the EditText still handle the touch and show
		    	// the keyboard.
		    	if (MotionEvent.ACTION_UP == event.getAction()){
		    		if (!isKeyboardShown)
		    			growMainLayout();
		    	}
		    	return false;
		    }
		});
	}
	
	private void sendComment(){
		// After toString the text is never null, so only the resolved id decides whether anything
		// is sent.
		String content = commentEditText.getText().toString().trim();
		String id = null;
		
		if (commentableType == null){
			return;
		}
		
		// If the item for the type is missing, the method returns quietly. An unknown type leaves
		// id null, so no request is made.
		if (commentableType.equals(TYPE_PHOTO)){
			if (photo != null)
				id = String.valueOf(photo.getId());
			else
				return;
		}else if (commentableType.equals(TYPE_MEMO)){
			if (memo != null)
				id = String.valueOf(memo.getId());
			else
				return;
		}else if (commentableType.equals(TYPE_DATE)){
			if (date != null)
				id = String.valueOf(date.getId());
			else
				return;
		}else if (commentableType.equals(TYPE_COUPON)){
			if (coupon != null)
				id = String.valueOf(coupon.getId());
			else
				return;
		}
		
		if (content != null && id != null){
			// The dialog goes to the request, which holds it while the comment is posted.
			LBProgressDialog dialog = LBProgressDialog.show(this, "", getResources().getString(R.string.item_lovebyting));
			AddCommentRequest request = new AddCommentRequest(this, dialog, content, id, commentableType);
			request.execute(LBUtil.getURL(this, LBUrl.ADD_COMMENT));
		}
	}
	
	private void deleteComment(AdapterContextMenuInfo info){
		View convertView = info.targetView;
		CommentViewHolder viewHolder = null;
		Comment comment = null;
		if (convertView != null)
			viewHolder = (CommentViewHolder)convertView.getTag();
		if (viewHolder != null)
			comment = viewHolder.getComment();
		
		comment.getCommnetableId();
		// The delete URL carries the comment id and the user's auth token. The comment object
		// itself also goes to the request.
		String commentId = String.valueOf(comment.getId());
		String authToken = mApp.getAuthToken();
		
		LBProgressDialog dialog = LBProgressDialog.show(this, "", getResources().getString(R.string.item_deleting));
				
		DeleteCommentRequest request = new DeleteCommentRequest(this, dialog, comment);
		request.execute(LBUtil.getURL(this, LBUrl.DELETE_COMMENT.setIdAndAuthToken(commentId,authToken)));
	}
	
	@SuppressLint("NewApi") @SuppressWarnings("deprecation")
	private void copyComment(AdapterContextMenuInfo info){
		View convertView = info.targetView;
		CommentViewHolder viewHolder = null;
		Comment comment = null;
		if (convertView != null)
			viewHolder = (CommentViewHolder)convertView.getTag();
		if (viewHolder != null)
			comment = viewHolder.getComment();
		
		if (comment != null && comment.getContent() != null){
			// Honeycomb (API 11) added ClipData and the content ClipboardManager. Older devices
			// use the text-only clipboard service.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
				ClipData clip = ClipData.newPlainText("Comment copied", comment.getContent());
				clipboard.setPrimaryClip(clip);
			} else {
				android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
			    clipboard.setText(comment.getContent());
			}
			LBUtil.alertToast(this, getResources().getString(R.string.comment_copied));
		}
		
	}
	
	private void getComments(){
		// The progress bar goes to the request with the activity.
		progressBar.setVisibility(View.VISIBLE);
		String id = null;
		
		if (commentableType == null){
			return;
		}
		
		if (commentableType.equals(TYPE_PHOTO)){
			if (photo != null)
				id = String.valueOf(photo.getId());
		}else if (commentableType.equals(TYPE_MEMO)){
			if (memo != null)
				id = String.valueOf(memo.getId());
		}else if (commentableType.equals(TYPE_DATE)){
			if (date != null)
				id = String.valueOf(date.getId());
		}else if (commentableType.equals(TYPE_COUPON)){
			if (coupon != null)
				id = String.valueOf(coupon.getId());
		}
		
		GetCommentRequest request = new GetCommentRequest(this, progressBar, commentableType);
		// A null offset asks for the first page. The thread-pool executor lets this run in
		// parallel with other AsyncTasks instead of waiting in the serial queue.
		request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, LBUtil.getURL(this,LBUrl.GET_COMMENT.setCommentableAndGroupId(commentableType, id, null, mApp.getAuthToken(), mApp.getGroupId())));
	}

	protected void getPreviousComments() {
		// Marked as loading before the request starts, so more scroll messages cannot start a
		// second load in the meantime.
		setLoadingMoreItems(true);
		progressBar.setVisibility(View.VISIBLE);
		String id = null;
		
		if (commentableType == null){
			return;
		}
		
		if (commentableType.equals(TYPE_PHOTO)){
			if (photo != null)
				id = String.valueOf(photo.getId());
		}else if (commentableType.equals(TYPE_MEMO)){
			if (memo != null)
				id = String.valueOf(memo.getId());
		}else if (commentableType.equals(TYPE_DATE)){
			if (date != null)
				id = String.valueOf(date.getId());
		}else if (commentableType.equals(TYPE_COUPON)){
			if (coupon != null)
				id = String.valueOf(coupon.getId());
		}
		
		// The same URL builder as the first load is used, with mLastIndex as the offset. Plain
		// execute puts this task on the default executor.
		GetCommentRequest request = new GetCommentRequest(this, progressBar, commentableType, mLastIndex);
		request.execute(LBUtil.getURL(this,
				LBUrl.GET_COMMENT.setCommentableAndGroupId(commentableType, id, String.valueOf(mLastIndex), mApp.getAuthToken(), mApp.getGroupId())));
	}
	
	public boolean isLoadingMoreItems() {
		return isLoadingMoreItems;
	}
	
	public void setLoadingMoreItems(boolean isLoadingMoreItems) {
		this.isLoadingMoreItems = isLoadingMoreItems;
	}
	
	private void setIntentContent(){
		Bundle bundle = getIntent().getExtras();
		// The directly flag is read even when the intent has no extras bundle.
		directly = getIntent().getBooleanExtra("directly", false);
		
		if (bundle != null){
			commentableType = bundle.getString("commentable_type");
	
			// Returning here also skips the context-menu registration at the end of this method.
			if (commentableType == null){
				return;
			}
			
			if (commentableType.equals(TYPE_PHOTO)){
				LBPhoto tmpPhoto = (LBPhoto) bundle.getParcelable("photo");
				int tmpId = tmpPhoto.getId();
				// The app-wide adapter's own instance is preferred over the parcelled copy, so
				// edits reach the list the user came from. The parcelled item is used when no
				// adapter exists or it has no item with this id.
				PhotoAdapter photoAdapter = mApp.getPhotoAdapter();
				if (photoAdapter != null)
					photo = photoAdapter.getPhotoById(tmpId);
				
				if (photo == null)
					photo = tmpPhoto;
			}else if (commentableType.equals(TYPE_MEMO)){
				LBMemo tmpMemo = (LBMemo) bundle.getParcelable("memo");
				int tmpId = tmpMemo.getId();
				MemoAdapter memoAdapter = mApp.getMemoAdapter();
				if (memoAdapter != null)
					memo = memoAdapter.getMemoById(tmpId);
				
				if (memo == null)
					memo = tmpMemo;
			}else if (commentableType.equals(TYPE_DATE)){
				LBDate tmpDate = (LBDate) bundle.getParcelable("date");
				int tmpId = tmpDate.getId();
				DateAdapter dateAdapter = mApp.getDateAdapter();
				if (dateAdapter != null)
					date = dateAdapter.getDateById(tmpId);
				
				if (date == null)
					date = tmpDate;
			}else if (commentableType.equals(TYPE_COUPON)){
				Coupon tmpCoupon = (Coupon) bundle.getParcelable("coupon");
				int tmpId = tmpCoupon.getId();
				CouponAdapter couponAdapter = mApp.getCouponAdapter();
				if (couponAdapter != null)
					coupon = couponAdapter.getCouponById(tmpId);
				
				if (coupon == null)
					coupon = tmpCoupon;
			}
	   	}
		
		registerForContextMenu(commentListView);
	}
	
	private void updateUI(){
		commentEditText.clearFocus();
		
		if (commentableType != null){
			if (commentableType.equals(TYPE_PHOTO)){
				if (photo != null)
					commentList = mApp.getCommentList(commentableType, String.valueOf(photo.getId()));
			}else if (commentableType.equals(TYPE_MEMO)){
				if (memo != null)
					commentList = mApp.getCommentList(commentableType, String.valueOf(memo.getId()));
			}else if (commentableType.equals(TYPE_DATE)){
				if (date != null)
					commentList = mApp.getCommentList(commentableType, String.valueOf(date.getId()));
			}else if (commentableType.equals(TYPE_COUPON)){
				// Coupons are read-only here, so the input bar is hidden.
				RelativeLayout bottom = (RelativeLayout) findViewById(R.id.comment_box_layout);
				bottom.setVisibility(View.GONE);
				if (coupon != null)
					commentList = mApp.getCommentList(commentableType, String.valueOf(coupon.getId()));
			}
		}

		if (commentList != null){
			// The Messenger lets the adapter post LOAD_MORE_COMMENTS with an offset when older
			// rows are needed.
			commentAdapter = new CommentAdapter(this, 0, 0, commentList, mMessenger);
			commentListView.setAdapter(commentAdapter);
		}
	}
	
	private void shrinkMainLayout(){
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int screenHeight = display.getHeight();
		int screenWidth = display.getWidth();
		
		LayoutParams param = (LayoutParams) mainLayout.getLayoutParams();
		// The layout is set to 80% of the screen height and 90% of its width. For example, a 1920
		// by 1080 display gives 1536 by 972.
		param.height = (int) (screenHeight*0.8);
		param.width = (int) (screenWidth*0.9);
		mainLayout.setLayoutParams(param);
		
		isKeyboardShown = false;
		commentEditText.clearFocus();
	}
	
	private void growMainLayout(){
		LayoutParams param = (LayoutParams) mainLayout.getLayoutParams();
		// Only the height changes, to fill the parent; the width stays as it was. The keyboard
		// flag stops later taps from growing the layout again.
		param.height = LayoutParams.MATCH_PARENT;
		mainLayout.setLayoutParams(param);
		
		isKeyboardShown = true;
	}
	
	@Override
	public void onClickHandler(View v){
		switch (v.getId()){
		case R.id.comment_button:
			sendComment();
			break;
		}
	}
	
	public ListView getCommentListView(){
		return commentListView;
	}
	
	public EditText getCommentEditText(){
		return commentEditText;
	}
	
	public LBPhoto getPhoto(){
		return photo;
	}
	
	public LBMemo getMemo(){
		return memo;
	}
	
	public LBDate getDate(){
		return date;
	}
	
	public Coupon getCoupon(){
		return coupon;
	}
	
	public CommentAdapter getCommentAdapter(){
		return commentAdapter;
	}
	
	public void setCommentAdapter(CommentAdapter commentAdapter){
		this.commentAdapter = commentAdapter;
	}
	
	public View getEmptyCommentView(){
		return emptyCommentView;
	}
	
	public Messenger getmMessenger() {
		return mMessenger;
	}

	public void setmMessenger(Messenger mMessenger) {
		this.mMessenger = mMessenger;
	}

	private void modifyInArchiveMode() {
		// In archive mode the input is disabled and hidden, so no comments can be written.
		commentEditText.setEnabled(false);
		commentEditText.setVisibility(View.GONE);
		commentButton.setVisibility(View.GONE);
	}
}
