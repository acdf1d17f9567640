/*
 * Fills a list with photo moments, one row per entry of the list passed in. Each row shows the
 * photo as a square of screen width, with its caption and comment count. The row's controls can
 * delete the moment or the photo through network requests, open the comments screen, or open a
 * pager at that row. A delete that leaves the list empty finishes the hosting activity. The
 * context must be an Activity whose application object is an LBApplication, because the
 * constructor and the handlers cast it to both.
 */
package us.calvofen.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

import org.json.JSONObject;

import us.calvofen.CommentActivity;
import us.calvofen.LBApplication;
import us.calvofen.LBMainActivity;
import us.calvofen.PhotoMomentViewPagerActivity;
import us.calvofen.R;
import us.calvofen.ViewPhotoMomentActivity;
import us.calvofen.custom.LBProgressDialog;
import us.calvofen.model.LBPhoto;
import us.calvofen.model.LBPhotoMoment;
import us.calvofen.network.DeleteRequest;
import us.calvofen.network.MomentDeleteRequest;
import us.calvofen.util.LBUrl;
import us.calvofen.util.LBUtil;

public class PhotoMomentListAdapter extends ArrayAdapter<LBPhotoMoment> {
    private static final String TAG = PhotoMomentListAdapter.class.getSimpleName();
    /**
     * Holds the dialog shown by the most recent moment delete, which is handed to the request so
     * it can close it.
     */
    private LBProgressDialog progressDialog;
    /**
     * The same list object is given to ArrayAdapter, so removals made through remove() are visible
     * through this field too.
     */
    private ArrayList<LBPhotoMoment> mLBPhotoMomentArrayList;
    private AQuery aq;
    private LBApplication mApp;
    private Context context;

