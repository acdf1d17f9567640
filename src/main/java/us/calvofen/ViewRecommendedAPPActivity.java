/*
 * Shows the details of one recommended app passed in the intent under "recommended_app": its icon,
 * name, company name, description and up to four preview images in a horizontal strip. The
 * download button logs an event and then opens the app's store link with an ACTION_VIEW intent.
 * Nothing is shown if the intent carries no app, and the screen is locked to portrait after any
 * configuration change.
 */
package us.calvofen;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

import us.calvofen.adapter.LBAPPPreviewImageAdapter;
import us.calvofen.model.LBRecommendAPP;
import us.calvofen.util.FlurryLog;

public class ViewRecommendedAPPActivity extends LBActivity {

    private final static String TAG = "ViewRecommendedAPPActivity";

    private LBRecommendAPP mRecommendAPP;
    /**
     * Display settings for the icon, built once in onCreate and passed to the inherited image
     * loader.
     */
    private DisplayImageOptions options;
    private ImageView mIconImageView;
    private TextView mNameTextView;
    private TextView mCompanyNameTextView;
    private TextView mDescriptionTextView;
    private Button mDownloadButton;
    private String urlLinks;
    private RecyclerView mPreviewImageRecyclerView;
    private RecyclerView.Adapter mLBAPPPreviewImageAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_recommended_app);
        ActionBar actionBar = getActionBar();
        if (actionBar != null && LBMainActivity.mViewArchiveGroup) {
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.ArchiveModeActionBar));
        }
        mIconImageView = (ImageView)findViewById(R.id.icon_imageView);
        mNameTextView = (TextView)findViewById(R.id.name_textView);
        mCompanyNameTextView = (TextView)findViewById(R.id.company_name_textView);
        mDescriptionTextView = (TextView)findViewById(R.id.description_textView);
        mDownloadButton = (Button)findViewById(R.id.download_button);
        mPreviewImageRecyclerView = (RecyclerView)findViewById(R.id.preview_image_recycler_view);
        // The RecyclerView's own size does not depend on its items, so item changes need no
        // relayout of it.
        mPreviewImageRecyclerView.setHasFixedSize(true);
        // Horizontal and not reversed, so the previews scroll left to right in the order their
        // URLs were added.
        mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        mPreviewImageRecyclerView.setLayoutManager(mLayoutManager);
        // ARGB_4444 keeps two bytes per pixel instead of ARGB_8888's four, so a 100 by 100 icon
        // takes 20,000 bytes in memory rather than 40,000; IN_SAMPLE_INT shrinks large images by
        // whole-number factors.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.ARGB_4444)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .considerExifParams(true)
                .build();
        if(getIntent() != null){
            mRecommendAPP = (LBRecommendAPP) getIntent().getExtras().getParcelable("recommended_app");
        }
        // Without an app in the intent the views keep their layout defaults and the button has no
        // click handler.
        if(mRecommendAPP != null){
            setTitle(getString(R.string.details));
            imageLoader.displayImage(mRecommendAPP.getIconImageUrl(), mIconImageView, options);
            mNameTextView.setText(mRecommendAPP.getName());
            mCompanyNameTextView.setText(mRecommendAPP.getCompanyName());
            mDescriptionTextView.setText(mRecommendAPP.getDescription());
            // Kept in a field so the click handler opens the same link that was read here.
            urlLinks = mRecommendAPP.getGooglePlayUrl();
            mDownloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The event is logged with the app's code name before the link is opened.
                    FlurryLog.logEventWithAPPParam("Recommended_App_Redirect", mRecommendAPP.getCodeName());
                    // ACTION_VIEW with the parsed URL hands the link to whichever installed app
                    // handles it.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlLinks)));
                }
            });
            // Only non-null URLs are collected, in order 1 to 4: with image 2 missing the list
            // holds 1, 3 and 4, giving three previews.
            ArrayList<String> previewImageUrls = new ArrayList<>();
            if(mRecommendAPP.getPreviewImage1Url() != null){
                previewImageUrls.add(mRecommendAPP.getPreviewImage1Url());
            }
            if(mRecommendAPP.getPreviewImage2Url() != null){
                previewImageUrls.add(mRecommendAPP.getPreviewImage2Url());
            }
            if(mRecommendAPP.getPreviewImage3Url() != null){
                previewImageUrls.add(mRecommendAPP.getPreviewImage3Url());
            }
            if(mRecommendAPP.getPreviewImage4Url() != null){
                previewImageUrls.add(mRecommendAPP.getPreviewImage4Url());
            }
            // The adapter is set only if at least one preview URL exists; with none, the strip has
            // no adapter and stays empty.
            if(mLBAPPPreviewImageAdapter == null && previewImageUrls.size() != 0){
                mLBAPPPreviewImageAdapter = new LBAPPPreviewImageAdapter(this, previewImageUrls);
                mPreviewImageRecyclerView.setAdapter(mLBAPPPreviewImageAdapter);
            }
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

        // Locks the screen to portrait after any configuration change, the same as
        // ViewPhotoMomentActivity.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
