package us.calvofen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Purchase;
import com.devsmart.android.ui.HorizontalListView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import stubs.server.S3;
import stubs.server.Store;
import us.calvofen.adapter.EmoticonPagerAdapter;
import us.calvofen.adapter.EmoticonTabAdapter;
import us.calvofen.adapter.LBMessageAdapter;
import us.calvofen.component.LBMessageManager;
import us.calvofen.component.LBMessageService;
import us.calvofen.component.LBScratchSurfaceView;
import us.calvofen.database.LBDatabaseManager;
import us.calvofen.fragment.ChatFragment;
import us.calvofen.model.LBEmoticon;
import us.calvofen.model.LBMessage;
import us.calvofen.model.LBStickerSet;
import us.calvofen.util.LBEmoticonHelper;
import us.calvofen.util.cropimage.CropImage2;

/**
 * Scratchcards, coupons, chat and stickers. Ann uses the app; Bob, her partner, is a
 * second device: his requests go straight to the backend stand-in, and his chat side is a Paho
 * client on the mosquitto stand-in, on the app's chat topics.
 */
public class ChatJobsTest extends JobTestBase {

	private static final String BROKER = "tcp://127.0.0.1:18830";

	private int annId, bobId;
	private String secret, annToken, bobToken;
	private MqttClient bob;
	/** What Ann's app published to Bob's topic. */
	private final BlockingQueue<JSONObject> toBob = new LinkedBlockingQueue<>();
	private LBMainActivity main;
	private ChatFragment chat;
	/** How the chat started the scratchcard screen (for its result). */
	private Intent scratchcardIntent;

	/** Static state of the chat an earlier test's app leaves behind (JobTestBase resets the rest). */
	@Before
	public void resetChatState() throws Exception {
		LBMessageManager.getMqttTokens().clear();
		staticField(LBDatabaseManager.class, "mApp", app());
		staticField(OpenHelperManager.class, "helper", null);
		staticField(OpenHelperManager.class, "instanceCount", 0);
		for (String f : new String[] {"defaultTextEmoticon", "defaultTextEmoticon2", "recentlyUsedEmoticon", "textEmoji"}) {
			staticField(LBEmoticonHelper.class, f, null);
		}
	}

	/** Both devices leave the broker, so the next test's clients start alone. */
	@After
	public void closeClients() throws Exception {
		if (bob != null && bob.isConnected()) {
			bob.disconnectForcibly(0, 1000);
		}
		MqttClient ann = LBMessageManager.getMqttClient();
		if (ann != null && ann.isConnected()) {
			ann.disconnectForcibly(0, 1000);
		}
	}

