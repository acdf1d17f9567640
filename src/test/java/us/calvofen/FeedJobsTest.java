/*
 * Robolectric tests that drive Ann's side of the app through its screens while Ben's side talks
 * straight to the server with his token. Each test starts with couple(), which links the two
 * accounts and opens the group screen. The tests then check both what Ann sees and what the server
 * store holds. They cover comments on memos, dates and coupons, the activity feed with its read
 * marks and paging, and GCM pushes with the notifications and tab badges those pushes raise.
 */
package us.calvofen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import us.calvofen.fragment.NotificationFragment;
import us.calvofen.model.Comment;
import us.calvofen.model.Coupon;
import us.calvofen.model.LBDate;
import us.calvofen.model.LBMemo;

public class FeedJobsTest extends JobTestBase {

	/**
	 * Set by couple(). Every request made on Ben's behalf carries it, and ben() looks up his user
	 * id from it.
	 */
	private String benToken;
	/**
	 * Kept so pushAlerts can check the dashboard's new-status icon after a push.
	 */
	private DashboardActivity dashboard;

	/** Ann (this device) and Ben (the partner's device) are a couple; Ann signs in and enters the group. */
	private LBMainActivity couple() {
		benToken = account("Ben", "ben@example.com", true);
		String annToken = account("Ann", "ann@example.com", false);
		// optInt returns 0 when the response has no id, so a failed invitation would make the
		// accept request below go to /accept/0.
		int id = json(http("POST", "/v2/my/invitations?auth_token=" + benToken,
				"{\"invitation[to_email]\":\"ann@example.com\"}")).optInt("id");
		http("PUT", "/v2/my/invitations/accept/" + id + "?auth_token=" + annToken, null);
		signIn("ann@example.com");
		dashboard = start(DashboardActivity.class);
		// Starts the group screen from the intent the dashboard itself launched, so it gets the
		// same extras the app passes.
		LBMainActivity main = start(LBMainActivity.class, nextStarted(dashboard, LBMainActivity.class));
		// Later assertions rely on partner data, which loads asynchronously after the group screen
		// opens.
		idleUntil("partner data", () -> app().getPartnerId() != 0);
		return main;
	}

	/** Ben writes a memo from his device; returns its JSON. */
	private JSONObject benMemo(String text) {
		// The text is spliced into the JSON body unescaped, so callers pass only plain text
		// without quotes or backslashes.
		return json(http("POST", "/v2/my/memos?auth_token=" + benToken, "{\"memo[content]\":\"" + text + "\"}"));
	}

	/**
	 * type is the server's commentable type, such as "memo" or "coupon".
	 */
	private void benComment(String type, int id, String text) {
		http("POST", "/v2/my/comments?auth_token=" + benToken, "{\"comment[content]\":\"" + text
				+ "\",\"comment[commentable_type]\":\"" + type + "\",\"comment[commentable_id]\":" + id + "}");
	}

	/**
	 * Wraps the checked parse exception and puts the raw body in the message, so a failing test
	 * shows what the server answered.
	 */
	private static JSONObject json(String s) {
		try {
			return new JSONObject(s);
		} catch (Exception e) {
			throw new RuntimeException(s, e);
		}
	}

