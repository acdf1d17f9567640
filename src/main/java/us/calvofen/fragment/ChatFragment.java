/*
 * Runs the chat screen. It loads the newest stored messages into a message adapter taken from mApp
 * and sends text, sticker, photo and scratchcard messages through LBMessageManager, also writing
 * each one to the local database. A list header pages in older messages. A sticker popup and an
 * attachment popup are sized to the soft keyboard, whose height a global layout listener measures
 * on each layout pass. Photos from the gallery or camera are copied to a temp file and uploaded to
 * S3 by an AsyncTask, and the object key is then sent as a photo message. When
 * LBMainActivity.mViewArchiveGroup is set, onCreateView only adds an archive overlay, and the
 * lifecycle hooks skip all chat setup.
 */
package us.calvofen.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.devsmart.android.ui.HorizontalListView;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.flurry.android.FlurryAgent;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpStatus;
import org.joda.time.DateTime;
import org.json.JSONObject;

import us.calvofen.AddScratchcardFromChatActivity;
import us.calvofen.EmoticonShopActivity;
import us.calvofen.LBActivity;
import us.calvofen.LBMainActivity;
import us.calvofen.R;
import us.calvofen.adapter.EmoticonImageAdapter;
import us.calvofen.adapter.EmoticonPagerAdapter;
import us.calvofen.adapter.EmoticonTabAdapter;
import us.calvofen.adapter.EmoticonTextAdapter;
import us.calvofen.adapter.LBMessageAdapter;
import us.calvofen.component.LBMessageManager;
import us.calvofen.database.LBDatabaseManager;
import us.calvofen.handler.LBAsyncHttpResponseHandler;
import us.calvofen.model.LBEmoticon;
import us.calvofen.model.LBMessage;
import us.calvofen.model.LBSticker;
import us.calvofen.network.LBRestClient;
import us.calvofen.util.ActivityHandler;
import us.calvofen.util.ActivityHandlerData;
import us.calvofen.util.AmazonUtil;
import us.calvofen.util.LBLog;
import us.calvofen.util.LBUrl;
import us.calvofen.util.LBUtil;
import us.calvofen.util.PreferenceName;

public class ChatFragment extends LBFragment {
    private final static String TAG = "ChatFragment";

    private RelativeLayout parentLayout;
    private ListView listView;
    private View listHeaderView;
    private LinearLayout listHeaderLayout;
    private TextView loadPreviousMessageLabel;
    private EditText messageEditText;
    private Button sendButton;
    private ImageButton addButton;
    private ImageButton emoticonButton;
    public TextView partnerStatusTextview;
    private LinearLayout popUpWindowCover;

    private View emoticonView;
    private EmoticonTabAdapter mEmoticonTabAdapter;
    private HorizontalListView EmoticonTabListView;
    private ViewPager stickerViewPager;
    private PopupWindow emoticonWindow;
    private View chatActionView;
    private PopupWindow chatActionWindow;
    /**
     * Height in pixels given to both popups and to popUpWindowCover. It starts from the
     * keyboard_height dimension and is replaced by the measured keyboard height whenever that
     * exceeds 100.
     */
    private int keyboardHeight;

    /**
     * Created anew in each onStart and unregistered in onStop, so the two calls must stay paired.
     */
    private BroadcastReceiver mReceiver;

    private SharedPreferences mPref;
    /**
     * The same adapter instance that mApp.getMessageAdapter() returns, which deleteMessage also
     * fetches from mApp.
     */
    private LBMessageAdapter mMessageAdapter;

    /**
     * Set by setUserVisibleHint. While it is false, the layout listener in checkKeyboardHeight
     * returns early, so the keyboard is measured only while this page is shown.
     */
    public boolean isChatFragmentVisible;
    /**
     * Set by the layout listener. The popup buttons read it to decide whether popUpWindowCover is
     * shown, hidden when the keyboard is up and shown when it is down.
     */
    private boolean isKeyBoardVisible;

    private Uri mImageUri;
    /**
     * Path the camera writes to. It is static and also saved under "image_file_name", so the
     * RC_CAMERA result can still find it after the fragment is recreated while the camera activity
     * runs.
     */
    static File mImageFileName;

    private LayoutInflater mInflater;

    /**
     * Request codes that onActivityResult switches on. REQUEST_CODE_EMOTICON_SHOP has no case
     * there, so a shop result only dismisses the popups.
     */
    private static final int RC_GALLERY = 100;
    private static final int RC_CAMERA = 101;
    private static final int RC_SCRATCHCARD = 102;
    private static final int REQUEST_CODE_EMOTICON_SHOP = 0;

    /**
     * The first load takes the 25 newest messages, and each tap on the list header adds 10 more.
     */
    private static final int defaultMessageLoadNumber = 25;
    private static final int oldMessageLoadNumber = 10;

