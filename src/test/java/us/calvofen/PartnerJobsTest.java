/*
 * Robolectric tests of the partner flows: finding and requesting a partner, answering requests,
 * disconnecting, archiving, reconnecting or recovering old groups, and the couple's group screen.
 * Server state is built by calling the same endpoints through http() that the other account's
 * device would use, and results are checked in the store() data as well as on screen. Each test
 * follows the same order: create accounts and server state, sign in, open a screen, then wait with
 * idleUntil for the asynchronous load before it clicks or asserts. The private helpers at the top
 * cover dialogs, context menus, push registration and couple setup.
 */
package us.calvofen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.Store;
import us.calvofen.custom.LBCustomAcceptRequestDialog;
import us.calvofen.custom.LBCustomDialog;
import us.calvofen.custom.LBCustomDoubleButtonDialog;
import us.calvofen.custom.LBCustomRequestListDialog;
import us.calvofen.custom.LBCustomSingleButtonDialog;
import us.calvofen.fragment.DashboardFragment;

/**
 * Account creation, sign-in, activity start, HTTP and waiting come from JobTestBase. This class
 * keeps no fields, so every test builds its own accounts and server state from nothing.
 */
public class PartnerJobsTest extends JobTestBase {

	// ------------------------------------------------------------------ helpers

	private static String text(Activity a, int id) {
		// The cast fails with ClassCastException if the id names a view that is not a TextView,
		// and a missing view gives a NullPointerException.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static Store.User user(String email) {
		// Linear scan with an exact, case-sensitive match on email; if two users share an address,
		// the first one the map yields wins.
		for (Store.User u : store().users.values()) {
			if (u.email.equals(email)) {
				return u;
			}
		}
		// No match returns null, so callers that read .id, .groupId or .archived fail with a
		// NullPointerException when the account was never created.
		return null;
	}

	private static JSONObject json(String body) {
		try {
			// Used on every server response that the test reads, so a body that is not a JSON
			// object fails here.
			return new JSONObject(body);
		} catch (Exception e) {
			// The checked JSON exception is rethrown unchecked with the raw body as its message,
			// which puts the unexpected server reply into the test failure.
			throw new RuntimeException(body, e);
		}
	}

	/** Waits for a dialog of the given class to be shown and returns it. */
	@SuppressWarnings("unchecked")
	private static <T extends Dialog> T dialog(Class<T> cls) {
		// Both parts must hold for the same latest dialog. A dismissed dialog of the right class,
		// or a newer dialog of another class, keeps the wait going.
		idleUntil(cls.getSimpleName(), () -> cls.isInstance(ShadowDialog.getLatestDialog())
				&& ShadowDialog.getLatestDialog().isShowing());
		// The unchecked cast matches the isInstance test in the wait condition above.
		return (T) ShadowDialog.getLatestDialog();
	}

	/** The send-request dialog shows the partner card; OK sends the request. */
	private static void confirmRequest(String name) {
		Dialog c = dialog(LBCustomDialog.class);
		// The name is checked before the click, so a card built for the wrong user fails the test
		// instead of sending a request to them.
		assertEquals(name, ((TextView) c.findViewById(R.id.textView_send_request_partner_name)).getText().toString());
		c.findViewById(R.id.button_dialog_right).performClick();
	}

	/** Taps a view that opens a context menu, and picks the item with the given id from the menu shown. */
	private static void chooseFromMenu(View v, int itemId) {
		// The click shows the context menu as an AlertDialog, which dialog() waits for.
		v.performClick();
		AlertDialog menu = (AlertDialog) dialog(AlertDialog.class);
		ListAdapter items = menu.getListView().getAdapter();
		// Items are matched by menu item id, not by position, so the order of the menu entries
		// does not matter. For example, a row menu offering view and remove finds remove wherever
		// it sits.
		for (int i = 0; i < items.getCount(); i++) {
			if (((MenuItem) items.getItem(i)).getItemId() == itemId) {
				// clickOnItem takes the adapter index found by the loop, not the item id.
				shadowOf(menu).clickOnItem(i);
				return;
			}
		}
		// Reached when the menu lacks the id, for instance when the screen leaves out an action
		// for the current state.
		fail("menu item not offered");
	}

