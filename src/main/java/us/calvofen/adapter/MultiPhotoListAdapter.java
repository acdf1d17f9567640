/*
 * Binds each LBPhoto in a shared list to an editable row for a batch of new photos: a preview, a
 * caption with a remaining-characters counter, a place, a date picked through a dialog, and a
 * toggle that marks the photo as a moment. Edits are written straight into the list items, so the
 * list from getLBPhotoArrayList holds what the user entered. Tapping a row's cover starts an S3
 * upload of that photo's data. The task is stored on the photo, and each later bind reads its
 * progress to choose the cover image, progress bar and tick. Listeners attached when a row is
 * inflated find their item through a position tag that every bind refreshes.
 */
package us.calvofen.adapter;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amazonaws.services.s3.AmazonS3Client;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import us.calvofen.AddPhotoActivity;
import us.calvofen.R;
import us.calvofen.model.LBPhoto;
import us.calvofen.network.S3PutObjectTask;
import us.calvofen.util.AmazonUtil;
import us.calvofen.util.LBUtil;

/**
 * The Context must be an AddPhotoActivity, because the upload callbacks cast it to call
 * invalidateOptionsMenu.
 */
public class MultiPhotoListAdapter extends ArrayAdapter<LBPhoto> {

    private static final String TAG = "MultiPhotoListAdapter";
    /**
     * The counter shows this value minus the current caption length, so a 40-character caption
     * shows 110.
     */
    private static final int CAPTION_MAX_LENGTH = 150;
    /**
     * The same list object passed to the constructor and backing the ArrayAdapter, so
     * ArrayAdapter.remove and the direct edits here act on one list.
     */
    private ArrayList<LBPhoto> mLBPhotoArrayList;
    private Context context;
    /**
     * Formats the date field as two-digit day, two-digit month and four-digit year, separated by
     * slashes.
     */
    private DateTimeFormatter fmt;
    /**
     * When true, the constructor marks every photo as a moment before any row is shown.
     */
    private boolean fromTimeline = false;

    /**
     * Caches a row's views so a recycled row skips findViewById; ref is the position last bound,
     * and the text watchers read it.
     */
    public static class PhotoViewHolder {
        RelativeLayout addTimelineRelativeLayout;
        TextView addTimelineTextView;
        CheckBox addTimelineCheckbox;
        ImageView newPhotoImagePreview;
        ImageView photoCover;
        ImageView photoLoadIcon;
        ProgressBar uploadImageProgressBar;
        EditText photoCaption;
        TextView photoCaptionCounterTextView;
        EditText photoPlace;
        EditText photoDate;
        int ref;
    }

