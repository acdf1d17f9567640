package us.calvofen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.Store;
import us.calvofen.custom.LBProgressDialog;

public class NotesJobsTest extends JobTestBase {

	/**
	 * Auth token of Ann's account, set by signedIn or couple before any seeding call; it is used
	 * only for the raw HTTP requests, while the app on this device signs in separately through the
	 * sign-in screen.
	 */
	private String annToken;

	/** Ann signs in on this device; annToken is her other device, which arranges data. */
	private void signedIn() {
		// The account must exist on the backend before signIn types its email, and account sets
		// the same password that signIn types.
		annToken = account("Ann", "ann@example.com", false);
		signIn("ann@example.com");
	}

	/**
	 * The token travels as the auth_token query parameter and json becomes the request body; the
	 * raw answer body is returned, also for error statuses, since http reads the error stream for
	 * those.
	 */
	private static String post(String path, String token, String json) {
		return http("POST", path + "?auth_token=" + token, json);
	}

	private static int id(String json) {
		try {
			return new JSONObject(json).getInt("id");
		} catch (Exception e) {
			throw new RuntimeException(json, e);
		}
	}

	private static int memo(String token, String content, String date) {
		// Content and date are put into the JSON as they are, so callers pass plain text without
		// quotes; date is an ISO-8601 instant in UTC, and the new memo's id is returned.
		return id(post("/v2/my/memos", token, "{\"memo[content]\":\"" + content + "\",\"memo[date]\":\"" + date + "\"}"));
	}

	private static int event(String token, String name, String date) {
		// Every seeded event has place Park and the one-day-before reminder set; browseDates
		// checks the place on the first row.
		return id(post("/v2/my/events", token, "{\"event[name]\":\"" + name + "\",\"event[place]\":\"Park\",\"event[date]\":\""
				+ date + "\",\"event[remind_one_day_before]\":\"1\"}"));
	}

