/*
 * Shows recommended apps in a RecyclerView, each as an icon and a name. Icons load through the
 * shared Universal Image Loader instance with cache and decode options set once in the
 * constructor. onBindViewHolder stores the row's position in the clickable layout's tag, and the
 * click listener reads it back. A tap logs a Flurry event with the app's code name and opens
 * ViewRecommendedAPPActivity with that app as a Parcelable extra.
 */
package us.calvofen.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

import us.calvofen.R;
import us.calvofen.ViewRecommendedAPPActivity;
import us.calvofen.model.LBRecommendAPP;
import us.calvofen.util.FlurryLog;

public class LBRecommendAPPAdapter extends RecyclerView.Adapter<LBRecommendAPPAdapter.ViewHolder> {
    /**
     * Kept by reference; getItemCount and the click handler read this list directly.
     */
    private ArrayList<LBRecommendAPP> resultRecommendAPPs;
    private DisplayImageOptions options;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private static final String TAG = "LBRecommendAPPAdapter";
    private Context context;

    public LBRecommendAPPAdapter(Context context, ArrayList<LBRecommendAPP> result) {
        this.context = context;
        resultRecommendAPPs = result;
        // Caches icons in memory and on disk. ARGB_4444 and integer subsampling keep decoded icons
        // small.
        options = new DisplayImageOptions.Builder().cacheInMemory(true)
                .cacheOnDisk(true).bitmapConfig(Bitmap.Config.ARGB_4444)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .considerExifParams(true)
                .build();

    }

    // Holds the views of one recommended app item
    public class ViewHolder extends RecyclerView.ViewHolder {

        ImageView mAppImageView;
        TextView  mAppNameTextView;
        LinearLayout mLinearLayout;
        /**
         * Looks up the clickable layout, the icon and the name once per holder.
         */
        ViewHolder(View itemView) {
            super(itemView);
            mLinearLayout = (LinearLayout) itemView.findViewById(R.id.recommend_app_linearLayout);
            mAppImageView = (ImageView)itemView.findViewById(R.id.app_imageView);
            mAppNameTextView = (TextView)itemView.findViewById(R.id.app_name_textView);

        }
    }



    // Create new views (invoked by the layout manager)
    @Override
    public LBRecommendAPPAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                         int viewType) {
        // create a new view
        final View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recommend_app_list_item, parent, false);
        ViewHolder vh = new ViewHolder(v);


        // One listener is set per holder when it is created. It finds the app through the tag each
        // time, so a recycled holder opens the app it is bound to at that moment.
        vh.mLinearLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The tag holds the Integer set in onBindViewHolder; it is turned back into an int
                // through its string form.
                int position = Integer.valueOf(String.valueOf(view.getTag()));//对应item position
                LBRecommendAPP recommend = resultRecommendAPPs.get(position);

                FlurryLog.logEventWithAPPParam("Recommended_App_View",recommend.getCodeName());

                Intent intent = new Intent(context,ViewRecommendedAPPActivity.class);
                // The extra works only if LBRecommendAPP implements Parcelable; otherwise the cast
                // throws.
                intent.putExtra("recommended_app",(Parcelable) resultRecommendAPPs.get(position));
                context.startActivity(intent);

            }
        });
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // 在view里设置元素 - get element from your dataset at this position
        // replace the contents of the view with that element



        holder.mLinearLayout.setTag(Integer.valueOf(position));
        // Cached icons are reused, and others load asynchronously into the view.
        imageLoader.displayImage(resultRecommendAPPs.get(position).getIconImageUrl(),holder.mAppImageView,options);
        holder.mAppNameTextView.setText(resultRecommendAPPs.get(position).getName());


    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return resultRecommendAPPs.size();
    }
}
