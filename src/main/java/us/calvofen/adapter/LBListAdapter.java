/*
 * Binds a list of LBList records to rows that show a title, an item count and an optional edit
 * icon, and keeps that list in step with edits made elsewhere. Each mutator edits the objects in
 * mList by matching on getId, then calls notifyDataSetChanged so visible rows rebind through
 * getView. insertItem keeps ids in descending order, and the edit-icon flag applies to every row
 * at once.
 */
package us.calvofen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import us.calvofen.R;
import us.calvofen.model.LBList;

public class LBListAdapter extends ArrayAdapter<LBList> {

    private static final String TAG = "LBListAdapter";
    private Context context;
    /**
     * The same list object handed to the superclass constructor; the id-based helpers below read
     * and edit it directly.
     */
    private List<LBList> mList;

    // show edit icon
    private boolean showEditIcon = false;

    public LBListAdapter(Context context,int resource, int textViewResourceId,
            List<LBList> objects) {
        super(context, resource, textViewResourceId, objects);
        this.context = context;
        this.mList = objects;
    }

    /**
     * Caches a row's child views in the row's tag so that a recycled row skips the findViewById
     * lookups.
     */
    public static class ListViewHolder {
        TextView listTextView;
        TextView listItemCountTextView;
        ImageView editListTitleImageView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ListViewHolder viewHolder;

        // A null convertView means no recycled row is available, so a row is inflated and its
        // holder attached; otherwise the holder stored earlier is reused.
        if (convertView == null) {

            viewHolder = new ListViewHolder();
            convertView = inflater.inflate(R.layout.list_list_layout,
                    null);

            viewHolder.listTextView = (TextView)convertView
                    .findViewById(R.id.listTextView);

            viewHolder.listItemCountTextView = (TextView)convertView
                    .findViewById(R.id.listItemCountTextView);

            viewHolder.editListTitleImageView = (ImageView)convertView
                    .findViewById(R.id.edit_list_title_imageView);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ListViewHolder)convertView.getTag();
        }

        LBList list = getItem(position);

        if (list != null) {
            viewHolder.listTextView.setText(list.getTitle());
            viewHolder.listItemCountTextView.setText(String.valueOf(list.getListItemsCount()));
            
            // Visibility is set on every bind, not only at inflation, because a recycled row may
            // carry the state of its previous item; INVISIBLE keeps the icon's space, so row
            // layout doesn't shift when the flag flips.
            if (showEditIcon) {
                viewHolder.editListTitleImageView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.editListTitleImageView.setVisibility(View.INVISIBLE);
            }
            
        }

        return convertView;
    }

    /**
     * Copies only the title and update time onto the first entry with the same id; the item count
     * and any other fields of the stored entry stay as they were, and an unknown id leaves the
     * list unchanged but still refreshes.
     */
    public void updateItem(LBList item) {

        for (LBList tempList : mList) {
            if (tempList.getId() == item.getId()) {
                tempList.setTitle(item.getTitle());
                tempList.setUpdatedAt(item.getUpdatedAt());
                break;
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Finds the stored entry by id rather than by equals, so a different instance that carries the
     * same id removes the stored one.
     */
    public void removeItem(LBList list) {

        LBList removedList = null;

        for (LBList tempList : mList) {
            if (tempList.getId() == list.getId()) {
                removedList = tempList;
                break;
            }
        }

        remove(removedList);
        notifyDataSetChanged();
    }
    

    /**
     * Linear search by id that returns the stored instance, or null when no entry has that id.
     */
    public LBList getListById(int id) {
        
        for (int i=0; i<mList.size(); i++) {
            
            if (id == mList.get(i).getId()) {
                return mList.get(i);
            }
        }

        return null;
    }

    public void insertItem(LBList newItem) {

        // keep the list ordered by descending id

        if (newItem != null && !isDuplicate(newItem)) {
            if (mList.size() == 0) {
                mList.add(newItem);
            } else {
                
                LBList temp;
                
                LBList lastItem = mList.get(mList.size()-1);
                

                // Comparing with the last, smallest id picks the path: a new id below it is
                // appended, otherwise the loop inserts before the first entry with a smaller id.
                // Example: ids 9,5,2 and new id 4 gives 2 <= 4, the loop passes 9 and 5 and
                // inserts at index 2, giving 9,5,4,2; a new id 1 is appended after 2.
                if (lastItem.getId() <= newItem.getId()) {
                    
                    for (int i=0; i<mList.size(); i++) {

                        temp = mList.get(i);

                        if (newItem.getId() > temp.getId()) {
                            mList.add(i, newItem);
                            break;
                        }
                    }
                } else {
                    mList.add(newItem);
                }


            }
        }
        notifyDataSetChanged();
    }
    

    
    /**
     * Adds one to the count of the entry with this id; an unknown id changes nothing and skips the
     * refresh.
     */
    public void increaseListItemCountBy1(int listId) {
        LBList list = getListById(listId);
        
        if (list != null) {
            list.setListItemsCount(list.getListItemsCount()+1);
            notifyDataSetChanged();
        }
    }
    

    /**
     * Decrements only while the count is above zero, so this method never takes a count below 0.
     */
    public void decreaseListItemCountBy1(int listId) {
        LBList list = getListById(listId);
        
        if (list != null && list.getListItemsCount() > 0) {
            list.setListItemsCount(list.getListItemsCount()-1);
            notifyDataSetChanged();
        }
    }
    

    /**
     * Uses equals, unlike the id matching elsewhere, so what counts as a duplicate depends on how
     * LBList defines equals.
     */
    public boolean isDuplicate (LBList list) {

        for (LBList temp : mList) {

            if (temp.equals(list)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Notifying makes every visible row rebind and pick up the new icon visibility.
     */
    public void setShowEditIcon (boolean show) {
        showEditIcon = show;
        notifyDataSetChanged();
    }
}
