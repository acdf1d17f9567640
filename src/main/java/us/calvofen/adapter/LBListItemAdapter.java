/*
 * Shows list items as rows with text, a completion check box and an optional delete button, and
 * passes check-box clicks to a listener supplied by the owner. Deleting through a row's button
 * first asks for confirmation in a two-button dialog and removes the item from the adapter only
 * when the right-hand button is pressed. The id-based update, remove and lookup methods work on
 * mList, the list given to the superclass, and each change ends with notifyDataSetChanged so rows
 * rebind. New items are placed at index 0 by insertItemAtTop.
 */
package us.calvofen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.List;

import us.calvofen.LBMainActivity;
import us.calvofen.R;
import us.calvofen.custom.LBCustomDoubleButtonDialog;
import us.calvofen.model.LBListItem;
import us.calvofen.util.LBLog;

public class LBListItemAdapter extends ArrayAdapter<LBListItem> {

    private static final String TAG = "LBListItemAdapter";
    private Context context;
    private List<LBListItem> mList;

    // show delete icon
    private boolean showDeleteButton = false;

    // dialog
    private LBCustomDoubleButtonDialog mLBCustomDoubleButtonDialog;
    
    // listener
    private LBListItemAdapterListener listItemAdapterListener;
    
    /**
     * Callback the owner implements to act on a completion change; the adapter itself never sets
     * the item's completed state.
     */
    public interface LBListItemAdapterListener {
        
        public void onCheckBoxClick(LBListItem listItem, boolean completed);
    }

    public LBListItemAdapter(Context context,int resource, int textViewResourceId,
            List<LBListItem> objects, LBListItemAdapterListener listItemAdapterListener) {
        super(context, resource, textViewResourceId, objects);
        this.context = context;
        this.mList = objects;
        this.listItemAdapterListener = listItemAdapterListener;
    }

    /**
     * Holds a row's child views in its tag so recycled rows reuse them without new lookups.
     */
    public static class ListItemViewHolder {
        TextView listItemTextView;
        CheckBox listItemCheckBox;
        ImageButton listItemDeleteImageButton;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ListItemViewHolder viewHolder;

        if (convertView == null) {

            viewHolder = new ListItemViewHolder();
            convertView = inflater.inflate(R.layout.list_item_list_layout,
                    null);

            viewHolder.listItemTextView = (TextView)convertView
                    .findViewById(R.id.listItemTextView);

            viewHolder.listItemCheckBox = (CheckBox)convertView
                    .findViewById(R.id.listItemCheckBox);
            
            viewHolder.listItemDeleteImageButton = (ImageButton)convertView
                    .findViewById(R.id.listItemDeleteImageButton);

            // The archive flag is a static field of LBMainActivity read only when a row is first
            // inflated; in archive mode the check box is disabled so completion can't be toggled,
            // and a recycled row keeps the enabled state it got then.
            if (LBMainActivity.mViewArchiveGroup) {
                modifyInArchiveMode(viewHolder.listItemCheckBox);
            }

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ListItemViewHolder)convertView.getTag();
        }

        final LBListItem listItem = getItem(position);

        if (listItem != null) {
            
            final LBListItem innerlistItem = listItem;

            TextView listItemTextView = viewHolder.listItemTextView;
            viewHolder.listItemTextView.setText(listItem.getText());
            viewHolder.listItemCheckBox.setChecked(listItem.getCompleted());
            
            // The listener is replaced on every bind so a recycled row reports the item at its
            // current position, not the one it was first built for.
            viewHolder.listItemCheckBox.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    
                    if (listItemAdapterListener != null) {
                        // A CheckBox toggles its state before click listeners run, so isChecked
                        // here is the new state the user chose.
                        listItemAdapterListener.onCheckBoxClick(innerlistItem, ((CheckBox) v).isChecked());
                    }
                }
            });
            
            // GONE removes the button from the layout, letting the row's other views use its space
            // while delete mode is off.
            if (showDeleteButton) {
                viewHolder.listItemDeleteImageButton.setVisibility(View.VISIBLE);
            } else {
                viewHolder.listItemDeleteImageButton.setVisibility(View.GONE);
            }
            
            viewHolder.listItemDeleteImageButton.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View view) {
                    
                    // A new dialog is built on each tap and kept in the field so the inner click
                    // handlers can dismiss it.
                    mLBCustomDoubleButtonDialog = new LBCustomDoubleButtonDialog(context,
                            R.style.CustomDialogTheme, LBCustomDoubleButtonDialog.CUSTOM_DIALOG_DELETE_LIST_ITEM,
                            context.getString(
                                    R.string.list_item_delete_title),
                                    context.getString(
                                            R.string.list_item_delete_message),
                                    context.getString(R.string.cancel),
                                    context.getString(R.string.yes), false);
                    
                    mLBCustomDoubleButtonDialog
                        .setDialogClickListener(new LBCustomDoubleButtonDialog.DialogClickListener() {

                            @Override
                            public void onLeftClick() {

                                // dismiss the dialog
                                mLBCustomDoubleButtonDialog.dismiss();
                            }

                            // Deletes through ArrayAdapter.remove with the item captured for this
                            // row, not through removeItem's id match, and the owner's listener is
                            // not told.
                            @Override
                            public void onRightClick() {
                                
                                // delete a user item
                                remove(listItem);
                                notifyDataSetChanged();
                                
                                // dismiss the dialog
                                mLBCustomDoubleButtonDialog.dismiss();
                            }
                        });

                    mLBCustomDoubleButtonDialog.show();
                }
            });
        }

        return convertView;
    }

    /**
     * Copies only the text and update time onto the first entry with the same id; no match leaves
     * the list as it was but still refreshes.
     */
    public void updateItem(LBListItem item) {

        for (LBListItem tempList : mList) {
            if (tempList.getId() == item.getId()) {
                tempList.setText(item.getText());
                tempList.setUpdatedAt(item.getUpdatedAt());
                break;
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Matches by id, so a different instance carrying the same id removes the stored entry.
     */
    public void removeItem(LBListItem list) {

        LBListItem removedList = null;

        for (LBListItem tempList : mList) {
            if (tempList.getId() == list.getId()) {
                removedList = tempList;
                break;
            }
        }

        remove(removedList);
        notifyDataSetChanged();
    }
    

    /**
     * Linear search by id; returns null when no entry has that id.
     */
    public LBListItem getListById(int id) {
        
        for (int i=0; i<mList.size(); i++) {
            
            if (id == mList.get(i).getId()) {
                return mList.get(i);
            }
        }

        return null;
    }

    /**
     * Puts the item at index 0, where the highest score is listed. Null and duplicate items are
     * skipped, but the adapter is still notified.
     */
    public void insertItemAtTop(LBListItem newItem) {

        if (newItem != null && !isDuplicate(newItem)) {
            
            LBLog.v(TAG, "inserting new list="+newItem.getId());

                mList.add(0, newItem);

        }
        notifyDataSetChanged();
    }
    
    /**
     * Uses equals rather than id matching, so duplicates depend on how LBListItem defines equals.
     */
    public boolean isDuplicate (LBListItem list) {

        for (LBListItem temp : mList) {

            if (temp.equals(list)) {
                return true;
            }
        }

        return false;
    }
    
    /**
     * Only disables the box; the row's text and delete button are left as they are.
     */
    private void modifyInArchiveMode(CheckBox checkbox) {
        checkbox.setEnabled(false);
    }

    /**
     * Notifying makes every visible row rebind with the new button visibility.
     */
    public void showDeleteButton (boolean flag) {
        showDeleteButton = flag;
        notifyDataSetChanged();
    }
}
