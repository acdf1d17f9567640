/*
 * Lets a signed-in user either edit an existing photo's caption, place, date and album, or add new
 * images from the camera, a multi-select gallery, or another app's image share. In add mode, each
 * chosen image is uploaded to S3 at once through uploadImageToServer, which appends an LBPhoto
 * with its own S3PutObjectTask to mLBPhotoArrayList. Each upload callback bumps
 * countUploadAsyncTask, and the static enableActionBarOption turns on the save item once that
 * count equals the list size. Save then copies each task's temp key into its photo and posts the
 * batch with MultiPhotoPOSTRequest. In edit mode, save sends a PUT for the single photo instead.
 */
package us.calvofen;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amazonaws.services.s3.AmazonS3Client;
import com.androidquery.AQuery;
import com.flurry.android.FlurryAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import us.calvofen.adapter.MultiPhotoListAdapter;
import us.calvofen.custom.LBCustomDoubleButtonDialog;
import us.calvofen.custom.LBProgressDialog;
import us.calvofen.model.LBAlbum;
import us.calvofen.model.LBPhoto;
import us.calvofen.network.HTTPMethod;
import us.calvofen.network.MultiPhotoPOSTRequest;
import us.calvofen.network.PhotoPOSTRequest;
import us.calvofen.network.S3PutObjectTask;
import us.calvofen.util.ActivityHandler;
import us.calvofen.util.ActivityHandlerData;
import us.calvofen.util.AmazonUtil;
import us.calvofen.util.FlurryLog;
import us.calvofen.util.ImageHelper;
import us.calvofen.util.LBUrl;
import us.calvofen.util.LBUtil;
import us.calvofen.util.PreferenceName;

/**
 * The mode is decided by state: a non-null photo means edit mode, a non-null dataObj means a share
 * or camera image exists, and a non-null imageUrls means gallery images were picked. With none of
 * these set, the add menu opens.
 */
public class AddPhotoActivity extends LBActivity {
    private static final String TAG = AddPhotoActivity.class.getSimpleName();
    private AQuery aq;
    private LBPhoto photo;
    private LBAlbum album;
    private static final int REQUEST_CODE_SELECT_ALBUM = 1001;
    /**
     * Used only for the remaining-characters counter; for example, a 20-character caption shows
     * 130.
     */
    private static final int CAPTION_MAX_LENGTH = 150;
    private EditText photoCaption, photoPlace, photoDate, albumEditText;
    private TextView photoCaptionCounterTextView;
    private ImageView newPhotoImagePreview;
    private boolean fromTimeline = false;
    /**
     * Static, so it outlives this instance; it holds the camera output file between starting the
     * camera and handling its result. It is saved in onSaveInstanceState, restored in onCreate,
     * and deleted in onDestroy unless the user keeps camera pictures.
     */
    static File imageFileName;
    private Uri imageUri;
    private ArrayList<String> imageUrls;

    private LBProgressDialog dialog;
    private static final int DATE_DIALOG_ID = 1;
    private boolean isCameraPicture = false;
    private boolean directly;
    private int milestoneId = 0;
    private ArrayList<LBPhoto> mLBPhotoArrayList;
    private ListView mMultiPhotoListView;
    /**
     * Counts S3 uploads that have reported back, whether they succeeded or failed. It is compared
     * with mLBPhotoArrayList.size() to enable saving, and it is decremented when failed photos are
     * removed after posting.
     */
    private int countUploadAsyncTask = 0;
    private MultiPhotoListAdapter mMultiPhotoListAdapter;
    private ArrayList<Boolean> mUploadResult;

