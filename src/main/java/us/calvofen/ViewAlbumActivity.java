/*
 * Lists the group's photo albums, with a synthetic "all photos" entry first, and opens
 * ViewPhotoActivity for the tapped album. Albums load through an AlbumsGETRequest when the
 * activity is created and on each pull-to-refresh. The request callback builds a fresh adapter on
 * success or puts the previous one back on failure. The isLoadingItems flag links the start of a
 * load to the spinner, so a load that finishes quickly does not leave it spinning. In archive mode
 * the action bar is recoloured, and the add-photo action is hidden for deactivated accounts.
 */
package us.calvofen;

import android.app.ActionBar;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import us.calvofen.adapter.LBAlbumAdapter;
import us.calvofen.model.LBAlbum;
import us.calvofen.model.LBAlbumSet;
import us.calvofen.network.AlbumsGETRequest;
import us.calvofen.util.LBUrl;
import us.calvofen.util.LBUtil;

public class ViewAlbumActivity extends LBActivity implements SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = "ViewAlbumActivity";

    private ListView listView;
    private LBAlbumAdapter mAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * True from the start of a load until either callback calls stopRefreshing; the posted spinner
     * runnable reads it.
     */
    private boolean isLoadingItems;
    private boolean fromTimeline = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_album);

        ActionBar actionBar = this.getActionBar();
        // The recolouring depends on a static flag read from LBMainActivity once, at creation.
        if (actionBar != null && LBMainActivity.mViewArchiveGroup){
            actionBar.setBackgroundDrawable(this.getResources().getDrawable(R.color.ArchiveModeActionBar));
        }

        setupView();
        setupList();
        getLatestItems();
    }

    private void setupView() {
        setTitle(getResources().getString(R.string.view_album_activity_title));

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.CalvofenUIPink, R.color.CalvofenUIBlue,
                R.color.CalvofenUIGreen, R.color.CalvofenUIDarkGreen);

        listView = (ListView) findViewById(R.id.listView);
    }

    private void setupList() {
        // Position 0 is the synthetic all-photos album, which is passed on like any other.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                LBAlbum item = (LBAlbum) mAdapter.getItem(i);
                Intent intent = new Intent(ViewAlbumActivity.this, ViewPhotoActivity.class);
                intent.putExtra("album", item);
                startActivity(intent);
            }
        });
    }

    protected void getLatestItems() {
        isLoadingItems = true;

        // The spinner is started from a posted runnable that rechecks the flag, so if the load has
        // already finished and cleared it, the spinner is never turned on.
        swipeRefreshLayout.post(new Runnable() {
            @Override public void run() {
                if (isLoadingItems)
                    swipeRefreshLayout.setRefreshing(true);
            }
        });

        AlbumsGETRequest get = new AlbumsGETRequest(this, null, new AlbumsGETRequest.AlbumsGETRequestCallback() {
            @Override
            public void onComplete(LBAlbumSet resultAlbumSet) {
                List<LBAlbum> resultAlbums = new ArrayList<LBAlbum>();
                // A set without an album list yields just the all-photos entry.
                if (resultAlbumSet.getAlbums() != null) {
                    resultAlbums = resultAlbumSet.getAlbums();
                }

                // Add a default album holding all photos
                LBAlbum mainAlbum = new LBAlbum();
                mainAlbum.setPhotosCount(resultAlbumSet.getPhotosCount());
                mainAlbum.setLatestPhotoUrl(resultAlbumSet.getLatestPhotoUrl());
                mainAlbum.setTitle(getString(R.string.view_album_all_photos));
                // Inserted at index 0 so it always heads the list; its count and latest photo come
                // from the set's totals, not from any single album.
                resultAlbums.add(0, mainAlbum);

                setupAdapter(resultAlbums);
                stopRefreshing();
            }

            @Override
            public void onFailed() {
                // Failure keeps the previously loaded list; on a first load that fails there is no
                // adapter yet and the list stays empty.
                resetAdapter();
                stopRefreshing();
            }
        });

        // The thread-pool executor lets this request run alongside other AsyncTasks instead of
        // waiting in the default serial queue. The URL carries the current auth token and group
        // id.
        get.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                LBUtil.getURL(this, LBUrl.GET_ALBUMS.setAuthTokenAndGroupId(mApp.getAuthToken(), mApp.getGroupId())));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_button_action, menu);
        // Deactivated accounts keep the menu but lose the add-photo action.
        if (LBUtil.isAccountDeactivated(this)){
            menu.findItem(R.id.action_new).setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue;

        switch(item.getItemId()) {
            case R.id.action_new:
                Intent intent = new Intent(this, AddPhotoActivity.class);
                startActivity(intent);
                returnValue = true;
                break;

            default:
                returnValue = super.onOptionsItemSelected(item);
        }

        return returnValue;
    }

    @Override
    public boolean isBackable() {
        return true;
    }

    @Override
    public void onRefresh() {
        getLatestItems();
    }

    private void stopRefreshing() {
        // Clears the flag even when the spinner was never shown, which stops a still-pending
        // posted runnable from starting it.
        if ( swipeRefreshLayout.isRefreshing() ){
            swipeRefreshLayout.setRefreshing(false);
        }
        isLoadingItems = false;
    }

    private void setupAdapter(List<LBAlbum> albums) {
        // create the adapter
        mAdapter = new LBAlbumAdapter(ViewAlbumActivity.this, R.layout.album_list_layout, R.id.albumTextView, albums);

        // store adapter to application
        mApp.setMainAlbumAdapter(mAdapter);

        // Assign adapter to ListView
        listView.setAdapter(mAdapter);
    }

    /**
     * Reassigning the same adapter redraws the list without changing its contents.
     */
    private void resetAdapter() {
        // Assign adapter to ListView
        if ( mAdapter != null ){
            listView.setAdapter(mAdapter);
        }
    }
}