	/** The text of view id in the row at position of a list (adapter rows, headers included). */
	private static String rowText(ListView l, int position, int id) {
		// Binds a fresh row through the adapter's getView with no recycled view; binding a row
		// near the end can make the adapter ask for the next page, which browseNotes and
		// browseDates rely on.
		View row = l.getAdapter().getView(position, null, l);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static int rows(ListView l) {
		// -1 stands for an adapter not yet set, so a wait for any count, even 0, holds only once
		// the screen has set its adapter.
		return l.getAdapter() == null ? -1 : l.getAdapter().getCount();
	}

	private static void clickRow(ListView l, int position) {
		// Goes through the ListView's item click listener with a null view, the position and that
		// row's adapter id, as a tap on the row would.
		l.performItemClick(null, position, l.getAdapter().getItemId(position));
	}

	private static void menu(Activity a, int id) {
		// Fires the activity's options-item handling for id through Robolectric's shadow, without
		// the menu being shown.
		shadowOf(a).clickMenuItem(id);
	}

	private static void yes() {
		// Confirms the most recent AlertDialog; if none has been shown, d is null and the call
		// throws.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** Waits until the request behind the progress dialog has answered and been handled. */
	private static void answered() {
		idleUntil("answer", () -> {
			// Holds as soon as the latest dialog is of another type or has been dismissed, so the
			// request must have shown its progress dialog before answered is called.
			Dialog d = ShadowDialog.getLatestDialog();
			return !(d instanceof LBProgressDialog) || !d.isShowing();
		});
	}

	private static void finished(Activity a) {
		// isFinishing turns true once the screen calls finish; like every wait here it fails after
		// idleUntil's 30-second limit.
		idleUntil(a.getClass().getSimpleName() + " to finish", a::isFinishing);
	}

	/**
	 * An intent as the next screen gets it on a device: marshalled through a Parcel, so that the
	 * objects in its extras are copies and not the sender's own.
	 */
	private static Intent parcelled(Intent intent) {
		// Writes the intent, rewinds to position 0 and reads a new Intent from the same Parcel;
		// the finally block recycles the Parcel even if reading throws.
		Parcel p = Parcel.obtain();
		try {
			intent.writeToParcel(p, 0);
			p.setDataPosition(0);
			Intent copy = Intent.CREATOR.createFromParcel(p);
			// Parcelable extras are unmarshalled later, when the screen reads them, with this
			// loader, so the app's model classes inside them resolve in the test's class loader.
			copy.setExtrasClassLoader(NotesJobsTest.class.getClassLoader());
			return copy;
		} finally {
			p.recycle();
		}
	}

	private static <T extends Activity> T open(Class<T> cls, Intent intent) {
		// Every screen opened from another screen is started this way, so it gets its own copies
		// of the extras and not the starter's objects.
		return start(cls, parcelled(intent));
	}

	/** Hands the result the finished screen set back to the screen that started it for a result. */
	private static void returnResult(Activity from, Activity to, int requestCode) {
		// Takes the next for-result start recorded on the starter and checks its request code;
		// nextStartedForResult only peeks, so the same record is still queued here.
		ShadowActivity.IntentForResult started = shadowOf(to).getNextStartedActivityForResult();
		assertEquals(requestCode, started.requestCode);
		// The finished screen's result code goes through unchanged, and its result intent goes
		// through a Parcel like any other intent.
		shadowOf(to).receiveResult(started.intent, shadowOf(from).getResultCode(), parcelled(shadowOf(from).getResultIntent()));
	}

	// ------------------------------------------------------------------ memos

	@Test
	public void browseNotes() {
		signedIn();
		// 21 memos, one more than the first page of 20 asserted below, so a second page is needed;
		// all of them share one date.
		for (int i = 1; i <= 21; i++) {
			memo(annToken, "note " + i, "2015-03-01T10:00:00.000Z");
		}
		ViewMemoActivity a = start(ViewMemoActivity.class);
		ListView l = a.findViewById(R.id.listView);
		// 20 memos plus one extra row, the loading footer that is clicked at position 21 further
		// down.
		idleUntil("first page", () -> rows(l) == 20 + 1);
		// With equal dates, the memo created last heads the list.
		assertEquals("note 21", rowText(l, 0, R.id.memo));
		assertEquals("- Ann", rowText(l, 0, R.id.memo_owner_name));
		rowText(l, 19, R.id.memo); // scrolled to the last row
		// Binding row 19 loaded the second page with the one remaining memo: 21 memos plus the
		// footer.
		idleUntil("second page", () -> rows(l) == 21 + 1);
		assertEquals("note 1", rowText(l, 20, R.id.memo));
		clickRow(l, 21); // the loading footer opens nothing
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void writeNote() {
		signedIn();
		ViewMemoActivity list = start(ViewMemoActivity.class);
		// An empty memo list still has its one extra row.
		idleUntil("empty list", () -> rows(list.findViewById(R.id.listView)) == 1);
		click(list, R.id.add_note_button);
		// The add screen is started for a result; nextStartedForResult only peeks at that record
		// and leaves it for returnResult.
		AddMemoActivity add = open(AddMemoActivity.class, nextStartedForResult(list, AddMemoActivity.class));
		type(add, R.id.memo_content, "Buy flowers");
		click(add, R.id.memo_date);
		// Idles the main looper before the date picker is taken as the latest dialog, and again
		// after confirming so the chosen date reaches the field.
		shadowOf(Looper.getMainLooper()).idle();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from 0, so month 1 is February, and the field then reads
		// 14/02/2015 as day/month/year.
		picker.updateDate(2015, 1, 14);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("14/02/2015", ((TextView) add.findViewById(R.id.memo_date)).getText().toString());
		// Tapping the switch row pins the new memo to the timeline, which the single moment in the
		// store confirms below.
		click(add, R.id.new_memo_switch_container);
		menu(add, R.id.action_save);
		finished(add);
		// Hands the add screen's result back to the list under the request code the list used to
		// start it.
		returnResult(add, list, 11);
		Store.Memo m = store().memos.values().iterator().next();
		assertEquals("Buy flowers", m.content);
		// A date picked without a time is stored as the start of that day in the default time
		// zone.
		assertEquals(LocalDate.of(2015, 2, 14).atStartOfDay(ZoneId.systemDefault()).toInstant(), m.date);
		assertEquals(1, store().moments.size());
		ListView l = list.findViewById(R.id.listView);
		assertEquals("Buy flowers", rowText(l, 0, R.id.memo));
		// With one memo listed, the empty-list picture is hidden.
		assertEquals(View.GONE, list.findViewById(R.id.memos_empty_pic).getVisibility());
	}

	@Test
	public void editPinAndDeleteNote() {
		signedIn();
		int id = memo(annToken, "Old text", "2015-03-01T10:00:00.000Z");
		ViewMemoActivity list = start(ViewMemoActivity.class);
		ListView l = list.findViewById(R.id.listView);
		// One memo plus the extra row.
		idleUntil("memo list", () -> rows(l) == 2);
		clickRow(l, 0);
		// Tapping a row opens the memo page with a plain start, not a start for a result.
		AddMemoActivity page = open(AddMemoActivity.class, nextStarted(list, AddMemoActivity.class));
		menu(page, R.id.action_edit);
		type(page, R.id.memo_content, "New text");
		menu(page, R.id.action_save);
		// The page stays open after saving, so the store and the list row are awaited one after
		// the other.
		idleUntil("memo updated", () -> "New text".equals(store().memos.get(id).content));
		idleUntil("list row updated", () -> "New text".equals(rowText(l, 0, R.id.memo)));

		CheckBox tick = page.findViewById(R.id.timeline_checkBox);
		// Ticking the box asks the backend to put the memo on the timeline; answered waits for
		// that request's progress dialog to close.
		tick.performClick();
		answered();
		assertTrue(pinned("Memo", id));
		clickRow(l, 0); // opened again from the list, it shows the pin
		AddMemoActivity again = open(AddMemoActivity.class, nextStarted(list, AddMemoActivity.class));
		// A page opened afresh shows the box ticked for the memo pinned through the first page.
		assertTrue(((CheckBox) again.findViewById(R.id.timeline_checkBox)).isChecked());
		// The first page, still open, unpins the memo; its box clears and the store loses the
		// moment.
		tick.performClick();
		answered();
		assertTrue(store().moments.isEmpty());
		assertFalse(tick.isChecked());

		// Deleting asks for confirmation, and yes() presses that dialog's positive button.
		click(page, R.id.deleteMemo);
		yes();
		idleUntil("memo deleted", () -> store().memos.isEmpty());
		// Back to just the extra row once the list has dropped the deleted memo.
		idleUntil("list emptied", () -> rows(l) == 1);
	}

	// ------------------------------------------------------------------ dates

	@Test
	public void browseDates() {
		signedIn();
		for (int i = 1; i <= 21; i++) {
			// Days 01 to 21 of March 2015 at noon UTC, one event per day.
			event(annToken, "date " + i, String.format("2015-03-%02dT12:00:00.000Z", i));
		}
		ViewDateActivity a = start(ViewDateActivity.class);
		ListView l = a.findViewById(R.id.listView);
		// Same paging as for memos: 20 events plus one extra row.
		idleUntil("first page", () -> rows(l) == 20 + 1);
		// The latest date comes first, with its place and its day number.
		assertEquals("date 21", rowText(l, 0, R.id.date_title));
		assertEquals("Park", rowText(l, 0, R.id.date_location));
		assertEquals("21", rowText(l, 0, R.id.date_day_number));
		// Binding row 19 asks for the next page, as in browseNotes.
		rowText(l, 19, R.id.date_title);
		idleUntil("second page", () -> rows(l) == 21 + 1);
		assertEquals("date 1", rowText(l, 20, R.id.date_title));
	}

	@Test
	public void planAndEditDate() {
		// couple signs Ann in as half of a couple and opens the main screen as well.
		couple();
		ViewDateActivity list = start(ViewDateActivity.class);
		idleUntil("empty list", () -> rows(list.findViewById(R.id.listView)) == 1);
		menu(list, R.id.action_new);
		AddDateActivity add = open(AddDateActivity.class, nextStartedForResult(list, AddDateActivity.class));
		type(add, R.id.date_title, "Dinner");
		type(add, R.id.date_place, "Luigi's");
		type(add, R.id.date_description, "Book a table");
		// Date and time are typed as text in the fields' formats: day/month/year, and a 12-hour
		// clock with AM/PM.
		type(add, R.id.date_date, "14/02/2015");
		type(add, R.id.date_time, "07:30 PM");
		// Adds the week-before reminder to the day-before one, which is checked on a new form.
		click(add, R.id.week_before_relativeLayout);
		click(add, R.id.timeline_switch_container);
		menu(add, R.id.action_save);
		finished(add);
		returnResult(add, list, 12);
		Store.Event e = store().events.values().iterator().next();
		assertEquals("Luigi's", e.place);
		// 07:30 PM on that day, taken in the default time zone.
		assertEquals(LocalDateTime.of(2015, 2, 14, 19, 30).atZone(ZoneId.systemDefault()).toInstant(), e.date);
		// Only week and day are set: day was on by default and the week row was tapped once.
		assertTrue(e.remindWeek && e.remindDay && !e.remindHour && !e.remindMonth);
		assertTrue(pinned("Event", e.id));
		ListView l = list.findViewById(R.id.listView);
		// Read from the adapter's items: binding the last row (getView) would ask for another page.
		idleUntil("date listed", () -> rows(l) >= 2 && "Dinner".equals(((us.calvofen.model.LBDate) l.getAdapter().getItem(0)).getTitle()));
		// Refreshing the timeline fragment fetches the moments, so the moments adapter should come
		// to show the one pinned date.
		app().getPagerAdapter().getTimelineFragment().onRefresh();
		idleUntil("timeline", () -> app().getMomentsAdapter() != null && app().getMomentsAdapter().getCount() == 1);

		// Tapping the row opens the date's page with a plain start; the page's edit action starts
		// the add screen for a result.
		clickRow(l, 0);
		DatePageActivity page = open(DatePageActivity.class, nextStarted(list, DatePageActivity.class));
		menu(page, R.id.action_edit);
		AddDateActivity edit = open(AddDateActivity.class, nextStartedForResult(page, AddDateActivity.class));
		assertEquals("07:30 PM", ((TextView) edit.findViewById(R.id.date_time)).getText().toString());
		type(edit, R.id.date_place, "Mario's");
		menu(edit, R.id.action_save);
		finished(edit);
		// The store is checked once the editor has finished, before the page receives its result.
		assertEquals("Mario's", store().events.get(e.id).place);
		// The page receives the editor's result and then shows the new place.
		returnResult(edit, page, 13);
		assertEquals("Mario's", ((TextView) page.findViewById(R.id.place)).getText().toString());
		idleUntil("list row updated", () -> "Mario's".equals(((us.calvofen.model.LBDate) l.getAdapter().getItem(0)).getPlace()));
		// The timeline row holds the date inside a ViewPager; its first page is built here by hand
		// to read its location.
		android.support.v4.view.ViewPager row = app().getMomentsAdapter().getView(0, null, l).findViewById(R.id.moments_event_view_pager);
		assertEquals("Mario's", ((TextView) ((View) row.getAdapter().instantiateItem(row, 0)).findViewById(R.id.event_location)).getText().toString());
	}

	@Test
	public void viewPinAndDeleteDate() {
		signedIn();
		int id = event(annToken, "Picnic", "2015-06-01T12:00:00.000Z");
		ViewDateActivity list = start(ViewDateActivity.class);
		ListView l = list.findViewById(R.id.listView);
		idleUntil("date list", () -> rows(l) == 2);
		clickRow(l, 0);
		DatePageActivity page = open(DatePageActivity.class, nextStarted(list, DatePageActivity.class));
		assertEquals("Picnic", ((TextView) page.findViewById(R.id.title)).getText().toString());
		// 1 June 2015 is a Monday, and the page shows the weekday in capitals.
		assertEquals("MONDAY", ((TextView) page.findViewById(R.id.weekday_textView)).getText().toString());

		CheckBox tick = page.findViewById(R.id.timeline_checkBox);
		assertFalse(tick.isChecked());
		// One edit before pinning and another while pinned check that the box still pins and
		// unpins after a result has come back from the editor.
		editPlace(page, "Park");
		tick.performClick();
		answered();
		assertTrue(pinned("Event", id));
		editPlace(page, "Beach"); // edited again while pinned, then taken off the timeline
		tick.performClick();
		answered();
		// Unpinning removes the only moment and clears the box.
		assertTrue(store().moments.isEmpty());
		assertFalse(tick.isChecked());

		// Deleting a date needs no confirmation: the store empties and the page finishes.
		click(page, R.id.delete_date_imageButton);
		idleUntil("date deleted", () -> store().events.isEmpty());
		finished(page);
		idleUntil("list emptied", () -> rows(l) == 1);
	}

	/**
	 * One edit round trip on the page: edit menu, editor started for a result, new place saved,
	 * editor finished and its result returned under the page's request code.
	 */
	private void editPlace(DatePageActivity page, String place) {
		menu(page, R.id.action_edit);
		AddDateActivity edit = open(AddDateActivity.class, nextStartedForResult(page, AddDateActivity.class));
		type(edit, R.id.date_place, place);
		menu(edit, R.id.action_save);
		finished(edit);
		returnResult(edit, page, 13);
	}

	// ------------------------------------------------------------------ lists

	private static int list(String token, String title) {
		// Posts a new list with this title for the token's account and returns its id; the title
		// goes into the JSON as it is.
		return id(http("POST", "/v2/my/lists?auth_token=" + token, "{\"list[title]\":\"" + title + "\"}"));
	}

	private static int item(String token, int listId, String text, int score) {
		// The item goes into list listId with the given score and is not completed.
		return id(http("POST", "/v2/my/lists/" + listId + "/list_items?auth_token=" + token,
				"{\"list_item[text]\":\"" + text + "\",\"list_item[score]\":\"" + score + "\",\"list_item[completed]\":\"false\"}"));
	}

	@Test
	public void manageLists() {
		signedIn();
		ViewListActivity lists = start(ViewListActivity.class);
		ListView l = lists.findViewById(R.id.listView);
		// The lists screen has no extra row, so an empty screen shows 0 rows once its adapter is
		// set.
		idleUntil("empty lists", () -> rows(l) == 0);
		click(lists, R.id.add_list_button);
		// AddListActivity is started plainly, so no result is handed back and the new list has to
		// appear on its own.
		AddListActivity add = open(AddListActivity.class, nextStarted(lists, AddListActivity.class));
		type(add, R.id.listEditext, "Groceries");
		menu(add, R.id.action_save);
		finished(add);
		Store.LBList made = store().lists.values().iterator().next();
		assertEquals("Groceries", made.title);
		// The list counts as shown once the empty-list picture is hidden.
		idleUntil("list shown", () -> lists.findViewById(R.id.lists_empty_pic).getVisibility() == View.GONE);
		assertEquals("Groceries", rowText(l, 0, R.id.listTextView));

		// In edit mode a row tap opens a rename dialog instead of the list's items.
		menu(lists, R.id.action_edit);
		clickRow(l, 0);
		Dialog rename = ShadowDialog.getLatestDialog();
		((TextView) rename.findViewById(R.id.dialog_album_name_editText)).setText("Food");
		// The right button confirms the new name; answered waits for the rename request's progress
		// dialog.
		rename.findViewById(R.id.button_dialog_right).performClick();
		answered();
		assertEquals("Food", store().lists.get(made.id).title);
		assertEquals("Food", rowText(l, 0, R.id.listTextView));
	}

	/** Ann opens the list from her lists, as ViewListActivity passes it. */
	private ViewListItemActivity openList(int items) {
		// Expects exactly one list for Ann; items is the number of its items, and the items screen
		// shows two rows beyond them.
		ViewListActivity lists = start(ViewListActivity.class);
		ListView l = lists.findViewById(R.id.listView);
		idleUntil("lists", () -> rows(l) == 1);
		clickRow(l, 0);
		ViewListItemActivity a = open(ViewListItemActivity.class, nextStarted(lists, ViewListItemActivity.class));
		ListView il = a.findViewById(R.id.listView);
		idleUntil("items", () -> rows(il) == items + 2);
		return a;
	}

	@Test
	public void workList() {
		signedIn();
		int listId = list(annToken, "Groceries");
		item(annToken, listId, "milk", 65536);
		// The higher score is listed first, so eggs is at position 1, the first row after position
		// 0.
		int eggs = item(annToken, listId, "eggs", 131072);
		ViewListItemActivity a = openList(2);
		ListView l = a.findViewById(R.id.listView);
		assertEquals("Groceries", a.getTitle().toString());
		View row = l.getAdapter().getView(1, null, l);
		assertEquals("eggs", ((TextView) row.findViewById(R.id.listItemTextView)).getText().toString());
		// Ticking the row's box marks the item completed on the backend.
		row.findViewById(R.id.listItemCheckBox).performClick();
		idleUntil("ticked", () -> store().listItems.get(eggs).completed);

		menu(a, R.id.action_edit);
		// Edit mode shows the button that deletes the whole list.
		assertEquals(View.VISIBLE, a.findViewById(R.id.deleteListButton).getVisibility());
		click(a, R.id.deleteListButton);
		yes();
		finished(a);
		assertTrue(store().lists.isEmpty());
		// Deleting the list removes its items as well.
		assertTrue(store().listItems.isEmpty());
	}

	@Test
	public void addEditDeleteItemAndMakeItADate() {
		signedIn();
		int listId = list(annToken, "Ideas");
		item(annToken, listId, "picnic", 65536);
		ViewListItemActivity a = openList(1);
		ListView l = a.findViewById(R.id.listView);
		a.findViewById(R.id.addNewListItemButton).performClick();
		AddListItemActivity add = open(AddListItemActivity.class, nextStarted(a, AddListItemActivity.class));
		type(add, R.id.listItemEditext, "cinema");
		menu(add, R.id.action_save);
		finished(add);
		Store.ListItem cinema = store().listItems.values().stream().filter(i -> i.text.equals("cinema")).findFirst().get();
		// With picnic at 65536 in the list, the new item is stored with score 131072 and listed at
		// position 1, above picnic.
		assertEquals(131072, cinema.score);
		assertEquals("cinema", rowText(l, 1, R.id.listItemTextView));

		// Tapping an item opens the same AddListItemActivity, this time editing the item.
		clickRow(l, 1);
		AddListItemActivity edit = open(AddListItemActivity.class, nextStarted(a, AddListItemActivity.class));
		type(edit, R.id.listItemEditext, "cinema at eight");
		menu(edit, R.id.action_save);
		finished(edit);
		assertEquals("cinema at eight", store().listItems.get(cinema.id).text);
		assertEquals("cinema at eight", rowText(l, 1, R.id.listItemTextView));

		clickRow(l, 1);
		AddListItemActivity page = open(AddListItemActivity.class, nextStarted(a, AddListItemActivity.class));
		// The item page can make the item into a date: the date form opens with the item's text as
		// its title.
		click(page, R.id.addListToDateButton);
		AddDateActivity date = open(AddDateActivity.class, nextStarted(page, AddDateActivity.class));
		assertEquals("cinema at eight", ((TextView) date.findViewById(R.id.date_title)).getText().toString());

		// The item page is still open; deleting from it asks for confirmation.
		click(page, R.id.deleteListItem);
		yes();
		finished(page);
		assertFalse(store().listItems.containsKey(cinema.id));
		assertEquals("picnic", rowText(l, 1, R.id.listItemTextView));
		// Two rows beyond the single item that is left.
		assertEquals(3, rows(l));
	}

	// ------------------------------------------------------------------ countdowns

	/** Ann and Ben are a couple; Ann signs in and enters the group (the countdown screens run above it). */
	private LBMainActivity couple() {
		// Ben invites Ann by email and Ann accepts with her own token, so both accounts are in one
		// group before Ann signs in on this device.
		String benToken = account("Ben", "ben@example.com", true);
		annToken = account("Ann", "ann@example.com", false);
		try {
			int inv = id(http("POST", "/v2/my/invitations?auth_token=" + benToken,
					new JSONObject().put("invitation[to_email]", "ann@example.com").toString()));
			http("PUT", "/v2/my/invitations/accept/" + inv + "?auth_token=" + annToken, null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		signIn("ann@example.com");
		// The dashboard goes on to open LBMainActivity, and that captured intent starts the main
		// screen.
		DashboardActivity d = start(DashboardActivity.class);
		return start(LBMainActivity.class, nextStarted(d, LBMainActivity.class));
	}

	/**
	 * countdown[recurring] 0 makes the countdown not yearly; day is a yyyy-MM-dd date.
	 */
	private static int countdown(String token, String title, String day) {
		return id(http("POST", "/v2/my/countdowns?auth_token=" + token, "{\"countdown[title]\":\"" + title
				+ "\",\"countdown[date]\":\"" + day + "\",\"countdown[recurring]\":\"0\"}"));
	}

	@Test
	public void countdownsWithoutAnniversaryShowNoBlankRow() {
		couple();
		countdown(annToken, "Trip", "2030-07-01");
		ViewCountDownActivity a = start(ViewCountDownActivity.class);
		ListView l = a.findViewById(R.id.listView);
		// Any row means the adapter is loaded; settle then waits out the remaining requests, so a
		// blank row added late would be counted.
		idleUntil("countdowns", () -> rows(l) > 0);
		settle();
		assertEquals(1, rows(l));
		assertEquals("Trip", rowText(l, 0, R.id.countDownsTitleTextView));
	}

	@Test
	public void countdownDaysCountFromToday() {
		couple();
		LocalDate today = LocalDate.now();
		// A yearly countdown dated a year ago today falls on today and shows 0 days like the one
		// dated today; the one dated tomorrow shows 1.
		http("POST", "/v2/my/countdowns?auth_token=" + annToken, "{\"countdown[title]\":\"Birthday\",\"countdown[date]\":\""
				+ today.minusYears(1) + "\",\"countdown[recurring]\":\"1\"}");
		countdown(annToken, "Exam", today.toString());
		countdown(annToken, "Trip", today.plusDays(1).toString());
		ViewCountDownActivity a = start(ViewCountDownActivity.class);
		ListView l = a.findViewById(R.id.listView);
		idleUntil("countdowns", () -> rows(l) == 3);
		// A day count is shown followed by a space and the countdown_days string.
		String days = " " + a.getString(R.string.countdown_days);
		assertEquals("Birthday", rowText(l, 0, R.id.countDownsTitleTextView));
		assertEquals("0" + days, rowText(l, 0, R.id.countDownsDaysTextView));
		assertEquals("Exam", rowText(l, 1, R.id.countDownsTitleTextView));
		assertEquals("0" + days, rowText(l, 1, R.id.countDownsDaysTextView));
		assertEquals("1" + days, rowText(l, 2, R.id.countDownsDaysTextView));
	}

	@Test
	public void manageCountdowns() {
		couple();
		// Setting the group's anniversary adds an anniversary row at the top, ahead of Trip.
		http("POST", "/v2/my/group/update_anniversary?auth_token=" + annToken, "{\"anniversary\":\"2014-02-14\"}");
		int trip = countdown(annToken, "Trip", "2030-07-01");
		ViewCountDownActivity a = start(ViewCountDownActivity.class);
		ListView l = a.findViewById(R.id.listView);
		idleUntil("countdowns", () -> rows(l) == 2);
		String anniversary = a.getString(R.string.countdown_yearly_anniversary);
		assertEquals(anniversary, rowText(l, 0, R.id.countDownsTitleTextView));
		assertEquals("Trip", rowText(l, 1, R.id.countDownsTitleTextView));

		clickRow(l, 0);
		// The anniversary row opens the countdown screen read-only: title and recurrence disabled,
		// bottom tools hidden.
		AddCountDownActivity locked = open(AddCountDownActivity.class, nextStarted(a, AddCountDownActivity.class));
		assertFalse(locked.findViewById(R.id.countdown_title).isEnabled());
		assertFalse(locked.findViewById(R.id.yearly_recurrence_relativeLayout).isEnabled());
		assertEquals(View.INVISIBLE, locked.findViewById(R.id.bottom_tool_layout).getVisibility());

		// A new countdown comes from the list's menu and is started for a result.
		menu(a, R.id.action_new);
		AddCountDownActivity add = open(AddCountDownActivity.class, nextStartedForResult(a, AddCountDownActivity.class));
		// The label beside the yearly box is the first child of the box's parent.
		assertEquals(add.getString(R.string.lay_repeat_yearly), ((TextView) ((android.view.ViewGroup) add.findViewById(R.id.yearly_recurrence_checkBox).getParent()).getChildAt(0)).getText().toString());
		type(add, R.id.countdown_title, "Wedding");
		type(add, R.id.countdown_date, "20/09/2031");
		// Both rows toggle boxes that start checked, so the saved countdown is not recurring and
		// has no week alert, while the month and day alerts stay on.
		click(add, R.id.yearly_recurrence_relativeLayout);
		click(add, R.id.week_before_relativeLayout);
		menu(add, R.id.action_save);
		finished(add);
		returnResult(add, a, 23);
		Store.Countdown w = store().countdowns.values().stream().filter(c -> "Wedding".equals(c.title)).findFirst().get();
		// 20/09/2031, typed as day/month/year, is stored as 2031-09-20.
		assertEquals(LocalDate.of(2031, 9, 20), w.date);
		assertTrue(!w.recurring && w.alertMonth && !w.alertWeek && w.alertDay);
		// The new countdown is inserted first, then the refresh puts the list in date order.
		idleUntil("countdown listed", () -> rows(l) == 3 && "Trip".equals(rowText(l, 1, R.id.countDownsTitleTextView)));

		// After the refresh Trip is at position 1; tapping it opens it for editing with a plain
		// start.
		clickRow(l, 1);
		AddCountDownActivity edit = open(AddCountDownActivity.class, nextStarted(a, AddCountDownActivity.class));
		assertEquals("Trip", ((TextView) edit.findViewById(R.id.countdown_title)).getText().toString());
		type(edit, R.id.countdown_title, "Trip to Rome");
		menu(edit, R.id.action_save);
		finished(edit);
		assertEquals("Trip to Rome", store().countdowns.get(trip).title);
		idleUntil("list refreshed", () -> "Trip to Rome".equals(rowText(l, 1, R.id.countDownsTitleTextView)));

		clickRow(l, 1);
		AddCountDownActivity del = open(AddCountDownActivity.class, nextStarted(a, AddCountDownActivity.class));
		click(del, R.id.delete_countdown_imageButton);
		// Delete asks for confirmation in a custom dialog, and its right button confirms.
		ShadowDialog.getLatestDialog().findViewById(R.id.button_dialog_right).performClick();
		finished(del);
		assertFalse(store().countdowns.containsKey(trip));
		// The anniversary row and Wedding remain.
		idleUntil("list refreshed", () -> rows(l) == 2);
	}

	// ------------------------------------------------------------------ rules and error answers

	@Test
	public void notesSortByTheChosenDate() {
		signedIn();
		int first = memo(annToken, "first", "2015-03-01T10:00:00.000Z");
		memo(annToken, "second", "2015-03-01T10:00:00.000Z");
		// Editing first after second was created makes first the most recently modified memo.
		http("PUT", "/v2/my/memos/" + first + "?auth_token=" + annToken, "{\"memo[content]\":\"first, edited\"}");
		ViewMemoActivity a = start(ViewMemoActivity.class);
		ListView l = a.findViewById(R.id.listView);
		idleUntil("memos", () -> rows(l) == 3);
		// The default order is by date modified, so the edited memo leads.
		assertEquals(a.getString(R.string.notes_order_date_modified), ((TextView) a.findViewById(R.id.order_textView)).getText().toString());
		assertEquals("first, edited", rowText(l, 0, R.id.memo));

		click(a, R.id.order_date_linearLayout);
		// The order row opens a popup window, and its created entry switches the order.
		shadowOf(app()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.created_textView).performClick();
		assertEquals(a.getString(R.string.notes_order_date_created), ((TextView) a.findViewById(R.id.order_textView)).getText().toString());
		// In order of creation, second, the memo created later, leads.
		idleUntil("created order", () -> "second".equals(rowText(l, 0, R.id.memo)));
	}

	@Test
	public void emptyFieldsAreNotSentAndABlankOneIsRefused() {
		signedIn();
		// Each form is saved with a required field left empty: the memo with nothing typed, the
		// date and the countdown with only a title, the list with no title.
		AddMemoActivity memo = start(AddMemoActivity.class);
		menu(memo, R.id.action_save);
		AddDateActivity date = start(AddDateActivity.class);
		type(date, R.id.date_title, "Dinner");
		menu(date, R.id.action_save);
		AddListActivity list = start(AddListActivity.class);
		menu(list, R.id.action_save);
		// Only the list form shows the form_empty toast; the others pass by staying open and
		// sending nothing.
		assertEquals(list.getString(R.string.form_empty), ShadowToast.getTextOfLatestToast());
		AddCountDownActivity countdown = start(AddCountDownActivity.class);
		type(countdown, R.id.countdown_title, "Trip");
		menu(countdown, R.id.action_save);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(memo.isFinishing() || date.isFinishing() || list.isFinishing() || countdown.isFinishing());
		assertTrue(store().memos.isEmpty() && store().events.isEmpty() && store().lists.isEmpty() && store().countdowns.isEmpty());

		// a blank title of spaces passes the screen's check; the server refuses it with 400 {"errors"}
		type(list, R.id.listEditext, "   ");
		// A title of spaces is sent, and the message from the server's 400 errors body is shown as
		// a toast.
		menu(list, R.id.action_save);
		answered();
		assertEquals("Title can't be blank", ShadowToast.getTextOfLatestToast());
		assertFalse(list.isFinishing());
		assertTrue(store().lists.isEmpty());
	}

	@Test
	public void tappingAReminderBoxOrItsRowTogglesItOnce() {
		signedIn();
		AddDateActivity date = start(AddDateActivity.class);
		CheckBox day = date.findViewById(R.id.day_before_checkbox);
		CheckBox week = date.findViewById(R.id.week_before_checkbox);
		CheckBox never = date.findViewById(R.id.never_checkbox);
		// The one-day-before reminder starts checked on a new date.
		assertTrue(day.isChecked());
		day.performClick();
		assertFalse(day.isChecked());
		click(date, R.id.week_before_relativeLayout);
		assertTrue(week.isChecked());
		// never excludes the other reminders: checking it clears week, and checking week clears
		// never.
		never.performClick();
		assertTrue(never.isChecked());
		assertFalse(week.isChecked());
		week.performClick();
		assertTrue(week.isChecked());
		assertFalse(never.isChecked());

		AddCountDownActivity countdown = start(AddCountDownActivity.class);
		CheckBox month = countdown.findViewById(R.id.month_before_checkbox);
		// The month reminder starts checked on a new countdown; the box and its row each toggle it
		// once.
		month.performClick();
		assertFalse(month.isChecked());
		click(countdown, R.id.month_before_relativeLayout);
		assertTrue(month.isChecked());
	}

	/** The backend's ADD_MOMENT answers 500 for an item already on the timeline and 404 for a gone one. */
	@Test
	public void pinningShowsTheServersRefusal() {
		signedIn();
		int memoId = memo(annToken, "note", "2015-03-01T10:00:00.000Z");
		int eventId = event(annToken, "Picnic", "2015-06-01T12:00:00.000Z");
		ViewMemoActivity memos = start(ViewMemoActivity.class);
		ListView ml = memos.findViewById(R.id.listView);
		idleUntil("memos", () -> rows(ml) == 2);
		clickRow(ml, 0);
		AddMemoActivity memo = open(AddMemoActivity.class, nextStarted(memos, AddMemoActivity.class));
		// Pins the memo from the other device first, so the page's box is unticked while the
		// backend already has the moment.
		post("/v2/my/moments", annToken, "{\"moment[item_type]\":\"Memo\",\"moment[item_id]\":\"" + memoId + "\"}");
		memo.findViewById(R.id.timeline_checkBox).performClick();
		answered();
		assertEquals(memo.getString(R.string.item_already_in_timeline), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		ViewDateActivity dates = start(ViewDateActivity.class);
		ListView dl = dates.findViewById(R.id.listView);
		idleUntil("dates", () -> rows(dl) == 2);
		clickRow(dl, 0);
		DatePageActivity page = open(DatePageActivity.class, nextStarted(dates, DatePageActivity.class));
		// The event is deleted from the other device while its page is open, so pinning it meets
		// the 404 answer.
		http("DELETE", "/v2/my/events/" + eventId + "?auth_token=" + annToken, null);
		page.findViewById(R.id.timeline_checkBox).performClick();
		answered();
		assertEquals(page.getString(R.string.item_not_found), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The refused pin leaves no Event moment in the store.
		assertTrue(store().moments.values().stream().noneMatch(m -> m.itemType.equals("Event")));
	}

	/** LBHelper opens a list or an item by id only (listId, listItemId); the screens fetch it first. */
	@Test
	public void listAndItemOpenedByIdAreFetched() {
		signedIn();
		int listId = list(annToken, "Groceries");
		int milk = item(annToken, listId, "milk", 65536);
		// Started straight from an intent that holds only listId, with no list object from the
		// lists screen.
		ViewListItemActivity a = start(ViewListItemActivity.class, new Intent().putExtra("listId", listId));
		ListView l = a.findViewById(R.id.listView);
		idleUntil("items", () -> rows(l) == 3);
		assertEquals("Groceries", a.getTitle().toString());
		assertEquals("milk", rowText(l, 1, R.id.listItemTextView));

		// Only listItemId is given, and answered waits for the item to be fetched before its text
		// is read.
		AddListItemActivity item = start(AddListItemActivity.class, new Intent().putExtra("listItemId", milk));
		answered();
		assertEquals("milk", ((TextView) item.findViewById(R.id.listItemEditext)).getText().toString());
		type(item, R.id.listItemEditext, "oat milk");
		menu(item, R.id.action_save);
		finished(item);
		assertEquals("oat milk", store().listItems.get(milk).text);
	}

	@Test
	public void deletingAPinnedNoteTakesItOffTheTimeline() {
		couple();
		// memo[is_moment] set to 1 creates the memo already on the timeline.
		post("/v2/my/memos", annToken, "{\"memo[content]\":\"pinned\",\"memo[date]\":\"2015-03-01T10:00:00.000Z\",\"memo[is_moment]\":\"1\"}");
		app().getPagerAdapter().getTimelineFragment().onRefresh();
		idleUntil("timeline", () -> app().getMomentsAdapter() != null && app().getMomentsAdapter().getCount() == 1);
		ViewMemoActivity memos = start(ViewMemoActivity.class);
		ListView ml = memos.findViewById(R.id.listView);
		idleUntil("memos", () -> rows(ml) == 2);
		clickRow(ml, 0);
		AddMemoActivity memo = open(AddMemoActivity.class, nextStarted(memos, AddMemoActivity.class));
		assertTrue(((CheckBox) memo.findViewById(R.id.timeline_checkBox)).isChecked());
		click(memo, R.id.deleteMemo);
		yes();
		answered();
		// Deleting the memo removes its moment from the store and from the timeline adapter too.
		assertTrue(store().memos.isEmpty() && store().moments.isEmpty());
		assertEquals(0, app().getMomentsAdapter().getCount());
	}

	private static boolean pinned(String type, int itemId) {
		// True when any stored moment has this item type and item id.
		return store().moments.values().stream().anyMatch(m -> m.itemType.equals(type) && m.itemId == itemId);
	}

	/** Waits until the activity starts the screen cls for a result, and returns the intent it used. */
	private static Intent nextStartedForResult(Activity a, Class<?> cls) {
		final Intent[] found = new Intent[1];
		idleUntil("start of " + cls.getSimpleName(), () -> {
			// Peeks rather than takes, so returnResult can later take the same record and check
			// its request code; the start at the head of the queue has to be for cls.
			ShadowActivity.IntentForResult i = shadowOf(a).peekNextStartedActivityForResult();
			if (i != null && i.intent.getComponent().getClassName().equals(cls.getName())) {
				found[0] = i.intent;
				return true;
			}
			return false;
		});
		// Null only if the wait timed out, since idleUntil then fails the test before returning.
		return found[0];
	}
}
