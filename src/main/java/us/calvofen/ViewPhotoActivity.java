/*
 * Shows a grid of photos for one album or, when no album or an album with id 0 is passed, for all
 * photos, and lets the user open photos, select them, delete them, add them to another album and
 * rename or delete the album. Photo rows come from GETRequest responses into a PhotoAdapter that
 * the grid and the application object share. A full load replaces that adapter. Further pages
 * arrive as LOAD_MORE_PHOTOS messages through mMessenger to mHandler, which calls
 * getPreviousItems. The flags isEditingInAllPhotos and isEditingInAlbum decide how taps, the menu,
 * pull-to-refresh and the back key behave, and only onBackPressed clears them, so network
 * callbacks call it to leave edit mode.
 */
package us.calvofen;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.calvofen.adapter.PhotoAdapter;
import us.calvofen.custom.LBCustomDoubleButtonDialog;
import us.calvofen.custom.LBCustomEditDialog;
import us.calvofen.custom.LBProgressDialog;
import us.calvofen.custom.LBSwipeRefreshLayout;
import us.calvofen.model.LBAlbum;
import us.calvofen.model.LBPhoto;
import us.calvofen.network.AddMultiplePhotoToAlbumPUTRequest;
import us.calvofen.network.AlbumDELETERequest;
import us.calvofen.network.AlbumPUTRequest;
import us.calvofen.network.MultiPhotoDELETERequest;
import us.calvofen.network.NetworkRequestFactory;
import us.calvofen.network.RemovePhotoDELETERequest;
import us.calvofen.util.LBUrl;
import us.calvofen.util.LBUtil;

/**
 * Implements OnRefreshListener so the swipe layout calls onRefresh on a pull; the refresh
 * broadcast registered in onCreate calls the same method, so both paths share its edit-mode check.
 */