    public MultiPhotoListAdapter(Context context, int resource, int textViewResourceId, ArrayList<LBPhoto> objects, boolean fromTimeline) {
        super(context, resource, textViewResourceId, objects);
        this.context = context;
        this.mLBPhotoArrayList = objects;
        this.fmt = DateTimeFormat.forPattern("dd/MM/yyyy");
        this.fromTimeline = fromTimeline;
        // Must run after mLBPhotoArrayList is assigned, because it iterates that list.
        preProcessFromTimeline();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final PhotoViewHolder holder;
        // Listeners are attached only here, on a fresh row. A recycled row keeps them, so each one
        // reads its item through the view's tag rather than the position at inflation.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.multi_photo_list_item, null);
            holder = new PhotoViewHolder();
            holder.addTimelineRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.add_timeline_relativeLayout);
            holder.addTimelineTextView = (TextView) convertView.findViewById(R.id.text_add_timeline);
            holder.addTimelineCheckbox = (CheckBox) convertView.findViewById(R.id.add_timeline_checkbox);
            holder.newPhotoImagePreview = (ImageView) convertView.findViewById(R.id.new_photo_image_preview);
            holder.photoCover = (ImageView) convertView.findViewById(R.id.photo_cover_imageView);
            holder.photoLoadIcon = (ImageView) convertView.findViewById(R.id.photo_load_icon);
            holder.uploadImageProgressBar = (ProgressBar) convertView.findViewById(R.id.upload_image_progressbar);
            holder.photoCaption = (EditText) convertView.findViewById(R.id.photo_caption);
            holder.photoCaptionCounterTextView = (TextView) convertView.findViewById(R.id.photo_caption_counter_textView);
            holder.photoPlace = (EditText) convertView.findViewById(R.id.photo_place);
            holder.photoDate = (EditText) convertView.findViewById(R.id.photo_date);
            // Tapping the row or its label flips the moment flag as stored in the model, not as
            // shown on the checkbox, then mirrors it on the checkbox. The setChecked call also
            // fires the checkbox listener, which writes the same value again.
            holder.addTimelineRelativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (Integer) v.getTag();
                    boolean isChecked = mLBPhotoArrayList.get(position).getIsMoment();
                    holder.addTimelineCheckbox.setChecked(!isChecked);
                    mLBPhotoArrayList.get(position).setIsMoment(!isChecked);
                }
            });
            holder.addTimelineTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (Integer) v.getTag();
                    boolean isChecked = mLBPhotoArrayList.get(position).getIsMoment();
                    holder.addTimelineCheckbox.setChecked(!isChecked);
                    mLBPhotoArrayList.get(position).setIsMoment(!isChecked);
                }
            });
            // Keeps the model in step when the checkbox is tapped directly or set from code during
            // binding.
            holder.addTimelineCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    int position = (Integer) compoundButton.getTag();
                    mLBPhotoArrayList.get(position).setIsMoment(isChecked);
                }
            });
            // Tapping the cover starts an upload of this photo's data: the cover shows the loading
            // image and the progress bar resets to 0 before the S3 client is requested.
            holder.photoCover.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Final because the S3 callbacks run later and need the index that was tapped,
                    // not the one this row holds after its next bind.
                    final int position = (Integer) v.getTag();
                    holder.uploadImageProgressBar.setProgress(0);
                    holder.photoCover.setVisibility(View.VISIBLE);
                    holder.photoLoadIcon.setVisibility(View.INVISIBLE);
                    holder.photoCover.setImageDrawable(context.getResources().getDrawable(R.drawable.photo_load));
                    AmazonUtil.getS3Client(context, new AmazonUtil.GetS3ClientCallback() {
                        @Override
                        public void onGetS3ClientSuccess(AmazonS3Client s3) {
                            // The task is kept on the photo so getView can query its progress.
                            // SERIAL_EXECUTOR runs the uploads one after another, in the order
                            // they were started.
                            mLBPhotoArrayList.get(position).setUploadAsyncTask(new S3PutObjectTask(context, s3, new S3PutObjectTask.S3PutObjectCallBack() {
                                @Override
                                public void onCompleted() {
                                    // Only success sets the static flag that enables the action
                                    // bar option; both outcomes refresh the menu and rebind the
                                    // rows so their status images update.
                                    mLBPhotoArrayList.get(position).setUploadResult(true);
                                    AddPhotoActivity.enableActionBarOption = true;
                                    ((AddPhotoActivity) context).invalidateOptionsMenu();
                                    notifyDataSetChanged();
                                }

                                @Override
                                public void onFailed() {
                                    mLBPhotoArrayList.get(position).setUploadResult(false);
                                    ((AddPhotoActivity) context).invalidateOptionsMenu();
                                    notifyDataSetChanged();
                                }
                            }).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, mLBPhotoArrayList.get(position).getDataObj()));
                        }

                        @Override
                        public void onGetS3ClientFailed() {
                            LBUtil.alertToast(context, context.getString(R.string.error_something_wrong_description));
                        }
                    });
                }

            });
            holder.photoDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int position = (Integer) v.getTag();
                    // A null stored date seeds the dialog with the current time, since Joda's
                    // DateTime treats a null instant as now.
                    DateTime momentDateTime = new DateTime(mLBPhotoArrayList.get(position).getDateTime());
                    DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            // DatePicker months run 0 to 11 and Joda's run 1 to 12, hence +1 here
                            // and -1 when seeding the dialog: a picked index of 2 becomes month 3.
                            // The time is set to midnight.
                            DateTime dt = new DateTime(year, monthOfYear + 1, dayOfMonth, 0, 0);
                            holder.photoDate.setText(fmt.print(dt));
                            mLBPhotoArrayList.get(position).setDateTime(dt);
                        }
                    }, momentDateTime.getYear(), momentDateTime.getMonthOfYear() - 1, momentDateTime.getDayOfMonth());
                    dialog.setMessage(context.getString(R.string.add_date_dialog_title));
                    dialog.show();
                }
            });
            convertView.setTag(holder);
        } else {
            holder = (PhotoViewHolder) convertView.getTag();
        }
        // Set on every bind so the caption and place watchers write to the item this row now
        // shows.
        holder.ref = position;
        // Tags are refreshed before setChecked below, so the checkbox listener it triggers writes
        // to the new item and not to the one the row showed before.
        holder.addTimelineRelativeLayout.setTag(Integer.valueOf(position));
        holder.addTimelineTextView.setTag(Integer.valueOf(position));
        holder.addTimelineCheckbox.setTag(Integer.valueOf(position));
        holder.photoCover.setTag(Integer.valueOf(position));
        holder.photoCaption.setTag(Integer.valueOf(position));
        holder.photoDate.setTag(Integer.valueOf(position));

        holder.addTimelineCheckbox.setChecked(mLBPhotoArrayList.get(position).getIsMoment());

        String strCaption = mLBPhotoArrayList.get(position).getCaption();
        holder.photoCaption.setText(strCaption);
        int counter = CAPTION_MAX_LENGTH - strCaption.length();
        holder.photoCaptionCounterTextView.setText(Integer.toString(counter));
        holder.newPhotoImagePreview.setImageBitmap(mLBPhotoArrayList.get(position).getDataObj().getBitmap());
        holder.newPhotoImagePreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // With no stored date the field shows today's date, but the item's date stays null until
        // one is picked in the dialog.
        if (mLBPhotoArrayList.get(position).getDateTime() != null) {
            holder.photoDate.setText(fmt.print(mLBPhotoArrayList.get(position).getDateTime()));
        } else {
            DateTime dt = new DateTime();
            holder.photoDate.setText(fmt.print(dt));
        }
        if (mLBPhotoArrayList.get(position).getPlace() != null) {
            holder.photoPlace.setText(mLBPhotoArrayList.get(position).getPlace());
        } else {
            // Cleared explicitly so a recycled row does not keep the previous item's place.
            holder.photoPlace.setText(null);
        }
        // On each change, recomputes the counter and stores the whole caption in the item at
        // holder.ref.
        holder.photoCaption.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                int counter = CAPTION_MAX_LENGTH - s.toString().length();
                holder.photoCaptionCounterTextView.setText(Integer.toString(counter));
                mLBPhotoArrayList.get(holder.ref).setCaption(s.toString());
            }

        });

        holder.photoPlace.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mLBPhotoArrayList.get(holder.ref).setPlace(s.toString());
            }

        });

        // With no task, the cover views are left as they are. Otherwise the progress picks the
        // state: fail shows the failure image, start shows the loading image, values between start
        // and completed only move the bar, and completed hides the cover and shows the tick.
        if (mLBPhotoArrayList.get(position).getUploadAsyncTask() != null) {
            int progress = ((S3PutObjectTask) mLBPhotoArrayList.get(position).getUploadAsyncTask()).getProgress();
            if (progress == S3PutObjectTask.STATUS_FAIL) {
                holder.photoCover.setVisibility(View.VISIBLE);
                holder.photoCover.setImageDrawable(context.getResources().getDrawable(R.drawable.photo_fail));
                holder.photoLoadIcon.setVisibility(View.INVISIBLE);
            } else if (progress == S3PutObjectTask.STATUS_START) {
                holder.uploadImageProgressBar.setProgress(progress);
                holder.photoCover.setVisibility(View.VISIBLE);
                holder.photoLoadIcon.setVisibility(View.INVISIBLE);
                holder.photoCover.setImageDrawable(context.getResources().getDrawable(R.drawable.photo_load));
            } else if (progress > S3PutObjectTask.STATUS_START && progress < S3PutObjectTask.STATUS_COMPLETED) {
                holder.photoCover.setVisibility(View.VISIBLE);
                holder.uploadImageProgressBar.setProgress(progress);
                holder.photoLoadIcon.setVisibility(View.INVISIBLE);
            } else if (progress == S3PutObjectTask.STATUS_COMPLETED) {
                holder.photoCover.setVisibility(View.INVISIBLE);
                holder.photoLoadIcon.setVisibility(View.VISIBLE);
                holder.photoLoadIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.success_tick));
                holder.uploadImageProgressBar.setProgress(progress);
            }
        }

        return convertView;
    }

    /**
     * Matches on the image temp key, not on object identity, and removes only the first match;
     * ArrayAdapter.remove takes it out of the shared list. If no key matches, nothing changes and
     * no refresh is sent.
     */
    public void removeItem(LBPhoto item) {
        LBPhoto oldItem = null;
        for (LBPhoto tempItem : mLBPhotoArrayList) {
            if (tempItem.getImageTempKey().equals(item.getImageTempKey())) {
                oldItem = tempItem;
                break;
            }
        }
        if (oldItem != null) {
            remove(oldItem);
            notifyDataSetChanged();
        }
    }

    /**
     * Returns the live list, not a copy, so callers see every edit made in the rows.
     */
    public ArrayList<LBPhoto> getLBPhotoArrayList() {
        return mLBPhotoArrayList;
    }

    /**
     * Called once, from the constructor.
     */
    private void preProcessFromTimeline(){
        if(this.fromTimeline) {
            for(LBPhoto item : mLBPhotoArrayList){
                item.setIsMoment(true);
            }
        }
    }

}
