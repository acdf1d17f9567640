package us.calvofen;

import android.content.Intent;
import android.os.Bundle;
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

/**
 * Album picker for AddPhotoActivity and ViewPhotoActivity: tapping an album returns it as the
 * "album" extra. Its list is the app's album adapter (mApp.getAlbumAdapter), so an album made with
 * the add button in AddAlbumActivity shows up here at once.
 */
public class SelectAlbumActivity extends LBActivity {

	private static final String TAG = "SelectAlbumActivity";

	private ListView listView;
	private LBAlbumAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_select_album);
		setTitle(R.string.select_album_title);

		listView = (ListView) findViewById(R.id.select_album_listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				Intent intent = new Intent();
				intent.putExtra("album", mAdapter.getItem(position));
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		getAlbums();
	}

	@Override
	public boolean isBackable() {
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.add_button_action, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_new:
			// Without an "album" extra AddAlbumActivity creates a new album.
			startActivity(new Intent(this, AddAlbumActivity.class));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void getAlbums() {
		AlbumsGETRequest get = new AlbumsGETRequest(this, null, new AlbumsGETRequest.AlbumsGETRequestCallback() {
			@Override
			public void onComplete(LBAlbumSet resultAlbumSet) {
				// Only real albums are offered; there is no "all photos" entry to add to.
				List<LBAlbum> albums = new ArrayList<LBAlbum>();
				if (resultAlbumSet != null && resultAlbumSet.getAlbums() != null) {
					albums = resultAlbumSet.getAlbums();
				}
				mAdapter = new LBAlbumAdapter(SelectAlbumActivity.this, R.layout.album_list_layout, R.id.albumTextView, albums);
				mApp.setAlbumAdapter(mAdapter);
				listView.setAdapter(mAdapter);
			}

			@Override
			public void onFailed() {
			}
		});
		get.execute(LBUtil.getURL(this, LBUrl.GET_ALBUMS.setAuthTokenAndGroupId(mApp.getAuthToken(), mApp.getGroupId())));
	}
}
