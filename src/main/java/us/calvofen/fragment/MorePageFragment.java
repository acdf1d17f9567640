/*
 * Builds the rows of a list page from fixed indices and sends taps on them to other screens.
 * onCreateView makes one LBMoreItem per index from 0 up to LBMoreItem.getCount(), gives each a
 * localized title and an image name, and hands the list to MorePageAdapter. The click handler
 * reads the tapped item's type, which is the index it was built with. It then calls a start method
 * for an activity or, for type 6, shows a confirmation dialog that opens an external store page.
 * The photos, memos and dates starts also log an analytics event with origin "more".
 */
package us.calvofen.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import us.calvofen.R;
import us.calvofen.SendFeedbackActivity;
import us.calvofen.SettingsActivity;
import us.calvofen.ViewAlbumActivity;
import us.calvofen.ViewCouponsActivity;
import us.calvofen.ViewDateActivity;
import us.calvofen.ViewListActivity;
import us.calvofen.ViewMemoActivity;
import us.calvofen.adapter.MorePageAdapter;
import us.calvofen.model.LBMoreItem;
import us.calvofen.util.FlurryLog;

public class MorePageFragment extends LBFragment {

    @SuppressWarnings("unused")
    private static final String TAG = "MorePageFragment";
    private ListView mListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.more_page_fragment, container, false);
        mListView = (ListView) view.findViewById(R.id.list_view);

        List<LBMoreItem> list = new ArrayList<>();
        // The loop bound comes from LBMoreItem.getCount(), but titles exist only for indices 0 to
        // 6. Any higher index reaches default and gets an item with a null title and a null image
        // name.
        for (int i = 0; i< LBMoreItem.getCount(); ++i){
            String title = null;
            String imageName = null;

            switch (i){
                case 0:
                    title = getResources().getString(R.string.more_photos);
                    imageName = "more_photos";
                    break;
                case 1:
                    title = getResources().getString(R.string.more_notes);
                    imageName = "more_notes";
                    break;
                case 2:
                    title = getResources().getString(R.string.more_dates);
                    imageName = "more_dates";
                    break;
                case 3:
                    title = getResources().getString(R.string.more_lists);
                    imageName = "more_lists";
                    break;
                case 4:
                    title = getResources().getString(R.string.more_scratch);
                    imageName = "more_scratch";
                    break;
                case 5:
                    title = getResources().getString(R.string.more_feedback);
                    imageName = "more_feedback";
                    break;
                case 6:
                    title = getResources().getString(R.string.more_avatar);
                    imageName = "more_avatar";
                    break;
                default:
                    break;
            }

            // The loop index doubles as the item type that the click handler switches on, so both
            // switch statements must keep the same numbering.
            list.add(new LBMoreItem(i, title, imageName));
        }

        MorePageAdapter adapter = new MorePageAdapter(getActivity(), list);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> myAdapter, View myView, int position, long id) {
                // The cast expects the list's adapter to be the MorePageAdapter set just above,
                // unwrapped.
                MorePageAdapter adapter = (MorePageAdapter)myAdapter.getAdapter();
                LBMoreItem item = adapter.getItem(position);

                // Dispatch goes by item type rather than by row position, so the item built with
                // index 6 always opens the avatar dialog wherever it appears in the list.
                switch (item.getItemType()){
                    case 0:
                        startPhotosActivity();
                        break;
                    case 1:
                        startMemosActivity();
                        break;
                    case 2:
                        startDatesActivity();
                        break;
                    case 3:
                        startListsActivity();
                        break;
                    case 4:
                        startCouponActivity();
                        break;
                    case 5:
                        startSendFeedbackActivity();
                        break;
                    case 6:
                        showCalvoFenMiniMeDialog();
                        break;
                    default:
                        break;
                }
            }
        });

        return view;
    }

    private void startPhotosActivity() {
        // Logs with origin "more" before starting. The lists, coupon and feedback starts below log
        // nothing.
        FlurryLog.logEventWithOriginParam("View Photos", "more");
        Intent i = new Intent(getActivity(), ViewAlbumActivity.class);
        startActivity(i);
    }

    private void startMemosActivity() {
        FlurryLog.logEventWithOriginParam("View Memos", "more");
        Intent i = new Intent(getActivity(), ViewMemoActivity.class);
        startActivity(i);
    }

    private void startDatesActivity() {
        FlurryLog.logEventWithOriginParam("View Dates", "more");
        Intent i = new Intent(getActivity(), ViewDateActivity.class);
        startActivity(i);
    }

    private void startListsActivity() {
        Intent i = new Intent(getActivity(), ViewListActivity.class);
        startActivity(i);
    }

    private void startCouponActivity() {
        // setClass on an empty intent gives the same explicit intent as the two-argument
        // constructor used above.
        Intent i = new Intent();
        i.setClass(getActivity(), ViewCouponsActivity.class);
        startActivity(i);
    }

    private void startSettingActivity() {
        Intent i = new Intent();
        i.setClass(getActivity(), SettingsActivity.class);
        startActivity(i);
    }

    private void startSendFeedbackActivity() {
        Intent i = new Intent();
        i.setClass(getActivity(), SendFeedbackActivity.class);
        startActivity(i);
    }

    /**
     * Asks for confirmation before the user leaves the app. OK opens the store page, while Cancel
     * and the back key only close the dialog, since it is cancelable.
     */
    private void showCalvoFenMiniMeDialog() {
        // Create Alert using Builder
        AlertDialog alertDialog = new AlertDialog.Builder(
                getActivity()).create();

        // Setting Dialog Title
        alertDialog.setTitle(getString(R.string.more_avatar_title));

        // Setting Dialog Message
        alertDialog.setMessage(getString(R.string.more_avatar_message, mApp.getPartnerName()));

        alertDialog.setCancelable(true);

        // Setting OK Button
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.OK),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startCalvoFenMiniMePage();
                    }
                });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        // Showing Alert Message
        alertDialog.show();
    }

    private void startCalvoFenMiniMePage() {


        // An implicit ACTION_VIEW intent lets the system choose which installed app handles this
        // store address, such as a browser or the store app, with referrer parameters in its
        // query.
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.calvofen.minime&referrer=utm_source%3Dlovebyte%26utm_medium%3Dapp%26utm_campaign%3Dapp")));
    }
}
