/*
 * Lists the reminder choices from the reminderArray resource and, when one is tapped, returns its
 * position as the "reminderType" extra with RESULT_OK and closes.
 */
package us.calvofen;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import us.calvofen.util.LBLog;

public class DateReminderActivity extends LBActivity {

	private static final String TAG = "DateReminderActivity";

	private ListView mListView;
	private ArrayAdapter<String> mAdapter;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A window feature has to be requested before the content view is set, so this comes
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.date_reminder);

		LBLog.v(TAG, "OnCreated");
		
		String[] list = getResources().getStringArray(R.array.reminderArray);
		
		mListView = (ListView) findViewById(R.id.reminder_list_view);
		mAdapter = new ArrayAdapter<String>(
				DateReminderActivity.this,
				R.layout.reminder_list_item,
				R.id.label_text, list);

		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				// The zero-based row index into reminderArray, so the caller has to read it
				// against that array's order.
				intent.putExtra("reminderType", position);
				setResult(RESULT_OK, intent);
				finishActivity();
			}
		});
	}

	@Override
	public boolean shouldSetGenderTheme() {
		return false;
	}

	public void finishActivity() {
		finish();
	}

}