	/** Ann and Bob type and exchange messages; each side sees the other typing. */
	@Test
	public void chat() throws Exception {
		openChat();
		TextView input = (TextView) chat.getView().findViewById(R.id.message_edit_text);
		input.setText("Hello Bob");
		assertEquals("composing", nextToBob("status").getString("state"));
		chat.getView().findViewById(R.id.send_button).performClick();
		assertEquals("", input.getText().toString());

		JSONObject sent = nextToBob("text");
		assertEquals("Hello Bob", sent.getString("body"));
		assertEquals(annId, sent.getInt("from"));
		assertEquals(bobId, sent.getInt("to"));
		LBMessage mine = app().getMessageAdapter().getItem(0);
		idleUntil("delivery of Ann's message", () -> !mine.isLoading() && !mine.isUnsent());
		assertEquals("Hello Bob", ((TextView) row(0).findViewById(R.id.message)).getText().toString());
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.date_time).getVisibility());

		bobSays(status("composing"));
		String typing = main.getString(R.string.chat_state_composing);
		idleUntil("Bob typing", () -> typing.equals(chat.partnerStatusTextview.getText().toString()));
		bobSays(message("text", "Hi Ann"));
		idleUntil("Bob's message in the chat", () -> app().getMessageAdapter().getCount() == 2);
		assertEquals("Hi Ann", ((TextView) row(1).findViewById(R.id.message)).getText().toString());
		assertEquals(2, LBDatabaseManager.getLBMessageCount());
		assertEquals("unread while the chat tab is not shown", 1, app().getUnreadMessagesNumber());

		String partnerState = chat.partnerStatusTextview.getText().toString();
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1); // Ann opens the chat tab
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, app().getUnreadMessagesNumber());
		assertEquals("seeing the messages keeps Bob's state", partnerState, chat.partnerStatusTextview.getText().toString());
	}

	/** Blank input is not sent; a payload that is not JSON is dropped without losing the connection; states are no messages. */
	@Test
	public void chatSkipsBlankInputAndBadPayloads() throws Exception {
		openChat();
		((TextView) chat.getView().findViewById(R.id.message_edit_text)).setText("   ");
		chat.getView().findViewById(R.id.send_button).performClick();
		assertEquals(0, app().getMessageAdapter().getCount());

		bobSays("not json");
		bobSays(status("active"));
		bobSays(message("text", "still here"));
		idleUntil("Bob's message", () -> app().getMessageAdapter().getCount() == 1);
		assertEquals("still here", app().getMessageAdapter().getItem(0).getContent());
		assertEquals(1, LBDatabaseManager.getLBMessageCount());
	}

	/** A text scratchcard made from the chat goes to Bob and opens as a secret message. */
	@Test
	public void sendScratchcardFromChat() throws Exception {
		openChat();
		AddScratchcardFromChatActivity card = openScratchcard();
		ShadowDialog.getLatestDialog().findViewById(R.id.send_text_layout).performClick();
		shadowOf(card).clickMenuItem(R.id.action_send);
		assertFalse("an empty card is not sent", card.isFinishing());
		assertNotNull(((TextView) card.findViewById(R.id.edit_text_content)).getError());

		type(card, R.id.edit_text_content, "Dinner is on me");
		shadowOf(card).clickMenuItem(R.id.action_send);
		assertTrue(card.isFinishing());
		shadowOf(main).receiveResult(scratchcardIntent, shadowOf(card).getResultCode(), shadowOf(card).getResultIntent());

		JSONObject sent = nextToBob("scratchcard");
		assertEquals("Dinner is on me", new JSONObject(sent.getString("body")).getString("text"));
		row(0).findViewById(R.id.chat_photo).performClick();
		Intent open = shadowOf(app()).getNextStartedActivity();
		ViewSecretMessageActivity secret = start(ViewSecretMessageActivity.class, open);
		assertEquals("Dinner is on me", ((TextView) secret.findViewById(R.id.secret_message_textView)).getText().toString());
	}

	/** A photo scratchcard: picked, cropped square by CropImage2, uploaded to S3; Bob gets the key. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // the card shows the crop through ImageView.setImageURI, which needs real decoding
	public void sendPhotoScratchcard() throws Exception {
		openChat();
		AddScratchcardFromChatActivity card = openScratchcard();
		ShadowDialog.getLatestDialog().findViewById(R.id.send_photo_layout).performClick();
		Intent chooser = shadowOf(card).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		File picked = new File(app().getFilesDir(), "picked.jpg");
		Files.write(picked.toPath(), jpeg());
		shadowOf(card).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

		Intent cropIntent = shadowOf(card).getNextStartedActivityForResult().intent;
		CropImage2 crop = start(CropImage2.class, cropIntent);
		crop.findViewById(R.id.crop_image_save_button).performClick();
		shadowOf(card).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
		shadowOf(card).clickMenuItem(R.id.action_send);
		idleUntil("upload of the card's photo", card::isFinishing);
		shadowOf(main).receiveResult(scratchcardIntent, shadowOf(card).getResultCode(), shadowOf(card).getResultIntent());

		JSONObject content = new JSONObject(nextToBob("scratchcard").getString("body"));
		assertFalse(content.has("text"));
		assertNotNull("the card's photo is in S3", S3.get("calvofen", content.getString("s3Key")));
	}

	/** Bob's coupon, opened from the activity feed, is scratched, then "Done it" makes a date. */
	@Test
	public void scratchReceivedCoupon() throws Exception {
		couple();
		int id = bobsCoupon("A massage", "for the weekend");
		enterGroup();
		CouponPageActivity page = start(CouponPageActivity.class, openFromFeed(CouponPageActivity.class));
		assertEquals("Bob sent you a scratchcard", text(page, R.id.coupon_title));
		assertEquals("Terms: you only, valid once.", text(page, R.id.tc_text));
		assertEquals(View.INVISIBLE, page.findViewById(R.id.coupon_content).getVisibility());

		scratch((LBScratchSurfaceView) page.findViewById(R.id.scratch_view));
		assertEquals(View.VISIBLE, page.findViewById(R.id.coupon_content).getVisibility());
		idleUntil("the revealed coupon", () -> store().coupons.get(id).revealed);
		idleUntil("the done button", () -> page.findViewById(R.id.done_button).getVisibility() == View.VISIBLE);

		click(page, R.id.done_button);
		Intent doneIt = shadowOf(page).getNextStartedActivityForResult().intent;
		AddDateActivity date = start(AddDateActivity.class, doneIt);
		assertEquals("A massage", text(date, R.id.date_description));
		type(date, R.id.date_title, "Massage");
		type(date, R.id.date_place, "Home");
		type(date, R.id.date_date, "14/02/2015");
		type(date, R.id.date_time, "07:30 PM");
		shadowOf(date).clickMenuItem(R.id.action_save);
		idleUntil("the date", () -> !store().events.isEmpty());
		assertEquals(Integer.valueOf(id), store().events.values().iterator().next().couponId);
	}

	/** A reveal the stand-in refused (the coupon was gone for a moment) is sent again on the next scratch. */
	@Test
	public void refusedRevealIsSentAgain() throws Exception {
		couple();
		int id = bobsCoupon("A massage", null);
		enterGroup();
		CouponPageActivity page = start(CouponPageActivity.class, openFromFeed(CouponPageActivity.class));
		Store.Coupon coupon = store().coupons.remove(id);
		scratch((LBScratchSurfaceView) page.findViewById(R.id.scratch_view));
		settle();
		store().coupons.put(id, coupon);
		assertFalse(coupon.revealed);
		scratch((LBScratchSurfaceView) page.findViewById(R.id.scratch_view));
		idleUntil("the revealed coupon", () -> coupon.revealed);
	}

	/**
	 * The sender cannot scratch her own coupon until "Test" from the menu, and testing reports nothing;
	 * delete keeps the page on an error answer and closes it once the stand-in deletes.
	 */
	@Test
	public void testAndDeleteOwnCoupon() throws Exception {
		couple();
		int id = new JSONObject(http("POST", "/my/coupons/", new JSONObject().put("auth_token", annToken)
				.put("content", "Breakfast in bed").toString())).getInt("id");
		http("POST", "/v2/my/comments", new JSONObject().put("auth_token", bobToken).put("comment[content]", "yes please")
				.put("comment[commentable_type]", "coupon").put("comment[commentable_id]", id).toString());
		enterGroup();
		CouponPageActivity page = start(CouponPageActivity.class, openFromFeed(CouponPageActivity.class));
		assertEquals("You sent Bob a scratchcard", text(page, R.id.coupon_title));
		LBScratchSurfaceView card = (LBScratchSurfaceView) page.findViewById(R.id.scratch_view);
		scratch(card);
		assertEquals(View.INVISIBLE, page.findViewById(R.id.coupon_content).getVisibility());

		assertTrue(page.onContextItemSelected(new RoboMenuItem(R.id.test_coupon)));
		scratch(card);
		assertEquals(View.VISIBLE, page.findViewById(R.id.coupon_content).getVisibility());
		assertFalse(store().coupons.get(id).revealed);

		Store.Coupon gone = store().coupons.remove(id); // the stand-in answers 404 once
		shadowOf(page).clickMenuItem(R.id.action_more);
		assertTrue(page.onContextItemSelected(new RoboMenuItem(R.id.delete_coupon)));
		idleUntil("the failure toast", () -> "Error: Cannot delete object. Retry again".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(page.isFinishing());

		store().coupons.put(id, gone);
		shadowOf(page).clickMenuItem(R.id.action_more);
		assertTrue(page.onContextItemSelected(new RoboMenuItem(R.id.delete_coupon)));
		idleUntil("the coupon deleted", page::isFinishing);
		assertFalse(store().coupons.containsKey(id));
	}

	/** The retired screens still work: compose a coupon, then browse and open it. */
	@Test
	public void composeAndBrowseCoupons() throws Exception {
		couple();
		bobsCoupon("A movie night", null);
		signIn("ann@example.com");
		AddCouponActivity add = start(AddCouponActivity.class);
		click(add, R.id.send_button);
		assertTrue("no coupon without content", store().coupons.size() == 1 && !add.isFinishing());
		type(add, R.id.coupon_content, "A picnic");
		type(add, R.id.coupon_message, "Sunday?");
		click(add, R.id.send_button);
		idleUntil("the coupon sent", add::isFinishing);
		Store.Coupon sent = store().coupons.values().stream().filter(c -> c.userId == annId).findFirst().get();
		assertEquals("A picnic", sent.content);
		assertEquals("Sunday?", sent.message);

		ViewCouponsActivity browse = start(ViewCouponsActivity.class);
		Gallery gallery = (Gallery) browse.findViewById(R.id.coupon_gallery);
		idleUntil("the coupons", () -> gallery.getAdapter() != null && gallery.getAdapter().getCount() == 2);
		View mine = gallery.getAdapter().getView(0, null, gallery);
		View bobs = gallery.getAdapter().getView(1, null, gallery);
		assertEquals("A picnic", ((TextView) mine.findViewById(R.id.coupon_item_content)).getText().toString());
		assertEquals("unscratched content stays hidden", "", ((TextView) bobs.findViewById(R.id.coupon_item_content)).getText().toString());
		gallery.performItemClick(bobs, 1, 1);
		CouponPageActivity page = start(CouponPageActivity.class, nextStarted(browse, CouponPageActivity.class));
		assertEquals("A movie night", text(page, R.id.coupon_content));
	}

	/** The shop lists the sets; a free one downloads into the chat picker; a paid one stays locked while unpaid. */
	@Test
	public void getStickers() throws Exception {
		openChat();
		EmoticonTabAdapter tabs = app().getEmoticonTabAdapter();
		int before = tabs.getCount();
		chat.getView().findViewById(R.id.emoticon_button).performClick();
		shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.shop_button).performClick();
		Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
		EmoticonShopActivity shop = start(EmoticonShopActivity.class, open);
		ListView sets = ((PullToRefreshListView) shop.findViewById(R.id.pull_to_refresh_listview)).getRefreshableView();
		idleUntil("the new sets", () -> sets.getAdapter() != null && sets.getAdapter().getCount() == 2);
		assertEquals("Love Letters", ((LBStickerSet) sets.getAdapter().getItem(0)).getName());
		click(shop, R.id.all_button);
		idleUntil("all sets", () -> sets.getAdapter().getCount() == 4);

		LBStickerSet boy = (LBStickerSet) sets.getAdapter().getItem(0);
		sets.performItemClick(null, 0, 0);
		assertEquals("Boy Basics", text(shop, R.id.sticker_title));
		assertEquals("Free", text(shop, R.id.sticker_price));
		click(shop, R.id.sticker_button);
		idleUntil("the set downloaded", () -> tabs.getCount() == before + 1);
		assertEquals("Downloaded", text(shop, R.id.sticker_button));
		LBEmoticon added = tabs.getItem(before);
		assertEquals(boy.getId(), added.getId());
		assertEquals(store().stickers.get(1).get(0).get("image_url"), added.getEmoticonList().get(0));

		shop.onBackPressed();
		sets.performItemClick(null, 3, 3);
		assertEquals("Love Letters", text(shop, R.id.sticker_title));
		assertEquals("$0.99", text(shop, R.id.sticker_price));
		click(shop, R.id.sticker_button);
		idleUntil("the purchase answer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertTrue(shop.findViewById(R.id.sticker_button).isEnabled());
		assertEquals("Buy", text(shop, R.id.sticker_button));
		assertEquals(before + 1, tabs.getCount());
	}

	/** With billing that answers paid (test-only code), buying the paid set downloads it. */
	@Test
	public void paidStickerSetDownloads() throws Exception {
		couple();
		signIn("ann@example.com");
		EmoticonShopActivity shop = start(EmoticonShopActivity.class);
		PaidBilling billing = new PaidBilling(shop);
		shop.mHelper = billing;
		ListView sets = ((PullToRefreshListView) shop.findViewById(R.id.pull_to_refresh_listview)).getRefreshableView();
		idleUntil("the new sets", () -> sets.getAdapter() != null && sets.getAdapter().getCount() == 2);
		int before = app().getEmoticonTabAdapter().getCount();
		sets.performItemClick(null, 0, 0);
		click(shop, R.id.sticker_button);
		idleUntil("the set downloaded", () -> app().getEmoticonTabAdapter().getCount() == before + 1);
		assertEquals(4, app().getEmoticonTabAdapter().getItem(before).getId());
		assertEquals("sticker_set_love_letters", billing.sku);
	}

	/** Test-only billing: the purchase goes through and hands back a purchase carrying the payload sent. */
	private static class PaidBilling extends IabHelper {
		String sku;

		PaidBilling(Context context) {
			super(context, null);
		}

		@Override
		public void launchPurchaseFlow(Activity act, String sku, int requestCode,
				IabHelper.OnIabPurchaseFinishedListener listener, String extraData) {
			this.sku = sku;
			try {
				Constructor<Purchase> c = Purchase.class.getDeclaredConstructor(String.class, String.class);
				c.setAccessible(true);
				Purchase purchase = c.newInstance(sku, extraData);
				new Handler(Looper.getMainLooper()).post(() -> listener.onIabPurchaseFinished(new IabResult(0, "OK"), purchase));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** A photo goes to S3 and its key to Bob; Bob's photo opens on Ann's side from a presigned URL. */
	@Test
	public void chatPhotoGoesThroughS3() throws Exception {
		openChat();
		chat.getView().findViewById(R.id.add_button).performClick();
		shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.upload_camera_button).performClick();
		Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Files.write(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), jpeg());
		shadowOf(main).receiveResult(camera, Activity.RESULT_OK, new Intent());

		String key = nextToBob("photo").getString("body");
		assertTrue(key, key.matches("messages/" + annId + "/\\d+\\.jpeg"));
		assertNotNull("the photo is in S3", S3.get("calvofen", key));

		S3.put("calvofen", "messages/" + bobId + "/1.jpeg", jpeg(), "image/jpeg");
		bobSays(message("photo", "messages/" + bobId + "/1.jpeg"));
		idleUntil("Bob's photo in the chat", () -> app().getMessageAdapter().getCount() == 2);
		row(1); // drawing the row asks S3 for a presigned URL
		LBMessage photo = app().getMessageAdapter().getItem(1);
		idleUntil("a presigned URL for Bob's photo", () -> photo.getImageURL() != null);
		row(1).findViewById(R.id.chat_photo).performClick();
		Intent show = shadowOf(app()).getNextStartedActivity();
		assertEquals(PhotoSingleViewActivity.class.getName(), show.getComponent().getClassName());
		assertArrayEquals(jpeg(), get(show.getStringExtra("image_url")));
	}

	/** The default sticker set is fetched into the picker; a sticker is sent at once, a text emoticon goes into the input. */
	@Test
	public void chatStickerAndEmoticon() throws Exception {
		openChat();
		EmoticonTabAdapter tabs = app().getEmoticonTabAdapter();
		idleUntil("the default stickers", () -> tabs.getItem(2).getEmoticonList().get(0).startsWith("http"));
		assertEquals("downloaded", app().getDefaultSticker());
		String url = tabs.getItem(2).getEmoticonList().get(0);

		chat.getView().findViewById(R.id.emoticon_button).performClick();
		View picker = shadowOf(app()).getLatestPopupWindow().getContentView();
		pickerItem(picker, 2).findViewById(R.id.emoticon_imageView).performClick();
		assertEquals(url, nextToBob("sticker").getString("body"));
		assertEquals("the recent tab", url, tabs.getItem(0).getEmoticonList().get(0));

		pickerItem(picker, 1).findViewById(R.id.button).performClick();
		TextView input = (TextView) chat.getView().findViewById(R.id.message_edit_text);
		idleUntil("the emoticon in the input", () -> input.getText().toString().equals(tabs.getItem(1).getEmoticonList().get(0)));
	}

	/** The header loads older history 10 at a time; Copy puts a row's text on the clipboard; Delete removes the row and its stored copy. */
	@Test
	public void chatDeleteAndLoadOlder() throws Exception {
		couple();
		for (int i = 1; i <= 30; i++) {
			LBMessage m = new LBMessage();
			m.setUserId(bobId);
			m.setType("text");
			m.setContent("old " + i);
			m.setCreatedAt(new DateTime(2029, 1, 1, 10, 0).plusMinutes(i));
			LBDatabaseManager.create(m);
		}
		enterGroup();
		LBMessageAdapter adapter = app().getMessageAdapter();
		assertEquals(25, adapter.getCount());
		assertEquals("old 6", adapter.getItem(0).getContent());
		TextView older = (TextView) chat.getView().findViewById(R.id.previous_message_label);
		assertEquals(View.VISIBLE, older.getVisibility());

		chat.getView().findViewById(R.id.header_layout_root).performClick();
		assertEquals(30, adapter.getCount());
		assertEquals("old 1", adapter.getItem(0).getContent());
		assertEquals(View.GONE, older.getVisibility());

		// Long press on the first row (list position 1, below the header), then Copy, then Delete.
		assertTrue(chat.onContextItemSelected(contextItem(R.id.chat_copy_message, row(0), 1)));
		ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("old 1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertTrue(chat.onContextItemSelected(contextItem(R.id.chat_delete_message, row(0), 1)));
		assertEquals(29, adapter.getCount());
		assertEquals("old 2", adapter.getItem(0).getContent());
		assertEquals(29, LBDatabaseManager.getLBMessageCount());
	}

	// ------------------------------------------------------------------ helpers

	/** Ann and Bob as a couple, Bob's chat side online; then Ann signs in and opens the chat. */
	private void openChat() throws Exception {
		couple();
		enterGroup();
	}

	/** Ann and Bob as a couple: Bob invites Ann, Ann accepts; Bob's device listens on his topic. */
	private void couple() throws Exception {
		annToken = account("Ann", "ann@example.com", false);
		bobToken = account("Bob", "bob@example.com", true);
		JSONObject inv = new JSONObject(http("POST", "/v2/my/invitations", new JSONObject().put("auth_token", bobToken)
				.put("invitation[to_email]", "ann@example.com").toString()));
		http("PUT", "/v2/my/invitations/accept/" + inv.getInt("id") + "?auth_token=" + annToken, null);
		for (Store.User u : store().users.values()) {
			if (u.email.equals("ann@example.com")) {
				annId = u.id;
			} else {
				bobId = u.id;
				secret = store().groups.get(u.groupId).secretKey;
			}
		}

		bob = new MqttClient(BROKER, "bob-device", new MemoryPersistence());
		MqttConnectOptions o = new MqttConnectOptions();
		o.setUserName("calvofen");
		o.setPassword("calvofen".toCharArray());
		bob.connect(o);
		bob.subscribe(secret + bobId, 1, (topic, m) -> toBob.add(new JSONObject(new String(m.getPayload(), StandardCharsets.UTF_8))));
	}

	/** Ann signs in; the dashboard starts the chat service and enters the group. */
	private void enterGroup() throws Exception {
		signIn("ann@example.com");
		DashboardActivity dashboard = start(DashboardActivity.class);
		Intent enter = nextStarted(dashboard, LBMainActivity.class);
		Intent service = shadowOf(app()).getNextStartedService();
		assertNotNull("the dashboard starts the chat service", service);
		Robolectric.buildService(LBMessageService.class, service).create();
		idleUntil("the chat service's MQTT connection", () -> LBMessageManager.getMqttClient().isConnected());

		main = start(LBMainActivity.class, enter);
		chat = app().getPagerAdapter().getChatFragment();
		assertEquals(View.VISIBLE, chat.getView().findViewById(R.id.chat_fragment_parent).getVisibility());
	}

	/** Bob sends Ann a coupon (legacy path); the stand-in files it in her activity feed. */
	private int bobsCoupon(String content, String message) throws Exception {
		JSONObject c = new JSONObject().put("auth_token", bobToken).put("content", content);
		if (message != null) {
			c.put("message", message);
		}
		return new JSONObject(http("POST", "/my/coupons/", c.toString())).getInt("id");
	}

	/** Opens the newest row of the Activities tab and returns the screen it starts. */
	private Intent openFromFeed(Class<?> screen) {
		ListView feed = (ListView) app().getPagerAdapter().getNotificationFragment().getView().findViewById(R.id.listView);
		idleUntil("the activity feed", () -> feed.getAdapter() != null && feed.getAdapter().getCount() > 1);
		feed.performItemClick(feed.getAdapter().getView(0, null, feed), 0, 0);
		return nextStarted(main, screen);
	}

	/** The surface comes up, then a finger drags back and forth across it (6000 px in all). */
	private static void scratch(LBScratchSurfaceView view) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
			cb.surfaceCreated(holder);
		}
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, i % 2 == 1 ? 600 : 0, 0, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
		for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
			cb.surfaceDestroyed(holder);
		}
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The chat's "+" popup, then the scratchcard button: the card screen opens for a result. */
	private AddScratchcardFromChatActivity openScratchcard() {
		chat.getView().findViewById(R.id.add_button).performClick();
		shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.upload_scratchcard_button).performClick();
		scratchcardIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		return start(AddScratchcardFromChatActivity.class, scratchcardIntent);
	}

	/** The chat row at this adapter position, as the list shows it. */
	private View row(int position) {
		ListView list = (ListView) chat.getView().findViewById(R.id.listView);
		return app().getMessageAdapter().getView(position, null, list);
	}

	/** A tap on the picker's tab, then the first item of that tab's first page. */
	private View pickerItem(View picker, int tab) {
		HorizontalListView tabList = (HorizontalListView) picker.findViewById(R.id.emoticon_tab_list);
		tabList.getOnItemSelectedListener().onItemSelected(tabList, null, tab, tab);
		ViewPager pages = (ViewPager) picker.findViewById(R.id.sticker_view_pager);
		// Once the popup has been laid out, the pager adds its first page itself.
		GridView page = (GridView) (pages.getChildCount() > 0 ? pages.getChildAt(0)
				: ((EmoticonPagerAdapter) pages.getAdapter()).instantiateItem(pages, 0));
		return page.getAdapter().getView(0, null, page);
	}

	/** A context menu item as the list's long press gives it, for the row at this list position. */
	private static MenuItem contextItem(int id, View row, int listPosition) {
		ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row, listPosition, listPosition);
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
	}

	private static byte[] jpeg() throws Exception {
		BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	private static byte[] get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	/** A chat payload as Bob's device sends it. */
	private String message(String type, String body) throws Exception {
		return new JSONObject().put("type", type).put("state", "active").put("from", bobId).put("to", annId)
				.put("body", body).put("oid", String.valueOf(System.nanoTime())).put("date_time", "2030-01-01T10:00:00.000Z").toString();
	}

	/** A state payload from Bob's device: only state, to and from. */
	private String status(String state) throws Exception {
		return new JSONObject().put("state", state).put("from", bobId).put("to", annId).toString();
	}

	/** Bob's device publishes to Ann's topic. */
	private void bobSays(String json) throws Exception {
		MqttMessage m = new MqttMessage(json.getBytes(StandardCharsets.UTF_8));
		m.setQos(1);
		bob.publish(secret + annId, m);
	}

	/** The next payload of the given type Ann's app sent to Bob (states in between are skipped). */
	private JSONObject nextToBob(String type) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			idleUntil("main looper", () -> true);
			JSONObject o = toBob.poll(50, TimeUnit.MILLISECONDS);
			if (o != null && type.equals(o.optString("type", "status"))) {
				return o;
			}
		}
		fail("nothing of type " + type + " reached Bob");
		return null;
	}

	private static void staticField(Class<?> cls, String name, Object value) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
