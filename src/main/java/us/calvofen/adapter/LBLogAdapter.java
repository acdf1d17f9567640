/*
 * Renders log entries as rows with a bracketed timestamp followed by a message, reusing recycled
 * rows through a holder kept in each row's tag. The inflater is fetched once in the constructor,
 * and getView reads the list passed in by position.
 */
package us.calvofen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import us.calvofen.R;
import us.calvofen.model.LBLogData;

public class LBLogAdapter extends ArrayAdapter<LBLogData> {
    
    private Context mContext;
    private List<LBLogData> logDataList;
    private LayoutInflater mInflater;
    
    public LBLogAdapter(Context context, List<LBLogData> objects) {
        // Resource id 0 is passed because getView inflates log_monitor_layout itself and never
        // uses the superclass's default row.
        super(context, 0 , objects);
        this.mContext = context;
        this.logDataList = objects;
        
        mInflater = (LayoutInflater)mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    private class ViewHolder {
        TextView dateTime;
        TextView message;
    }
    
    @Override
    public View getView(int position,View convertView,ViewGroup parent) {
        
        ViewHolder viewHolder;
        
        if(convertView == null){
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.log_monitor_layout, null);
            viewHolder.dateTime = (TextView)convertView.findViewById(R.id.date_time);
            viewHolder.message = (TextView)convertView.findViewById(R.id.message);
            convertView.setTag(viewHolder);
        }
        else{
            viewHolder = (ViewHolder) convertView.getTag();
        }
        
        // Reads from the constructor's list directly rather than through getItem.
        LBLogData data = logDataList.get(position);
        
        // Day, month and two-digit year followed by a 12-hour clock time with an AM/PM marker; the
        // formatter is built again on every row bind.
        DateTimeFormatter fmt = DateTimeFormat.forPattern("d/M/yy h:mm a");
        DateTime createdAt = data.getCreatedAt();
        
        viewHolder.dateTime.setText("["+fmt.print(createdAt)+"] " );
        viewHolder.message.setText(data.getMessage());
        
        return convertView;
    }

}