public class ViewPhotoActivity extends LBActivity implements SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "ViewPhotoActivity";
    /**
     * Called from onCreate after setIntentData, so album is already set when a tap reaches the
     * listener and picks its branch.
     */
    public void gridSetup() {
        gridView.setOnItemClickListener(new ViewPhotoPage());
    }

    /**
     * Routes a grid tap by mode. Outside edit mode it opens PhotoViewPagerActivity with the album,
     * the tapped photo and gallery_mode set to true. Inside edit mode it toggles the photo's
     * selection and shows the selection count in the title. The all-photos and album branches
     * differ only in which edit flag they read and in the title text.
     */
    private class ViewPhotoPage implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> myAdapter, View v, int position, long id) {
            PhotoAdapter adapter = (PhotoAdapter) myAdapter.getAdapter();
            LBPhoto photo = adapter.getItem(position);
            if (isViewingAllPhotosAlbum()) {
                if (!isEditingInAllPhotos) {
                    Intent intent = new Intent(ViewPhotoActivity.this, PhotoViewPagerActivity.class);
                    intent.putExtra("album", album);
                    intent.putExtra("photo", photo);
                    intent.putExtra("gallery_mode", true);
                    startActivity(intent);
                } else {
                    int size;
                    // The count returned by the select or unselect call goes straight into the
                    // title: with two photos selected, tapping an unselected one gives a count of
                    // 3 and the title "Selected (3)".
                    if (adapter.queryItemSelected(position)) {
                        size = adapter.setItemUnSelected(position);
                    } else {
                        size = adapter.setItemSelected(position);
                    }
                    setTitle(getResources().getString(R.string.selected) + " (" + size + ")");
                }
            } else {
                if (!isEditingInAlbum) {
                    Intent intent = new Intent(ViewPhotoActivity.this, PhotoViewPagerActivity.class);
                    intent.putExtra("album", album);
                    intent.putExtra("photo", photo);
                    intent.putExtra("gallery_mode", true);
                    startActivity(intent);
                } else {
                    int size;
                    if (adapter.queryItemSelected(position)) {
                        size = adapter.setItemUnSelected(position);
                    } else {
                        size = adapter.setItemSelected(position);
                    }
                    // In an album the title falls back to the edit-album title when the count
                    // drops to 0, while the all-photos branch above keeps showing "(0)".
                    if (size != 0) {
                        ViewPhotoActivity.this.setTitle(album.getTitle() + " " + getResources().getString(R.string.selected) + " (" + size + ")");
                    } else {
                        setTitle(getResources().getString(R.string.edit_album_activity_title));
                    }
                }
            }
        }
    }

    /**
     * Request codes that onActivityResult uses to tell a rename result from an album chosen to
     * receive the selected photos.
     */
    private static final int REQUEST_CODE_EDIT_ALBUM = 1001;
    private static final int REQUEST_CODE_SELECT_ALBUM = 1002;

    /**
     * Message.what value that mHandler treats as a request for the next page; the message's arg1
     * carries the start index to load from.
     */
    public static final int LOAD_MORE_PHOTOS = 1;

    /**
     * Kept as a field so the dialog's own click listener can dismiss it after either button.
     */
    private LBCustomDoubleButtonDialog mLBCustomDoubleButtonDialog;

    private Handler mHandler;
    private Messenger mMessenger;
    private GridView gridView;
    private Button addPhotoButton, addPhotoInAlbumButton;
    private TextView mAddToTextView, mDeleteAlbumTextView, mDeleteAlbumInAlbumTextView, mAlbumNameTextView;
    private RelativeLayout mEditPhotoRelativeLayout, mEditAlbumRelativeLayout;
    private LinearLayout mShareLinearLayout, mDeleteLinearLayout;
    private LinearLayout emptyViewInAllPhotos, emptyViewInAlbum;
    private LBAlbum album;
    private PhotoAdapter mPhotoAdapter;
    private BroadcastReceiver mRefreshPhotoReceiver;
    /**
     * Start index of the last page request, sent by getPreviousItems. getLatestItems resets it to
     * 0, and so does a failed or unparsable response, so the same index can be requested again
     * afterwards.
     */
    private int mLastIndex;
    /**
     * First visible grid position seen by the previous onScroll call, compared with the next
     * call's position to detect scrolling down.
     */
    private int gridViewLastVisiblePos = 0;
    private boolean isEditingInAllPhotos;
    private boolean isEditingInAlbum;
    private ProgressBar gridViewLoadingProgressBar;
    private LBSwipeRefreshLayout swipeRefreshLayout;
    /**
     * True from the start of a full load until stopRefreshing runs; the runnable posted in
     * getLatestItems reads it to decide whether to show the spinner at all.
     */
    private boolean isLoadingItems;
    /**
     * True while a load-more request is in flight; mHandler ignores further page requests until
     * updateAdapter or a failure clears it.
     */
    private boolean isLoadingMoreItems;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.view_photo_page);
        // The hardware-acceleration window flag exists only from API 11, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
        ActionBar actionBar = getActionBar();
        // In archive mode the action bar gets the archive colour, and further down the add and
        // delete controls are hidden.
        if (actionBar != null && LBMainActivity.mViewArchiveGroup) {
            actionBar.setBackgroundDrawable(getResources().getDrawable(
                    R.color.ArchiveModeActionBar));
        }

        // register refresh view photo broadcast
        IntentFilter intentFilter = new IntentFilter();
        // Any sender of this action reloads the grid through onRefresh, which only stops the
        // spinner while an edit mode is on.
        intentFilter.addAction("us.calvofen.action.refresh.view.photo");
        mRefreshPhotoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onRefresh();
            }
        };
        registerReceiver(mRefreshPhotoReceiver, intentFilter);

        // Cast to LBSwipeRefreshLayout because the scroll listener needs its setCanChildScrollUp
        // method.
        swipeRefreshLayout = (LBSwipeRefreshLayout)findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.CalvofenUIPink,
                R.color.CalvofenUIBlue, R.color.CalvofenUIGreen, R.color.CalvofenUIDarkGreen);

        gridView = (GridView) findViewById(R.id.gridView);
        gridViewLoadingProgressBar = (ProgressBar) findViewById(R.id.gridView_progress_bar);
        emptyViewInAllPhotos = (LinearLayout) findViewById(R.id.photo_empty_pic_all_photos);
        emptyViewInAlbum = (LinearLayout) findViewById(R.id.photo_empty_pic_in_album);
        addPhotoButton = (Button) findViewById(R.id.add_photo_button);
        addPhotoInAlbumButton = (Button) findViewById(R.id.add_photo_in_album_button);
        mEditPhotoRelativeLayout = (RelativeLayout) findViewById(R.id.edit_photo_relativeLayout);
        mShareLinearLayout = (LinearLayout) findViewById(R.id.share_linearLayout);
        mAddToTextView = (TextView) findViewById(R.id.add_to_textView);
        mDeleteLinearLayout = (LinearLayout) findViewById(R.id.delete_linearLayout);
        mEditAlbumRelativeLayout = (RelativeLayout) findViewById(R.id.album_edit_relativeLayout);
        mAlbumNameTextView = (TextView) findViewById(R.id.album_name_textView);
        mDeleteAlbumTextView = (TextView) findViewById(R.id.delete_album_textView);
        mDeleteAlbumInAlbumTextView = (TextView) findViewById(R.id.delete_album_in_album_textView);

        // Archive mode removes both add-photo buttons and both delete-album controls, so no
        // listeners are attached to them.
        if (LBMainActivity.mViewArchiveGroup) {
            addPhotoButton.setVisibility(View.GONE);
            addPhotoInAlbumButton.setVisibility(View.GONE);
            mDeleteAlbumTextView.setVisibility(View.GONE);
            mDeleteAlbumInAlbumTextView.setVisibility(View.GONE);
        } else {
            // Opens AddPhotoActivity with the current album, which is null in the all-photos view
            // when none was passed.
            addPhotoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(ViewPhotoActivity.this, AddPhotoActivity.class);
                    intent.putExtra("album", album);
                    startActivity(intent);
                }
            });

            addPhotoInAlbumButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(ViewPhotoActivity.this, AddPhotoActivity.class);
                    intent.putExtra("album", album);
                    startActivity(intent);
                }
            });

            // Delete the whole album
            mDeleteAlbumTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDeleteAlbumAlert();
                }
            });

            // Delete the whole album
            mDeleteAlbumInAlbumTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDeleteAlbumAlert();
                }
            });
        }
        // Keeps the swipe layout told whether the grid can still scroll up, so a downward pull
        // starts a refresh only when the grid is at its very top.
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int
                    firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // enable or disable pull-to-refresh functionality
                // based on the scroll position of the grid view
                if (firstVisibleItem == 0) {
                    // Position 0 alone is not enough, because the first row may be partly scrolled
                    // off, so its view's top must also be exactly 0. A grid with no child views
                    // counts as top 0.
                    View firstVisibleItemView = gridView.getChildAt(0);
                    int topOfFirstVisibleItem = (firstVisibleItemView == null) ? 0 : firstVisibleItemView.getTop();
                    if (topOfFirstVisibleItem == 0) {
                        swipeRefreshLayout.setCanChildScrollUp(false);
                        return;
                    }
                    swipeRefreshLayout.setCanChildScrollUp(true);
                }

                // Otherwise pull-to-refresh is turned off only when the first visible position grows, that
                // is, on scrolling down. The last position is saved on every call to compare
                // against the next one.
                int currentFirstVisPos = gridView.getFirstVisiblePosition();
                // Scrolling down from position 12 to 15, for example, disables the pull. Scrolling
                // back up leaves the setting as it was until the top check above applies again.
                if (currentFirstVisPos > gridViewLastVisiblePos) {
                    swipeRefreshLayout.setCanChildScrollUp(true);
                }

                gridViewLastVisiblePos = currentFirstVisPos;
            }
        });

        mShareLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPhotoAdapter == null || mPhotoAdapter.getSelectedItems().size() == 0) {
                    LBUtil.alertToast(ViewPhotoActivity.this, getString(R.string.photo_at_least_selected));
                    return;
                }
            }
        });

        // Add to an album
        mAddToTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs at least one selected photo. The chosen album comes back in
                // onActivityResult, which sends the PUT.
                if (mPhotoAdapter == null || mPhotoAdapter.getSelectedItems().size() == 0) {
                    LBUtil.alertToast(ViewPhotoActivity.this, getString(R.string.photo_at_least_selected));
                    return;
                }
                Intent intent = new Intent(ViewPhotoActivity.this, SelectAlbumActivity.class);
                startActivityForResult(intent, REQUEST_CODE_SELECT_ALBUM);
            }
        });

        // Delete
        mDeleteLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPhotoAdapter == null || mPhotoAdapter.getSelectedItems().size() == 0) {
                    LBUtil.alertToast(ViewPhotoActivity.this, getString(R.string.photo_at_least_selected));
                    return;
                }
                // The message gets the number of selected photos as its format argument, so it
                // reads with the count being deleted.
                mLBCustomDoubleButtonDialog = new LBCustomDoubleButtonDialog(
                        ViewPhotoActivity.this,
                        R.style.CustomDialogTheme,
                        4,
                        getString(R.string.photo_delete_selected_title),
                        getString(R.string.photo_delete_selected_message, mPhotoAdapter.getSelectedItems().size()),
                        getString(R.string.cancel),
                        getString(R.string.yes),
                        false);
                mLBCustomDoubleButtonDialog.setDialogClickListener(new LBCustomDoubleButtonDialog.DialogClickListener() {
                    @Override
                    public void onLeftClick() {
                        mLBCustomDoubleButtonDialog.dismiss();
                    }

                    @Override
                    public void onRightClick() {
                        // In the all-photos view the selected photos go to the
                        // DELETE_MULTIPLE_PHOTO URL. In an album they go to
                        // REMOVE_MULTIPLE_PHOTO_FROM_ALBUM with the album id. Both URLs are built
                        // from the selection as it stands when Yes is tapped.
                        if (mPhotoAdapter != null) {
                            LBProgressDialog dialog = LBProgressDialog.show(
                                    ViewPhotoActivity.this,
                                    "",
                                    getResources().getString(R.string.item_deleting));
                            if (isViewingAllPhotosAlbum()) {
                                MultiPhotoDELETERequest multiPhotoDELETERequest =
                                    new MultiPhotoDELETERequest(
                                            ViewPhotoActivity.this,
                                            mPhotoAdapter.getSelectedItems(),
                                            dialog,
                                            true,
                                            new MultiPhotoDELETERequest.MultiPhotoDELETERequestCallback() {
                                                @Override
                                                public void onCompleted(int deleteCount) {
                                                    // onBackPressed leaves edit mode and clears the
                                                    // selection before the empty check, while
                                                    // deleteCount comes from the request rather than
                                                    // from the selection.
                                                    onBackPressed();
                                                    if (mPhotoAdapter.isEmpty()) {
                                                        if (isViewingAllPhotosAlbum()) {
                                                            emptyViewInAllPhotos.setVisibility(View.VISIBLE);
                                                        } else {
                                                            emptyViewInAlbum.setVisibility(View.VISIBLE);
                                                        }
                                                    }
                                                    // updating photos count
                                                    mApp.setPhotosCount(mApp.getPhotosCount() - deleteCount);
                                                    LBUtil.alertToast(ViewPhotoActivity.this, getString(R.string.item_delete_success));
                                                }
                                            });

                                multiPhotoDELETERequest.execute(
                                        LBUtil.getURL(ViewPhotoActivity.this,
                                                LBUrl.DELETE_MULTIPLE_PHOTO.setPhotoIdsAndAuthToken(
                                                        mPhotoAdapter.getSelectedItems(),
                                                        mApp.getAuthToken())));
                            } else {
                                MultiPhotoDELETERequest multiPhotoDELETERequest =
                                    new MultiPhotoDELETERequest(
                                            ViewPhotoActivity.this,
                                            mPhotoAdapter.getSelectedItems(),
                                            dialog,
                                            false,
                                            new MultiPhotoDELETERequest.MultiPhotoDELETERequestCallback() {
                                                @Override
                                                public void onCompleted(int deleteCount) {
                                                    onBackPressed();
                                                    if (mPhotoAdapter.isEmpty()) {
                                                        if (isViewingAllPhotosAlbum()) {
                                                            emptyViewInAllPhotos.setVisibility(View.VISIBLE);
                                                        } else {
                                                            emptyViewInAlbum.setVisibility(View.VISIBLE);
                                                        }
                                                    }
                                                    // updating the number of photo in an album
                                                    mApp.getMainAlbumAdapter().decreaseMultiplePhotoInAlbumCount(album.getId(), deleteCount);
                                                    LBUtil.alertToast(ViewPhotoActivity.this, getString(R.string.item_delete_success));
                                                }
                                            });

                                multiPhotoDELETERequest.execute(
                                        LBUtil.getURL(ViewPhotoActivity.this,
                                                LBUrl.REMOVE_MULTIPLE_PHOTO_FROM_ALBUM.setAlbumIdAndPhotoIdsAndAuthToken(
                                                        Integer.toString(album.getId()),
                                                        mPhotoAdapter.getSelectedItems(),
                                                        mApp.getAuthToken())));
                            }
                        }
                        // The confirm dialog closes as soon as the request starts; the progress
                        // dialog passed to the request covers the wait.
                        mLBCustomDoubleButtonDialog.dismiss();
                    }
                });
                mLBCustomDoubleButtonDialog.show();
            }
        });

        mAlbumNameTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens with the name currently shown, so an unchanged confirm reports
                // textIsModified false and sends nothing.
                final LBCustomEditDialog lbCustomEditDialog = new LBCustomEditDialog(
                        ViewPhotoActivity.this,
                        R.style.CustomDialogTheme,
                        getString(R.string.edit_album_message),
                        mAlbumNameTextView.getText().toString());
                lbCustomEditDialog.setDialogClickListener(new LBCustomEditDialog.DialogClickListener() {
                    @Override
                    public void onCancelClick() {
                        lbCustomEditDialog.dismiss();
                    }

                    @Override
                    public void onRightClick(String albumName, boolean textIsModified) {
                        lbCustomEditDialog.dismiss();
                        // The new name goes into the text view first because saveAlbum and
                        // updateAlbum read it from there rather than from the callback argument.
                        mAlbumNameTextView.setText(albumName);
                        if (textIsModified) {
                            saveAlbum();
                        }
                    }
                });
                lbCustomEditDialog.show();
            }
        });

        // used to check if new rows need to be retrieved or not
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case LOAD_MORE_PHOTOS:
                        // Ignores a repeat of the last requested index and any request while a
                        // page is loading. Two messages with arg1 40 start one request, and a
                        // message with arg1 60 during that load is dropped.
                        if (mLastIndex != msg.arg1 && !isLoadingMoreItems) {
                            mLastIndex = msg.arg1;
                            getPreviousItems();
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        // Wraps mHandler so each new PhotoAdapter created in updateAdapter can post page requests
        // to this activity.
        mMessenger = new Messenger(mHandler);

        // album must be read before gridSetup, updateUI and getLatestItems, because each of them
        // branches on whether this is the all-photos view.
        setIntentData(getIntent());

        gridSetup();
        updateUI();

        getLatestItems();

        FlurryAgent.logEvent("View Album");
    }

    /**
     * Shows the album title, or the generic photos title when no album was passed; onBackPressed
     * calls it to undo the edit-mode titles.
     */
    private void updateUI() {
        if (album != null) {
            setTitle(album.getTitle());
        } else {
            setTitle(getResources().getString(R.string.Photos));
        }
    }

    @Override
    public boolean isBackable() {
        return true;
    }

    /**
     * Leaves album unchanged when the intent has no extras; on the first call that means null and
     * so the all-photos view.
     */
    private void setIntentData(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            album = (LBAlbum) bundle.getParcelable("album");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The menu depends on the edit flags, so every flag change below is followed by
        // invalidateOptionsMenu to rebuild it. A deactivated account hides the new and edit items,
        // and in edit mode hides cancel.
        if (!isEditingInAllPhotos && !isEditingInAlbum) {
            inflater.inflate(R.menu.menu_view_photo, menu);
            if (LBUtil.isAccountDeactivated(this)) {
                MenuItem newActionItem = menu.findItem(R.id.action_new);
                newActionItem.setVisible(false);
            }
            if (LBUtil.isAccountDeactivated(this)) {
                MenuItem newAlbumItem = menu.findItem(R.id.action_edit);
                newAlbumItem.setVisible(false);
            }
        } else {
            inflater.inflate(R.menu.menu_view_photo_cancel, menu);
            if (LBUtil.isAccountDeactivated(this)) {
                MenuItem cancelItem = menu.findItem(R.id.action_cancel);
                cancelItem.setVisible(false);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_new:
                Intent intent = new Intent(ViewPhotoActivity.this, AddPhotoActivity.class);
                intent.putExtra("album", album);
                startActivity(intent);
                break;
            case R.id.action_cancel:
                onBackPressed();
                break;
            // Enters edit mode. The all-photos view shows the add-to action and the selection bar.
            // An album also shows its album bar and keeps the add-to text in place but invisible.
            // Delete is shown only when the adapter has photos and is left as it was when no
            // adapter exists yet.
            case R.id.action_edit:
                if (isViewingAllPhotosAlbum()) {
                    mAddToTextView.setVisibility(View.VISIBLE);
                    mEditPhotoRelativeLayout.setVisibility(View.VISIBLE);
                    setTitle(getString(R.string.selected) + " (0)");
                    isEditingInAllPhotos = true;
                    invalidateOptionsMenu();
                } else {
                    mAddToTextView.setVisibility(View.INVISIBLE);
                    mEditPhotoRelativeLayout.setVisibility(View.VISIBLE);
                    mEditAlbumRelativeLayout.setVisibility(View.VISIBLE);
                    if (mPhotoAdapter != null) {
                        if (mPhotoAdapter.getCount() != 0) {
                            mDeleteLinearLayout.setVisibility(View.VISIBLE);
                        } else {
                            mDeleteLinearLayout.setVisibility(View.INVISIBLE);
                        }
                    }
                    mDeleteAlbumTextView.setVisibility(View.VISIBLE);
                    // album is non-null in this branch, since isViewingAllPhotosAlbum returned
                    // false.
                    mAlbumNameTextView.setText(album.getTitle());
                    setTitle(getString(R.string.edit_album_activity_title));
                    isEditingInAlbum = true;
                    invalidateOptionsMenu();
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // Back first leaves whichever edit mode is on and clears the selection; only a press
        // outside edit mode closes the screen. Each branch undoes what action_edit made visible
        // for its view.
        if (isViewingAllPhotosAlbum()) {
            if (isEditingInAllPhotos) {
                isEditingInAllPhotos = false;
                mEditPhotoRelativeLayout.setVisibility(View.INVISIBLE);
                updateUI();
                invalidateOptionsMenu();
                if (mPhotoAdapter != null) {
                    mPhotoAdapter.cancelAllItemSelected();
                }
            } else {
                super.onBackPressed();
            }
        } else {
            if (isEditingInAlbum) {
                isEditingInAlbum = false;
                // Restores the add-to text that the album edit branch made invisible.
                mAddToTextView.setVisibility(View.VISIBLE);
                mEditAlbumRelativeLayout.setVisibility(View.GONE);
                mEditPhotoRelativeLayout.setVisibility(View.INVISIBLE);
                mDeleteAlbumTextView.setVisibility(View.GONE);
                updateUI();
                invalidateOptionsMenu();
                if (mPhotoAdapter != null) {
                    mPhotoAdapter.cancelAllItemSelected();
                }
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.view_photo_context_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.edit_album_name:
                editAlbumName();
                break;
            case R.id.delete_photos:
                // Turns on album edit mode only to show the adapter's remove icons; the edit bars
                // and menu are not changed here. An empty grid gets a toast instead.
                if (mPhotoAdapter.getCount() > 0) {
                    isEditingInAlbum = true;
                    mPhotoAdapter.setShowRemoveIcon(isEditingInAlbum);
                } else {
                    LBUtil.alertToast(this, getString(R.string.no_photos_yet));
                }
                break;
            case R.id.delete_album:
                showDeleteAlbumAlert();
                break;
            default:
                result = super.onContextItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored, so neither the album nor the selection changes.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_EDIT_ALBUM:
                    // AddAlbumActivity returns the edited album under the album extra; it replaces
                    // the field and the title is refreshed from it.
                    setIntentData(data);
                    updateUI();
                    break;
                case REQUEST_CODE_SELECT_ALBUM:
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        final LBAlbum selectedAlbum = (LBAlbum) bundle.getParcelable("album");
                        if (selectedAlbum != null) {
                            LBProgressDialog dialog = LBProgressDialog.show(
                                    ViewPhotoActivity.this,
                                    "",
                                    getResources().getString(R.string.item_lovebyting));
                            // Adds every selected photo to the chosen album with one PUT to
                            // ADD_MULTIPLE_PHOTO_TO_ALBUM, built from the selected album's id and
                            // the current selection.
                            AddMultiplePhotoToAlbumPUTRequest addMultiplePhotoToAlbumPUTRequest =
                                    new AddMultiplePhotoToAlbumPUTRequest(ViewPhotoActivity.this,
                                            dialog,
                                            new AddMultiplePhotoToAlbumPUTRequest.AddMultiplePhotoToAlbumPUTRequestCallback() {
                                                @Override
                                                public void onComplete(ArrayList<LBPhoto> backLBPhotoArrayList) {
                                                    LBUtil.alertToast(ViewPhotoActivity.this, getString(R.string.item_calvofen_success));
                                                    // Raises the chosen album's count once per returned
                                                    // photo, passing the image URL of the selected photo
                                                    // at the same position. Three returned photos add 3
                                                    // to that album's count.
                                                    for (int i = 0; i < backLBPhotoArrayList.size(); i++) {
                                                        // updating the number of photos in the selected album
                                                        if (mApp.getMainAlbumAdapter() != null) {
                                                            mApp.getMainAlbumAdapter().increasePhotosCountInAlbumBy1(selectedAlbum.getId(), mPhotoAdapter.getSelectedItems().get(i).getImageURL());
                                                        }
                                                    }
                                                    // Leaves edit mode and clears the selection after
                                                    // the counts are updated, since the loop reads the
                                                    // selection.
                                                    onBackPressed();
                                                }

                                                @Override
                                                public void onFailed() {

                                                }
                                            });
                            addMultiplePhotoToAlbumPUTRequest.execute(
                                    LBUtil.getURL(ViewPhotoActivity.this,
                                            LBUrl.ADD_MULTIPLE_PHOTO_TO_ALBUM.setAlbumIdAndPhotoIdsAndAuthToken(
                                                    Integer.toString(selectedAlbum.getId()),
                                                    mPhotoAdapter.getSelectedItems(),
                                                    mApp.getAuthToken())));
                        }
                    }
                    break;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Logged on every start, including returns from other screens, while onCreate logs its own
        // event once per instance.
        FlurryAgent.logEvent("View Photos");
    }

    /**
     * Requests the page starting at mLastIndex. Handing the request the current adapter marks it
     * as load-more, so updateAdapter appends its rows instead of replacing the grid.
     */
    protected void getPreviousItems() {
        // Set before the request so the handler ignores further load-more messages while
        // this page is loading.
        isLoadingMoreItems = true;
        // Stays visible until updateAdapter finishes the page or a failure path hides it again.
        gridViewLoadingProgressBar.setVisibility(View.VISIBLE);
        if (isViewingAllPhotosAlbum()) {
            GETRequest getRequest = new GETRequest(this, emptyViewInAllPhotos, null);
            getRequest.loadMoreAdapter = mPhotoAdapter;
            getRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    LBUtil.getURL(this,
                            LBUrl.GET_PHOTO.setIndexAndGroupId(
                                    mApp.getAuthToken(),
                                    mLastIndex,
                                    mApp.getGroupId())));
        } else {
            GETRequest getRequest = new GETRequest(this, emptyViewInAlbum, null);
            getRequest.loadMoreAdapter = mPhotoAdapter;
            getRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    LBUtil.getURL(this,
                            LBUrl.GET_PHOTO_IN_ALBUM.setIdAndAuthTokenAndIndexAndGroupId(
                                    String.valueOf(album.getId()),
                                    mApp.getAuthToken(),
                                    mLastIndex,
                                    mApp.getGroupId())));
        }
    }

    /**
     * Reloads from the start. Setting mLastIndex to 0 means the next page request with any nonzero
     * index passes the handler's check.
     */
    protected void getLatestItems() {
        isLoadingItems = true;
        mLastIndex = 0;
        // Posted so it runs after the layout is ready. It checks isLoadingItems because a fast
        // response may already have called stopRefreshing, and the spinner must not appear
        // afterwards.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                if (isLoadingItems) {
                    swipeRefreshLayout.setRefreshing(true);
                }
            }
        });
        // No loadMoreAdapter is set on these requests, so their response replaces the adapter.
        if (isViewingAllPhotosAlbum()) {
            GETRequest getRequest = new GETRequest(this, emptyViewInAllPhotos, null);
            getRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    LBUtil.getURL(this,
                            LBUrl.GET_PHOTO.setAuthTokenAndGroupId(mApp.getAuthToken(), mApp.getGroupId())));
        } else {
            GETRequest getRequest = new GETRequest(this, emptyViewInAlbum, null);
            getRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    LBUtil.getURL(this,
                            LBUrl.GET_PHOTO_IN_ALBUM.setIdAndAuthTokenAndGroupId(
                                    String.valueOf(album.getId()),
                                    mApp.getAuthToken(),
                                    mApp.getGroupId())));
        }
    }

    @Override
    public void onRefresh() {
        // A full reload would replace the adapter and drop the current selection, so in edit mode
        // the pull only ends the spinner.
        if(!isEditingInAllPhotos && !isEditingInAlbum) {
            getLatestItems();
        } else {
            // cancel pull to refresh
            stopRefreshing();
        }
    }

    /**
     * Also clears isLoadingItems so a still-pending runnable posted in getLatestItems does not
     * turn the spinner back on.
     */
    private void stopRefreshing() {
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
        isLoadingItems = false;
    }

    /**
     * An absent album or one with id 0 means the all-photos view; every mode check in this class
     * goes through this method.
     */
    private boolean isViewingAllPhotosAlbum() {
        return album == null || album.getId() == 0;
    }

    /**
     * The result arrives in onActivityResult under REQUEST_CODE_EDIT_ALBUM, where setIntentData
     * takes the edited album.
     */
    private void editAlbumName() {
        Intent intent = new Intent(ViewPhotoActivity.this, AddAlbumActivity.class);
        intent.putExtra("album", album);
        startActivityForResult(intent, REQUEST_CODE_EDIT_ALBUM);
    }

    /**
     * Both delete-album controls and the context menu come here; only Yes sends the DELETE
     * request.
     */
    private void showDeleteAlbumAlert() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setMessage(getResources().getString(R.string.item_delete_message));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteAlbum();
            }
        });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Deletes the current album by id. When the result album is non-null it is removed from the
     * main album list, the progress dialog is closed and the screen finishes, since there is
     * nothing left to show.
     */
    private void deleteAlbum() {
        final LBProgressDialog dialog = LBProgressDialog.show(
                this,
                "",
                getResources().getString(R.string.item_deleting));
        AlbumDELETERequest albumDELETERequest = new AlbumDELETERequest(
                this,
                dialog,
                new AlbumDELETERequest.AlbumDELETERequestCallback() {
                    @Override
                    public void onComplete(LBAlbum resultAlbum) {
                        if (resultAlbum != null) {
                            mApp.getMainAlbumAdapter().removeItem(resultAlbum);
                            dialog.dismiss();
                            LBUtil.alertToast(ViewPhotoActivity.this, getString(R.string.item_delete_success));
                            finish();
                        }
                    }

                    @Override
                    public void onFailed() {

                    }
                });

        albumDELETERequest.execute(
                LBUtil.getURL(this,
                        LBUrl.DELETE_ALBUM.setIdAndAuthToken(
                                String.valueOf(album.getId()),
                                mApp.getAuthToken())));
    }

    /**
     * Removes one photo from the current album. The photo is taken out of the application's photo
     * adapter, which updateAdapter sets to this grid's adapter, so the grid changes too. Then the
     * empty view is updated and the album's count drops by one, for example from 8 to 7.
     */
    private void removePhotoFromAlbum(final LBPhoto lbPhoto) {
        final LBProgressDialog dialog = LBProgressDialog.show(
                this,
                "",
                getResources().getString(R.string.item_deleting));
        RemovePhotoDELETERequest removePhotoDELETERequest = new RemovePhotoDELETERequest(
                this,
                lbPhoto,
                dialog,
                new RemovePhotoDELETERequest.RemovePhotoDELETERequestCallback() {
                    @Override
                    public void onComplete(LBPhoto photo) {
                        if (photo != null) {
                            mApp.getPhotoAdapter().removeItem(photo);
                            LBUtil.alertToast(ViewPhotoActivity.this, getString(R.string.item_delete_success));
                            if (mPhotoAdapter.isEmpty()) {
                                if (isViewingAllPhotosAlbum()) {
                                    emptyViewInAllPhotos.setVisibility(View.VISIBLE);
                                } else {
                                    emptyViewInAlbum.setVisibility(View.VISIBLE);
                                }
                            }
                            // updating the number of photo in an album
                            mApp.getMainAlbumAdapter().decreasePhotoInAlbumCountBy1(album.getId());
                        }
                    }

                    @Override
                    public void onFailed() {

                    }
                }
        );

        removePhotoDELETERequest.execute(
                LBUtil.getURL(this,
                        LBUrl.REMOVE_PHOTO_FROM_ALBUM.setIdAndItemIdAndAuthToken(
                                String.valueOf(album.getId()),
                                String.valueOf(lbPhoto.getId()),
                                mApp.getAuthToken())));
    }

    /**
     * Asks for confirmation and only on Yes calls removePhotoFromAlbum with the given photo.
     */
    private void showRemovePhotoAlert(final LBPhoto photo) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setMessage(getResources().getString(R.string.photo_remove_from_story));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                removePhotoFromAlbum(photo);
            }
        });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * A blank name gets a toast and no request, so the album keeps its old title.
     */
    private void saveAlbum() {
        if (!mAlbumNameTextView.getText().toString().isEmpty()) {
            updateAlbum();
        } else {
            LBUtil.alertToast(this, getString(R.string.form_empty));
        }
    }

    /**
     * Sends the renamed album. On success the result replaces the entry in each album list that
     * exists, the title is updated and onBackPressed leaves album edit mode.
     */
    private void updateAlbum() {
        final LBProgressDialog dialog = LBProgressDialog.show(
                this,
                "",
                getResources().getString(R.string.item_lovebyting));
        // The new title is set on the local album before the request, because the PUT sends this
        // album object, and the previous title is put back if the request fails.
        final String previousTitle = album.getTitle();
        album.setTitle(mAlbumNameTextView.getText().toString());
        AlbumPUTRequest albumPUTRequest = new AlbumPUTRequest(this, dialog, album, new AlbumPUTRequest.AlbumPUTRequestCallback() {
            @Override
            public void onComplete(LBAlbum resultAlbum) {
                if (resultAlbum != null) {
                    if (mApp.getAlbumAdapter() != null) {
                        mApp.getAlbumAdapter().updateItem(resultAlbum);
                    }
                    if (mApp.getMainAlbumAdapter() != null) {
                        mApp.getMainAlbumAdapter().updateItem(resultAlbum);
                    }
                    dialog.dismiss();
                    LBUtil.alertToast(ViewPhotoActivity.this, getString(R.string.item_calvofen_success));
                    if (!mPhotoAdapter.getSelectedItems().isEmpty()) {
                        setTitle(resultAlbum.getTitle() + " " + getResources().getString(R.string.selected) + " (" + mPhotoAdapter.getSelectedItems().size() + ")");
                    } else {
                        setTitle(resultAlbum.getTitle());
                    }
                    onBackPressed();
                }
            }

            @Override
            public void onFailed() {
                album.setTitle(previousTitle);
            }
        });

        albumPUTRequest.execute(LBUtil.getURL(this,
                LBUrl.UPDATE_ALBUM.setIdAndAuthToken(
                        String.valueOf(album.getId()),
                        mApp.getAuthToken())));
    }

    /**
     * Serves both full loads and page loads. view is the empty-state layout for the current mode,
     * shown or hidden once the response is applied. loadMoreAdapter is null for a full load and
     * holds the requesting adapter for a page load.
     */
    private class GETRequest extends NetworkRequestFactory {
        private View view;
        private PhotoAdapter loadMoreAdapter;

        public GETRequest(
                Context context,
                View view,
                LBProgressDialog dialog) {
            super(context, dialog, true);
            this.view = view;
        }

        @Override
        public HttpUriRequest sendDataToServer(String url) throws JSONException, UnsupportedEncodingException {
            // Plain GET of the built URL; the response text goes to parseResponseFromServer.
            return super.getHttpGet(url);
        }

        @Override
        public void parseResponseFromServer(String returnText) {
            // A null response is ignored. One that cannot be parsed leaves the grid with its
            // current content and only clears the loading state.
            if (returnText != null) {
                List<LBPhoto> photoList = new ArrayList<>();
                try {
                    // The response must be a JSON array of photo objects. One bad row throws and
                    // drops the whole page, so the grid keeps only rows that were already there.
                    JSONArray images = new JSONArray(returnText);
                    for (int i = 0; i < images.length(); i++) {
                        JSONObject row = images.getJSONObject(i);
                        photoList.add(LBPhoto.JSONInstantiate(row));
                    }
                    updateAdapter(photoList);
                    // When the photo pager has registered its adapter with the application, it is
                    // told by broadcast that more photos were loaded.
                    if (mApp.getPhotoViewPagerAdapter() != null) {
                        Intent intent = new Intent();
                        intent.setAction("us.calvofen.action.get.previous.photo.viewpager");
                        sendBroadcast(intent);
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "JSONArray Parsing Error");
                    stopRefreshing();
                    isLoadingMoreItems = false;
                    // Resetting the index lets the handler accept the same page request again
                    // instead of ignoring it as a repeat.
                    mLastIndex = 0;
                    gridViewLoadingProgressBar.setVisibility(View.INVISIBLE);
                }
            }
        }

        @Override
        public void additionalExceptionHandling(int statusCode) {
            // An error status from the request clears every loading state the same way as a parse
            // error, so a later pull or page request can start again.
            stopRefreshing();
            isLoadingMoreItems = false;
            mLastIndex = 0;
            gridViewLoadingProgressBar.setVisibility(View.INVISIBLE);
        }

        private void updateAdapter(List<LBPhoto> photoList) {
            // A full load (first load, pull-to-refresh, refresh broadcast) replaces the adapter,
            // which drops any selection. A load-more response adds its rows to the adapter it was
            // requested for, and is dropped if that adapter has since been replaced.
            if (loadMoreAdapter == null) {
                mPhotoAdapter = new PhotoAdapter(ViewPhotoActivity.this, 0, 0, photoList, mMessenger);
                mApp.setPhotoAdapter(mPhotoAdapter);
                gridView.setAdapter(mPhotoAdapter);
            } else {
                // A page response whose adapter was replaced meanwhile, for example by a
                // pull-to-refresh, still clears the loading state but its rows are dropped.
                if (mPhotoAdapter != null) {
                    if (mPhotoAdapter == loadMoreAdapter) {
                        for (LBPhoto photo : photoList) {
                            mPhotoAdapter.insertItem(photo);
                        }
                    }
                    isLoadingMoreItems = false;
                    gridViewLoadingProgressBar.setVisibility(View.INVISIBLE);
                }
            }
            // The empty view is updated after both kinds of load, and stopRefreshing ends the
            // full-load spinner even on the page path.
            if (mPhotoAdapter.isEmpty()) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
            stopRefreshing();
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with registerReceiver in onCreate, which registers the receiver once per instance.
        unregisterReceiver(mRefreshPhotoReceiver);
        super.onDestroy();
    }
}