    public PhotoMomentListAdapter(Context context, int resource,
                                  int textViewResourceId, ArrayList<LBPhotoMoment> mLBPhotoMomentArrayList) {
        super(context, resource, textViewResourceId, mLBPhotoMomentArrayList);
        this.context = context;
        this.mLBPhotoMomentArrayList = mLBPhotoMomentArrayList;
        aq = new AQuery(context);
        // The application object supplies the auth token for delete URLs and the shared moments
        // adapter updated after a photo delete.
        mApp = (LBApplication) context.getApplicationContext();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder viewHolder;
        // New rows are built only here, and the archive flag is read only at inflation, so a
        // recycled row keeps whichever layout it was first inflated with.
        if (convertView == null) {
            if (LBMainActivity.mViewArchiveGroup) {
                convertView = inflater.inflate(R.layout.photo_moment_list_item_archive, null);
            } else {
                convertView = inflater.inflate(R.layout.photo_moment_list_item, null);
            }

            viewHolder = new ViewHolder();
            viewHolder.photoImageView = (ImageView) convertView.findViewById(R.id.photo_imageView);
            viewHolder.loadingImageProgressBar = (ProgressBar) convertView.findViewById(R.id.loading_image_progressBar);
            viewHolder.photoCaption = (TextView) convertView.findViewById(R.id.photo_caption);
            viewHolder.timelineCheckBox = (CheckBox) convertView.findViewById(R.id.timeline_checkBox);
            viewHolder.commentLayout = (RelativeLayout) convertView.findViewById(R.id.comment_layout);
            viewHolder.commentCountTextView = (TextView) convertView.findViewById(R.id.comment_count_textView);
            viewHolder.deleteImageButton = (ImageButton) convertView.findViewById(R.id.deletePhoto_imageButton);

            // Every handler is attached once per inflated row and reads its position from the view
            // tag, which is reset on each bind below, so a recycled row acts on the item it
            // currently shows.
            viewHolder.timelineCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = (Integer) view.getTag();

                    // The photo is rebuilt by parsing the moment's stored JSON data each time the
                    // control is clicked.
                    final LBPhoto lbPhoto = LBPhoto.JSONInstantiate(new JSONObject(mLBPhotoMomentArrayList.get(position).getData()));

                    if (lbPhoto != null) {
                        progressDialog = LBProgressDialog.show(context, "", context.getResources().getString(R.string.item_lovebyting));
                        // After the request completes, the list is redrawn and the activity closes
                        // once the backing list holds no entries.
                        MomentDeleteRequest momentDelReq = new MomentDeleteRequest(context, lbPhoto, progressDialog, new MomentDeleteRequest.MomentDeleteRequestCallback() {
                            @Override
                            public void onComplete() {
                                notifyDataSetChanged();
                                if (mLBPhotoMomentArrayList.size() == 0) {
                                    ((Activity) context).finish();
                                }
                            }
                        });
                        // The delete URL is built from the photo's moment id and the current auth
                        // token.
                        momentDelReq.execute(new String[]{LBUtil.getURL(context, LBUrl.DELETE_MOMENT.setIdAndAuthToken(String.valueOf(lbPhoto.getMomentId()),mApp.getAuthToken()))});
                    }
                }
            });

            viewHolder.commentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = (Integer) view.getTag();
                    Intent commentIntent = new Intent(context, CommentActivity.class);
                    // The parsed photo travels as an extra, and the result comes back to the
                    // hosting activity under REQUEST_CODE_COMMENT.
                    commentIntent.putExtra("photo", LBPhoto.JSONInstantiate(new JSONObject(mLBPhotoMomentArrayList.get(position).getData())));
                    commentIntent.putExtra("commentable_type", "photo");
                    ((Activity) context).startActivityForResult(commentIntent, ViewPhotoMomentActivity.REQUEST_CODE_COMMENT);
                }
            });

            viewHolder.deleteImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = (Integer) view.getTag();
                    LBPhoto lbPhoto = LBPhoto.JSONInstantiate(new JSONObject(mLBPhotoMomentArrayList.get(position).getData()));
                    // A confirmation dialog comes first, and the photo is deleted only if the user
                    // answers yes.
                    showDeletePhotoAlert(lbPhoto);
                }
            });

            viewHolder.photoImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = (Integer) view.getTag();
                    Intent intent = new Intent(context, PhotoMomentViewPagerActivity.class);
                    // Only the row index is put in the intent, and the result returns under
                    // REQUEST_UPDATE_PHOTO_MOMENT.
                    intent.putExtra("position", position);
                    ((Activity) context).startActivityForResult(intent, ViewPhotoMomentActivity.REQUEST_UPDATE_PHOTO_MOMENT);
                }
            });
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The tags are refreshed on every bind, whether the row is new or recycled, keeping the
        // click handlers pointed at the current position.
        viewHolder.timelineCheckBox.setTag(position);
        viewHolder.commentLayout.setTag(position);
        viewHolder.deleteImageButton.setTag(position);
        viewHolder.photoImageView.setTag(position);

        LBPhotoMoment moment = mLBPhotoMomentArrayList.get(position);

        if (moment != null) {
            // The photo is parsed again from the moment's JSON on each bind rather than cached in
            // the holder.
            LBPhoto photo = LBPhoto.JSONInstantiate(new JSONObject(mLBPhotoMomentArrayList.get(position).getData()));
            // A null or empty caption hides the text view entirely, so no blank line takes up
            // space.
            if (photo.getCaption() == null || photo.getCaption().equals("")) {
                viewHolder.photoCaption.setVisibility(View.GONE);
            } else {
                viewHolder.photoCaption.setText(photo.getCaption());
                viewHolder.photoCaption.setVisibility(View.VISIBLE);
            }
            // AQuery shows the progress bar while loading and fetches the image with memory and
            // file caching both enabled.
            aq.id(viewHolder.photoImageView).progress(viewHolder.loadingImageProgressBar).image(photo.getImageURL(), true, true);
            // Setting the height to the screen width makes the image square; on a 1080-pixel-wide
            // screen the view becomes 1080 pixels tall.
            viewHolder.photoImageView.getLayoutParams().height = LBUtil.getScreenWidth(context);
            // Every bound row shows its checkbox as checked.
            viewHolder.timelineCheckBox.setChecked(true);
            viewHolder.commentCountTextView.setText(Integer.toString(photo.getCommentsCount()));
        }
        return convertView;
    }

    /**
     * Finds the first entry whose id equals the given moment's id and removes it through
     * ArrayAdapter, which also removes it from the backing list. If no entry matches, nothing
     * changes and no redraw happens.
     */
    public void removeItem(LBPhotoMoment mLBPhotoMoment) {
        LBPhotoMoment removeItem = null;
        for (LBPhotoMoment lbPhotoMoment : mLBPhotoMomentArrayList) {
            if (lbPhotoMoment.getId() == mLBPhotoMoment.getId()) {
                removeItem = lbPhotoMoment;
                break;
            }
        }
        if (removeItem != null) {
            remove(removeItem);
            notifyDataSetChanged();
        }
    }

    /**
     * Asks for confirmation; the negative button only dismisses the dialog.
     */
    private void showDeletePhotoAlert(final LBPhoto lbPhoto) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setMessage(context.getResources().getString(R.string.item_delete_message));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                deletePhoto(lbPhoto);
            }
        });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Logs the event, shows a progress dialog and sends a DELETE_PHOTO request built from the
     * photo's own id.
     */
    private void deletePhoto(final LBPhoto lbPhoto) {
        //Log event to Flurry
        FlurryAgent.logEvent("Delete Photo");

        LBProgressDialog progressDialog = LBProgressDialog.show(context, "", context.getResources().getString(R.string.item_deleting));
        DeleteRequest delReq = new DeleteRequest(context, lbPhoto, progressDialog, true, new DeleteRequest.DeleteRequestCallback() {
            @Override
            public void onComplete() {
                // On success the moment is removed by its moment id from the application-wide
                // moments adapter, and this list is redrawn; the activity finishes if this list is
                // then empty.
                mApp.getMomentsAdapter().removeMomentById(lbPhoto.getMomentId());
                notifyDataSetChanged();
                if (mLBPhotoMomentArrayList.size() == 0) {
                    ((Activity) context).finish();
                }
            }
        });
        delReq.execute(new String[]{LBUtil.getURL(context, LBUrl.DELETE_PHOTO.setIdAndAuthToken(String.valueOf(lbPhoto.getId()), mApp.getAuthToken()))});
    }


    /**
     * Returns the live backing list, so changes made by callers affect what the adapter shows.
     */
    public ArrayList<LBPhotoMoment> getPhotoMomentList() {
        return this.mLBPhotoMomentArrayList;
    }

    /**
     * Caches the row's child views so recycled rows skip repeated findViewById lookups.
     */
    public static class ViewHolder {
        ImageView photoImageView;
        ProgressBar loadingImageProgressBar;
        TextView photoCaption;
        CheckBox timelineCheckBox;
        RelativeLayout commentLayout;
        TextView commentCountTextView;
        ImageButton deleteImageButton;
    }
}
