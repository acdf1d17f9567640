/*
 * Shows the photos of one moment, picked by index from the moment list held by
 * LBMomentsDataManager, with the moment's date as the title. The intent gives that index, the row
 * to scroll to and whether to open PhotoMomentViewPagerActivity at once. Results from the comment
 * screen update the moments adapter on mApp, and results from the pager refresh this list and can
 * close this screen.
 */
package us.calvofen;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.ListView;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import us.calvofen.adapter.PhotoMomentListAdapter;
import us.calvofen.manager.LBMomentsDataManager;
import us.calvofen.model.LBMoments;
import us.calvofen.model.LBPhoto;

public class ViewPhotoMomentActivity extends LBActivity {

    private final static String TAG = "ViewPhotoMomentActivity";

    /**
     * Request codes that onActivityResult tells apart; the pager is started with the second one.
     */
    public final static int REQUEST_CODE_COMMENT = 1001;
    public final static int REQUEST_UPDATE_PHOTO_MOMENT = 1002;

    /**
     * Index of the moment in the data manager's list; it picks both the title date and the photos.
     */
    private int position;
    /**
     * List row to scroll to after the adapter is set.
     */
    private int selection;
    private boolean directly;

    private ListView mPhotoMomentListView;
    private PhotoMomentListAdapter mPhotoMomentListAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_photo_moment);
        ActionBar actionBar = getActionBar();
        if (actionBar != null && LBMainActivity.mViewArchiveGroup) {
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.ArchiveModeActionBar));
        }
        mPhotoMomentListView = (ListView) findViewById(R.id.photo_moment_listView);
        // Missing extras fall back to the first moment, the first row and no direct opening.
        if(getIntent() != null){
            position = getIntent().getIntExtra("photo_moments_position",0);
            selection = getIntent().getIntExtra("photo_moments_selection",0);
            directly = getIntent().getBooleanExtra("photo_moments_directly", false);
        }
        // The pattern gives the day as two digits and the full month name, so a moment on 5 March
        // is titled "05 March" in an English locale.
        DateTimeFormatter fmt = DateTimeFormat.forPattern("dd MMMM");
        setTitle(fmt.print(((LBMoments) LBMomentsDataManager.getInstance().getLBMoments().get(position)).getDate()));
        if(mPhotoMomentListAdapter == null){
            mPhotoMomentListAdapter = new PhotoMomentListAdapter(this, 0, 0, ((LBMoments) LBMomentsDataManager.getInstance().getLBMoments().get(position)).getPhotos());
            mPhotoMomentListView.setAdapter(mPhotoMomentListAdapter);
            // The same adapter is also stored on mApp.
            mApp.setPhotoMomentListAdapter(mPhotoMomentListAdapter);
            mPhotoMomentListView.setSelection(selection);
        }
        if(directly){
            // The pager opens at its first item; the request code lets its result refresh or close
            // this screen.
            Intent intent = new Intent(this, PhotoMomentViewPagerActivity.class);
            intent.putExtra("directly", directly);
            intent.putExtra("position",0);
            startActivityForResult(intent,REQUEST_UPDATE_PHOTO_MOMENT);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean isBackable() {
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // After any configuration change the screen is locked to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent intent) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_COMMENT:
                    Bundle bundle = intent.getExtras();
                    if(bundle != null){
                        LBPhoto lbPhoto = (LBPhoto) bundle.getParcelable("photo");
                        if(mApp.getMomentsAdapter() != null){
                            // The photo returned by the comment screen updates the moments adapter
                            // held by mApp, not this list's adapter.
                            mApp.getMomentsAdapter().updateItem(lbPhoto);
                        }
                    }
                    break;
                case REQUEST_UPDATE_PHOTO_MOMENT:
                    // The returned intent's flags carry the signal: a value of 1 refreshes the
                    // list and then finishes this screen, any other value only refreshes it.
                    boolean shouldFinish = intent.getFlags() == 1;
                    mPhotoMomentListAdapter.notifyDataSetChanged();
                    if(shouldFinish) {
                        finish();
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
