/*
 * Pages through memo moments, each page showing the memo text and a round profile picture of its
 * author, and opens AddMemoActivity with that memo when a page is tapped. A moment's data map is
 * turned into an LBMemo through a JSONObject each time a page is built and again on tap. The
 * picture comes from the application object: the user's or partner's thumbnail URL loaded with
 * AQuery, or a boy or girl drawable chosen by a stored gender flag when that URL is null. addItem
 * swaps the contents, and getItemPosition makes every page rebuild afterwards.
 */
package us.calvofen.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import us.calvofen.AddMemoActivity;
import us.calvofen.LBApplication;
import us.calvofen.R;
import us.calvofen.model.LBMemo;
import us.calvofen.model.LBMemoMoment;

public class LBMemoMomentsViewPagerAdapter extends PagerAdapter {

    private static final String TAG = "LBMemoMomentsViewPagerAdapter";
    private AQuery aq;
    private Context mContext;
    private LayoutInflater inflater;
    
    private ArrayList<LBMemoMoment> mMemoMoments;

    private LBApplication mApp;
    
    // find views
    private RelativeLayout momentsMemoContainer;
    /**
     * These refer only to views of the most recently instantiated page, since each instantiateItem
     * call overwrites them.
     */
    private CircleImageView profileImageView;
    private TextView memoContentTextView;

    public LBMemoMomentsViewPagerAdapter(final Context context, ArrayList<LBMemoMoment> memoMoments) {
        super();
        inflater = LayoutInflater.from(context);
        mContext = context;
        this.mMemoMoments = memoMoments;
        
        aq = new AQuery(mContext);
        mApp = (LBApplication)mContext.getApplicationContext();

    }
    
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager)container).removeView((View)object);
    }

    @Override
    public int getCount() {
        return mMemoMoments.size();
    }
    
    /**
     * POSITION_NONE marks every existing page as stale, so notifyDataSetChanged destroys and
     * re-instantiates all pages instead of keeping their old content.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        
        RelativeLayout layout = (RelativeLayout)inflater.inflate(R.layout.moments_memo_item, container, false);
        
        momentsMemoContainer = (RelativeLayout)layout.findViewById(R.id.moments_memo_container);
        
        // The position in the tag lets the click handler find its moment without the shared
        // fields, which later pages overwrite.
        momentsMemoContainer.setTag(position);
        
        profileImageView = (CircleImageView)layout.findViewById(R.id.profile_imageView);

        memoContentTextView = (TextView)layout.findViewById(R.id.memo_content_textView);

        LBMemoMoment memoMoment = mMemoMoments.get(position);
        
        if (memoMoment != null) {
            
            Map<String, Object> data = memoMoment.getData();
            LBMemo memo = LBMemo.JSONInstantiate(new JSONObject(data));

            if (memo != null) {

                String imageUrl = null;

                // An author id equal to the app's user id selects the user's thumbnail; any other
                // author gets the partner's.
                if (memo.getUserId() == mApp.getUserId()) {
                    imageUrl = mApp.getUserStatusPhotoThumnailUrl();

                } else {
                    imageUrl = mApp.getPartnerStatusPhotoThumnailUrl();

                }

                // The gender drawable fallback applies only when the chosen thumbnail URL is null.
                if (imageUrl != null) {
                    aq.id(profileImageView).progress(new ProgressBar(mContext)).image(imageUrl);

                } else {
                    if (memo.getUserId() == mApp.getUserId()) {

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
                memoContentTextView.setText(memo.getMemoContent());
            }
        }
        
        momentsMemoContainer.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                
                // Looks the moment up again by the tagged position when tapped, so it reflects the
                // list contents at that moment.
                LBMemoMoment memoMoment = mMemoMoments.get((Integer) view.getTag());
                
                if (memoMoment != null) {
                    Map<String, Object> data = memoMoment.getData();
                    LBMemo memo = LBMemo.JSONInstantiate(new JSONObject(data));
                    Intent intent = new Intent(mContext, AddMemoActivity.class);
                    intent.putExtra("memo", memo);
                    intent.putExtra("user_id", memo.getUserId());
                    intent.putExtra("fromTimeline", true);
                    mContext.startActivity(intent);
                }
            }
        });

        // The page view is added to the container and also returned as the page key, which
        // isViewFromObject matches with equals.
        container.addView(layout);
        
        return layout;
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        return view.equals(obj);
    }
    
    /**
     * Replaces rather than appends: the stored list, the same one passed to the constructor, is
     * cleared and refilled, then all pages are rebuilt through POSITION_NONE.
     */
    public void addItem(List<LBMemoMoment> memoMoments) {
        mMemoMoments.clear();
        mMemoMoments.addAll(memoMoments);
        // update page view
        notifyDataSetChanged();
    }
}