    /**
     * Read by onPrepareOptionsMenu in add mode only. It is reset to false on each create and after
     * each batch post, and set true by an upload callback once every listed upload has finished.
     */
    public static Boolean enableActionBarOption;
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_photo);

        aq = new AQuery(this);
        mUploadResult = new ArrayList<Boolean>();
        mLBPhotoArrayList = new ArrayList<LBPhoto>();
        enableActionBarOption = false;

        newPhotoImagePreview = (ImageView) findViewById(R.id.new_photo_image_preview);
        photoCaption = (EditText) findViewById(R.id.photo_caption);
        photoCaptionCounterTextView = (TextView) findViewById(R.id.photo_caption_counter_textView);
        photoPlace = (EditText) findViewById(R.id.photo_place);
        photoDate = (EditText) findViewById(R.id.photo_date);
        albumEditText = (EditText) findViewById(R.id.photo_album);
        mMultiPhotoListView = (ListView) findViewById(R.id.multi_photo_listView);

        // restore the camera image file name, if any
        if (savedInstanceState != null && savedInstanceState.getString("image_file_name") != null) {
            // Restores the camera file path so the camera result can still be read if the activity
            // was recreated while the camera app was open.
            imageFileName = new File(savedInstanceState.getString("image_file_name"));
        } else {
            // Cleared explicitly because the static field may still hold a file from an earlier
            // instance.
            imageFileName = null;
        }

        // Runs before the share check so that photo, album and the title are set from the extras
        // first.
        setIntentData(getIntent());

        // get ACTION_SEND intent if other apps that wants to send photos to CalvoFen.
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // Without an auth token the screen closes; with one, only ACTION_SEND intents whose MIME
        // type starts with image/ are imported.
        if (mApp.getAuthToken() != null) {
            if (Intent.ACTION_SEND.equals(action) && type != null) {
                if (type.startsWith("image/")) {
                    handleImageIntent(intent);
                }
            }
        } else {
            finish();
            LBUtil.alertToast(this, getString(R.string.error_signin_add_to_calvofen));
        }

        photoDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Falls back to today when the field text does not parse as dd/MM/yyyy, such as
                // when it is empty, so the picker always opens on a valid date.
                DateTime dateTime = new DateTime();
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                try {
                    Date date = sdf.parse(photoDate.getText().toString());
                    dateTime = new DateTime(date);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                DatePickerDialog datepickerDialog = new DatePickerDialog(AddPhotoActivity.this,
                new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
                        // DatePicker months run 0 to 11 while Joda months run 1 to 12; for
                        // example, monthOfYear 2 becomes month 3 and prints with 03 in the middle
                        // field.
                        DateTime dateTime = new DateTime(year, monthOfYear + 1, dayOfMonth, 0, 0);
                        DateTimeFormatter fmt = DateTimeFormat.forPattern("dd/MM/yyyy");
                        photoDate.setText(fmt.print(dateTime));
                    }
                }, dateTime.getYear(), dateTime.getMonthOfYear()-1, dateTime.getDayOfMonth());

                datepickerDialog.setMessage(AddPhotoActivity.this.getString(R.string.add_date_dialog_title));
                datepickerDialog.show();
            }

        });

        photoCaption.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before,
            int count) {
                // Recomputed on every edit from the full text length, so pasting or deleting
                // several characters still updates the counter correctly.
                int remainingLength = CAPTION_MAX_LENGTH - s.toString().length();
                photoCaptionCounterTextView.setText(Integer.toString(remainingLength));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        /**
         * If no photo is selected, popup with context menu.
         * photo != null --> from timeline
         * dataObj != null -> from ACTION_SEND or camera
         * imageUrls != null -> from gallery
         */

        if (photo == null && dataObj == null && imageUrls == null) {
            // Deferred onto the view's message queue so the keyboard is hidden and the menu opens
            // after the current resume pass, not during it.
            albumEditText.post(new Runnable() {
                public void run() {
                    LBUtil.hideSoftKeyboard(AddPhotoActivity.this);
                    showAddPhotoContextMenu();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Leaves directly only when nothing is being edited or uploaded; otherwise a confirmation
        // dialog decides.
        if (isPhotoUnchanged()) {
            super.onBackPressed();
        } else {
            // Edit mode: the left button discards and closes, and the right button saves and then
            // closes right away without waiting for the request.
            if(photo != null) {
                mLBCustomDoubleButtonDialog = new LBCustomDoubleButtonDialog(this, R.style.CustomDialogTheme, 4,
                        getString(R.string.item_cancel_saving_message), null,
                        getString(R.string.dont_save), getString(R.string.save));
                mLBCustomDoubleButtonDialog.setDialogClickListener(new LBCustomDoubleButtonDialog.DialogClickListener() {
                    /* Do not save changes */
                    @Override
                    public void onLeftClick() {
                        mLBCustomDoubleButtonDialog.dismiss();
                        AddPhotoActivity.this.finish();
                    }

                    /* Save changes */
                    @Override
                    public void onRightClick() {
                        mLBCustomDoubleButtonDialog.dismiss();
                        savePhoto();
                        AddPhotoActivity.this.finish();
                    }

                });
                mLBCustomDoubleButtonDialog.show();
            } else {
                // Add mode: confirming cancels each photo's S3 upload task with interruption and
                // then closes the screen.
                mLBCustomDoubleButtonDialog = new LBCustomDoubleButtonDialog(this, R.style.CustomDialogTheme,
                        LBCustomDoubleButtonDialog.CUSTOM_DIALOG_CANCEL_UPLOAD,
                        getString(R.string.cancel_upload_dialog_title),
                        getString(R.string.cancel_upload_dialog_message),
                        getString(R.string.cancel),
                        getString(R.string.yes),
                        false);
                mLBCustomDoubleButtonDialog.setDialogClickListener(new LBCustomDoubleButtonDialog.DialogClickListener() {

                    @Override
                    public void onLeftClick() {
                        mLBCustomDoubleButtonDialog.dismiss();
                    }

                    @Override
                    public void onRightClick() {
                        FlurryAgent.logEvent("Photo_Upload_Cancel");

                        if (mLBPhotoArrayList != null) {
                            for (LBPhoto mPhoto : mLBPhotoArrayList) {
                                mPhoto.getUploadAsyncTask().cancel(true);
                            }
                        }
                        mLBCustomDoubleButtonDialog.dismiss();
                        AddPhotoActivity.this.finish();
                    }
                });
                mLBCustomDoubleButtonDialog.show();
            }
        }
    }

    public boolean isBackable() {
        return true;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.save_button_action, menu);

        // Deactivated accounts never see the save action.
        if (LBUtil.isAccountDeactivated(this)) {
            MenuItem item = menu.findItem(R.id.action_save);
            item.setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_save);
        // Edit mode can save at any time, while add mode waits until every S3 upload has reported
        // back.
        if (photo != null) {// Edit
            item.setEnabled(true);
        } else { // Enable option after all multi photo have upload to Amazon completely
            item.setEnabled(enableActionBarOption);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_save:
                savePhoto();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    // Save photo to server
    private void savePhoto() {

        // Branches are tried in order: edit mode first, then a share or camera image, then gallery
        // images; with none of these, the user only sees a toast.
        if (photo != null) {
            updatePhoto(photo);

            // The same progress dialog is handed to the PUT request so the request can manage it.
            dialog = LBProgressDialog.show(this, "", getResources().getString(R.string.item_lovebyting));
            int albumId = 0;
            if (album != null) {
                albumId = album.getId();
            }

            // Sends a PUT to the photo's update URL; albumId stays 0 when no album was chosen.
            PhotoPOSTRequest mPhotoPOSTRequest = new PhotoPOSTRequest(photo, null, this,
            HTTPMethod.PUT, dialog, false, directly, 0, albumId);
            mPhotoPOSTRequest.execute(new String[] {
                LBUtil.getURL(this, LBUrl.UPDATE_PHOTO.setId(String.valueOf(photo.getId()))) });
        } else if (dataObj != null) {    // from ACTION_SEND
            /*  add temp_key  */
            mLBPhotoArrayList = mMultiPhotoListAdapter.getLBPhotoArrayList();
            for (int i = 0; i < mLBPhotoArrayList.size(); i++) {
                // Each upload task is cast to S3PutObjectTask to read the temp key of the object
                // it stored, and that key is copied into the photo so the post can reference the
                // uploaded image.
                String imageTempKey = ((S3PutObjectTask) mLBPhotoArrayList.get(i).getUploadAsyncTask()).getImageTempKey();
                mLBPhotoArrayList.get(i).setImageTempKey(imageTempKey);
            }
            FlurryAgent.logEvent("Photo_Upload_Done");
            uploadPhoto();
        } else if (imageUrls != null) {
            /*  add temp_key  */
            mLBPhotoArrayList = mMultiPhotoListAdapter.getLBPhotoArrayList();
            // Same temp-key copy as the share branch, because camera and gallery photos share one
            // list and one adapter.
            for (int i = 0; i < mLBPhotoArrayList.size(); i++) {
                String imageTempKey = ((S3PutObjectTask) mLBPhotoArrayList.get(i).getUploadAsyncTask()).getImageTempKey();
                mLBPhotoArrayList.get(i).setImageTempKey(imageTempKey);
            }

            FlurryAgent.logEvent("Photo_Upload_Done");
            uploadPhoto();
        } else {
            LBUtil.alertToast(this, getString(R.string.add_photo_no_picture_toast));
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Re-locks portrait on every configuration change.
        super.onConfigurationChanged(newConfig);

        // prevent screen rotation
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only a camera file path needs saving; the other selections are not put into the bundle
        // here.
        if (imageFileName != null) {
            outState.putString("image_file_name", imageFileName.toString());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {

        // The camera file is deleted on exit unless the SAVE_CAMERA preference is true, and the
        // static reference is then cleared either way.
        if (imageFileName != null) {
            SharedPreferences settings =
            PreferenceManager.getDefaultSharedPreferences(this);
            if (!settings.getBoolean(
            PreferenceName.SAVE_CAMERA.getKey(), false)) {
                File file = new File(imageFileName.getPath());
                file.delete();
            }
            imageFileName = null;
        }
        super.onDestroy();
    }

    private void handleImageIntent(Intent intent) {
        // EXTRA_STREAM carries the shared image's URI; without it nothing is imported.
        Uri imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (imageUri != null) {
            try {
                dataObj = ActivityHandler.imageDataObjectFromStorage(this, imageUri);
                // The image is rotated to its stored orientation and scaled to the base width and
                // height before it is JPEG-compressed at quality 100 into the byte stream used for
                // upload.
                dataObj.setBitmap(ImageHelper.scaleImage(
                ImageHelper.getCorrectlyOrientedImage(this, dataObj.getImageUri()),
                ActivityHandler.IMAGE_BASE_WIDTH, ActivityHandler.IMAGE_BASE_HEIGHT, true));
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                dataObj.getBitmap().compress(Bitmap.CompressFormat.JPEG, 100, baos);
                dataObj.setBaos(baos);

                if (dataObj != null) {
                    // Position 0, because this runs from onCreate before any other image has been
                    // added to the list.
                    uploadImageToServer(dataObj, 0);
                    updateAdapter();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    public void onClickHandler(View view) {
        super.onClickHandler(view);
        switch(view.getId()) {
            case R.id.new_photo_image_preview:
                // Tapping the preview reopens the add menu only in add mode; in edit mode the
                // image cannot be replaced.
                if (photo == null) {
                    showAddPhotoContextMenu();
                }
                break;
            case R.id.photo_album:
                Intent intent = new Intent(this, SelectAlbumActivity.class);
                startActivityForResult(intent, REQUEST_CODE_SELECT_ALBUM);
                break;
        }
    }

    /* Opens the add-photo context menu programmatically
     * through a temporarily registered view
     */
    private void showAddPhotoContextMenu() {
        // A context menu normally needs a long press on a registered view, so the album field is
        // registered just long enough to open the menu in code. It is unregistered afterwards so a
        // long press on that field shows nothing.
        registerForContextMenu(albumEditText);
        openContextMenu(albumEditText);
        unregisterForContextMenu(albumEditText);
    }

    /**
     * Reset when the menu is built and set when camera or gallery is picked. onContextMenuClosed
     * finishes the activity if it is still false, so dismissing the menu without a choice closes
     * the screen.
     */
    private Boolean noOptionFromContextMenu = false;
    public void onCreateContextMenu(ContextMenu menu, View v,
        ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        noOptionFromContextMenu = false;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.add_photo_context_menu, menu);
    }

    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        isCameraPicture = false;
        switch (item.getItemId()) {
            case R.id.camera:
                noOptionFromContextMenu = true;

                // A fresh file is passed as EXTRA_OUTPUT so the camera writes its full-size image
                // there; onActivityResult reads it back through imageFileName.
                imageFileName = LBUtil.generateNewImageFileName();
                imageUri = Uri.fromFile(imageFileName);
                /* For Flurry stat - Take Photo*/
                FlurryAgent.logEvent("Take Photo");
                /*  Open default camera app */
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                startActivityForResult(cameraIntent, ActivityHandler.CAMERA_PIC_REQUEST);
                break;
            case R.id.gallery:
                noOptionFromContextMenu = true;
                FlurryAgent.logEvent("Choose Photo");

                Intent intent = new Intent(this, MultiPhotoGalleryActivity.class);
                startActivityForResult(intent, ActivityHandler.GALLERY_MULTI_PICS_REQUEST);
                break;
            default:
                result = super.onContextItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onContextMenuClosed(Menu menu) {
        super.onContextMenuClosed(menu);
        if (!noOptionFromContextMenu) {
            finish();
        }
    }

    private boolean isPhotoUnchanged() {
        return photo == null && dataObj == null && imageUrls == null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK, such as a cancelled camera, change nothing.
        if (resultCode == RESULT_OK) {
            switch(requestCode) {
                // Get image from camera intent.
                case ActivityHandler.CAMERA_PIC_REQUEST:
                    /*For stat - Photo Upload Start*/
                    FlurryAgent.logEvent("Photo_Upload_Start");
                    dataObj = ActivityHandler.handleCameraActivity(imageFileName, this);
                    if (dataObj != null) {
                        isCameraPicture = true;

                        if (mApp.getSavePhotoToLocal() == true) {
                            LBUtil.saveBitmapToSDCard(dataObj.getBitmap(), AddPhotoActivity.this);
                        }

                        // The current list size is the index the new entry is expected to take.
                        // The upload callbacks use it, which assumes entries are appended in the
                        // same order these calls are made.
                        uploadImageToServer(dataObj, mLBPhotoArrayList.size());
                        updateAdapter();
                    }
                    break;
                case ActivityHandler.GALLERY_MULTI_PICS_REQUEST:
                    /*For stat - Upload Start */
                    FlurryAgent.logEvent("Photo_Upload_Start");
                    if (data != null) {
                        // Paths arrive in the file_list extra; decoding them runs on the thread
                        // pool so the UI thread is not blocked.
                        imageUrls = data.getStringArrayListExtra("file_list");
                        new ActivityHandlerTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    break;
                case REQUEST_CODE_SELECT_ALBUM:
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        // A chosen album sets the field text and switches it to the settings text
                        // colour.
                        album = bundle.getParcelable("album");
                        if (album != null) {
                            albumEditText.setText(album.getTitle());
                            albumEditText.setTextColor(getResources().getColor(R.color.DashBoardSettingsTextColor));
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    // Prepares the selected gallery images and uploads each of them to S3
    private class ActivityHandlerTask extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = LBProgressDialog.show(AddPhotoActivity.this, "", getResources().getString(R.string.item_lovebyting));
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Decodes every selected path off the UI thread; the result is stored in a field that
            // onPostExecute reads, and the return value is always true.
            mDataObjArrayList = ActivityHandler.handleMultiGalleryActivity(imageUrls, AddPhotoActivity.this);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            // Positions continue after existing entries; for example, after two camera photos,
            // three gallery images get positions 2, 3 and 4.
            int position = mLBPhotoArrayList.size();
            for (ActivityHandlerData dataObj : mDataObjArrayList) {
                uploadImageToServer(dataObj, position);
                position++;
            }

            updateAdapter();

            // The dismissal is guarded and any exception is swallowed, so a progress window that
            // is already gone does not crash the callback.
            if (dialog != null && dialog.isShowing()) {
                try {
                    dialog.dismiss();
                    dialog = null;
                } catch (Exception e) {}
            }

        }
    }


    private ArrayList<ActivityHandlerData>mDataObjArrayList;
    private LBCustomDoubleButtonDialog mLBCustomDoubleButtonDialog;
    /**
     * The first call creates the adapter over the photo list; later calls only notify it, so the
     * adapter must see changes made to the list it was given.
     */
    private void updateAdapter() {
        if (mMultiPhotoListAdapter == null) {
            mMultiPhotoListAdapter = new MultiPhotoListAdapter(this, 0, 0, mLBPhotoArrayList, fromTimeline);
            mMultiPhotoListView.setAdapter(mMultiPhotoListAdapter);
        } else {
            mMultiPhotoListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Posts every listed photo in one request, with albumId 0 when no album is set.
     */
    private void uploadPhoto() {
        dialog = LBProgressDialog.show(this, "", getResources().getString(R.string.item_lovebyting));
        int albumId = 0;
        if (album != null) {
            albumId = album.getId();
        }

        MultiPhotoPOSTRequest mMultiPhotoPOSTRequest = new MultiPhotoPOSTRequest(this, HTTPMethod.POST,
                mLBPhotoArrayList, dialog, albumId, fromTimeline, new MultiPhotoPOSTRequest.MultiPhotoPOSTRequestCallback() {
                    @Override
                    public void onAllComplete(ArrayList<LBPhoto> backLBPhotoArrayList) {

                        // On full success the caller gets RESULT_OK and the screen closes.
                        enableActionBarOption = false;
                        FlurryLog.logEventWithBatchParam("Photo_Upload_Complete", Integer.toString(backLBPhotoArrayList.size()));
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onHaveFailed(ArrayList<LBPhoto> backLBPhotoArrayList) {
                        // Within this class, only a later S3 upload callback sets the flag back to
                        // true, so saving stays disabled after a failed post until another image
                        // finishes uploading.
                        enableActionBarOption = false;
                        FlurryLog.logEventWithBatchParam("Photo_Upload_Complete", Integer.toString(backLBPhotoArrayList.size()));

                        for (LBPhoto mPhoto : backLBPhotoArrayList) {
                            if(mMultiPhotoListAdapter != null) {
                                // Each returned photo is removed from the adapter and the counter
                                // is decremented with it, keeping the counter in step with the
                                // shrinking list.
                                mMultiPhotoListAdapter.removeItem(mPhoto);
                                countUploadAsyncTask--;
                            }
                        }
                        invalidateOptionsMenu();
                    }
                });
        mMultiPhotoPOSTRequest.execute(new String[] {
            LBUtil.getURL(this, LBUrl.POST_MULTI_PHOTOS) });
    }

    private void setIntentData(Intent intent) {
        /*  Get data from intent if any */
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            photo = bundle.getParcelable("photo");
            album = bundle.getParcelable("album");

            fromTimeline = bundle.getBoolean("fromTimeline");
            milestoneId = bundle.getInt("milestoneId");

            directly = intent.getBooleanExtra("directly", false);

            // A photo extra switches the screen to edit mode: it fills the fields, shows the photo
            // container and sets the edit title.
            if (photo != null) {
                setViewContent(photo);

                View view = findViewById(R.id.photo_layout_container);
                view.setVisibility(View.VISIBLE);

                setTitle(R.string.edit_photo);
            } else {
                setTitle(R.string.add_photo);
            }

            // A preset album is shown and locked so that it cannot be changed.
            if (album != null) {
                albumEditText.setText(album.getTitle());
                albumEditText.setEnabled(false);
            }
        } else {
            setTitle(R.string.add_photo);
        }
    }

    private void setViewContent(LBPhoto photo) {

        String caption = photo.getCaption();

        photoCaption.setText(caption);

        // A null caption counts as zero length, so the counter starts at the full 150.
        int remainingLength = CAPTION_MAX_LENGTH;
        if (caption!=null){
            remainingLength -= caption.length();
        }

        photoCaptionCounterTextView.setText(Integer.toString(remainingLength));

        if (photo.getPlace() != null) {
            photoPlace.setText(photo.getPlace());
        }

        DateTimeFormatter fmt = DateTimeFormat.forPattern("dd/MM/yyyy");

        if (photo.getDateTime() != null) {
            photoDate.setText(fmt.print(photo.getDateTime()));
        } else {
            // Photos without a date show today's date, so the field always holds dd/MM/yyyy text
            // that updatePhoto can parse.
            photoDate.setText(fmt.print(new DateTime()));
        }

        // AQuery loads the remote image into the preview, and the image is center-cropped to fill
        // the view.
        aq.id(newPhotoImagePreview).image(photo.getImageURL());
        newPhotoImagePreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    private void updatePhoto(LBPhoto photo) {

        photo.setCaption(photoCaption.getText().toString());

        photo.setPlace(photoPlace.getText().toString());

        DateTimeFormatter fmt = DateTimeFormat.forPattern("dd/MM/yyyy");

        // parseDateTime expects exactly the dd/MM/yyyy text written by the picker or by
        // setViewContent.
        photo.setDateTime(fmt.parseDateTime(photoDate.getText().toString()));

    }

    /**
     * Builds a new LBPhoto whose caption, place and date come from the form fields.
     */
    private LBPhoto createPhoto() {
        LBPhoto photo = new LBPhoto();
        updatePhoto(photo);
        return photo;
    }

    /**
     * Holds the latest share or camera image. Being non-null suppresses the add menu in onResume
     * and selects the share branch in savePhoto.
     */
    ActivityHandlerData dataObj;
    /**
     * Gets an S3 client asynchronously, so nothing is appended until the client arrives; if that
     * fails, the user sees a toast and no entry is added.
     */
    private void uploadImageToServer(final ActivityHandlerData dataObj, final int position) {
        AmazonUtil.getS3Client(this, new AmazonUtil.GetS3ClientCallback() {
            @Override
            public void onGetS3ClientSuccess(AmazonS3Client s3Client) {

                mLBPhotoArrayList.add(new LBPhoto(dataObj.getDate(), false, "", dataObj,
                new S3PutObjectTask(AddPhotoActivity.this, s3Client, new S3PutObjectTask.S3PutObjectCallBack() {
                    @Override
                    public void onCompleted() {
                        // Marks the entry at the given position and counts it as finished. For
                        // example, with three photos listed, the third callback brings the count
                        // to 3, which equals the size and enables saving.
                        mLBPhotoArrayList.get(position).setUploadResult(true);
                        int size = mLBPhotoArrayList.size();
                        countUploadAsyncTask++;
                        if (countUploadAsyncTask == size) {
                            enableActionBarOption = true;
                        }
                        invalidateOptionsMenu();
                        updateAdapter();
                    }

                    @Override
                    public void onFailed() {
                        // A failed upload still counts as finished, so one failure does not keep
                        // the save action disabled forever.
                        mLBPhotoArrayList.get(position).setUploadResult(false);

                        int size = mLBPhotoArrayList.size();
                        countUploadAsyncTask++;
                        if (countUploadAsyncTask == size) {
                            enableActionBarOption = true;
                        }
                        invalidateOptionsMenu();
                        updateAdapter();
                    }
                }).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, dataObj), false));
            }

            @Override
            public void onGetS3ClientFailed() {
                LBUtil.alertToast(AddPhotoActivity.this, getString(R.string.error_something_wrong_description));
            }
        });
    }
}