    /**
     * The order of steps matters. popUpWindowCover must be found before changeKeyboardHeight sets
     * its layout params, and both popups take keyboardHeight when they are built. setupListView
     * creates mMessageAdapter, which onStart reads. In archive mode none of these fields are
     * bound, and each other entry point checks mViewArchiveGroup or null first.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mInflater = inflater;
        View view = inflater.inflate(R.layout.chat_fragment, container, false);
        parentLayout = (RelativeLayout) view.findViewById(R.id.chat_fragment_parent);

        if (LBMainActivity.mViewArchiveGroup) {
            showArchiveMode();
        } else {
            listView = (ListView) view.findViewById(R.id.listView);
            messageEditText = (EditText) view.findViewById(R.id.message_edit_text);
            sendButton = (Button) view.findViewById(R.id.send_button);
            addButton = (ImageButton) view.findViewById(R.id.add_button);
            emoticonButton = (ImageButton) view.findViewById(R.id.emoticon_button);
            partnerStatusTextview = (TextView) view.findViewById(R.id.partner_status_textview);
            popUpWindowCover = (LinearLayout) view.findViewById(R.id.pop_up_window_cover);

            // Inflated with no parent because these views become the content of PopupWindows, not
            // part of the fragment's own tree.
            emoticonView = getLayoutInflater(savedInstanceState).inflate(R.layout.emoticons_popup, null);
            chatActionView = getLayoutInflater(savedInstanceState).inflate(R.layout.chat_action_popup, null);
            // getDimension returns a float and the cast truncates it. A value of 100 or less is
            // ignored by changeKeyboardHeight, so keyboardHeight then stays 0 until the layout
            // listener measures a keyboard.
            float popUpheight = getResources().getDimension(R.dimen.keyboard_height);
            changeKeyboardHeight((int)popUpheight);

            // The static path is cleared when there is no saved path, so a value left by an
            // earlier instance cannot be taken for this one's camera result.
            if (savedInstanceState != null && savedInstanceState.getString("image_file_name") != null) {
                mImageFileName = new File(savedInstanceState.getString("image_file_name"));
            } else {
                mImageFileName = null;
            }

            // setupListener only reads the popup windows when clicked, so it may run before
            // enableEmoticonView and enableChatActionView create them.
            setupListener();
            checkKeyboardHeight(parentLayout);
            enableEmoticonView();
            enableChatActionView();
            setupMessageEditText();
            setupListView(inflater);
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the camera output path is saved, and only outside archive mode.
        if (!LBMainActivity.mViewArchiveGroup) {
            if (mImageFileName != null)
                outState.putString("image_file_name", mImageFileName.toString());
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Registers the date receiver that onStop unregisters, and fetches server time on every start
     * so the offset kept on mApp is refreshed.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (!LBMainActivity.mViewArchiveGroup) {
            registerDateChangedBroadcastReceiver();
            GetServerDatetime();

            // disableChat only hides parentLayout. The public enableChat shows it again.
            if (mApp.isPartnerConnected() == false) {
                disableChat();
                LBLog.v(TAG, "onStart disable chat");
            }

            // hide loadPreviousMessageLabel when there is nothing more to load
            int totalMessageCount = LBDatabaseManager.getLBMessageCount();
            // For example, 25 loaded with 25 in the database hides the label, and 0 loaded also
            // hides it. With 25 loaded and 40 stored, the label stays visible.
            if (mMessageAdapter.getCount() == 0 || mMessageAdapter.getCount() >= totalMessageCount) {
                loadPreviousMessageLabel.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onStop() {
        // Skipped in archive mode, matching onStart, which registers nothing there.
        if (!LBMainActivity.mViewArchiveGroup) {
            mContext.unregisterReceiver(mReceiver);
        }

        super.onStop();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (!LBMainActivity.mViewArchiveGroup) {
            if (isVisibleToUser) {
                isChatFragmentVisible = true;
                // Becoming visible counts as reading the chat: the unread count is reset and the
                // "messages seen" action is broadcast. When LBMainActivity opens straight on the
                // chat tab (a chat push), this runs before onAttach, while mApp is still null.
                if (mApp != null) {
                    mApp.setUnreadMessagesNumber(0);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("us.calvofen.action.messages.seen");
                    mApp.sendBroadcast(broadcastIntent);
                }
            } else {
                // Leaving the page closes the keyboard, both popups and the cover, so they do not
                // stay over another page of the pager.
                if (popUpWindowCover != null) {
                    popUpWindowCover.setVisibility(View.GONE);
                }

                LBUtil.hideSoftKeyboard(getActivity());
                dismissPopUpWindow();
                // Also stops the layout listener from measuring while another page is shown.
                isChatFragmentVisible = false;
            }
        }
    }

    /**
     * The row's message comes from the ViewHolder tag that LBMessageAdapter sets on the row view.
     * Copy is shown only for messages with content and no sticker set name. If the holder or
     * message is null, the menu keeps its inflated defaults.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (!LBMainActivity.mViewArchiveGroup) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            MenuInflater inflater = getActivity().getMenuInflater();

            LBLog.v(TAG, "v.getId() = " + v.getId());
            LBLog.v(TAG, "v.getId() = " + (v.getId() == android.R.id.list));
            LBLog.v(TAG, "v.getId() = " + (v.getId() == R.id.listView));

            // Only long presses on the message list (R.id.listView) get a menu. Other views fall
            // through with nothing inflated.
            switch (v.getId()) {
                case R.id.listView:
                    inflater.inflate(R.menu.chat_message_context_menu, menu);
                    LBMessage message = null;
                    View targetView = info.targetView;
                    LBMessageAdapter.ViewHolder holder = null;

                    if (targetView != null)
                        holder = (LBMessageAdapter.ViewHolder) targetView.getTag();

                    if (holder != null) {
                        message = holder.getMessage();
                        if (message != null) {
                            LBLog.v(TAG, "message.id=" + message.getId());
                            LBLog.v(TAG, "message.getContent()=" + message.getContent());
                        }
                    }

                    if (message != null) {
                        if (message.getContent() != null && message.getStickerSetName() == null)
                            menu.findItem(R.id.chat_copy_message).setVisible(true);
                        else
                            menu.findItem(R.id.chat_copy_message).setVisible(false);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Both actions resolve the message again from the target row's tag, not from info.id.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch (item.getItemId()) {
            case R.id.chat_copy_message:
                copyMessage(info);
                break;
            case R.id.chat_delete_message:
                deleteMessage(info);
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LBLog.v(TAG, "onActivityResult requestCode =" + requestCode);
        // Cancelled or failed results are ignored entirely, and any open popup stays open.
        if (resultCode == Activity.RESULT_OK) {
            ActivityHandlerData dataObj = null;
            dismissPopUpWindow();

            switch (requestCode) {
                case RC_GALLERY:
                    // Returns the picked image as bytes, which uploadImageToServer reads through
                    // getBaos(), or null when nothing usable came back.
                    dataObj = ActivityHandler.handleGalleryActivity(data, getActivity());
                    if (dataObj != null) {
                        uploadImageToServer(dataObj);
                        FlurryAgent.logEvent("Send Photo");
                    }
                    break;
                case RC_CAMERA:
                    // Reads the photo from the path openCamera stored before launching the camera,
                    // or from the path restored in onCreateView.
                    dataObj = ActivityHandler.handleCameraActivity(mImageFileName, getActivity());
                    if (dataObj != null) {
                        uploadImageToServer(dataObj);
                        FlurryAgent.logEvent("Send Photo");

                        // The photo bytes were already copied to a separate temp file in
                        // uploadImageToServer, so the camera file can be deleted right away. It is
                        // kept when the SAVE_CAMERA preference is on or that copy failed. The path
                        // is cleared in every case so a later result cannot reuse it.
                        if (mImageFileName != null) {
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                            if (!prefs.getBoolean(PreferenceName.SAVE_CAMERA.getKey(), false)) {
                                File file = new File(mImageFileName.getPath());
                                file.delete();
                            }

                            mImageFileName = null;
                        }
                    }
                    break;
                case RC_SCRATCHCARD:
                    // The scratchcard activity returns its value in the "content" extra.
                    sendScratchcard(data);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sends the scratchcard value as a message of type "scratchcard". A missing intent, missing
     * extras or missing "content" sends nothing.
     */
    private void sendScratchcard(Intent data) {
        if (data != null) {
            Bundle dataBundle = data.getExtras();
            if (dataBundle != null) {
                String scratchcardValue = dataBundle.getString("content");

                if (scratchcardValue != null) {
                    LBLog.v(TAG, "Send scratchcard = " + scratchcardValue);
                    sendLBMessage("scratchcard", scratchcardValue);
                }
            }
        }
    }