	/** The row the list shows at position. */
	private static View row(ListView list, int position) {
		// Builds a fresh row from the adapter instead of reading an on-screen child, so it works
		// before layout; position must be below the adapter's count.
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void commentOnAnItem() {
		couple();
		JSONObject memo = benMemo("Picnic on Sunday");
		benComment("memo", memo.optInt("id"), "Bring cake");

		// Ann opens Ben's memo as the memo list does, then its comments.
		Intent open = new Intent(app(), AddMemoActivity.class);
		// The memo and its owner's id are put in the intent the same way the memo list does.
		LBMemo m = LBMemo.JSONInstantiate(memo);
		open.putExtra("memo", m);
		open.putExtra("user_id", m.getUserId());
		AddMemoActivity page = start(AddMemoActivity.class, open);
		click(page, R.id.comment_text);
		CommentActivity c = start(CommentActivity.class, nextStarted(page, CommentActivity.class));
		ListView list = c.getCommentListView();
		// The adapter stays null until the first load returns.
		idleUntil("Ben's comment", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		assertEquals("Ben", text(row(list, 0), R.id.comment_owner_name));
		assertEquals("Bring cake", text(row(list, 0), R.id.comment_content));

		type(c, R.id.comment_edit_text, "Sounds good");
		click(c, R.id.comment_button);
		idleUntil("Ann's comment", () -> list.getAdapter().getCount() == 2);
		assertEquals("Ann", text(row(list, 1), R.id.comment_owner_name));
		// After a successful send the input box is cleared.
		assertEquals("", text(c.getWindow().getDecorView(), R.id.comment_edit_text));
		assertEquals(2, store().comments.size());

		// Long-press: Ben's comment can only be copied; Ann's own can be deleted.
		AlertDialog menu = contextMenu(list, 0);
		assertEquals(1, menu.getListView().getCount());
		shadowOf(menu).clickOnItem(0);
		ClipboardManager clip = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Bring cake", clip.getPrimaryClip().getItemAt(0).getText().toString());
		menu = contextMenu(list, 1);
		assertEquals(2, menu.getListView().getCount());
		shadowOf(menu).clickOnItem(1);
		idleUntil("deletion", () -> list.getAdapter().getCount() == 1);
		assertEquals(1, store().comments.size());
		assertEquals("Bring cake", store().comments.values().iterator().next().content);

		// Back on the memo: its comment count; Ben's feed got Ann's comment.
		c.onBackPressed();
		// Hands the comment screen's result back to the memo page as its activity result, matched
		// to the intent it used to start CommentActivity.
		shadowOf(page).receiveResult(new Intent(page, CommentActivity.class), shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
		assertEquals("1", text(page.getWindow().getDecorView(), R.id.comment_text));
		// The server records a Memo_Comment activity addressed to Ben for Ann's comment.
		assertTrue(store().activities.values().stream().anyMatch(a -> a.itemType.equals("Memo_Comment") && a.recipientId == ben()));
	}

	private int ben() {
		// Ben's user id in the server store, found through his token.
		return store().tokens.get(benToken).id;
	}

	@Test
	public void activityFeed() {
		LBMainActivity main = couple();
		JSONObject memo = benMemo("Picnic on Sunday");
		benComment("memo", memo.optInt("id"), "Bring cake");

		NotificationFragment feed = app().getPagerAdapter().getNotificationFragment();
		ListView list = (ListView) feed.getView().findViewById(R.id.listView);
		TextView markAll = (TextView) feed.getView().findViewById(R.id.mark_all_as_read_textView);
		feed.onRefresh();
		// Two rows, newest first: Ben's comment, then the memo he added.
		idleUntil("feed", () -> feed.mAdapter != null && feed.mAdapter.getCount() == 2);
		assertEquals("Your partner commented on a note.", text(row(list, 0), R.id.notification_message));
		assertEquals("Your partner added a note.", text(row(list, 1), R.id.notification_message));
		assertTrue(markAll.isEnabled());

		// Tapping the note's row opens the note and marks that row read.
		list.performItemClick(row(list, 1), 1, 1);
		Intent opened = nextStarted(main, AddMemoActivity.class);
		assertEquals(memo.optInt("id"), ((LBMemo) opened.getParcelableExtra("memo")).getId());
		// Marking the row read goes through the server, so the test waits for it.
		idleUntil("row read", () -> feed.mAdapter.getItem(1).isPushed());
		assertEquals(1, store().activities.values().stream().filter(a -> a.pushed).count());

		markAll.performClick();
		idleUntil("all read", () -> !markAll.isEnabled());
		assertTrue(feed.mAdapter.getItem(0).isPushed());
		// Only Ann's activities are checked, meaning those whose recipient is not Ben.
		assertTrue(store().activities.values().stream().filter(a -> a.recipientId != ben()).allMatch(a -> a.pushed));

		// Position 2 lies past the two feed rows; the adapter serves it as the loading footer.
		list.performItemClick(row(list, 2), 2, 2); // the loading footer opens nothing
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	/** Long-presses the row at position and returns the context menu it opens. */
	private static AlertDialog contextMenu(ListView list, int position) {
		// Children exist only after layout. getChildAt indexes the visible children, so it matches
		// position only while the list is scrolled to the top.
		idleUntil("rows", () -> list.getChildCount() > position);
		list.showContextMenuForChild(list.getChildAt(position));
		// The context menu is shown as an AlertDialog, so the latest one is the menu just opened.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The GCM host hands a c2dm message to the app's receiver, which starts GCMIntentService; the service runs it. */
	private void push(String itemType, String message) {
		// The action and the package category mirror a GCM delivery, so the app's receiver picks
		// it up.
		Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE");
		gcm.addCategory(app().getPackageName());
		gcm.putExtra("item_type", itemType);
		gcm.putExtra("message", message);
		app().sendBroadcast(gcm);
		// One-slot array, so the lambda below can hand the matched intent out.
		Intent[] started = new Intent[1];
		idleUntil("GCM service start", () -> {
			Intent i;
			// Drains the queue of started services and skips unrelated ones; each one skipped is
			// consumed and lost.
			while ((i = shadowOf(app()).getNextStartedService()) != null) {
				if (gcm.getAction().equals(i.getAction())) {
					started[0] = i;
					return true;
				}
			}
			return false;
		});
		assertEquals(GCMIntentService.class.getName(), started[0].getComponent().getClassName());
		// Robolectric does not run started services by itself, so the service is built from the
		// captured intent and given one start command (flags 0, startId 1).
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class, started[0]).create().startCommand(0, 1).get();
		// The service stops itself once it has handled the message.
		idleUntil("GCM message handled", () -> shadowOf(service).isStoppedBySelf());
		// Runs main-thread work the service posted, such as badge updates, before the test checks
		// the screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private NotificationManager notifications() {
		return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Waits for the notification that shows message; returns the screen it opens. */
	private Intent tapNotification(String message) {
		// Waits until exactly one notification exists and its text matches.
		idleUntil("notification", () -> shadowOf(notifications()).size() == 1
				&& message.equals(shadowOf(shadowOf(notifications()).getAllNotifications().get(0)).getContentText()));
		Notification n = shadowOf(notifications()).getAllNotifications().get(0);
		// The notification's PendingIntent carries a back stack of intents; the last one is the
		// screen shown on top.
		Intent[] stack = shadowOf(n.contentIntent).getSavedIntents();
		return stack[stack.length - 1];
	}

	private static int shownIcon(LBMainActivity main, int tab) {
		ImageView icon = (ImageView) main.getActionBar().getTabAt(tab).getCustomView().findViewById(R.id.tab_icon);
		// The resource id the tab icon's drawable was created from, so tab_activity can be told
		// apart from tab_activity_n.
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void pushAlerts() {
		LBMainActivity main = couple();
		push("Memo", "Ben added a note");
		Intent open = tapNotification("Ben added a note");
		// Badges: the dashboard's and the open group's activity tab, cleared by opening that tab.
		idleUntil("activity badge", () -> shownIcon(main, 3) == R.drawable.tab_activity_n);
		assertEquals(View.VISIBLE, dashboard.findViewById(R.id.status_new_icon_imageView).getVisibility());
		main.getActionBar().getTabAt(3).select();
		assertEquals(R.drawable.tab_activity, shownIcon(main, 3));
		// The intent from a memo notification opens the group screen on page 3.
		assertEquals(3, ((ViewPager) start(LBMainActivity.class, open).findViewById(R.id.pager)).getCurrentItem());

		push("Message", "Ben: hi");
		open = tapNotification("Ben: hi");
		// A chat message notification opens page 1 instead.
		assertEquals(1, ((ViewPager) start(LBMainActivity.class, open).findViewById(R.id.pager)).getCurrentItem());
	}

	/** Opens the comments of a memo the way AddMemoActivity does. */
	private CommentActivity comments(JSONObject memo) {
		Intent i = new Intent(app(), CommentActivity.class);
		i.putExtra("memo", LBMemo.JSONInstantiate(memo));
		// Passed explicitly here, while the memo page's own launch is exercised in
		// commentOnAnItem.
		i.putExtra("commentable_type", "memo");
		return start(CommentActivity.class, i);
	}

	@Test
	public void commentNotSentEmptyOrOnAGoneItem() {
		couple();
		JSONObject memo = benMemo("Picnic on Sunday");
		CommentActivity c = comments(memo);
		View send = c.findViewById(R.id.comment_button);
		type(c, R.id.comment_edit_text, "x");
		// The send button becomes clickable only while the box has text.
		assertTrue(send.isClickable());
		type(c, R.id.comment_edit_text, "");
		assertFalse(send.isClickable());

		// Ben deleted the note meanwhile: the server answers 404.
		http("DELETE", "/v2/my/memos/" + memo.optInt("id") + "?auth_token=" + benToken, null);
		type(c, R.id.comment_edit_text, "Sounds good");
		click(c, R.id.comment_button);
		idleUntil("not-found toast", () -> "This item could not be found.".equals(ShadowToast.getTextOfLatestToast()));
		// On failure the typed text stays in the box and no comment is stored.
		assertEquals("Sounds good", text(c.getWindow().getDecorView(), R.id.comment_edit_text));
		assertTrue(store().comments.isEmpty());
	}

	@Test
	public void olderCommentsLoadAtTheTop() {
		couple();
		JSONObject memo = benMemo("Picnic on Sunday");
		// 25 comments against a first page of 20, so the first load holds c6 to c25, oldest at the
		// top (25 - 20 + 1 = 6).
		for (int i = 1; i <= 25; i++) {
			benComment("memo", memo.optInt("id"), "c" + i);
		}
		CommentActivity c = comments(memo);
		ListView list = c.getCommentListView();
		idleUntil("first page", () -> list.getAdapter() != null && list.getAdapter().getCount() == 20);
		assertEquals("c6", ((Comment) list.getAdapter().getItem(0)).getContent());
		// Scrolling to the top triggers the load of the older page, and its 5 comments are put
		// above the first page.
		list.setSelection(0);
		idleUntil("older page", () -> list.getAdapter().getCount() == 25);
		assertEquals("c1", ((Comment) list.getAdapter().getItem(0)).getContent());
		assertEquals("c25", ((Comment) list.getAdapter().getItem(24)).getContent());
	}

	/** Ann's feed tab after a pull. */
	private NotificationFragment pullFeed(int rows) {
		NotificationFragment feed = app().getPagerAdapter().getNotificationFragment();
		feed.onRefresh();
		// Waits for the expected row count, so callers must know how many activities the server
		// holds for Ann.
		idleUntil("feed", () -> feed.mAdapter != null && feed.mAdapter.getCount() == rows);
		return feed;
	}

	@Test
	public void feedMomentRowOpensTheItemInside() {
		LBMainActivity main = couple();
		JSONObject memo = benMemo("Picnic on Sunday");
		// A moment that points at the memo; its feed row should open the memo itself.
		http("POST", "/v2/my/moments?auth_token=" + benToken,
				"{\"moment[item_type]\":\"Memo\",\"moment[item_id]\":" + memo.optInt("id") + "}");
		// Two rows: the memo added and, newest first, the moment.
		NotificationFragment feed = pullFeed(2);
		ListView list = (ListView) feed.getView().findViewById(R.id.listView);
		assertEquals("Your partner added a moment to the timeline.", text(row(list, 0), R.id.notification_message));
		list.performItemClick(row(list, 0), 0, 0);
		Intent opened = nextStarted(main, AddMemoActivity.class);
		AddMemoActivity page = start(AddMemoActivity.class, opened);
		assertEquals("Picnic on Sunday", text(page.getWindow().getDecorView(), R.id.memo_content));
	}

	@Test
	public void feedMarkAllReadFailsWhenNothingWasMarked() {
		couple();
		benMemo("Picnic on Sunday");
		NotificationFragment feed = pullFeed(1);
		// Ann's other device has read it since: the server marks 0 rows.
		http("PUT", "/v2/my/activities?auth_token=" + app().getAuthToken(), null);
		TextView markAll = (TextView) feed.getView().findViewById(R.id.mark_all_as_read_textView);
		markAll.performClick();
		// Clicking mark-all shows a progress dialog, which closes once the server answers.
		android.app.Dialog progress = ShadowDialog.getLatestDialog();
		idleUntil("answer", () -> !progress.isShowing());
		// Because the server marked 0 rows, the button stays enabled and the row stays unread.
		assertTrue(markAll.isEnabled());
		assertFalse(feed.mAdapter.getItem(0).isPushed());
	}

	@Test
	public void olderActivitiesLoadAtTheEnd() {
		couple();
		// Each memo creates one activity for Ann, 25 in all, against a first page of 20.
		for (int i = 1; i <= 25; i++) {
			benMemo("m" + i);
		}
		NotificationFragment feed = pullFeed(20);
		ListView list = (ListView) feed.getView().findViewById(R.id.listView);
		// Selecting the last row of the first page triggers the load of the next page, which is
		// appended at the end.
		list.setSelection(19);
		idleUntil("older page", () -> feed.mAdapter.getCount() == 25);
		// Taken as the first of Ann's activities in the store's iteration order, and asserted to
		// be the last row of the feed.
		int oldest = store().activities.values().stream().filter(a -> a.recipientId != ben()).findFirst().get().id;
		assertEquals(oldest, feed.mAdapter.getItem(24).getId());
	}

	@Test
	public void pushRules() {
		LBMainActivity main = couple();
		// A chat push raises no activity badge.
		push("Message", "Ben: hi");
		// A chat push still posts a notification, even though no badge is raised.
		assertEquals(1, shadowOf(notifications()).size());
		assertEquals(R.drawable.tab_activity, shownIcon(main, 3));

		// Signed out, a push shows nothing.
		GCMIntentService.clearNotification(app());
		app().clearAllCache();
		push("Memo", "Ben added a note");
		assertEquals(0, shadowOf(notifications()).size());
	}

	@Test
	public void commentOnADateAndACoupon() {
		couple();
		// Dates are created as events; the coupon request below uses a path without /v2.
		JSONObject date = json(http("POST", "/v2/my/events?auth_token=" + benToken, "{\"event[name]\":\"Dinner\"}"));
		JSONObject coupon = json(http("POST", "/my/coupons/?auth_token=" + benToken, "{\"content\":\"A kiss\"}"));
		benComment("coupon", coupon.optInt("id"), "For you");

		// A date's comments go to the server as type "event".
		Intent i = new Intent(app(), DatePageActivity.class);
		i.putExtra("date", LBDate.JSONInstantiate(date));
		DatePageActivity datePage = start(DatePageActivity.class, i);
		click(datePage, R.id.comment_layout);
		CommentActivity c = start(CommentActivity.class, nextStarted(datePage, CommentActivity.class));
		// The date has no comments yet, so the empty view is shown.
		idleUntil("empty list", () -> c.getEmptyCommentView().getVisibility() == View.VISIBLE);
		type(c, R.id.comment_edit_text, "See you there");
		click(c, R.id.comment_button);
		// The stored comment's type is "event", not "date".
		idleUntil("comment", () -> !store().comments.values().stream().filter(x -> x.type.equals("event")).toList().isEmpty());

		// A coupon's comments are read-only: no comment box.
		i = new Intent(app(), CouponPageActivity.class);
		i.putExtra("coupon", Coupon.JSONInstantiate(coupon));
		CouponPageActivity couponPage = start(CouponPageActivity.class, i);
		click(couponPage, R.id.comment_layout);
		CommentActivity cc = start(CommentActivity.class, nextStarted(couponPage, CommentActivity.class));
		ListView list = cc.getCommentListView();
		idleUntil("Ben's comment", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		// On a coupon's comment screen the comment box is hidden, although Ben's comment is still
		// listed.
		assertEquals(View.GONE, cc.findViewById(R.id.comment_box_layout).getVisibility());
	}
}
