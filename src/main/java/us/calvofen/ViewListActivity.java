/*
 * Shows the group's lists in a pull-to-refresh ListView and caches the adapter in the application.
 * ListsGETRequest loads the lists on create, on a swipe and on a refresh broadcast. An edit mode,
 * entered from the menu and left by back, Done or a successful rename, swaps the menu, shows edit
 * icons and makes a tap open a rename dialog instead of the list. A rename sets the new title on
 * the item first, then sends a ListPUTRequest; a failed request restores the old title. Refreshing
 * does nothing while editing.
 */
package us.calvofen;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import us.calvofen.adapter.LBListAdapter;
import us.calvofen.custom.LBCustomEditDialog;
import us.calvofen.custom.LBProgressDialog;
import us.calvofen.model.LBList;
import us.calvofen.network.ListPUTRequest;
import us.calvofen.network.ListsGETRequest;
import us.calvofen.util.LBUrl;
import us.calvofen.util.LBUtil;

public class ViewListActivity extends LBActivity implements SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "ViewListActivity";

    /**
     * Decides which menu is inflated, what a tap on an item does, whether a swipe loads, and what
     * back does.
     */
    private boolean isEditing = false;

    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView listView;
    private LBListAdapter mAdapter;
    private View emptyView;

    /**
     * Reloads the lists on this action's broadcast. It is unregistered in onDestroy.
     */
    private BroadcastReceiver mRefreshListReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_list);

        emptyView = findViewById(R.id.lists_empty_pic);
        Button mAddListButton = (Button) emptyView.findViewById(R.id.add_list_button);
        TextView startTextView = (TextView) emptyView.findViewById(R.id.start_textView);
        ImageView blankArrowImageView = (ImageView) emptyView.findViewById(R.id.blank_arrow_imageView);

        ActionBar actionBar = getActionBar();
        if (actionBar != null && LBMainActivity.mViewArchiveGroup) {
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.ArchiveModeActionBar));
        }

        // In archive mode the empty view's add button, text and arrow are hidden, and the action
        // bar gets the archive colour.
        if (LBMainActivity.mViewArchiveGroup) {
            mAddListButton.setVisibility(View.GONE);
            startTextView.setVisibility(View.GONE);
            blankArrowImageView.setVisibility(View.GONE);
        } else {
            mAddListButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(ViewListActivity.this, AddListActivity.class);
                    startActivity(intent);
                }
            });
        }
        
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("us.calvofen.action.refresh.view.list");
        mRefreshListReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onRefresh();
            }
        };
        registerReceiver(mRefreshListReceiver, intentFilter);
        
        // The cached adapter only decides the empty view here; the list gets an adapter when a
        // load finishes or fails.
        mAdapter = mApp.getLbListAdapter();
        if (mAdapter != null) {
            if (mAdapter.getCount() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        }

        // setupView must run first, because it finds swipeRefreshLayout and listView, which
        // setupList and getLatestItems use.
        setupView();
        setupList();
        
        //get latest items
        getLatestItems();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The menu is rebuilt through invalidateOptionsMenu each time isEditing changes. A
        // deactivated account hides Done while editing, and New and Edit otherwise.
        if (isEditing) {
            inflater.inflate(R.menu.menu_view_list_editing, menu);
            if (LBUtil.isAccountDeactivated(this)) {
                MenuItem item = menu.findItem(R.id.action_done);
                item.setVisible(false);
            }
        } else {
            inflater.inflate(R.menu.menu_view_list, menu);
            if (LBUtil.isAccountDeactivated(this)) {
                MenuItem item = menu.findItem(R.id.action_new);
                item.setVisible(false);
            }
            if (LBUtil.isAccountDeactivated(this)) {
                MenuItem item = menu.findItem(R.id.action_edit);
                item.setVisible(false);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts true so the three own actions report handled, and the default case asks the
        // superclass.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_new:
                Intent intent = new Intent(this, AddListActivity.class);
                startActivity(intent);
                break;
            case R.id.action_done:
                // Done goes through onBackPressed, which leaves edit mode while isEditing is true.
                onBackPressed();
                break;
            case R.id.action_edit:
                // Entering edit mode rebuilds the menu with the editing layout and shows the edit
                // icons.
                isEditing = true;
                invalidateOptionsMenu();
                if (mAdapter != null) {
                    mAdapter.setShowEditIcon(true);
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void setupView() {
        this.setTitle(getResources().getString(R.string.list_activity_title));

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.CalvofenUIPink, R.color.CalvofenUIBlue,
                R.color.CalvofenUIGreen, R.color.CalvofenUIDarkGreen);

        listView = (ListView) findViewById(R.id.listView);
    }

    private void setupList() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // No header or footer is added to this list, so the position indexes mAdapter
                // directly.
                final LBList item = (LBList) mAdapter.getItem(position);
                if (isEditing) {
                    // The rename dialog opens filled with the list's current title.
                    final LBCustomEditDialog lbCustomEditDialog = new LBCustomEditDialog(ViewListActivity.this,
                            R.style.CustomDialogTheme, ViewListActivity.this.getString(R.string.edit_list_title), item.getTitle());
                    lbCustomEditDialog.setDialogClickListener(new LBCustomEditDialog.DialogClickListener() {
                        @Override
                        public void onCancelClick() {
                            lbCustomEditDialog.dismiss();
                        }

                        @Override
                        public void onRightClick(String albumName, boolean isUpdate) {
                            lbCustomEditDialog.dismiss();
                            // updated list title
                            final String previousTitle = item.getTitle();
                            item.setTitle(albumName);
                            if (isUpdate) {
                                updateList(item, previousTitle);
                            }
                        }
                    });
                    lbCustomEditDialog.show();
                } else {
                    Intent intent = new Intent(ViewListActivity.this, ViewListItemActivity.class);
                    intent.putExtra("list", item);
                    startActivity(intent);
                }
            }
        });
    }

    protected void getLatestItems() {
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
            }
        });

        // On success the adapter is replaced with the loaded lists, the spinner stops, and the
        // empty view follows the new count.
        ListsGETRequest get = new ListsGETRequest(this, null, new ListsGETRequest.ListsGETRequestCallback() {
            @Override
            public void onComplete(ArrayList<LBList> resultLists) {
                setupAdapter(resultLists);
                stopRefreshing();
                if (mAdapter.getCount() == 0) {
                    //empty state
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    //not empty 
                    emptyView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailed() {
                // On failure the previous adapter, if any, is put back and the spinner stops; the
                // empty view is left as it was.
                resetAdapter();
                stopRefreshing();
            }
        });

        get.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                LBUtil.getURL(this, LBUrl.GET_LISTS.setAuthTokenAndGroupId(mApp.getAuthToken(), mApp.getGroupId())));
    }

    @Override
    public boolean isBackable() {
        return true;
    }

    @Override
    public void onRefresh() {
        // While editing, a swipe only stops the spinner. Loading would replace the adapter with a
        // new one whose edit icons are not switched on.
        if (isEditing) {
            stopRefreshing();
        } else {
            getLatestItems();
        }
    }

    /**
     * Turns the spinner off only if it is currently showing.
     */
    private void stopRefreshing() {
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    private void setupAdapter(ArrayList<LBList> lists) {
        // Each load builds a new adapter and caches it in the application, where the next onCreate
        // and updateList find it.
        mAdapter = new LBListAdapter(this, R.layout.list_list_layout, R.id.listTextView, lists);
        mApp.setLbListAdapter(mAdapter);
        listView.setAdapter(mAdapter);
    }
    
    private void resetAdapter() {
        if (mAdapter != null) {
            listView.setAdapter(mAdapter);
        }
    }

    private void updateList(final LBList list, final String previousTitle) {
        // The progress dialog goes to the request, and onComplete dismisses it when a list comes
        // back.
        final LBProgressDialog dialog = LBProgressDialog.show(this, "", getResources().getString(R.string.item_lovebyting));
        ListPUTRequest put = new ListPUTRequest(this, dialog, list, new ListPUTRequest.ListPUTRequestCallback() {
            @Override
            public void onComplete(LBList resultList) {
                // A non-null answer replaces the row through the cached adapter, hides the edit
                // icons, shows a toast and leaves edit mode. A null answer changes nothing here.
                if (resultList != null) {
                    mApp.getLbListAdapter().updateItem(resultList);
                    mApp.getLbListAdapter().setShowEditIcon(false);
                    dialog.dismiss();
                    LBUtil.alertToast(ViewListActivity.this, ViewListActivity.this.getString(R.string.item_calvofen_success));
                    isEditing = false;
                    invalidateOptionsMenu();
                }
            }

            @Override
            public void onFailed() {
                // Puts back the title saved before the request and redraws the rows.
                list.setTitle(previousTitle);
                mApp.getLbListAdapter().notifyDataSetChanged();
            }
        });
        // execute runs the update on AsyncTask's default serial executor, while the loads use the
        // thread pool.
        put.execute(LBUtil.getURL(this, LBUrl.UPDATE_LIST.setIdAndAuthToken(String.valueOf(list.getId()), mApp.getAuthToken())));
    }

    @Override
    public void onBackPressed() {
        // While editing, back only leaves edit mode: it rebuilds the menu and hides the edit
        // icons. Otherwise the activity closes as usual.
        if (isEditing) {
            isEditing = false;
            invalidateOptionsMenu();
            if (mAdapter != null) {
                mAdapter.setShowEditIcon(false);
            }
        } else {
            super.onBackPressed();
        }
    }
    
    @Override
    protected void onDestroy() {
        // Unregisters the receiver registered in onCreate.
        unregisterReceiver(mRefreshListReceiver);
        super.onDestroy();
    }

}