    /**
     * Requests sticker set 1 for a male user and 2 otherwise, and stores the result in tab 2. Set
     * 3 is requested and stored in tab 3. It then wires the shop button and the tab strip, picks
     * the first tab to show and builds the popup.
     */
    private void enableEmoticonView() {
        LBEmoticon secondDefaultEmoticon = null;

        // download default sticker
        int defaultEmoticonId = 1;
        int secondDefaultEmoticonId = 3;
        if (mApp.isUserMale() == false) {
            defaultEmoticonId = 2;
        }

        mEmoticonTabAdapter = mApp.getEmoticonTabAdapter();

        // A null default-sticker marker means the set has not been downloaded. GetStickerHandler
        // with position 2 stores "downloaded" after a successful parse, so later views skip this
        // request.
        if (mApp.getDefaultSticker() == null) {
            GetStickerHandler addDefaultEmoticonHandler = new GetStickerHandler((LBActivity) getActivity(), 2);
            String addDefaultEmoticonUrl = LBUrl.GET_STICKER.setStickerSetId(mApp.getAuthToken(), defaultEmoticonId);
            LBRestClient.get(addDefaultEmoticonUrl, null, addDefaultEmoticonHandler);
        }

        secondDefaultEmoticon = mEmoticonTabAdapter.getItem(3);

        // Tab 3 is requested again while the first entry of its list is the string "0".
        // GetStickerHandler hands the downloaded URLs to replace for that position.
        if (String.valueOf(0).equals(secondDefaultEmoticon.getEmoticonList().get(0))) {
            GetStickerHandler addSecondDefaultEmoticonHandler = new GetStickerHandler((LBActivity) getActivity(), 3);
            String addSecondDefaultEmoticonUrl = LBUrl.GET_STICKER.setStickerSetId(mApp.getAuthToken(), secondDefaultEmoticonId);
            LBRestClient.get(addSecondDefaultEmoticonUrl, null, addSecondDefaultEmoticonHandler);
        }

        // shop button
        ImageButton shopButton = (ImageButton) emoticonView.findViewById(R.id.shop_button);
        shopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEmoticonShop();
            }
        });

        // emoticon tab
        EmoticonTabListView = (HorizontalListView) emoticonView.findViewById(R.id.emoticon_tab_list);
        EmoticonTabListView.setHorizontalScrollBarEnabled(true);
        EmoticonTabListView.setAdapter(mEmoticonTabAdapter);
        // Selecting a tab marks it in the adapter, redraws the strip so the mark shows, and
        // rebuilds the pager from that tab's emoticons.
        EmoticonTabListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                LBLog.v(TAG, "position selected=" + position);
                EmoticonTabAdapter adapter = (EmoticonTabAdapter) parent.getAdapter();
                adapter.setSelected(position);
                adapter.notifyDataSetChanged();

                setEmoticonViewPager(adapter.getItem(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                LBLog.v(TAG, "onNothingSelected");
            }
        });

        // default
        LBEmoticon emoticon = mEmoticonTabAdapter.getItem(0);
        // Tab 0 is shown first unless it holds no emoticons, in which case tab 1 is shown and
        // marked instead.
        if (emoticon.getSize() == 0) {
            setEmoticonViewPager(mEmoticonTabAdapter.getItem(1));
            mEmoticonTabAdapter.setSelected(1);
        } else {
            setEmoticonViewPager(mEmoticonTabAdapter.getItem(0));
            mEmoticonTabAdapter.setSelected(0);
        }

        // Non-focusable, so the popup does not take input focus from the window below. The height
        // is fixed here and reset to keyboardHeight each time a button shows it.
        emoticonWindow = new PopupWindow(emoticonView, ViewGroup.LayoutParams.MATCH_PARENT, keyboardHeight, false);
        // remove emoticon popup cover layout when popup is dismiss
        emoticonWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popUpWindowCover.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Each button starts an activity for a result that onActivityResult routes by request code.
     * The popup is built with the same keyboardHeight and non-focusable setup as the sticker
     * popup.
     */
    private void enableChatActionView() {
        // photo button
        ImageView uploadPhotoButton = (ImageView) chatActionView.findViewById(R.id.upload_photo_button);
        uploadPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGallery();
            }
        });

        // camera button
        ImageView uploadCameraButton = (ImageView) chatActionView.findViewById(R.id.upload_camera_button);
        uploadCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCamera();
            }
        });

        // scrathcard button
        ImageView uploadScratchCardButton = (ImageView) chatActionView.findViewById(R.id.upload_scratchcard_button);
        uploadScratchCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openScrathcard();
            }
        });

        chatActionWindow = new PopupWindow(chatActionView, ViewGroup.LayoutParams.MATCH_PARENT, keyboardHeight, false);
        // remove chat action popup cover layout when popup is dismiss
        chatActionWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popUpWindowCover.setVisibility(View.GONE);
            }
        });
    }

    /**
     * A fresh file path is stored in the static field before launch. EXTRA_OUTPUT tells the camera
     * app to write the full image to that Uri instead of returning a thumbnail.
     */
    private void openCamera() {
        mImageFileName = LBUtil.generateNewImageFileName();
        mImageUri = Uri.fromFile(mImageFileName);

        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        i.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
        startActivityForResult(i, RC_CAMERA);
    }

    private void openGallery() {
        // Picks from the shared external image store. The chosen item comes back to
        // onActivityResult under RC_GALLERY.
        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(i, RC_GALLERY);
    }

    private void openScrathcard() {
        Intent i = new Intent(getActivity(), AddScratchcardFromChatActivity.class);
        startActivityForResult(i, RC_SCRATCHCARD);
    }

    private void openEmoticonShop() {
        // Logs a Flurry event before opening the shop.
        FlurryAgent.logEvent("Click Sticker Shop");

        Intent i = new Intent(getActivity(), EmoticonShopActivity.class);
        startActivityForResult(i, REQUEST_CODE_EMOTICON_SHOP);
    }

    /**
     * Builds the pager pages for one emoticon tab. Stickers use 8 per page, so a size of 17 gives
     * ceil(2.125) = 3 pages, and a size of 0 still gives 1. A text tab gets a single two-column
     * page. Any other type gives an empty pager.
     */
    private void setEmoticonViewPager(LBEmoticon emoticon) {
        List<View> viewLists = new ArrayList<>();
        if (emoticon.getEmoticonType() == LBEmoticon.EmoticonType.STICKER) {
            LBLog.v(TAG, "EmoticonType.STICKER");

            int numberOfPage = (int) Math.ceil(emoticon.getSize() / 8.0);
            if (numberOfPage == 0) {
                // always show at least one page
                numberOfPage = 1;
            }

            LBLog.v(TAG, "numberOfPage = " + numberOfPage);
            // currentPage runs from 1 to numberOfPage inclusive. Each page adapter gets its
            // 1-based page number and the whole emoticon.
            for (int currentPage = 1; currentPage < numberOfPage + 1; currentPage++) {
                GridView gridViewPage = (GridView) mInflater.inflate(R.layout.chat_fragment_grid_view, null);
                // Taps inside a page reach mEmoticonHandler as Messages, which sends stickers or
                // appends text.
                gridViewPage.setAdapter(new EmoticonImageAdapter(getActivity(), currentPage, emoticon, mEmoticonHandler));
                viewLists.add(gridViewPage);
            }
        } else if (emoticon.getEmoticonType() == LBEmoticon.EmoticonType.TEXT) {
            LBLog.v(TAG, "EmoticonType.TEXT");

            GridView gridViewPage = (GridView) mInflater.inflate(R.layout.chat_fragment_grid_view, null);
            gridViewPage.setNumColumns(2);
            gridViewPage.setVerticalSpacing((int)LBUtil.convertDpToPixel(5, getActivity()));
            gridViewPage.setAdapter(new EmoticonTextAdapter(getActivity(), emoticon, mEmoticonHandler));
            viewLists.add(gridViewPage);
        }

        // A new adapter is built on every call, replacing the pages of the previously selected
        // tab.
        EmoticonPagerAdapter stickerPagerAdapter = new EmoticonPagerAdapter(mContext, viewLists);

        stickerViewPager = (ViewPager) emoticonView.findViewById(R.id.sticker_view_pager);
        stickerViewPager.setAdapter(stickerPagerAdapter);
        stickerViewPager.setCurrentItem(0);

        CirclePageIndicator pageIndicator = (CirclePageIndicator) emoticonView.findViewById(R.id.sticker_page_indicator);
        // The dot indicator is bound and shown only when there are at least two pages. Otherwise
        // it is made INVISIBLE, so it still keeps its space.
        if (stickerPagerAdapter.getCount() > 1) {
            pageIndicator.setViewPager(stickerViewPager);
            pageIndicator.setFillColor(mContext.getResources().getColor(R.color.Gray));
            pageIndicator.setCurrentItem(0);
            pageIndicator.setVisibility(View.VISIBLE);
        } else {
            pageIndicator.setVisibility(View.INVISIBLE);
        }
    }

    private void setupListener() {
        // Send button click
        sendButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // Trimmed first, so input made only of whitespace sends nothing.
                String messageContent = messageEditText.getText().toString().trim();
                if (messageContent != null && messageContent.length() != 0)
                    sendLBMessage("text", messageContent);
            }
        });

        // Add Click
        addButton.setOnClickListener(new ImageButton.OnClickListener() {
            @Override
            public void onClick(View v) {
                // close/hide emoticon popup or emoticon keyboard
                if (emoticonWindow.isShowing()) {
                    emoticonWindow.dismiss();
                }

                if (chatActionWindow.isShowing() == false) {
                    // Height is set again on each show because the layout listener may have
                    // measured a different keyboard height since the window was built.
                    chatActionWindow.setHeight(keyboardHeight);
                    // With the keyboard up, the popup lies over it and the cover is hidden. With
                    // the keyboard down, the cover, sized to keyboardHeight, is shown while the
                    // popup is open.
                    if (isKeyBoardVisible) {
                        popUpWindowCover.setVisibility(View.GONE);
                    } else {
                        popUpWindowCover.setVisibility(View.VISIBLE);
                    }
                    // Anchored to the bottom of the window that parentLayout belongs to.
                    chatActionWindow.showAtLocation(parentLayout, Gravity.BOTTOM, 0, 0);

                } else {
                    chatActionWindow.dismiss();
                }
            }
        });

        // Emoticon Click
        emoticonButton.setOnClickListener(new ImageButton.OnClickListener() {
            @Override
            public void onClick(View v) {
                // close chat action popup or emoticon keyboard
                if (chatActionWindow.isShowing()) {
                    chatActionWindow.dismiss();
                }

                if (!emoticonWindow.isShowing()) {
                    emoticonWindow.setHeight(keyboardHeight);
                    if (isKeyBoardVisible) {
                        popUpWindowCover.setVisibility(View.GONE);
                    } else {
                        popUpWindowCover.setVisibility(View.VISIBLE);
                    }
                    emoticonWindow.showAtLocation(parentLayout, Gravity.BOTTOM, 0, 0);
                } else {
                    emoticonWindow.dismiss();
                }
            }
        });
    }

    private void setupMessageEditText() {
        // Focus changes and taps on the input both close the popups, so a popup and the soft
        // keyboard are not left open together.
        messageEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                LBLog.v(TAG, "messageEditText onFocusChange");
                if (emoticonWindow.isShowing()) {
                    emoticonWindow.dismiss();
                }

                if (chatActionWindow.isShowing()) {
                    chatActionWindow.dismiss();
                }
            }
        });

        messageEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LBLog.v(TAG, "messageEditText onClick");
                if (emoticonWindow.isShowing()) {
                    emoticonWindow.dismiss();
                }

                if (chatActionWindow.isShowing()) {
                    chatActionWindow.dismiss();
                }
            }
        });

        // Sends a chat state only on transitions. The first character after empty sends
        // "composing" once, and clearing the field sends "active" once. For example, typing "hi"
        // sends "composing" on the "h" only, and sendLBMessage's setText("") then sends "active".
        messageEditText.addTextChangedListener(new TextWatcher() {
            boolean isTyping = false;

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0 && isTyping == false) {
                    Log.v(TAG, "Typing");
                    isTyping = true;
                    LBMessageManager.sendState("composing");
                }

                if (s.length() == 0 && isTyping) {
                    Log.v(TAG, "Clear");
                    isTyping = false;
                    LBMessageManager.sendState("active");
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }
        });
    }

    /**
     * Adds the tappable header that loads older messages, fills the shared adapter with the first
     * 25 rows from the database, and wires tap detection, transcript scrolling and the long-press
     * menu.
     */
    private void setupListView(LayoutInflater inflater) {
        // setup list adapter
        listHeaderView = inflater.inflate(R.layout.chat_fragment_list_header, null, false);
        listView.addHeaderView(listHeaderView);

        listHeaderLayout = (LinearLayout) listHeaderView.findViewById(R.id.header_layout_root);
        listHeaderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPreviousMessages();
            }
        });

        loadPreviousMessageLabel = (TextView) listHeaderView.findViewById(R.id.previous_message_label);

        mMessageAdapter = mApp.getMessageAdapter();

        // The first argument is how many messages are already loaded. getPreviousMessages passes
        // the adapter count to continue from there.
        List<LBMessage> messageList = LBDatabaseManager.getLBMessageList(0, defaultMessageLoadNumber);
        mMessageAdapter.setList(messageList);

        listView.setAdapter(mMessageAdapter);

        // reset the deleting flag once the list has changed
        DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                if (mMessageAdapter.isGettingPreviousMessage() == false) {
                    if (mMessageAdapter.isDeletingMessage()) {
                        mMessageAdapter.deletingMessage(false);
                    }
                }
            }
        };

        mMessageAdapter.registerDataSetObserver(observer);

        // Detects a tap on the list. Any MOVE more than 100 ms after the down event cancels it,
        // and the last MOVE must end under 10 px from the start. For example, a move to (6, 8)
        // within 80 ms gives a distance of exactly 10 and is not a tap. A tap hides the keyboard
        // and popups.
        listView.setOnTouchListener(new View.OnTouchListener() {
            private float startX;
            private float startY;
            private float touchDistance;
            private boolean singleTouch;

            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        this.touchDistance = 0;
                        this.singleTouch = true;
                        this.startX = motionEvent.getX();
                        this.startY = motionEvent.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float dx = motionEvent.getX() - startX;
                        float dy = motionEvent.getY() - startY;
                        touchDistance = (float) Math.sqrt(dx * dx + dy * dy);
                        if (motionEvent.getEventTime() - motionEvent.getDownTime() > 100) {
                            this.singleTouch = false;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (this.singleTouch && this.touchDistance < 10) {
                            LBUtil.hideSoftKeyboard(getActivity());

                            dismissPopUpWindow();
                        }
                        break;
                    default:
                        break;
                }

                // Returning false lets the ListView still handle scrolling, clicks and long
                // presses.
                return false;
            }
        });

        // NORMAL mode scrolls to the new bottom on data changes only when the last row is already
        // visible, so reading older messages is not interrupted.
        listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);

        // A long press on a row opens onCreateContextMenu.
        registerForContextMenu(listView);
    }

    /**
     * Adds up to 10 older messages and keeps the view in place. For example, with the first
     * visible position 0 and 10 rows loaded, index is 10 and the list is set to position 12 at the
     * old top offset of child 2.
     */
    private void getPreviousMessages() {
        // Holds the flag across the load, so the DataSetObserver does not clear the deleting flag
        // during this notifyDataSetChanged.
        mMessageAdapter.gettingPreviousMessage(true);

        List<LBMessage> messageList = LBDatabaseManager.getLBMessageList(mMessageAdapter.getCount(), oldMessageLoadNumber);
        int index = listView.getFirstVisiblePosition() + messageList.size();
        View v = listView.getChildAt(2);
        int top = (v == null) ? 0 : v.getTop();
        LBLog.v(TAG, "index=" + index + " top=" + top);

        // Reversed before being added one at a time, so the add calls run in the opposite order
        // from what the database returned.
        Collections.reverse(messageList);
        for (LBMessage message : messageList) {
            LBLog.v(TAG, "getPreviousMessages=" + message.getContent());
            mMessageAdapter.add(message);
        }
        mMessageAdapter.notifyDataSetChanged();
        listView.setSelectionFromTop(index + 2, top);

        int totalMessageCount = LBDatabaseManager.getLBMessageCount();
        // For example, with 42 messages stored, the label stays after loads reach 25 and 35, and
        // is hidden once the last 7 bring the count to 42.
        if (mMessageAdapter.getCount() >= totalMessageCount) {
            loadPreviousMessageLabel.setVisibility(View.GONE);
        }

        mMessageAdapter.gettingPreviousMessage(false);
    }

    /**
     * Builds the outgoing message stamped with the server-adjusted time, marked loading and
     * unsent, then sends it, stores it and scrolls down. If JSON serialization throws, nothing is
     * sent or stored, although the input has already been cleared.
     */
    private void sendLBMessage(String type, String content) {
        if (type.equals("text")) {
            FlurryAgent.logEvent("Send Message");
        } else if (type.equals("sticker")) {
            FlurryAgent.logEvent("Send Sticker");
            // For stickers, the content is the sticker name, recorded as recently used in the tab
            // adapter.
            mEmoticonTabAdapter.addRecenltyUsedEmoticon(content);
        } else if (type.equals("photo")) {
        } else if (type.equals("scratchcard")) {
        }

        // Clearing the field fires the TextWatcher, which sends "active" if text had been typed.
        messageEditText.setText("");

        LBMessage message = new LBMessage();
        message.setUserId(mApp.getUserId());
        message.setType(type);
        message.setContent(content);
        message.setCreatedAt(LBUtil.getServerDateTime(mApp));
        message.setLoading(true);
        message.setOid(LBUtil.getCurrentTimeStamp());
        message.setUnsent(true);

        ObjectMapper mapper = new ObjectMapper();
        mapper.registerModule(new JodaModule());
        String jsonString = null;
        try {
            jsonString = mapper.writeValueAsString(message);
        } catch (JsonProcessingException e) {
            LBLog.e(TAG, "sendMessage", e);
        }

        if (jsonString != null) {
            LBMessageManager.sendMessage(message);
            LBDatabaseManager.create(message);
            scrollToBottom();
        }
    }

    /**
     * A null errorMessage means the upload succeeded.
     */
    private class S3TaskResult {
        String errorMessage = null;

        public String getErrorMessage() {
            return errorMessage;
        }

        public void setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
        }
    }

    /**
     * Uploads one file on a background thread behind a progress dialog that cannot be cancelled.
     * On success it sends a photo message carrying the S3 key, and on error it shows an alert.
     */
    private class S3PutObjectTask extends AsyncTask<File, Void, S3TaskResult> {
        ProgressDialog dialog;
        AmazonS3Client s3Client;
        String mS3ObjectKey;

        public S3PutObjectTask(AmazonS3Client s3Client) {
            this.s3Client = s3Client;
        }

        @Override
        protected void onPreExecute() {
            // Display a progress dialog
            dialog = new ProgressDialog(getActivity());
            dialog.setMessage(getActivity().getString(R.string.item_lovebyting));
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected S3TaskResult doInBackground(File... files) {
            LBLog.v(TAG, "Upload image to S3");

            // Put the image data into S3.
            S3TaskResult result = null;

            // Works only with exactly one file. Any other count returns a null result.
            if (files != null && files.length == 1) {
                final File tempFile = (File) files[0];
                result = new S3TaskResult();

                try {
                    String fileName = tempFile.getName();
                    LBLog.v(TAG, "Uploading file " + fileName);
                    // Kept in a field so onPostExecute, which runs on the UI thread, can send the
                    // key after the upload.
                    mS3ObjectKey = "messages/" + mApp.getUserId() + "/" + LBUtil.getTimeIntervalSince1970() + ".jpeg";
                    PutObjectRequest por = new PutObjectRequest(LBUtil.getS3Bucket(mContext), mS3ObjectKey, tempFile);
                    s3Client.putObject(por);

                } catch (Exception exception) {
                    // Set the exception message in the result, for display
                    // to the user.
                    result.setErrorMessage(exception.getMessage() != null ? exception.getMessage() : exception.toString());
                }
                // Deleted whether the upload succeeded or failed, since only the key is needed
                // afterwards.
                tempFile.delete();
            }

            return result;
        }

        // In your task's onPostExecute method, remove the dialog
        @Override
        protected void onPostExecute(S3TaskResult result) {
            LBLog.v(TAG, "Upload file task finish. mS3ObjectKey =" + mS3ObjectKey);
            if (dialog != null && dialog.isShowing()) {
                try {
                    dialog.dismiss();
                    dialog = null;
                } catch (Exception e) {
                }
            }

            // Every upload error, whatever its cause, is shown to the user as the no-network
            // alert.
            if (result.getErrorMessage() != null) {
                LBLog.e(TAG, result.getErrorMessage());
                LBUtil.alertbox(mContext,
                        mContext.getResources().getString(R.string.error_no_network_connection_title),
                        mContext.getResources().getString(R.string.error_no_network_connection_description)
                );

            } else {
                LBLog.v(TAG, "Upload file success");
                // Sends the key, not a URL, as the content of the photo message.
                sendLBMessage("photo", mS3ObjectKey);
            }
        }
    }

    /**
     * Copies the image bytes to a new temp file named with "temp_chat_image", then asks AmazonUtil
     * for an S3 client. The upload task starts only inside the success callback. If the write
     * throws, a toast is shown and no upload starts.
     */
    private void uploadImageToServer(ActivityHandlerData dataObj) {
        File tempFile = LBUtil.generateNewImageFileName("temp_chat_image");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(tempFile);
            // Written fully before the client is requested, so the task always reads a complete
            // file.
            dataObj.getBaos().writeTo(fos);

            // upload to S3
            AmazonUtil.getS3Client(getActivity(), new AmazonUtil.GetS3ClientCallback() {
                @Override
                public void onGetS3ClientSuccess(AmazonS3Client amazonS3Client) {
                    new S3PutObjectTask(amazonS3Client).execute(tempFile);
                }

                @Override
                public void onGetS3ClientFailed() {
                    LBUtil.alertToast(ChatFragment.this.getActivity(), getString(R.string.error_something_wrong_description));
                }
            });

        } catch (Exception e) {
            LBLog.e(TAG, e.toString());
            // Keep the camera file on disk, since the photo was not sent.
            mImageFileName = null;
            LBUtil.alertToast(getActivity(), getString(R.string.error_something_wrong_description));

        } finally {
            if (fos != null) {
                try {
                    fos.close();

                } catch (IOException e) {
                    LBLog.e(TAG, e.toString());
                }
            }
        }
    }

    public void scrollToTop() {
        if (listView != null) {
            // Posted so it runs after pending layout, once the adapter count reflects newly added
            // rows.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.setSelection(0);
                }
            });
        }
    }

    public void scrollToBottom() {
        if (listView != null) {
            listView.post(new Runnable() {
                @Override
                public void run() {
                    // The count includes the header row. For example, a header plus 25 messages
                    // gives a count of 26 and selects position 25.
                    listView.setSelection(listView.getCount() - 1);
                }
            });
        }
    }

    /**
     * Heights of 100 or less are ignored, the same threshold the layout listener uses to treat the
     * keyboard as shown. The cover is resized at once, while the popups pick up the new height
     * when next shown.
     */
    private void changeKeyboardHeight(int height) {
        if (height > 100) {
            keyboardHeight = height;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, keyboardHeight);
            popUpWindowCover.setLayoutParams(params);
        }
    }

    /**
     * The keyboard gap measured on the previous layout pass, used to detect the keyboard closing.
     */
    int previousHeightDiffrence = 0;

    /**
     * On each layout pass while visible, the gap is the root view height minus the visible frame
     * bottom. A gap over 100 means the keyboard is up and becomes the new keyboardHeight. A drop
     * of more than 50 since the last pass dismisses only the sticker popup. For example, a gap
     * going from 800 to 0 closes it and keeps keyboardHeight at 800.
     */
    private void checkKeyboardHeight(final View parentLayout) {
        parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (!isChatFragmentVisible) {
                            return;
                        }

                        Rect r = new Rect();
                        parentLayout.getWindowVisibleDisplayFrame(r);

                        int screenHeight = parentLayout.getRootView().getHeight();

                        int heightDifference = screenHeight - (r.bottom);

                        if (previousHeightDiffrence - heightDifference > 50) {
                            emoticonWindow.dismiss();
                        }

                        previousHeightDiffrence = heightDifference;
                        if (heightDifference > 100) {
                            isKeyBoardVisible = true;
                            changeKeyboardHeight(heightDifference);

                        } else {
                            isKeyBoardVisible = false;
                        }
                    }
                });
    }

    /**
     * Removes the long-pressed message from the adapter, and deletes it from the database and
     * shows a toast only when the adapter reports a removal. For example, the first message row is
     * at position 1 and maps to index 0.
     */
    private void deleteMessage(AdapterView.AdapterContextMenuInfo info) {
        LBLog.v(TAG, "info.id=" + info.id);
        LBLog.v(TAG, "info.position=" + info.position);

        View v = info.targetView;
        LBMessageAdapter.ViewHolder holder = null;
        if (v != null)
            holder = (LBMessageAdapter.ViewHolder) v.getTag();

        LBMessage message = null;
        if (holder != null)
            message = holder.getMessage();

        LBMessageAdapter messageAdapter = mApp.getMessageAdapter();
        int index = info.position - 1;    // because of listview header
        if (messageAdapter != null && message != null) {
            if (messageAdapter.remove(index)) {
                LBDatabaseManager.delete(message);
                LBUtil.alertToast(getActivity(), getResources().getString(R.string.item_delete_message));
            }
        }
    }

    /**
     * Copies the long-pressed message's content to the clipboard as plain text labeled "label".
     * The menu hides this action for sticker messages, but this method itself only checks for
     * non-null content.
     */
    private void copyMessage(AdapterView.AdapterContextMenuInfo info) {
        LBLog.v(TAG, "info.id=" + info.id);
        LBLog.v(TAG, "info.position=" + info.position);

        View v = info.targetView;
        LBMessageAdapter.ViewHolder holder = null;
        if (v != null)
            holder = (LBMessageAdapter.ViewHolder) v.getTag();

        LBMessage message = null;
        if (holder != null)
            message = holder.getMessage();

        if (message != null && message.getContent() != null) {
            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("label", message.getContent());
            clipboard.setPrimaryClip(clip);

            LBUtil.alertToast(getActivity(), getResources().getString(R.string.chat_message_copied));
        }
    }

    private void disableChat() {
        // INVISIBLE keeps the layout's space while hiding the whole chat.
        parentLayout.setVisibility(View.INVISIBLE);
    }

    public void enableChat() {
        parentLayout.setVisibility(View.VISIBLE);
        LBLog.v(TAG, "enableChat()");
    }

    public void updateTimeAgoLabel(String timeAgo) {
        // Null-checked because in archive mode the status view is never bound.
        if (partnerStatusTextview != null)
            partnerStatusTextview.setText(timeAgo);
    }

    /**
     * Null-checked because in archive mode the popups are never created, and setUserVisibleHint
     * can call this before onCreateView.
     */
    public void dismissPopUpWindow() {
        if (this.emoticonWindow != null && this.emoticonWindow.isShowing())
            this.emoticonWindow.dismiss();

        if (this.chatActionWindow != null && this.chatActionWindow.isShowing())
            this.chatActionWindow.dismiss();
    }

    /**
     * Receives taps from the emoticon page adapters, with the name in msg.obj. Case 5 sends that
     * name as a sticker message right away. Case 6 appends the text to the end of the input.
     */
    private Handler mEmoticonHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            String name = (String) msg.obj;

            switch (msg.what) {
                case 5:
                    LBLog.v(TAG, "TAG_SEND_STICKER = " + name);
                    sendLBMessage("sticker", name);
                    break;
                case 6:
                    LBLog.v(TAG, "TAG_SEND_TEXT = " + name);
                    messageEditText.append(name);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The receiver only logs date changes. It is kept in mReceiver so onStop can unregister the
     * same instance.
     */
    private void registerDateChangedBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_DATE_CHANGED);

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LBLog.v(TAG, "System DateTime changed!!");
            }
        };

        mContext.registerReceiver(mReceiver, intentFilter);
    }

    /**
     * Parses the "time" field of the response and stores server time minus local time on mApp. For
     * example, server millis 1000500 against local 1000000 gives an offset of 500. A non-200
     * status, a missing "time" or a parse error leaves the earlier offset unchanged.
     */
    private class GetServerDatetimeHandler extends LBAsyncHttpResponseHandler {
        public GetServerDatetimeHandler(LBActivity act) {
            super(act);
        }

        @Override
        public void onSuccess(int statusCode, String response) {
            super.onSuccess(statusCode, response, TAG + "[GetServerDatetimeHandler]");
            LBLog.v(TAG, "statusCode =" + statusCode);
            if (statusCode == HttpStatus.SC_OK) {
                LBLog.v(TAG, "response =" + response);
                try {
                    JSONObject json = new JSONObject(response);
                    if (!json.isNull("time")) {
                        String timeString = json.getString("time");
                        DateTime serverDateTime = new DateTime(timeString);
                        long serverMillis = serverDateTime.getMillis();
                        LBLog.v(TAG, "serverDateTime =" + serverDateTime.toString());
                        LBLog.v(TAG, "serverDateTimeMilis =" + serverMillis);

                        // calculate local server datetime difference
                        DateTime currentDateTime = DateTime.now();
                        long currentMillis = currentDateTime.getMillis();
                        LBLog.v(TAG, "currentDateTime =" + currentDateTime.toString());
                        LBLog.v(TAG, "currentMillis =" + currentMillis);

                        long offset = serverMillis - currentMillis;
                        LBLog.v(TAG, "offset =" + offset);

                        mApp.setServerDateTimeOffset(offset);
                    }
                } catch (Exception e) {
                    LBLog.e(TAG, "parse server datetime response", e);
                }
            }
        }

        @Override
        public void onFailure(Throwable error, String msg) {
            super.onFailure(error, msg, TAG + "[GetServerDatetimeHandler]");
        }
    }

    /**
     * Called from onStart, so the offset is refreshed each time the fragment starts.
     */
    private void GetServerDatetime() {
        String url = LBUrl.GET_SERVER_DATETIME.getURL();
        GetServerDatetimeHandler handler = new GetServerDatetimeHandler((LBActivity) getActivity());

        LBRestClient.get(url, handler);
    }

    /**
     * Setting a null click listener still marks the overlay clickable, so it takes the touches
     * that would reach the views beneath it.
     */
    private void showArchiveMode() {
        View archiveLayout = LayoutInflater.from(mContext).inflate(R.layout.fragment_chat_view_archive, null);
        archiveLayout.setOnClickListener(null);
        parentLayout.addView(archiveLayout);
    }

    /**
     * mPosition is the tab index whose emoticon list the downloaded sticker URLs replace.
     */
    private class GetStickerHandler extends LBAsyncHttpResponseHandler {
        private int mPosition = 0;

        public GetStickerHandler(LBActivity act, int position) {
            super(act);
            mPosition = position;
        }

        @Override
        public void onSuccess(int statusCode, String response) {
            super.onSuccess(statusCode, response, TAG);
            processResponse(response);
        }

        @Override
        public void onFailure(Throwable error, String msg) {
            super.onFailure(error, msg, TAG);
        }

        /**
         * Reads a JSON array of stickers, ignoring unknown fields, and collects their image URLs
         * in order. The tab is replaced only while the activity is not finishing. Position 2 is
         * marked downloaded even when the activity is finishing. Any exception is logged and
         * leaves the tab and the marker unchanged.
         */
        private void processResponse(final String response) {
            try {
                ObjectMapper mapper = new ObjectMapper();
                mapper.registerModule(new JodaModule());
                mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

                List<LBSticker> stickers = mapper.readValue(response, new TypeReference<List<LBSticker>>() {
                });

                List<String> imageUrls = new ArrayList<>();
                for (LBSticker sticker : stickers) {
                    imageUrls.add(sticker.getImageUrl());
                }

                LBLog.v(TAG, "stickers size = " + stickers.size());

                if (mActivity != null && mActivity.isFinishing() == false) {
                    LBLog.v(TAG, "Adding stickers to tab");
                    mEmoticonTabAdapter.replace(imageUrls, mPosition);
                }

                if (mPosition == 2) {
                    // remember that the default sticker set has been downloaded
                    mApp.setDefaultSticker("downloaded");
                }

            } catch (Exception e) {
                LBLog.e(TAG, "onSuccess", e);
            }
        }
    }

}