	/** The device side of GCM: the registration the dashboard asked for reaches GCMIntentService. */
	private static void deliverPushRegistration() {
		Intent i;
		// Drains the queue of started services. Intents for other services are consumed and
		// discarded on the way.
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(GCMIntentService.class.getName())) {
				// onHandleIntent is called directly on a created service, so the registration is
				// handled on the test thread before this returns. The IntentService worker thread
				// is never used.
				Robolectric.buildService(GCMIntentService.class, i).create().get().onHandleIntent(i);
				return;
			}
		}
		// No GCMIntentService start was queued, so the dashboard never asked for push
		// registration.
		fail("no GCM registration started");
	}

	/** PartnerSettingActivity as the timeline's invitations button opens it, then the given tab. */
	private PartnerSettingActivity partnerSettings(int tab) {
		// The page extra is always the invitation view, whatever tab the caller wants. The
		// requested tab is then selected on the action bar.
		Intent i = new Intent(app(), PartnerSettingActivity.class)
				.putExtra(PartnerSettingActivity.FLIP_TO_PAGE_NUMBER_KEY, PartnerSettingActivity.VIEW_INVITATION);
		PartnerSettingActivity ps = start(PartnerSettingActivity.class, i);
		ps.getActionBar().getTabAt(tab).select();
		// Flushes the main looper so the selected tab's content is attached before the caller
		// looks up its views.
		shadowOf(Looper.getMainLooper()).idle();
		return ps;
	}

	/** The screens started so far include none of the given class. */
	private static void assertNotStarted(Activity a, Class<?> cls) {
		Intent i;
		// Consumes every queued started activity. A later nextStarted on the same activity
		// therefore only sees activities started after this call.
		while ((i = shadowOf(a).getNextStartedActivity()) != null) {
			assertNotEquals(cls.getName(), i.getComponent().getClassName());
		}
	}

	/** Signs in through the app and opens the dashboard the way sign-in does; waits for its first load. */
	private DashboardActivity dashboard(String email, String name) {
		// Sign-in must come first so the dashboard starts as a signed-in user. The wait for the
		// user name marks that its first server load has finished.
		signIn(email);
		DashboardActivity d = start(DashboardActivity.class);
		idleUntil("dashboard of " + name, () -> name.equals(text(d, R.id.user_name)));
		return d;
	}

	/** The partner's device sends an invitation to the given email. */
	private static JSONObject invite(String fromToken, String toEmail) {
		// The invitation is addressed by email only. Callers read "id" from the parsed reply to
		// accept it later.
		return json(http("POST", "/v2/my/invitations?auth_token=" + fromToken,
				"{\"invitation[to_email]\":\"" + toEmail + "\"}"));
	}

	/** Ann's account with a pending request to Bob, sent from her token (as her dashboard would). */
	private static void annWaitingForBob() {
		// The partner account exists before the request so that its numeric id can be looked up.
		// The id goes into the body unquoted, as a number.
		account("Bob", "bob@example.com", true);
		// The request is sent with the requester's token straight to the server, so no screen is
		// involved in setting it up.
		String ann = account("Ann", "ann@example.com", false);
		json(http("POST", "/v2/my/invitations?auth_token=" + ann,
				"{\"invitation[to_user_id]\":" + user("bob@example.com").id + "}"));
	}

	/** Signs in on the stand-in as that account's device would; returns the token. */
	private static String login(String email) {
		try {
			// Fails with a JSON exception, wrapped here, if the reply has no authentication_token.
			// Tests use it to get a fresh token for an account whose token couple() did not keep.
			return json(http("POST", "/v2/auth/login", "{\"email\":\"" + email + "\",\"password\":\"secret1\"}"))
					.getString("authentication_token");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Ann and Bob made into a couple on the stand-in (Bob invited, Ann accepted); returns Bob's token. */
	private static String couple() {
		// The order matters: both accounts exist, the partner invites by email, then the first
		// account accepts with its own token. After that both users share one groupId.
		String ann = account("Ann", "ann@example.com", false);
		String bob = account("Bob", "bob@example.com", true);
		// optInt yields 0 when the reply has no "id", so a failed invite shows up later as an
		// accept against id 0.
		int id = invite(bob, "ann@example.com").optInt("id");
		http("PUT", "/v2/my/invitations/accept/" + id + "?auth_token=" + ann, null);
		// Only the partner's token is returned. Tests that need the first account's token call
		// login again.
		return bob;
	}

	// ------------------------------------------------------------------ main flows

	@Test
	public void requestPartner() throws Exception {
		// The partner is created first so the email search has a match, and the signed-in user
		// starts with no partner, which shows the add-partner block checked below.
		String bob = account("Bob", "bob@example.com", true);
		account("Ann", "ann@example.com", false);
		DashboardActivity d = dashboard("ann@example.com", "Ann");
		assertEquals(View.VISIBLE, d.findViewById(R.id.add_partner_linearLayout).getVisibility());

		click(d, R.id.add_partner_textView);
		Intent searchIntent = nextStarted(d, SearchPartnerActivity.class);
		SearchPartnerActivity s = start(SearchPartnerActivity.class, searchIntent);
		type(s, R.id.search_partner_email_editText, "bob@example.com");
		click(s, R.id.search_partner_search_button);
		ListView list = (ListView) s.findViewById(R.id.search_partner_listView);
		idleUntil("search result", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		// The row is built straight from the adapter instead of being read as a laid-out child of
		// the list.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Bob", ((TextView) row.findViewById(R.id.partner_name_textView)).getText().toString());
		row.findViewById(R.id.list_search_partner_linearLayout).performClick();
		confirmRequest("Bob");
		// The search screen finishes after the confirmed request, and its result code is checked
		// next.
		idleUntil("search screen closes", s::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		// The two screens were started separately, so the search result is handed back to the
		// dashboard by hand. This is what moves the dashboard into waiting mode.
		shadowOf(d).receiveResult(searchIntent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		idleUntil("waiting mode", () -> "Bob".equals(text(d, R.id.partner_name)));
		assertEquals(DashboardFragment.USER_STATUS_WAITING, app().getUserMode());
		assertEquals(d.getString(R.string.dashboard_status_waiting_for_partner), text(d, R.id.status_textView));

		// Bob's device sees Ann's request.
		JSONArray received = new JSONArray(http("GET", "/v2/my/invitations/received?auth_token=" + bob, null));
		// Exactly one received request, so confirming did not send it twice.
		assertEquals(1, received.length());
		assertEquals("Ann", received.optJSONObject(0).optString("from_user_name"));
	}

	/**
	 * Covers an invite link opened while signed in. The link carries the partner's public key, and
	 * the dashboard turns it into a send-request card.
	 */
	@Test
	public void inviteFromSharedLink() throws Exception {
		String bob = account("Bob", "bob@example.com", true);
		account("Ann", "ann@example.com", false);
		signIn("ann@example.com");
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("calvofen://invite/" + user("bob@example.com").publicKey));
		start(DashboardActivity.class, link);
		confirmRequest("Bob");

		// The invitation is sent asynchronously after confirming, so the store is polled instead
		// of checked at once.
		idleUntil("invitation stored", () -> store().invitations.size() == 1);
		Store.Invitation inv = store().invitations.values().iterator().next();
		assertEquals(user("ann@example.com").id, inv.fromUserId);
		// toUserId is boxed, so the expected id is boxed too and compared as an object.
		assertEquals(Integer.valueOf(user("bob@example.com").id), inv.toUserId);
		JSONArray received = new JSONArray(http("GET", "/v2/my/invitations/received?auth_token=" + bob, null));
		assertEquals("Ann", received.optJSONObject(0).optString("from_user_name"));
		// The stored partner key is cleared once the request is sent, so reopening the dashboard
		// does not offer the card again.
		assertNull(app().getPartnerPublicKey());
	}

	/**
	 * Starts from a pending request made on the server. Resending must expire the first invitation
	 * and create a fresh one.
	 */
	@Test
	public void resendRequest() throws Exception {
		annWaitingForBob();
		DashboardActivity d = dashboard("ann@example.com", "Ann");
		idleUntil("waiting mode", () -> "Bob".equals(text(d, R.id.partner_name)));
		// The first invitation's key is saved before resending so its expiry can be checked
		// afterwards.
		int first = store().invitations.keySet().iterator().next();

		// A positive width shows the invite link is laid out and visible in waiting mode, not just
		// present.
		assertTrue(d.findViewById(R.id.dashboard_invite_textView).getWidth() > 0);
		click(d, R.id.dashboard_invite_textView);
		assertEquals(d.getString(R.string.dashboard_request_sent_dialog_title),
				((TextView) dialog(LBCustomSingleButtonDialog.class).findViewById(R.id.textView_dialog_title)).getText().toString());
		idleUntil("second invitation", () -> store().invitations.size() == 2);
		assertNotNull(store().invitations.get(first).expiredAt);
		// The live invitation is the only one without expiredAt. get() fails if every invitation
		// was expired.
		Store.Invitation again = store().invitations.values().stream().filter(i -> i.expiredAt == null).findFirst().get();
		// The new invitation copies the partner's email, nickname and gender from the pending one.
		assertEquals("bob@example.com", again.toEmail);
		assertEquals("Bob", again.toNickname);
		assertTrue(again.toIsMale);
	}

	/**
	 * A pending invitation makes the dashboard open the request list on its own after the first
	 * load.
	 */
	@Test
	public void answerRequestMerge() throws Exception {
		account("Ann", "ann@example.com", false);
		String bob = account("Bob", "bob@example.com", true);
		invite(bob, "ann@example.com");
		DashboardActivity d = dashboard("ann@example.com", "Ann");

		Dialog requests = dialog(LBCustomRequestListDialog.class);
		// The request page is filled in after the dialog appears, so the test waits for the accept
		// button before reading the name.
		idleUntil("request page", () -> requests.findViewById(R.id.button_dialog_accept) != null);
		assertEquals("Bob", ((TextView) requests.findViewById(R.id.textView_new_request_partner_name)).getText().toString());
		requests.findViewById(R.id.button_dialog_accept).performClick();
		dialog(LBCustomAcceptRequestDialog.class).findViewById(R.id.merge_data_button).performClick();

		// Accepting with the merge option puts both users in one group on the server.
		idleUntil("couple on the server", () -> user("ann@example.com").groupId == user("bob@example.com").groupId);
		idleUntil("request list closes", () -> !requests.isShowing());
		// Bob's device now sees Ann as his partner.
		JSONObject bobDashboard = json(http("GET", "/v2/my/user/dashboard?auth_token=" + bob, null));
		assertEquals("Ann", bobDashboard.getJSONObject("partner").getString("name"));
		// Ann's dashboard, refreshed, shows the couple.
		d.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
		idleUntil("connected", () -> "Bob".equals(text(d, R.id.partner_name))
				&& app().getUserMode() == DashboardFragment.USER_STATUS_CONNECTED);
	}

	/**
	 * The partner's profile fields are set on the server before the dashboard loads, so the
	 * profile screen reads them through its own request.
	 */
	@Test
	public void viewPartnerProfile() {
		String bob = couple();
		http("PUT", "/v2/my/user?auth_token=" + bob, "{\"user[status]\":\"Out hiking\",\"user[birthdate]\":\"1990-03-07\",\"user[country]\":\"JP\"}");
		DashboardActivity d = dashboard("ann@example.com", "Ann");
		idleUntil("connected", () -> app().getUserMode() == DashboardFragment.USER_STATUS_CONNECTED);
		click(d, R.id.partner_profile);
		PartnerProfileActivity p = start(PartnerProfileActivity.class, nextStarted(d, PartnerProfileActivity.class));
		assertEquals("Bob", text(p, R.id.partner_profile_name_textView));
		// The birthdate is shown as two-digit day, short month name and four-digit year. The
		// country is shown as its code followed by its name.
		idleUntil("profile loaded", () -> "07 Mar 1990".equals(text(p, R.id.partner_profile_birthday_textView)));
		assertEquals("Out hiking", text(p, R.id.partner_profile_status_message_textView));
		assertEquals("JP Japan", text(p, R.id.partner_profile_country_textView));
	}

	/**
	 * The groupId is captured before disconnecting, because the user's group changes afterwards.
	 */
	@Test
	public void disconnectArchivesCouple() throws Exception {
		String bob = couple();
		int groupId = user("ann@example.com").groupId;
		DashboardActivity d = dashboard("ann@example.com", "Ann");
		idleUntil("connected", () -> app().getUserMode() == DashboardFragment.USER_STATUS_CONNECTED);
		click(d, R.id.partner_profile);
		PartnerProfileActivity p = start(PartnerProfileActivity.class, nextStarted(d, PartnerProfileActivity.class));
		chooseFromMenu(p.findViewById(R.id.partner_profile_disconnect_button), R.id.action_disconnect);
		// In these two-button dialogs the left button is the one that confirms the action.
		dialog(LBCustomDoubleButtonDialog.class).findViewById(R.id.button_dialog_left).performClick();
		idleUntil("profile closes", p::isFinishing);

		// Disconnecting both archives the group for the user and marks it deactivated.
		assertTrue(user("ann@example.com").archived.contains(groupId));
		assertNotNull(store().groups.get(groupId).deactivatedAt);
		// The dashboard, told to refresh, is back to the start with the old couple in its archive.
		idleUntil("default mode", () -> app().getUserMode() == DashboardFragment.USER_STATUS_DEFAULT);
		idleUntil("archive row", () -> d.findViewById(R.id.list_archive_groups_linearLayout).getVisibility() == View.VISIBLE);
		// Bob's device sees the couple disconnected.
		JSONObject bobDashboard = json(http("GET", "/v2/my/user/dashboard?auth_token=" + bob, null));
		// The partner still sees the same partner, with deactivated_at now set on the group.
		assertEquals("Ann", bobDashboard.getJSONObject("partner").getString("name"));
		assertFalse(bobDashboard.getJSONObject("group").isNull("deactivated_at"));
	}

	@Test
	public void partnerSeesDisconnectedAndArchivesFromDashboardMenu() throws Exception {
		// Here the other side disconnects on the server before this user signs in, so the
		// dashboard opens already disconnected.
		couple();
		int groupId = user("bob@example.com").groupId;
		String ann = login("ann@example.com");
		http("PUT", "/v2/my/group/disconnect?auth_token=" + ann, null);

		DashboardActivity d = dashboard("bob@example.com", "Bob");
		idleUntil("disconnected", () -> d.getString(R.string.dashboard_status_disconnected).equals(text(d, R.id.status_textView)));
		assertEquals(DashboardFragment.USER_STATUS_DISCONNECTED, app().getUserMode());
		assertEquals("Ann", text(d, R.id.partner_name));
		// A disconnected couple is not entered automatically.
		assertNotStarted(d, LBMainActivity.class);

		// The delete item in the dashboard's action menu archives the disconnected group.
		chooseFromMenu(d.findViewById(R.id.action_imageView), R.id.action_delete);
		dialog(LBCustomDoubleButtonDialog.class).findViewById(R.id.button_dialog_left).performClick();
		idleUntil("archived on the server", () -> user("bob@example.com").archived.contains(groupId));
		idleUntil("default mode", () -> app().getUserMode() == DashboardFragment.USER_STATUS_DEFAULT);
	}

	/**
	 * Push registration is delivered first so the test can later check that leaving removes the
	 * device from the server.
	 */
	@Test
	public void disconnectAndLeave() throws Exception {
		String bob = couple();
		int groupId = user("ann@example.com").groupId;
		dashboard("ann@example.com", "Ann");
		deliverPushRegistration();
		idleUntil("device registered", () -> !user("ann@example.com").devices.isEmpty());
		idleUntil("connected", () -> app().getUserMode() == DashboardFragment.USER_STATUS_CONNECTED);
		PartnerSettingActivity ps = partnerSettings(PartnerSettingActivity.VIEW_PARTNER);
		// On the partner tab the send button reads as disconnect when the user is connected.
		idleUntil("connected page", () -> ps.getString(R.string.invitation_disconnect).equals(text(ps, R.id.send_invitation_button)));
		click(ps, R.id.send_invitation_button);
		DisconnectPartnerActivity dp = start(DisconnectPartnerActivity.class, nextStarted(ps, DisconnectPartnerActivity.class));
		// The partner's name is shown in upper case on the disconnect screen.
		assertEquals("BOB", text(dp, R.id.rightName));
		click(dp, R.id.delete_button);
		AlertDialog confirm = (AlertDialog) dialog(AlertDialog.class);
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		nextStarted(dp, DisconnectedPartnerActivity.class);

		assertNotNull(store().groups.get(groupId).deactivatedAt);
		// deactivatedBy records who disconnected: the user on this device, not the partner.
		assertEquals(Integer.valueOf(user("ann@example.com").id), store().groups.get(groupId).deactivatedBy);
		// Leaving signs the app out and then deregisters the device asynchronously, hence the wait
		// below.
		assertFalse(app().isSignedIn());
		idleUntil("device deregistered", () -> user("ann@example.com").devices.isEmpty());
		JSONObject bobDashboard = json(http("GET", "/v2/my/user/dashboard?auth_token=" + bob, null));
		assertFalse(bobDashboard.getJSONObject("group").isNull("deactivated_at"));
	}

	/**
	 * The group is disconnected on the server before sign-in, so the dashboard loads with one
	 * archived group.
	 */
	@Test
	public void archivedGroupsViewAndRemove() throws Exception {
		couple();
		int groupId = user("ann@example.com").groupId;
		String ann = login("ann@example.com");
		http("PUT", "/v2/my/group/disconnect?auth_token=" + ann, null);

		DashboardActivity d = dashboard("ann@example.com", "Ann");
		ListView archive = (ListView) d.findViewById(R.id.archive_groups_listView);
		// childCount counts laid-out rows, so this also waits for the list to be drawn.
		idleUntil("archive row", () -> archive.getChildCount() == 1);
		assertEquals(View.VISIBLE, d.findViewById(R.id.list_archive_groups_linearLayout).getVisibility());
		View row = archive.getChildAt(0);
		assertEquals("Bob", ((TextView) row.findViewById(R.id.archive_group_name_textView)).getText().toString());

		// View: the old couple's group screen opens read-only.
		chooseFromMenu(row.findViewById(R.id.group_action_imageButton), R.id.action_view);
		LBMainActivity main = start(LBMainActivity.class, nextStarted(d, LBMainActivity.class));
		// Viewing switches the app to the archived group's id and sets the static read-only flag
		// on the group screen.
		assertEquals(groupId, app().getGroupId());
		assertTrue(LBMainActivity.mViewArchiveGroup);
		assertEquals(View.VISIBLE, main.findViewById(R.id.deactivated_label).getVisibility());

		// Remove: the archive is deleted on the server and the list empties.
		chooseFromMenu(row.findViewById(R.id.group_action_imageButton), R.id.action_remove);
		dialog(LBCustomDoubleButtonDialog.class).findViewById(R.id.button_dialog_left).performClick();
		idleUntil("archive removed", () -> user("ann@example.com").archived.isEmpty());
		// An emptied archive hides its block as INVISIBLE, not GONE.
		idleUntil("list hidden", () -> d.findViewById(R.id.list_archive_groups_linearLayout).getVisibility() == View.INVISIBLE);
	}

	/**
	 * Reconnect is reached through settings and the archive screen, not through the dashboard's
	 * list.
	 */
	@Test
	public void archiveScreenReconnect() throws Exception {
		String bob = couple();
		int groupId = user("ann@example.com").groupId;
		String ann = login("ann@example.com");
		http("PUT", "/v2/my/group/disconnect?auth_token=" + ann, null);
		DashboardActivity d = dashboard("ann@example.com", "Ann");
		// The archive must be loaded into the app before settings opens, so the archive screen has
		// a row to show.
		idleUntil("archive loaded", () -> app().getArchiveGroups().size() == 1);

		d.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
		DashboardSettingsActivity settings = start(DashboardSettingsActivity.class, nextStarted(d, DashboardSettingsActivity.class));
		click(settings, R.id.dashboard_settings_archive_linearLayout);
		ArchiveActivity a = start(ArchiveActivity.class, nextStarted(settings, ArchiveActivity.class));
		ListView archive = (ListView) a.findViewById(R.id.archive_groups_listView);
		idleUntil("archive row", () -> archive.getChildCount() == 1);
		chooseFromMenu(archive.getChildAt(0).findViewById(R.id.group_action_imageButton), R.id.action_reconnect);
		dialog(LBCustomDoubleButtonDialog.class).findViewById(R.id.button_dialog_left).performClick();
		// Reconnecting moves the user back into the old group on the server and clears its
		// deactivation.
		idleUntil("back in the old group", () -> user("ann@example.com").groupId == groupId);
		// The adapter count, not childCount, is checked, because a removed row may still be laid
		// out.
		idleUntil("row gone", () -> archive.getAdapter().getCount() == 0);
		// Bob never left, so the couple is whole again; the dashboard refreshes to it.
		assertNull(store().groups.get(groupId).deactivatedAt);
		idleUntil("connected", () -> app().getUserMode() == DashboardFragment.USER_STATUS_CONNECTED);
		JSONObject bobDashboard = json(http("GET", "/v2/my/user/dashboard?auth_token=" + bob, null));
		assertTrue(bobDashboard.getJSONObject("group").isNull("deactivated_at"));
	}

	/**
	 * The memo gives the user's own group content. Accepting with archive=true keeps that group in
	 * the archive, and the later disconnect adds the shared group, which makes two entries.
	 */
	@Test
	public void archiveScreenRecoversOwnTimeline() throws Exception {
		String ann = account("Ann", "ann@example.com", false);
		String bob = account("Bob", "bob@example.com", true);
		int ownGroup = user("ann@example.com").groupId;
		http("POST", "/v2/my/memos?auth_token=" + ann, "{\"memo[content]\":\"Our plans\"}");
		int id = invite(bob, "ann@example.com").optInt("id");
		http("PUT", "/v2/my/invitations/accept/" + id + "?auth_token=" + ann + "&archive=true", null);
		http("PUT", "/v2/my/group/disconnect?auth_token=" + ann, null);
		DashboardActivity d = dashboard("ann@example.com", "Ann");
		idleUntil("archive loaded", () -> app().getArchiveGroups().size() == 2);

		d.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
		DashboardSettingsActivity settings = start(DashboardSettingsActivity.class, nextStarted(d, DashboardSettingsActivity.class));
		click(settings, R.id.dashboard_settings_archive_linearLayout);
		ArchiveActivity a = start(ArchiveActivity.class, nextStarted(settings, ArchiveActivity.class));
		ListView archive = (ListView) a.findViewById(R.id.archive_groups_listView);
		idleUntil("archive rows", () -> archive.getChildCount() == 2);
		// Ann's own timeline, archived when she joined Bob, was never disconnected: it is recovered.
		chooseFromMenu(archive.getChildAt(1).findViewById(R.id.group_action_imageButton), R.id.action_recover);
		dialog(LBCustomDoubleButtonDialog.class).findViewById(R.id.button_dialog_left).performClick();
		// Recovering returns the user to the group saved as ownGroup, and leaves the other row in
		// the list.
		idleUntil("back in her own group", () -> user("ann@example.com").groupId == ownGroup);
		idleUntil("row gone", () -> archive.getAdapter().getCount() == 1);
	}

	/**
	 * Covers the older invitation form on the partner tab, which takes a nickname, address,
	 * message and gender.
	 */
	@Test
	public void inviteByEmailOlderScreen() throws Exception {
		String bob = account("Bob", "bob@example.com", true);
		account("Ann", "ann@example.com", false);
		signIn("ann@example.com");
		PartnerSettingActivity ps = partnerSettings(PartnerSettingActivity.VIEW_PARTNER);
		idleUntil("send button", () -> ps.getString(R.string.invitation_send_invitation).equals(text(ps, R.id.send_invitation_button)));
		type(ps, R.id.partner_name, "Bobby");
		type(ps, R.id.partner_email, "bob@example.com");
		type(ps, R.id.partner_message, "Be mine");
		click(ps, R.id.radio_male);
		click(ps, R.id.send_invitation_button);
		// After a successful send the button text changes from send to resend.
		idleUntil("resend offered", () -> ps.getString(R.string.invitation_resend_invitation).equals(text(ps, R.id.send_invitation_button)));

		Store.Invitation inv = store().invitations.values().iterator().next();
		assertEquals("Bobby", inv.toNickname);
		assertEquals("Be mine", inv.message);
		assertTrue(inv.toIsMale);
		JSONArray received = new JSONArray(http("GET", "/v2/my/invitations/received?auth_token=" + bob, null));
		// The message reaches the invitee through the received list too.
		assertEquals("Be mine", received.optJSONObject(0).optString("message"));
	}

	@Test
	public void acceptFromListOlderScreen() throws Exception {
		String bob = account("Bob", "bob@example.com", true);
		account("Ann", "ann@example.com", false);
		invite(bob, "ann@example.com");
		signIn("ann@example.com");
		// The invitation tab loads its list after the screen starts, so the test waits for one
		// entry.
		PartnerSettingActivity ps = partnerSettings(PartnerSettingActivity.VIEW_INVITATION);
		ListView list = (ListView) ps.findViewById(R.id.list_view);
		idleUntil("invitation listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		click(ps, R.id.accept_invitation_button);
		AlertDialog confirm = (AlertDialog) dialog(AlertDialog.class);
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil("couple on the server", () -> user("ann@example.com").groupId == user("bob@example.com").groupId);
		// After accepting, the accept button is hidden with GONE.
		idleUntil("accept button hidden", () -> ps.findViewById(R.id.accept_invitation_button).getVisibility() == View.GONE);
		JSONObject bobDashboard = json(http("GET", "/v2/my/user/dashboard?auth_token=" + bob, null));
		assertEquals("Ann", bobDashboard.getJSONObject("partner").getString("name"));
	}

	@Test
	public void groupTabs() throws Exception {
		String bob = couple();
		// The partner posts status (battery, position, time zone) before the user signs in, so the
		// group screen loads it.
		http("POST", "/v2/my/user/status?auth_token=" + bob, "{\"status[battery]\":\"0.45\",\"status[latitude]\":\"35.6\",\"status[longitude]\":\"139.7\",\"status[timezone]\":\"Asia/Tokyo\"}");
		DashboardActivity d = dashboard("ann@example.com", "Ann");
		// The controller is kept so that a new intent can be delivered to the same activity at the
		// end.
		ActivityController<LBMainActivity> c =
				Robolectric.buildActivity(LBMainActivity.class, nextStarted(d, LBMainActivity.class)).setup();
		LBMainActivity main = c.get();
		idleUntil("partner data", () -> "0.45".equals(app().getPartnerBattery()));
		assertEquals("Asia/Tokyo", app().getPartnerTimezone());
		// Bob's device was just seen by the server, so he shows as online.
		assertEquals("active", app().getState());

		ActionBar bar = main.getActionBar();
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		assertEquals(5, bar.getTabCount());
		// Tabs are walked from last to first. Each selection must move the pager to that index and
		// resume its fragment.
		for (int t = 4; t >= 0; t--) {
			bar.getTabAt(t).select();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(t, pager.getCurrentItem());
			assertTrue(((LBMainActivity.LBPagerAdapter) pager.getAdapter()).getItem(t).isResumed());
		}

		// A push about a new item badges the activities tab; tapping a chat push opens the chat tab.
		GCMIntentService gcm = Robolectric.buildService(GCMIntentService.class).create().get();
		// A RECEIVE intent with item_type "Memo" should change the activities tab, index 3, to the
		// icon tab_activity_n.
		gcm.onHandleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Bob added a memo").putExtra("item_type", "Memo"));
		shadowOf(Looper.getMainLooper()).idle();
		ImageView activityIcon = (ImageView) bar.getTabAt(3).getCustomView().findViewById(R.id.tab_icon);
		assertEquals(R.drawable.tab_activity_n, shadowOf(activityIcon.getDrawable()).getCreatedFromResId());
		gcm.onHandleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Hi").putExtra("item_type", "Message"));
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The latest notification's content intent is the one a tap would fire.
		PendingIntent tap = shadowOf(nm).getAllNotifications().get(0).contentIntent;
		List<Intent> opened = Arrays.asList(shadowOf(tap).getSavedIntents());
		// The last saved intent is delivered as a new intent, and it must switch the pager to item
		// 1.
		c.newIntent(opened.get(opened.size() - 1));
		assertEquals(1, pager.getCurrentItem());
	}

	/**
	 * Choosing to add a partner later makes a single user, with the add-partner block gone and the
	 * group initialized on the server.
	 */
	@Test
	public void goSingleForNow() {
		account("Ann", "ann@example.com", false);
		DashboardActivity d = dashboard("ann@example.com", "Ann");
		click(d, R.id.add_partner_later_textView);
		idleUntil("single mode", () -> app().getUserMode() == DashboardFragment.USER_STATUS_SINGLE);
		idleUntil("single status", () -> d.getString(R.string.dashboard_status_single_mode).equals(text(d, R.id.status_textView)));
		assertEquals(View.GONE, d.findViewById(R.id.add_partner_linearLayout).getVisibility());
		assertNotNull(store().groups.get(user("ann@example.com").groupId).initializedAt);
		assertTrue(d.findViewById(R.id.dashboard_invite_textView).getWidth() > 0);
		// In single mode the invite link still leads to the partner search.
		click(d, R.id.dashboard_invite_textView);
		nextStarted(d, SearchPartnerActivity.class);
	}

	/**
	 * A connected couple's dashboard opens the group screen by itself, which nextStarted checks.
	 */
	@Test
	public void coupleDashboard() throws Exception {
		couple();
		DashboardActivity d = dashboard("ann@example.com", "Ann");
		idleUntil("partner card", () -> "Bob".equals(text(d, R.id.partner_name)));
		assertEquals(DashboardFragment.USER_STATUS_CONNECTED, app().getUserMode());
		assertEquals(d.getString(R.string.dashboard_status_connected), text(d, R.id.status_textView));
		// A couple enters its group at once.
		nextStarted(d, LBMainActivity.class);

		// Push registration: the GCM stand-in hands the id to GCMIntentService, the dashboard posts it.
		deliverPushRegistration();
		idleUntil("device token on the server", () -> !user("ann@example.com").devices.isEmpty());
		// The only device key on the server equals the registration id the app stored.
		assertEquals(app().getGCMRegistrationId(), user("ann@example.com").devices.keySet().iterator().next());
	}

	// ------------------------------------------------------------------ rules and error paths

	@Test
	public void searchChecksTheAddressAndReportsAnUnknownOne() {
		// Starts the search screen directly, without the dashboard.
		account("Ann", "ann@example.com", false);
		signIn("ann@example.com");
		SearchPartnerActivity s = start(SearchPartnerActivity.class);
		ListView list = (ListView) s.findViewById(R.id.search_partner_listView);
		// An address that fails local checking sets a field error, and no search is sent, so the
		// list keeps no adapter.
		type(s, R.id.search_partner_email_editText, "bob-at-example");
		click(s, R.id.search_partner_search_button);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(s.getString(R.string.form_email_invalid),
				String.valueOf(((TextView) s.findViewById(R.id.search_partner_email_editText)).getError()));
		assertNull(list.getAdapter());

		// 404 from the search: the not-found line shows and the list stays empty.
		type(s, R.id.search_partner_email_editText, "nobody@example.com");
		click(s, R.id.search_partner_search_button);
		idleUntil("not found", () -> s.findViewById(R.id.search_partner_not_found_textView).getVisibility() == View.VISIBLE);
		assertEquals(0, list.getAdapter().getCount());
		// The toast text comes from the server's not-found reply, and no invitation is created.
		assertEquals("User not found", ShadowToast.getTextOfLatestToast());
		assertTrue(store().invitations.isEmpty());
	}

	@Test
	public void ownAddressAndOwnLinkAreRefused() {
		account("Ann", "ann@example.com", false);
		signIn("ann@example.com");
		PartnerSettingActivity ps = partnerSettings(PartnerSettingActivity.VIEW_PARTNER);
		idleUntil("send button", () -> ps.getString(R.string.invitation_send_invitation).equals(text(ps, R.id.send_invitation_button)));
		type(ps, R.id.partner_name, "Me");
		// The address differs from the user's own only in case and is still refused, so the
		// comparison ignores case.
		type(ps, R.id.partner_email, "ANN@example.com");
		type(ps, R.id.partner_message, "Hi");
		click(ps, R.id.radio_female);
		click(ps, R.id.send_invitation_button);
		assertEquals(ps.getString(R.string.invite_partner_same_email_alert), ShadowToast.getTextOfLatestToast());

		Intent own = new Intent(Intent.ACTION_VIEW, Uri.parse("calvofen://invite/" + user("ann@example.com").publicKey));
		DashboardActivity d = start(DashboardActivity.class, own);
		// The toast shows at start, and the dashboard still goes on to its normal load.
		assertEquals(d.getString(R.string.dashboard_cant_send_invitation_to_own), ShadowToast.getTextOfLatestToast());
		idleUntil("dashboard", () -> "Ann".equals(text(d, R.id.user_name)));
		assertTrue(store().invitations.isEmpty());
	}

	@Test
	public void sharedLinkOpenedSignedOutIsOfferedAfterSignIn() {
		String bob = account("Bob", "bob@example.com", true);
		account("Ann", "ann@example.com", false);
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("calvofen://invite/" + user("bob@example.com").publicKey));
		DashboardActivity first = start(DashboardActivity.class, link);
		assertTrue(first.isFinishing());
		nextStarted(first, SignInActivity.class);
		assertEquals(user("bob@example.com").publicKey, app().getPartnerPublicKey());

		// After sign-in, the saved key makes the new dashboard offer the request card without the
		// link.
		dashboard("ann@example.com", "Ann");
		confirmRequest("Bob");
		idleUntil("invitation stored", () -> store().invitations.size() == 1);
		assertEquals(Integer.valueOf(user("bob@example.com").id), store().invitations.values().iterator().next().toUserId);
		// The key is cleared once the request is sent.
		assertNull(app().getPartnerPublicKey());
	}

	@Test
	public void answerRequests_declineFromSettings_acceptKeepingOwnTimelineInArchive() throws Exception {
		String ann = account("Ann", "ann@example.com", false);
		String bob = account("Bob", "bob@example.com", true);
		String carl = account("Carl", "carl@example.com", true);
		http("POST", "/v2/my/memos?auth_token=" + ann, "{\"memo[content]\":\"Our plans\"}");
		int ownGroup = user("ann@example.com").groupId;
		invite(bob, "ann@example.com");
		invite(carl, "ann@example.com");

		DashboardActivity d = dashboard("ann@example.com", "Ann");
		// The request list that opens on its own is dismissed, so this test reaches it from
		// settings instead.
		dialog(LBCustomRequestListDialog.class).dismiss();
		d.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
		DashboardSettingsActivity settings = start(DashboardSettingsActivity.class, nextStarted(d, DashboardSettingsActivity.class));
		idleUntil("two requests", () -> "2".equals(text(settings, R.id.dashboard_requests_count)));
		click(settings, R.id.dashboard_settings_requests_relativeLayout);
		Dialog requests = dialog(LBCustomRequestListDialog.class);
		idleUntil("request page", () -> requests.findViewById(R.id.button_dialog_decline) != null);

		// The newest request (Carl's) comes first: decline it.
		assertEquals("Carl", ((TextView) requests.findViewById(R.id.textView_new_request_partner_name)).getText().toString());
		requests.findViewById(R.id.button_dialog_decline).performClick();
		idleUntil("declined", () -> store().invitations.values().stream().anyMatch(i -> i.declinedAt != null));
		idleUntil("Bob's page", () -> "Bob".equals(((TextView) requests.findViewById(R.id.textView_new_request_partner_name)).getText().toString()));
		// Declining one request moves the list to the next page instead of closing it.
		assertTrue(requests.isShowing());

		// Accept Bob's, keeping Ann's own timeline in her archive.
		requests.findViewById(R.id.button_dialog_accept).performClick();
		dialog(LBCustomAcceptRequestDialog.class).findViewById(R.id.archive_data_button).performClick();
		idleUntil("couple on the server", () -> user("ann@example.com").groupId == user("bob@example.com").groupId);
		idleUntil("requests row cleared", () -> "0".equals(text(settings, R.id.dashboard_requests_count)));
		assertTrue(user("ann@example.com").archived.contains(ownGroup));
		// The memo stays in the user's own archived group and does not move into the new couple's
		// group.
		assertEquals(ownGroup, store().memos.values().iterator().next().groupId);
		// The declined inviter has nothing received.
		assertEquals(0, new JSONArray(http("GET", "/v2/my/invitations/received?auth_token=" + carl, null)).length());
		// The sent list is wrapped as the value of "v" so a top-level JSON null reply can be read
		// and checked with isNull.
		JSONObject carlSent = new JSONObject("{\"v\":" + http("GET", "/v2/my/invitations/sent?auth_token=" + carl, null) + "}");
		assertTrue(carlSent.isNull("v"));
	}

	@Test
	public void connectedUser_getsNoRequestDialog_cannotReconnect_andServerRefusesInvite() throws Exception {
		couple();
		int bobGroup = user("ann@example.com").groupId;
		String ann = login("ann@example.com");
		http("PUT", "/v2/my/group/disconnect?auth_token=" + ann, null);
		String carl = account("Carl", "carl@example.com", true);
		int carlInvite = invite(carl, "ann@example.com").getInt("id");
		http("PUT", "/v2/my/invitations/accept/" + carlInvite + "?auth_token=" + ann, null);
		String dave = account("Dave", "dave@example.com", true);
		invite(dave, "ann@example.com");

		signIn("ann@example.com");
		ActivityController<DashboardActivity> c = Robolectric.buildActivity(DashboardActivity.class).setup();
		DashboardActivity d = c.get();
		idleUntil("connected with Carl", () -> "Carl".equals(text(d, R.id.partner_name)));
		// Back on the dashboard, the requests are checked again but not offered to a connected user.
		int shown = ShadowDialog.getShownDialogs().size();
		// Clearing the app's invitations lets the test see the reload that pause and resume
		// trigger.
		app().setInvitations(null);
		c.pause().resume();
		idleUntil("requests checked", () -> app().getInvitations() != null && app().getInvitations().size() == 1);
		assertTrue(ShadowDialog.getShownDialogs().subList(shown, ShadowDialog.getShownDialogs().size()).stream()
				.noneMatch(x -> x instanceof LBCustomRequestListDialog));

		// Reconnecting the archived couple is refused while connected.
		ListView archive = (ListView) d.findViewById(R.id.archive_groups_listView);
		idleUntil("archive row", () -> archive.getChildCount() == 1);
		// The archived couple still has a reconnect item, but the tap only shows a toast while the
		// user is connected.
		chooseFromMenu(archive.getChildAt(0).findViewById(R.id.group_action_imageButton), R.id.action_reconnect);
		assertEquals(d.getString(R.string.dashboard_cant_reconnect_before_disconnect_toast),
				ShadowToast.getTextOfLatestToast());
		assertTrue(user("ann@example.com").archived.contains(bobGroup));

		// Dave's invite link: the server refuses (400) and its error is shown.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("calvofen://invite/" + user("dave@example.com").publicKey));
		start(DashboardActivity.class, link);
		confirmRequest("Dave");
		// The toast text comes from the server's 400 reply. The check that follows finds no
		// invitation from this user.
		idleUntil("error shown", () -> "You are already connected with a partner".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(store().invitations.values().stream().noneMatch(i -> i.fromUserId == user("ann@example.com").id));
	}
}
