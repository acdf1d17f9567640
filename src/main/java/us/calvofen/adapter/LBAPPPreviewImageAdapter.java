package us.calvofen.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

import us.calvofen.R;

/**
 * RecyclerView adapter for the horizontal strip of a recommended app's preview images.
 */
public class LBAPPPreviewImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "LBAPPPreviewImageAdapter";
    private ArrayList<String> mPreviewImageUrls;
    private DisplayImageOptions options;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private Context context;

    public LBAPPPreviewImageAdapter(Context context, ArrayList<String> previewImageUrls) {
        this.context = context;
        mPreviewImageUrls = previewImageUrls;
        // Same caching and decoding options as LBRecommendAPPAdapter.
        options = new DisplayImageOptions.Builder().cacheInMemory(true)
                .cacheOnDisk(true).bitmapConfig(Bitmap.Config.ARGB_4444)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .considerExifParams(true)
                .build();
    }

    // Holds the image view of one preview
    public static class PreviewImageViewHolder extends RecyclerView.ViewHolder {

        ImageView mPreviewImageView;

        PreviewImageViewHolder(View itemView) {
            super(itemView);
            mPreviewImageView = (ImageView) itemView.findViewById(R.id.preview_imageView);
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.app_preview_image_item, parent, false);
        return new PreviewImageViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PreviewImageViewHolder viewHolder = (PreviewImageViewHolder) holder;
        imageLoader.displayImage(mPreviewImageUrls.get(position), viewHolder.mPreviewImageView, options);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mPreviewImageUrls.size();
    }
}
