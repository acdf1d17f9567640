/*
 * Robolectric tests that drive the app's timeline, album, photo, comment and profile-photo screens
 * against a local HTTP server and object store, using helpers inherited from JobTestBase such as
 * idleUntil, start and nextStarted. Most tests first call couple() to link two accounts through
 * the server API. They then seed memos, albums or photos as the partner with annToken or benToken,
 * sign in on the device and walk the screens by starting activities, clicking views and forwarding
 * started intents' results by hand. Screens load over the network and on background threads, so
 * every check that depends on that work waits with idleUntil instead of asserting at once. A
 * static MediaProvider is registered before each test to answer media store queries. media() gives
 * each of its rows a content stream, so gallery, share and crop flows read real JPEG bytes.
 */
package us.calvofen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.Store;
import us.calvofen.fragment.TimelineFragment;
import us.calvofen.model.LBAlbum;
import us.calvofen.model.LBPhoto;
import us.calvofen.util.AmazonUtil;
import us.calvofen.util.cropimage.CropImage;

/** The timeline and the photo screens. Ann uses this device; Ben is her partner. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimelineJobsTest extends JobTestBase {

	/**
	 * Base URL of the bucket the server hands out. photo() appends object keys to it for direct
	 * PUT uploads, and stored() strips it again to find the key of a returned URL.
	 */
	private static final String S3 = "http://127.0.0.1:18081/calvofen/";

	/**
	 * Auth tokens of the device user and the partner, filled by couple(), so tests call couple()
	 * before any helper that uses them.
	 */
	private String annToken, benToken;

	/** Every test starts on a fresh device: no S3 or HTTP client yet, an empty gallery. */
	@org.junit.Before
	public void freshDevice() {
		// The graphics runtime looks up its JNI classes on first use; on an image loader's thread
		// that lookup can fail and abort the JVM, so make the first use here on the test thread.
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
		// FILES is static and outlives a test, so it is emptied before the provider is registered.
		// media() numbers URIs from the list size, so leftovers from an earlier test would shift
		// every row number.
		MediaProvider.FILES.clear();
		// Registers MediaProvider under the media store authority, so the app's queries on
		// MediaStore content URIs are answered by it.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
	}

	// ------------------------------------------------------------------ main flows

	@Test
	public void browseTimeline() {
		// 25 dated memos plus one photo moment give 26 moments. The test expects the photo to sort
		// newest at row 0, and the oldest memo, note 1, to end up last at index 25.
		couple();
		for (int day = 1; day <= 25; day++) {
			memo(benToken, "note " + day, String.format("2015-03-%02dT10:00:00.000Z", day));
		}
		int photo = photo(benToken, "beach", true);
		LBMainActivity main = enterGroup();
		TimelineFragment t = timeline(main);
		ListView list = t.getView().findViewById(R.id.listView);
		// The first page shows 20 of the 26 moments. moments() returns -1 while no adapter exists,
		// so this wait cannot pass early.
		idleUntil("first page", () -> moments(list) == 20);
		loaded(t);
		assertEquals("Ben", text(t, R.id.rightName));
		assertEquals("Ann", text(t, R.id.leftName));
		// The header counters cover all 25 notes, including those not yet paged in, and the single
		// photo.
		assertEquals("25", text(t, R.id.notes_count_textView));
		assertEquals("1", text(t, R.id.photo_count_textView));
		View newest = row(list, 0);
		assertEquals("beach", ((TextView) newest.findViewById(R.id.photo_caption)).getText().toString());
		loaded((ImageView) newest.findViewById(R.id.photo_imageView_one1));
		// Building the row at index 19, the last of the first page, is what asks for the next
		// page. Only after that does the list reach all 26 moments.
		row(list, 19); // scrolled to the last row
		idleUntil("next page", () -> moments(list) == 26);
		assertEquals("note 1", memoText(row(list, 25)));
		assertNotNull(store().photos.get(photo));
	}

	@Test
	public void setAnniversary() {
		// Anniversary flow: the calendar header opens a DatePickerDialog, and confirming it
		// updates the group on the server and the days-together counter.
		couple();
		LBMainActivity main = enterGroup();
		TimelineFragment t = timeline(main);
		loaded(t);
		t.getView().findViewById(R.id.calendar_container).performClick();
		shadowOf(main.getMainLooper()).idle();
		android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
		// Nine days back gives an expected count of 10, so the screen counts the anniversary day
		// itself.
		org.joda.time.LocalDate day = org.joda.time.LocalDate.now().minusDays(9);
		// Joda months run 1 to 12 while DatePicker months are 0-based, hence the minus one.
		picker.updateDate(day.getYear(), day.getMonthOfYear() - 1, day.getDayOfMonth());
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil("days together", () -> "10".equals(text(t, R.id.number_of_days)));
		// Joda's toString gives the ISO date form, which java.time parses, so the stored
		// anniversary and the picked day compare through it.
		assertEquals(java.time.LocalDate.parse(day.toString()), group().anniversary);
		// The calendar day is zero-padded to two digits, for example day 5 shows as "05".
		assertEquals(String.format("%02d", day.getDayOfMonth()), text(t, R.id.dayCalendar));
	}

	@Test
	public void changeAndResetCoverPhoto() throws Exception {
		// Cover flow: tap the cover, choose the gallery, answer the ACTION_GET_CONTENT with the
		// picked URI, then save in the crop screen that this starts.
		couple();
		Uri picked = media(image(0xff3366cc, 300, 200));
		LBMainActivity main = enterGroup();
		TimelineFragment t = timeline(main);
		loaded(t);
		t.getView().findViewById(R.id.coverpic).performClick();
		choose(R.id.choose_cover_pic);
		pick(main, new Intent().setData(picked));
		CropImage crop = start(CropImage.class, nextStarted(main, CropImage.class));
		click(crop, R.id.crop_image_save_button);
		// Saving in CropImage uploads the cropped image and updates the group in the background;
		// the crop screen finishing marks the end of that work.
		idleUntil("crop screen to close", crop::isFinishing);
		Store.Group g = group();
		assertNotNull(g.coverUrl);
		// stored() fails unless the URL lies under the bucket base, and returns the bytes kept
		// under its key.
		assertNotNull(stored(g.coverUrl));
		assertEquals(g.coverUrl, app().getCoverPhotoUrl());
		loaded((ImageView) t.getView().findViewById(R.id.coverpic));
		t.getView().findViewById(R.id.socialShareButton).performClick(); // shared with the new cover
		SocialShareDialogActivity share = start(SocialShareDialogActivity.class, nextStarted(main, SocialShareDialogActivity.class));
		// The share dialog's preview must load the new cover image.
		loaded((ImageView) share.findViewById(R.id.social_share_preview_imageView));

		t.getView().findViewById(R.id.coverpic).performClick();
		// Choosing the default clears the cover in the app and on the server. g is the store's
		// group object read before the reset, and the final assertion relies on that object
		// changing in place.
		choose(R.id.use_default);
		idleUntil("default cover", () -> app().getCoverPhotoUrl() == null);
		assertNull(g.coverUrl);
	}

	@Test
	public void changeAndResetProfilePhotos() throws Exception {
		// The left circle is the user's own photo and the right circle the partner's, as long as
		// photo flipping is off.
		couple();
		LBMainActivity main = enterGroup();
		TimelineFragment t = timeline(main);
		loaded(t);

		// own photo (left circle) from the camera
		t.getView().findViewById(R.id.leftProfile).performClick();
		choose(R.id.take_photo);
		// The camera option starts ACTION_IMAGE_CAPTURE with an output URI. The test acts as the
		// camera by writing a JPEG at that path and answering RESULT_OK with no data intent.
		Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		writeJpeg(new File(out.getPath()), 0xffcc3333, 400, 300);
		shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
		Intent cropIntent = nextStarted(main, CropImage.class);
		// The default of true makes this check strict: the extra must be present and false for the
		// own photo.
		assertFalse(cropIntent.getBooleanExtra("isUpdatePartnerPhoto", true));
		CropImage crop = start(CropImage.class, cropIntent);
		click(crop, R.id.crop_image_save_button);
		idleUntil("crop screen to close", crop::isFinishing);
		String mine = store().users.get(annId()).statusPhotoUrl;
		assertNotNull(stored(mine));
		// The app's cached thumbnail URL for the own photo must equal the URL the server stored.
		assertEquals(mine, app().getUserStatusPhotoThumnailUrl());
		loaded((ImageView) t.getView().findViewById(R.id.leftProfile));

		// the partner's photo (right circle) from the gallery
		Uri picked = media(image(0xff33cc33, 200, 200));
		t.getView().findViewById(R.id.rightProfile).performClick();
		choose(R.id.choose_status_pic);
		pick(main, new Intent().setData(picked));
		crop = start(CropImage.class, nextStarted(main, CropImage.class));
		click(crop, R.id.crop_image_save_button);
		idleUntil("crop screen to close", crop::isFinishing);
		assertNotNull(store().users.get(annId()).partnerPhotoUrl);
		// The partner photo is kept per user, and the app's cached partner thumbnail must match
		// the server value.
		assertEquals(store().users.get(annId()).partnerPhotoUrl, app().getPartnerStatusPhotoThumnailUrl());
		loaded((ImageView) t.getView().findViewById(R.id.rightProfile));

		// the photo app is offered (its store page when it is not installed)
		t.getView().findViewById(R.id.rightProfile).performClick();
		choose(R.id.use_beauty_plus);
		// When the photo app is not installed, the option opens a store page, and only the data
		// string of that started intent is checked.
		assertEquals("http://m.onelink.me/a8b38fbd", shadowOf(main).getNextStartedActivity().getDataString());

		// back to the default picture for the partner only
		t.getView().findViewById(R.id.rightProfile).performClick();
		choose(R.id.use_default_profile);
		// Only the partner URL is cleared. The own photo set earlier in this test must survive,
		// and the right circle falls back to the bundled drawable.
		idleUntil("partner default", () -> store().users.get(annId()).partnerPhotoUrl == null);
		assertNotNull(store().users.get(annId()).statusPhotoUrl);
		idleUntil("default picture", () -> shows(t, R.id.rightProfile, R.drawable.dashboard_boy));
		assertNull(app().getPartnerStatusPhotoThumnailUrl());
	}

	@Test
	public void addMomentFromTimeline() {
		// Adding moments from the timeline: the empty-state button and the action bar's "+" both
		// open the same three-item menu.
		couple();
		LBMainActivity main = enterGroup();
		TimelineFragment t = timeline(main);
		loaded(t);
		ListView list = t.getView().findViewById(R.id.listView);
		// A new couple has no moments, so the empty picture and its add button are showing.
		idleUntil("empty timeline", () -> t.getView().findViewById(R.id.moments_empty_pic).getVisibility() == View.VISIBLE);

		// the empty-timeline button offers the same three kinds
		t.getView().findViewById(R.id.add_moment_button).performClick();
		choose(R.id.timeline_add_date);
		// For the date kind, only the started intent and its fromTimeline flag are checked;
		// AddDateActivity is not run.
		Intent date = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(AddDateActivity.class.getName(), date.getComponent().getClassName());
		assertTrue(date.getBooleanExtra("fromTimeline", false));

		// "+" in the action bar: a note
		shadowOf(main).clickMenuItem(R.id.action_new);
		choose(R.id.timeline_add_memo);
		Intent note = shadowOf(main).getNextStartedActivityForResult().intent;
		assertTrue(note.getBooleanExtra("fromTimeline", false));
		AddMemoActivity add = start(AddMemoActivity.class, note);
		type(add, R.id.memo_content, "Our first note");
		// Saving posts the memo, and the timeline does not show it until it is refreshed.
		shadowOf(add).clickMenuItem(R.id.action_save);
		idleUntil("note saved", add::isFinishing);
		assertEquals(1, store().moments.size());

		t.onRefresh(); // pull to refresh
		// One moment row between header and footer, after which the empty picture is hidden.
		idleUntil("moment row", () -> moments(list) == 1);
		assertEquals("Our first note", memoText(row(list, 0)));
		assertEquals(View.GONE, t.getView().findViewById(R.id.moments_empty_pic).getVisibility());
	}

	@Test
	public void addPhotosFromGallery() throws Exception {
		// The album is created by the device user, so it is the group's only album in the select
		// screen.
		couple();
		int trip = album(annToken, "Trip");
		File first = image(0xffff0000, 320, 240), second = image(0xff0000ff, 240, 320);
		// media() prepends, so the gallery lists second before first, while URI rows are numbered
		// 1 for first and 2 for second.
		media(first);
		media(second);
		LBMainActivity main = enterGroup();
		// Uploads go through AmazonUtil's client, so credentials are fetched before the add screen
		// starts uploading.
		s3Credentials();
		TimelineFragment t = timeline(main);
		loaded(t);
		shadowOf(main).clickMenuItem(R.id.action_new);
		choose(R.id.timeline_add_photo);
		AddPhotoActivity add = start(AddPhotoActivity.class, nextStarted(main, AddPhotoActivity.class));
		choose(R.id.gallery);
		Intent galleryIntent = shadowOf(add).getNextStartedActivityForResult().intent;
		MultiPhotoGalleryActivity gallery = start(MultiPhotoGalleryActivity.class, galleryIntent);
		android.widget.GridView grid = gallery.findViewById(R.id.multi_photo_gallery_gridView);
		assertEquals(2, grid.getAdapter().getCount());
		grid.performItemClick(null, 1, 1); // the older one first
		grid.performItemClick(null, 0, 0);
		click(gallery, R.id.multi_photo_gallery_done_button);
		// Robolectric does not carry results between activities, so the gallery's result is handed
		// to the add screen here.
		shadowOf(add).receiveResult(galleryIntent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());

		click(add, R.id.photo_album);
		Intent pickAlbum = shadowOf(add).getNextStartedActivityForResult().intent;
		SelectAlbumActivity select = start(SelectAlbumActivity.class, pickAlbum);
		ListView albums = select.findViewById(R.id.select_album_listView);
		// Only the Trip album exists, so the list settles at one entry.
		idleUntil("albums", () -> albums.getAdapter() != null && albums.getAdapter().getCount() == 1);
		albums.performItemClick(null, 0, 0);
		shadowOf(add).receiveResult(pickAlbum, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());

		ListView rows = add.findViewById(R.id.multi_photo_listView);
		// enableActionBarOption is a static flag that turns true once the pending uploads are
		// done, and it gates the save item.
		idleUntil("uploads", () -> AddPhotoActivity.enableActionBarOption);
		assertEquals(2, rows.getAdapter().getCount());
		View firstRow = rows.getAdapter().getView(0, null, rows);
		type(firstRow, R.id.photo_caption, "Sunset");
		type(firstRow, R.id.photo_place, "Lisbon");
		View secondRow = rows.getAdapter().getView(1, null, rows);
		secondRow.findViewById(R.id.add_timeline_checkbox).performClick(); // not on the timeline
		shadowOf(add).clickMenuItem(R.id.action_save);
		idleUntil("photos saved", add::isFinishing);

		// Both photos are saved into Trip with their uploaded images, but only the first row
		// stayed on the timeline, so one moment exists.
		assertEquals(2, store().photos.size());
		List<Store.Photo> saved = new ArrayList<>(store().photos.values());
		assertEquals("Sunset", saved.get(0).caption);
		assertEquals("Lisbon", saved.get(0).place);
		for (Store.Photo p : saved) {
			assertTrue(p.albumIds.contains(trip));
			assertNotNull(stored(p.imageUrl));
		}
		assertEquals(1, store().moments.size());

		ListView list = t.getView().findViewById(R.id.listView);
		t.onRefresh();
		idleUntil("photo moment", () -> moments(list) == 1);
		// The header counts both photos, even though only one of them is in a moment.
		idleUntil("count", () -> "2".equals(text(t, R.id.photo_count_textView)));
		View row = row(list, 0);
		assertEquals("Sunset", ((TextView) row.findViewById(R.id.photo_caption)).getText().toString());
		loaded((ImageView) row.findViewById(R.id.photo_imageView_one1));
	}

	@Test
	public void editPhotoDetails() {
		// Edits the same photo twice: from the album grid's viewer, then from the timeline's day
		// list. Each edit's result must reach the screen that opened the editor.
		couple();
		int trip = album(annToken, "Trip");
		int id = photo(benToken, "old caption", true);
		// A second, newer photo gives the day two photos. The row's second image then opens the
		// day list rather than the viewer directly.
		photo(benToken, "newer", true);
		// Only the older photo goes into Trip, so that album's grid shows a single item.
		http("PUT", "/v2/my/albums/" + trip + "/photos?auth_token=" + benToken + "&ids[]=" + id, null);
		LBMainActivity main = enterGroup();

		// from the album grid: ViewPhotoActivity -> photo -> viewer -> Edit
		ViewAlbumActivity albums = start(ViewAlbumActivity.class);
		ListView al = albums.findViewById(R.id.listView);
		// Two rows: an all-photos entry at 0 and Trip at 1.
		idleUntil("albums", () -> al.getAdapter() != null && al.getAdapter().getCount() == 2);
		al.performItemClick(null, 1, 1);
		ViewPhotoActivity photos = start(ViewPhotoActivity.class, nextStarted(albums, ViewPhotoActivity.class));
		android.widget.GridView g = photos.findViewById(R.id.gridView);
		idleUntil("album photos", () -> g.getAdapter() != null && g.getAdapter().getCount() == 1);
		g.performItemClick(null, 0, 0);
		PhotoViewPagerActivity viewer = start(PhotoViewPagerActivity.class, nextStarted(photos, PhotoViewPagerActivity.class));
		AddPhotoActivity edit = editInViewer(viewer, "old caption", "Picnic", "Park");
		// The date field takes day/month/year. The check converts the stored instant back to a
		// local date in the device's zone.
		type(edit, R.id.photo_date, "14/02/2015");
		save(viewer, edit);
		Store.Photo p = store().photos.get(id);
		assertEquals("Picnic", p.caption);
		assertEquals("Park", p.place);
		assertEquals(java.time.LocalDate.of(2015, 2, 14), p.date.atZone(java.time.ZoneId.systemDefault()).toLocalDate());
		// After save() forwarded the result, the album grid's item carries the new caption.
		assertEquals("Picnic", ((LBPhoto) g.getAdapter().getItem(0)).getCaption());
		viewer.finish();

		// from the timeline: day row -> ViewPhotoMomentActivity -> photo -> viewer -> Edit
		TimelineFragment t = timeline(main);
		ListView list = t.getView().findViewById(R.id.listView);
		idleUntil("moments", () -> moments(list) == 1);
		// The day list is newest first, so index 1 is the older photo, the one edited above.
		row(list, 0).findViewById(R.id.photo_imageView_two2).performClick();
		ViewPhotoMomentActivity day = start(ViewPhotoMomentActivity.class, nextStarted(main, ViewPhotoMomentActivity.class));
		ListView dl = day.findViewById(R.id.photo_moment_listView);
		assertEquals("Picnic", ((TextView) dl.getAdapter().getView(1, null, dl).findViewById(R.id.photo_caption)).getText().toString());
		dl.getAdapter().getView(1, null, dl).findViewById(R.id.photo_imageView).performClick();
		Intent pagerIntent = nextStarted(day, PhotoMomentViewPagerActivity.class);
		PhotoMomentViewPagerActivity pager = start(PhotoMomentViewPagerActivity.class, pagerIntent);
		save(pager, editInViewer(pager, "Picnic", "Beach", "Bay"));
		assertEquals("Beach", p.caption);
		assertEquals("Bay", p.place);
		// the viewer holds the edited photo: a second Edit starts from it
		assertEquals("Beach", editInViewer(pager, "Beach", "Beach", "Bay").getIntent().<LBPhoto>getParcelableExtra("photo").getCaption());
		pager.finish();
		// The pager's result reaches the day list, which must then show the caption from the
		// second edit.
		shadowOf(day).receiveResult(pagerIntent, shadowOf(pager).getResultCode(), shadowOf(pager).getResultIntent());
		assertEquals("Beach", ((TextView) dl.getAdapter().getView(1, null, dl).findViewById(R.id.photo_caption)).getText().toString());
	}

	@Test
	public void browseAlbumsAndPhotos() {
		couple();
		int trip = album(annToken, "Trip");
		int a = photo(benToken, "a", false), b = photo(benToken, "b", false);
		photo(benToken, "c", false);
		// Trip gets a and b, while c stays only in the all-photos entry, which counts 3 against
		// Trip's 2.
		http("PUT", "/v2/my/albums/" + trip + "/photos?auth_token=" + benToken + "&ids[]=" + a + "&ids[]=" + b, null);
		signIn("ann@example.com");
		ViewAlbumActivity albums = start(ViewAlbumActivity.class);
		ListView l = albums.findViewById(R.id.listView);
		idleUntil("albums", () -> l.getAdapter() != null && l.getAdapter().getCount() == 2);
		View all = l.getAdapter().getView(0, null, l);
		assertEquals("3", ((TextView) all.findViewById(R.id.albumPhotosCountTextView)).getText().toString());
		View tripRow = l.getAdapter().getView(1, null, l);
		assertEquals("Trip", ((TextView) tripRow.findViewById(R.id.albumTextView)).getText().toString());
		assertEquals("2", ((TextView) tripRow.findViewById(R.id.albumPhotosCountTextView)).getText().toString());
		loaded((ImageView) tripRow.findViewById(R.id.albumImageView));

		l.performItemClick(tripRow, 1, 1);
		ViewPhotoActivity photos = start(ViewPhotoActivity.class, nextStarted(albums, ViewPhotoActivity.class));
		assertEquals("Trip", photos.getTitle().toString());
		android.widget.GridView g = photos.findViewById(R.id.gridView);
		idleUntil("album photos", () -> g.getAdapter() != null && g.getAdapter().getCount() == 2);
		loaded((ImageView) g.getAdapter().getView(0, null, g).findViewById(R.id.grid_item_image));
		// Album grids list newest first, so index 0 is b and index 1 is a. The viewer must open on
		// a at pager position 1.
		g.performItemClick(null, 1, 1);
		Intent viewer = nextStarted(photos, PhotoViewPagerActivity.class);
		assertEquals(a, ((LBPhoto) viewer.getParcelableExtra("photo")).getId());
		PhotoViewPagerActivity pager = start(PhotoViewPagerActivity.class, viewer);
		android.support.v4.view.ViewPager vp = pager.findViewById(R.id.photo_view_pager_viewPager);
		assertEquals(1, vp.getCurrentItem());
		// Idling lets the pager create its page fragments, which pageImage() then searches.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		loaded(pageImage(pager, a));
	}

	@Test
	public void createAndRenameAlbum() {
		couple();
		signIn("ann@example.com");
		SelectAlbumActivity select = start(SelectAlbumActivity.class);
		ListView l = select.findViewById(R.id.select_album_listView);
		// Waits only for an adapter, since the group has no album yet.
		idleUntil("albums", () -> l.getAdapter() != null);
		shadowOf(select).clickMenuItem(R.id.action_new);
		AddAlbumActivity add = start(AddAlbumActivity.class, nextStarted(select, AddAlbumActivity.class));
		type(add, R.id.albumEditext, "Honeymoon");
		shadowOf(add).clickMenuItem(R.id.action_save);
		idleUntil("album created", add::isFinishing);
		Store.Album created = store().albums.values().iterator().next();
		assertEquals("Honeymoon", created.title);
		// The select list was refreshed when the add screen closed and now holds the new album.
		assertEquals(1, l.getAdapter().getCount());

		ViewAlbumActivity albums = start(ViewAlbumActivity.class);
		ListView al = albums.findViewById(R.id.listView);
		idleUntil("albums", () -> al.getAdapter() != null && al.getAdapter().getCount() == 2);
		al.performItemClick(null, 1, 1);
		ViewPhotoActivity photos = start(ViewPhotoActivity.class, nextStarted(albums, ViewPhotoActivity.class));
		// In edit mode the album name can be tapped, which opens the rename dialog.
		shadowOf(photos).clickMenuItem(R.id.action_edit);
		click(photos, R.id.album_name_textView);
		Dialog d = ShadowDialog.getLatestDialog();
		((TextView) d.findViewById(R.id.dialog_album_name_editText)).setText("Honeymoon 2016");
		d.findViewById(R.id.button_dialog_right).performClick();
		idleUntil("renamed", () -> "Honeymoon 2016".equals(created.title));
		// The stored album and the screen title both follow the rename, and the albums list row is
		// refreshed too.
		idleUntil("title", () -> "Honeymoon 2016".equals(photos.getTitle().toString()));
		View row = al.getAdapter().getView(1, null, al);
		assertEquals("Honeymoon 2016", ((TextView) row.findViewById(R.id.albumTextView)).getText().toString());
	}

	@Test
	public void bulkManagePhotos() {
		couple();
		int trip = album(annToken, "Trip");
		// Posted in order a, b, c, so the all-photos grid holds c at 0, b at 1 and a at 2.
		int a = photo(benToken, "a", false), b = photo(benToken, "b", false), c = photo(benToken, "c", false);
		signIn("ann@example.com");
		ViewAlbumActivity albums = start(ViewAlbumActivity.class);
		ListView al = albums.findViewById(R.id.listView);
		idleUntil("albums", () -> al.getAdapter() != null && al.getAdapter().getCount() == 2);
		al.performItemClick(null, 0, 0);
		ViewPhotoActivity all = start(ViewPhotoActivity.class, nextStarted(albums, ViewPhotoActivity.class));
		android.widget.GridView g = all.findViewById(R.id.gridView);
		idleUntil("photos", () -> g.getAdapter() != null && g.getAdapter().getCount() == 3);

		// add the newest to the empty album, which takes it as its cover, then the next one
		shadowOf(all).clickMenuItem(R.id.action_edit);
		g.performItemClick(null, 0, 0);
		g.performItemClick(null, 1, 1);
		assertEquals(getString(R.string.selected) + " (2)", all.getTitle().toString());
		// The first two taps select c and b, and the title shows the count. Tapping b again
		// deselects it, so only c is added.
		g.performItemClick(null, 1, 1);
		addSelectedToTheAlbum(all);
		idleUntil("added", () -> store().photos.get(c).albumIds.contains(trip));
		assertFalse(store().photos.get(b).albumIds.contains(trip));
		idleUntil("edit mode left", () -> all.findViewById(R.id.edit_photo_relativeLayout).getVisibility() != View.VISIBLE);
		// Trip was empty, so the added photo becomes its cover URL.
		assertNotNull(((LBAlbum) al.getAdapter().getItem(1)).getLatestPhotoUrl());
		shadowOf(all).clickMenuItem(R.id.action_edit);
		g.performItemClick(null, 1, 1);
		addSelectedToTheAlbum(all);
		idleUntil("added", () -> store().photos.get(b).albumIds.contains(trip));
		assertFalse(store().photos.get(a).albumIds.contains(trip));
		idleUntil("edit mode left", () -> all.findViewById(R.id.edit_photo_relativeLayout).getVisibility() != View.VISIBLE);
		// After the second add, Trip holds c and b.
		assertEquals("2", ((TextView) al.getAdapter().getView(1, null, al).findViewById(R.id.albumPhotosCountTextView)).getText().toString());

		// delete the oldest photo for good
		shadowOf(all).clickMenuItem(R.id.action_edit);
		// Index 2 is a, the oldest. Deleting from the all-photos grid removes the photo from the
		// store.
		g.performItemClick(null, 2, 2);
		click(all, R.id.delete_linearLayout);
		ShadowDialog.getLatestDialog().findViewById(R.id.button_dialog_right).performClick();
		idleUntil("deleted", () -> !store().photos.containsKey(a));
		idleUntil("grid", () -> g.getAdapter().getCount() == 2);

		// in the album: remove one photo from it (the photo itself stays)
		al.performItemClick(null, 1, 1);
		ViewPhotoActivity inAlbum = start(ViewPhotoActivity.class, nextStarted(albums, ViewPhotoActivity.class));
		android.widget.GridView ag = inAlbum.findViewById(R.id.gridView);
		idleUntil("album photos", () -> ag.getAdapter() != null && ag.getAdapter().getCount() == 2);
		shadowOf(inAlbum).clickMenuItem(R.id.action_edit);
		// In the album grid, c is newest at 0. Delete here only takes it out of the album.
		ag.performItemClick(null, 0, 0);
		click(inAlbum, R.id.delete_linearLayout);
		ShadowDialog.getLatestDialog().findViewById(R.id.button_dialog_right).performClick();
		idleUntil("removed from album", () -> !store().photos.get(c).albumIds.contains(trip));
		assertTrue(store().photos.containsKey(c));
		idleUntil("album grid", () -> ag.getAdapter().getCount() == 1);
	}

	/** Edit mode's "add to" with the group's one album picked. */
	private void addSelectedToTheAlbum(ViewPhotoActivity all) {
		// The add-to action starts album selection for a result. With one album, tapping row 0
		// picks it, and the result is handed back to the grid by hand.
		click(all, R.id.add_to_textView);
		Intent pick = shadowOf(all).getNextStartedActivityForResult().intent;
		SelectAlbumActivity select = start(SelectAlbumActivity.class, pick);
		ListView sl = select.findViewById(R.id.select_album_listView);
		idleUntil("album list", () -> sl.getAdapter() != null && sl.getAdapter().getCount() == 1);
		sl.performItemClick(null, 0, 0);
		shadowOf(all).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
	}

	@Test
	public void deleteAlbum() {
		couple();
		int trip = album(annToken, "Trip");
		int a = photo(benToken, "a", false);
		http("PUT", "/v2/my/albums/" + trip + "/photos?auth_token=" + benToken + "&ids[]=" + a, null);
		signIn("ann@example.com");
		ViewAlbumActivity albums = start(ViewAlbumActivity.class);
		ListView al = albums.findViewById(R.id.listView);
		idleUntil("albums", () -> al.getAdapter() != null && al.getAdapter().getCount() == 2);
		al.performItemClick(null, 1, 1);
		ViewPhotoActivity photos = start(ViewPhotoActivity.class, nextStarted(albums, ViewPhotoActivity.class));
		shadowOf(photos).clickMenuItem(R.id.action_edit);
		click(photos, R.id.delete_album_textView);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Deleting the album closes its screen. Its photo stays, and the albums list drops back to
		// the all-photos row alone.
		idleUntil("album screen closed", photos::isFinishing);
		assertTrue(store().albums.isEmpty());
		assertTrue(store().photos.containsKey(a));
		assertEquals(1, al.getAdapter().getCount());
	}

	@Test
	public void reviewPhotoMoments() {
		couple();
		// Both photos are moments of the same day, so the timeline shows one row. The later check
		// of one store moment after taking b off implies one moment per photo.
		int a = photo(benToken, "first", true), b = photo(benToken, "second", true);
		LBMainActivity main = enterGroup();
		TimelineFragment t = timeline(main);
		ListView list = t.getView().findViewById(R.id.listView);
		idleUntil("moments", () -> moments(list) == 1);
		row(list, 0).findViewById(R.id.photo_imageView_two2).performClick();
		Intent open = nextStarted(main, ViewPhotoMomentActivity.class);
		// The row's second image maps to selection 1 of the day list.
		assertEquals(1, open.getIntExtra("photo_moments_selection", -1));
		ViewPhotoMomentActivity day = start(ViewPhotoMomentActivity.class, open);
		ListView photos = day.findViewById(R.id.photo_moment_listView);
		assertEquals(2, photos.getAdapter().getCount());

		// comment on the newest
		View first = photos.getAdapter().getView(0, null, photos);
		first.findViewById(R.id.comment_layout).performClick();
		Intent comment = nextStarted(day, CommentActivity.class);
		// Comments are attached by type; the photo travels as a parcelable extra and is b, the
		// newest.
		assertEquals("photo", comment.getStringExtra("commentable_type"));
		assertEquals(b, ((LBPhoto) comment.getParcelableExtra("photo")).getId());
		CommentActivity comments = start(CommentActivity.class, comment);
		type(comments, R.id.comment_edit_text, "Lovely");
		click(comments, R.id.comment_button);
		idleUntil("comment saved", () -> store().comments.size() == 1);
		idleUntil("counted", () -> comments.getPhoto().getCommentsCount() == 1);
		comments.onBackPressed();
		// Forwarding the comment screen's result lets the day list show the new comment count.
		shadowOf(day).receiveResult(comment, shadowOf(comments).getResultCode(), shadowOf(comments).getResultIntent());
		first = photos.getAdapter().getView(0, null, photos);
		assertEquals("1", ((TextView) first.findViewById(R.id.comment_count_textView)).getText().toString());

		// take the newest off the timeline: the photo stays
		first.findViewById(R.id.timeline_checkBox).performClick();
		// Unchecking the timeline box deletes only the moment; the photo itself remains.
		idleUntil("moment removed", () -> store().moments.size() == 1);
		assertTrue(store().photos.containsKey(b));
		idleUntil("one left", () -> photos.getAdapter().getCount() == 1);

		// delete the other photo: the day is empty and the screen closes
		photos.getAdapter().getView(0, null, photos).findViewById(R.id.deletePhoto_imageButton).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// With its last photo deleted the day list is empty, so the screen finishes, and the
		// timeline has no moment rows left.
		idleUntil("closed", day::isFinishing);
		assertFalse(store().photos.containsKey(a));
		assertTrue(store().moments.isEmpty());
		assertEquals(0, moments(list));
	}

	@Test
	public void addPhotoSharedOrFromCamera() throws Exception {
		couple();
		signIn("ann@example.com");
		s3Credentials();

		// another app shares an image
		Uri shared = media(image(0xff00ff00, 200, 150));
		// ACTION_SEND with EXTRA_STREAM opens the add screen directly on the shared image, with no
		// gallery step.
		AddPhotoActivity share = start(AddPhotoActivity.class,
				new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, shared));
		idleUntil("upload", () -> AddPhotoActivity.enableActionBarOption);
		shadowOf(share).clickMenuItem(R.id.action_save);
		idleUntil("saved", share::isFinishing);
		assertEquals(1, store().photos.size());
		// A shared image is saved as a photo but not added to the timeline.
		assertTrue(store().moments.isEmpty());

		// the camera, from the albums screen's "+"
		ViewAlbumActivity albums = start(ViewAlbumActivity.class);
		shadowOf(albums).clickMenuItem(R.id.action_new);
		AddPhotoActivity add = start(AddPhotoActivity.class, nextStarted(albums, AddPhotoActivity.class));
		choose(R.id.camera);
		Intent camera = shadowOf(add).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		writeJpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 0xff123456, 300, 300);
		shadowOf(add).receiveResult(camera, Activity.RESULT_OK, null);
		idleUntil("upload", () -> AddPhotoActivity.enableActionBarOption);
		click(add, R.id.new_photo_image_preview); // a second shot on the same screen
		choose(R.id.camera);
		camera = shadowOf(add).getNextStartedActivityForResult().intent;
		writeJpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 0xff654321, 300, 300);
		shadowOf(add).receiveResult(camera, Activity.RESULT_OK, null);
		// The static flag may still be true from the first shot, so it cannot mark the end of the
		// second upload; settle() waits for pending work instead.
		settle();
		shadowOf(add).clickMenuItem(R.id.action_save);
		idleUntil("saved", add::isFinishing);
		// One shared photo plus two camera shots.
		assertEquals(3, store().photos.size());
		for (Store.Photo p : store().photos.values()) {
			assertNotNull(stored(p.imageUrl));
		}
	}

	// ------------------------------------------------------------------ rules and error paths

	@Test
	public void failedUploadStaysForRetryWhileSavedPhotosLeaveTheList() throws Exception {
		couple();
		media(image(0xffff0000, 100, 100));
		media(image(0xff00ff00, 100, 100));
		signIn("ann@example.com");
		s3Credentials();
		// the connection to S3 drops during the second upload
		com.amazonaws.services.s3.AmazonS3Client flaky = new com.amazonaws.services.s3.AmazonS3Client(
				new com.amazonaws.auth.BasicSessionCredentials("key", "secret", "session")) {
			// Counts putObject calls on this client. Only the second call throws, so the first
			// upload and any later retry succeed.
			int puts;

			@Override
			public com.amazonaws.services.s3.model.PutObjectResult putObject(com.amazonaws.services.s3.model.PutObjectRequest r) {
				if (++puts == 2) {
					throw new com.amazonaws.AmazonClientException("connection reset");
				}
				return super.putObject(r);
			}
		};
		// This subclass replaces the app's client, so it gets the same endpoint plus path-style
		// access, which puts the bucket in the URL path, to reach the local store.
		flaky.setEndpoint(us.calvofen.util.LBUtil.getS3Endpoint(app()));
		flaky.setS3ClientOptions(new com.amazonaws.services.s3.S3ClientOptions().withPathStyleAccess(true));
		AmazonUtil.setS3Client(flaky);
		ViewAlbumActivity albums = start(ViewAlbumActivity.class);
		shadowOf(albums).clickMenuItem(R.id.action_new);
		AddPhotoActivity add = start(AddPhotoActivity.class, nextStarted(albums, AddPhotoActivity.class));
		choose(R.id.gallery);
		Intent galleryIntent = shadowOf(add).getNextStartedActivityForResult().intent;
		MultiPhotoGalleryActivity gallery = start(MultiPhotoGalleryActivity.class, galleryIntent);
		android.widget.GridView grid = gallery.findViewById(R.id.multi_photo_gallery_gridView);
		grid.performItemClick(null, 0, 0);
		grid.performItemClick(null, 1, 1);
		click(gallery, R.id.multi_photo_gallery_done_button);
		shadowOf(add).receiveResult(galleryIntent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
		// The flag turns true even though one of the two uploads failed.
		idleUntil("uploads", () -> AddPhotoActivity.enableActionBarOption);
		shadowOf(add).clickMenuItem(R.id.action_save);
		ListView rows = add.findViewById(R.id.multi_photo_listView);
		// Save sends only the uploaded photo and drops its row. The failed row stays, the screen
		// stays open, and the store has one photo.
		idleUntil("saved photo left the list", () -> rows.getAdapter().getCount() == 1);
		assertFalse(add.isFinishing());
		assertEquals(1, store().photos.size());

		// the failed one is uploaded again by a tap and saved on its own
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.photo_cover_imageView).performClick();
		// The tap makes the third put, which succeeds, and the row's upload result turns true.
		idleUntil("retry", () -> ((LBPhoto) rows.getAdapter().getItem(0)).getUploadResult());
		shadowOf(add).clickMenuItem(R.id.action_save);
		idleUntil("saved", add::isFinishing);
		assertEquals(2, store().photos.size());
	}

	@Test
	public void deletingEveryPhotoShowsTheEmptyGrid() {
		couple();
		int only = photo(benToken, "only", false);
		signIn("ann@example.com");
		ViewPhotoActivity all = start(ViewPhotoActivity.class);
		android.widget.GridView g = all.findViewById(R.id.gridView);
		idleUntil("photos", () -> g.getAdapter() != null && g.getAdapter().getCount() == 1);
		shadowOf(all).clickMenuItem(R.id.action_edit);
		g.performItemClick(null, 0, 0);
		click(all, R.id.delete_linearLayout);
		ShadowDialog.getLatestDialog().findViewById(R.id.button_dialog_right).performClick();
		idleUntil("deleted", () -> !store().photos.containsKey(only));
		idleUntil("grid emptied", () -> g.getAdapter().getCount() == 0);
		// With no photos left, the grid shows its empty picture.
		assertEquals(View.VISIBLE, all.findViewById(R.id.photo_empty_pic_all_photos).getVisibility());
	}

	@Test
	public void flippedCirclesActOnTheOtherPerson() {
		couple();
		store().users.get(annId()).statusPhotoUrl = S3 + "mine.jpeg"; // both photos set earlier
		store().users.get(annId()).partnerPhotoUrl = S3 + "his.jpeg";
		app().setFlipProfilePhoto(true); // the preference "flip profile photos"
		LBMainActivity main = enterGroup();
		TimelineFragment t = timeline(main);
		loaded(t);
		// flipped: the left circle is the partner
		t.getView().findViewById(R.id.leftProfile).performClick();
		// With flipping on, the default chosen from the left circle resets the partner photo, not
		// the own one.
		choose(R.id.use_default_profile);
		idleUntil("partner photo reset", () -> store().users.get(annId()).partnerPhotoUrl == null);
		assertNotNull(store().users.get(annId()).statusPhotoUrl);
		idleUntil("default picture", () -> shows(t, R.id.leftProfile, R.drawable.dashboard_boy));
		assertNull(app().getPartnerStatusPhotoThumnailUrl());
		assertEquals(S3 + "mine.jpeg", app().getUserStatusPhotoThumnailUrl());
		// The right circle's name is now the device user's own name.
		assertEquals("Ann", text(t, R.id.rightName));
	}

	@Test
	public void emptyAlbumNameIsRefused() {
		couple();
		int trip = album(annToken, "Trip");
		signIn("ann@example.com");
		AddAlbumActivity add = start(AddAlbumActivity.class);
		// Saving with the name field untouched shows the form-empty toast and keeps the screen
		// open.
		shadowOf(add).clickMenuItem(R.id.action_save);
		assertEquals(getString(R.string.form_empty), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());

		ViewAlbumActivity albums = start(ViewAlbumActivity.class);
		ListView al = albums.findViewById(R.id.listView);
		idleUntil("albums", () -> al.getAdapter() != null && al.getAdapter().getCount() == 2);
		al.performItemClick(null, 1, 1);
		ViewPhotoActivity photos = start(ViewPhotoActivity.class, nextStarted(albums, ViewPhotoActivity.class));
		shadowOf(photos).clickMenuItem(R.id.action_edit);
		click(photos, R.id.album_name_textView);
		Dialog d = ShadowDialog.getLatestDialog();
		((TextView) d.findViewById(R.id.dialog_album_name_editText)).setText("");
		// An empty rename is refused: the label and the stored title keep "Trip", and no album is
		// added.
		d.findViewById(R.id.button_dialog_right).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("Trip", ((TextView) photos.findViewById(R.id.album_name_textView)).getText().toString());
		assertEquals(1, store().albums.size());
		assertEquals("Trip", store().albums.get(trip).title);
	}

	@Test
	public void photoGoneMeanwhileIsReportedAndKept() {
		couple();
		int p = photo(benToken, "gone soon", true);
		photo(benToken, "stays", true);
		LBMainActivity main = enterGroup();
		TimelineFragment t = timeline(main);
		ListView list = t.getView().findViewById(R.id.listView);
		idleUntil("moments", () -> moments(list) == 1);
		row(list, 0).findViewById(R.id.photo_imageView_two2).performClick();
		ViewPhotoMomentActivity day = start(ViewPhotoMomentActivity.class, nextStarted(main, ViewPhotoMomentActivity.class));
		ListView photos = day.findViewById(R.id.photo_moment_listView);
		http("DELETE", "/v2/my/photos/" + p + "?auth_token=" + benToken, null); // Ben deletes it meanwhile
		// Row 1 is the older photo p. Toggling its timeline box asks the server about a photo that
		// no longer exists.
		photos.getAdapter().getView(1, null, photos).findViewById(R.id.timeline_checkBox).performClick();
		// The alert's message is read through its Robolectric shadow. The wait passes only once
		// that alert is showing with the not-found text.
		idleUntil("not found alert", () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d instanceof AlertDialog && d.isShowing() && getString(R.string.item_not_found).equals(String.valueOf(
					((org.robolectric.shadows.ShadowAlertDialog) org.robolectric.shadow.api.Shadow.extract(d)).getMessage()));
		});
		// After the error the day list still holds both rows, and the screen stays open.
		assertEquals(2, photos.getAdapter().getCount());
		assertFalse(day.isFinishing());
	}

	@Test
	public void singlePhotoOpensTheViewerDirectly() {
		couple();
		int p = photo(benToken, "alone", true);
		LBMainActivity main = enterGroup();
		TimelineFragment t = timeline(main);
		ListView list = t.getView().findViewById(R.id.listView);
		idleUntil("moments", () -> moments(list) == 1);
		row(list, 0).findViewById(R.id.photo_imageView_one1).performClick();
		Intent open = nextStarted(main, ViewPhotoMomentActivity.class);
		// A row with a single photo sets photo_moments_directly, so the day screen starts the
		// pager at once.
		assertTrue(open.getBooleanExtra("photo_moments_directly", false));
		ViewPhotoMomentActivity day = start(ViewPhotoMomentActivity.class, open);
		Intent pagerIntent = shadowOf(day).getNextStartedActivityForResult().intent;
		PhotoMomentViewPagerActivity pager = start(PhotoMomentViewPagerActivity.class, pagerIntent);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		loaded(pageImage(pager, p));
		pager.finish();
		shadowOf(day).receiveResult(pagerIntent, shadowOf(pager).getResultCode(), shadowOf(pager).getResultIntent());
		// Returning from the pager also closes the day screen, which was only passed through.
		assertTrue(day.isFinishing());
	}

	@Test
	public void photoGridLoadsOlderPhotosAtItsEnd() {
		couple();
		// Posted first, this photo is the oldest of 21 and falls outside the 20-photo first page.
		int oldest = photo(benToken, "oldest", false);
		for (int i = 0; i < 20; i++) {
			photo(benToken, "p" + i, false);
		}
		signIn("ann@example.com");
		ViewPhotoActivity all = start(ViewPhotoActivity.class);
		android.widget.GridView g = all.findViewById(R.id.gridView);
		idleUntil("first page", () -> g.getAdapter() != null && g.getAdapter().getCount() == 20);
		g.getAdapter().getView(19, null, g); // scrolled to the end
		idleUntil("older photos", () -> g.getAdapter().getCount() == 21);
		// The next page appends the oldest photo at index 20.
		assertEquals(oldest, ((LBPhoto) g.getAdapter().getItem(20)).getId());
	}

	// ------------------------------------------------------------------ helpers

	/** Edit in the viewer's action bar opens AddPhotoActivity on the photo shown; types the new details. */
	private static AddPhotoActivity editInViewer(Activity viewer, String shown, String caption, String place) {
		// The viewer must show Edit in its options menu before the test clicks it.
		assertTrue(shadowOf(viewer).getOptionsMenu().findItem(R.id.action_edit).isVisible());
		shadowOf(viewer).clickMenuItem(R.id.action_edit);
		AddPhotoActivity edit = start(AddPhotoActivity.class, nextStarted(viewer, AddPhotoActivity.class));
		assertEquals(shown, ((TextView) edit.findViewById(R.id.photo_caption)).getText().toString());
		type(edit, R.id.photo_caption, caption);
		type(edit, R.id.photo_place, place);
		return edit;
	}

	/** Save sends the PUT; the edit screen answers the viewer with the edited photo. */
	private static void save(Activity viewer, AddPhotoActivity edit) {
		shadowOf(edit).clickMenuItem(R.id.action_save);
		idleUntil("saved", edit::isFinishing);
		// edit.getIntent() is the intent the viewer started, so it serves as the request the
		// result is matched to.
		shadowOf(viewer).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
	}

	/** Ann and Ben are a couple: Ben invited Ann from his device and she accepted. */
	private void couple() {
		// The partner account is made first and sends the invitation. Accepting it with annToken
		// puts both accounts in one group.
		benToken = account("Ben", "ben@example.com", true);
		annToken = account("Ann", "ann@example.com", false);
		int id = id(post("/v2/my/invitations", benToken, "{\"invitation[to_email]\":\"ann@example.com\"}"));
		http("PUT", "/v2/my/invitations/accept/" + id + "?auth_token=" + annToken, null);
	}

	/** Ann signs in on this device; the dashboard enters the group. */
	private LBMainActivity enterGroup() {
		signIn("ann@example.com");
		DashboardActivity d = start(DashboardActivity.class);
		// The dashboard starts LBMainActivity for the group, and the test starts it from that
		// intent.
		return start(LBMainActivity.class, nextStarted(d, LBMainActivity.class));
	}

	private TimelineFragment timeline(LBMainActivity main) {
		// The fragment is taken from the application's pager adapter.
		return app().getPagerAdapter().getTimelineFragment();
	}

	private int annId() {
		// Linear search by e-mail address, failing the test if that account is absent.
		for (Store.User u : store().users.values()) {
			if (u.email.equals("ann@example.com")) {
				return u.id;
			}
		}
		throw new AssertionError("no Ann");
	}

	private Store.Group group() {
		// The group is looked up through the user's groupId, so it exists only after couple().
		return store().groups.get(store().users.get(annId()).groupId);
	}

	/** Waits until the timeline has shown the group feed. */
	private void loaded(TimelineFragment t) {
		idleUntil("group feed", () -> {
			try {
				// TimelineFragment keeps its loaded state in a private field, read by reflection
				// on each poll.
				java.lang.reflect.Field f = TimelineFragment.class.getDeclaredField("isLoaded");
				f.setAccessible(true);
				return f.getBoolean(t);
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		});
		// Runs UI work posted after the flag turns true, so the header views are filled before the
		// test reads them.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Whether the header image view shows the drawable resource. */
	private static boolean shows(TimelineFragment t, int id, int drawable) {
		Drawable d = ((ImageView) t.getView().findViewById(id)).getDrawable();
		// A null drawable counts as not shown; otherwise the shadow's source resource id must
		// match.
		return d != null && shadowOf(d).getCreatedFromResId() == drawable;
	}

	private static String text(TimelineFragment t, int id) {
		return ((TextView) t.getView().findViewById(id)).getText().toString();
	}

	/** Moment rows of the timeline (the list also has a header and a footer). */
	private static int moments(ListView l) {
		ListAdapter a = l.getAdapter();
		// Header and footer are not moments, hence minus two. An empty list gives 0, and a missing
		// adapter gives -1, which no wait condition in this class expects.
		return a == null ? -1 : a.getCount() - 2;
	}

	/** The timeline row of moment position, as the list draws it when scrolled there. */
	private static View row(ListView l, int position) {
		// Adds one to skip the header. getView with no recycled view builds the row as the list
		// would when scrolled there, which is also what triggers paging.
		return l.getAdapter().getView(position + 1, null, l);
	}

	private static String post(String path, String token, String json) {
		return http("POST", path + "?auth_token=" + token, json);
	}

	private static int id(String json) {
		try {
			// Parse failures carry the raw response body as their message.
			return new JSONObject(json).getInt("id");
		} catch (Exception e) {
			throw new RuntimeException(json, e);
		}
	}

	private static int album(String token, String title) {
		// Creates the album on the server with a form-style key and returns its id.
		return id(post("/v2/my/albums", token, "{\"album[title]\":\"" + title + "\"}"));
	}

	private static String getString(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/**
	 * Sets the text directly; no key events are sent.
	 */
	private static void type(View row, int id, String text) {
		((TextView) row.findViewById(id)).setText(text);
	}

	/** The text of the first note in a timeline row. */
	private static String memoText(View row) {
		android.support.v4.view.ViewPager p = row.findViewById(R.id.moments_memo_view_pager);
		// instantiateItem builds page 0 directly, and the first page shows the row's first note.
		View page = (View) p.getAdapter().instantiateItem(p, 0);
		return ((TextView) page.findViewById(R.id.memo_content_textView)).getText().toString();
	}

	/** The image of the pager page that shows the photo. */
	private static ImageView pageImage(android.support.v4.app.FragmentActivity a, int photoId) {
		for (android.support.v4.app.Fragment f : a.getSupportFragmentManager().getFragments()) {
			// Only fragments with a view are searched, matched on the id of their photo argument.
			if (f != null && f.getView() != null && ((LBPhoto) f.getArguments().getParcelable("photo")).getId() == photoId) {
				return f.getView().findViewById(R.id.photo_view_pager_imageView);
			}
		}
		throw new AssertionError("no page for photo " + photoId);
	}

	private static int memo(String token, String content, String date) {
		// Every memo is flagged as a moment, so it appears on the timeline on the given date.
		return id(post("/v2/my/memos", token, "{\"memo[content]\":\"" + content + "\",\"memo[date]\":\"" + date
				+ "\",\"memo[is_moment]\":\"1\"}"));
	}

	/** The partner's device adds a photo: S3 upload of a real JPEG, then POST with its key. */
	private static int photo(String token, String caption, boolean moment) {
		try {
			// nanoTime gives each call its own key, so photos with equal captions still get
			// separate objects.
			String key = "photos/temp/202601010000/" + System.nanoTime() + ".jpeg";
			HttpURLConnection c = (HttpURLConnection) new URL(S3 + key).openConnection();
			c.setRequestMethod("PUT");
			c.setDoOutput(true);
			try (OutputStream o = c.getOutputStream()) {
				o.write(jpeg(0xff8844aa, 120, 90));
			}
			// The store must accept the PUT before the photo is posted with its key.
			assertEquals(200, c.getResponseCode());
			JSONObject p = new JSONObject().put("image_temp_key", key).put("caption", caption);
			if (moment) {
				p.put("is_moment", "1");
			}
			String body = post("/v2/my/photos/multiple", token, new JSONObject().put("photos", new JSONArray().put(p)).toString());
			// The multiple-photo endpoint answers with an array. This helper sends one photo, so
			// it reads element 0.
			return new JSONArray(body).getJSONObject(0).getInt("id");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** A real JPEG of one colour. */
	private static byte[] jpeg(int color, int w, int h) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		new Canvas(b).drawColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// JPEG at quality 90, so the image decoders in the app get real encoded bytes.
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	private static void writeJpeg(File f, int color, int w, int h) throws Exception {
		// Creates missing parent folders, since a camera output path may point into a directory
		// that does not exist yet.
		f.getParentFile().mkdirs();
		try (FileOutputStream o = new FileOutputStream(f)) {
			o.write(jpeg(color, w, h));
		}
	}

	/** A JPEG in the device's pictures, as the camera app would have left it. */
	private File image(int color, int w, int h) throws Exception {
		File dir = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DCIM), "Camera");
		// nanoTime keeps file names apart when a test writes several images.
		File f = new File(dir, "IMG_" + System.nanoTime() + ".jpg");
		writeJpeg(f, color, w, h);
		return f;
	}

	/** Makes the file known to the device's media store and returns its content URI. */
	private static Uri media(File f) {
		// New files go to the front, so the list is newest first, while the URI number is the new
		// size: the first file is row 1 and the second row 2.
		MediaProvider.FILES.add(0, f);
		Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(MediaProvider.FILES.size()));
		// Registers the file's bytes for that URI, so opening an input stream on it through the
		// content resolver reads the real file.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
			try {
				return new java.io.FileInputStream(f);
			} catch (FileNotFoundException e) {
				throw new RuntimeException(e);
			}
		});
		return uri;
	}

	/** Answers the gallery (ACTION_GET_CONTENT) the activity or one of its fragments started. */
	private static void pick(Activity a, Intent result) {
		Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
		// The request must be ACTION_GET_CONTENT, and it is answered RESULT_OK with the given data
		// intent.
		assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
		shadowOf(a).receiveResult(asked, Activity.RESULT_OK, result);
	}

	/** Picks the item from the context menu that is showing. */
	private static void choose(int itemId) {
		// Idles first so the menu dialog is showing before it is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Dialog d = ShadowDialog.getLatestDialog();
		// Context menus appear as an AlertDialog whose list items are MenuItems, matched here by
		// item id.
		ListView l = ((AlertDialog) d).getListView();
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			if (((android.view.MenuItem) l.getAdapter().getItem(i)).getItemId() == itemId) {
				l.performItemClick(null, i, l.getAdapter().getItemId(i));
				shadowOf(android.os.Looper.getMainLooper()).idle();
				return;
			}
		}
		fail("menu item not shown");
	}

	/** The bytes the S3 stand-in holds behind a URL it handed out. */
	private static byte[] stored(String url) {
		// The assertion message is the URL itself, so a URL outside the bucket shows in the
		// failure.
		assertTrue(url, url.startsWith(S3));
		return stubs.server.S3.get("calvofen", url.substring(S3.length()));
	}

	/** Waits until the image view shows a bitmap loaded from the stand-in. */
	private static void loaded(ImageView v) {
		idleUntil("image", () -> {
			Drawable d = v.getDrawable();
			// The bitmap must be wider than one pixel, so a one-pixel bitmap does not count as
			// loaded.
			return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null
					&& ((BitmapDrawable) d).getBitmap().getWidth() > 1;
		});
	}

	/** The device's media store: images by row (1 = the oldest) with their paths; media() serves the bytes. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Shared static list, newest first, emptied by freshDevice before each test.
		 */
		static final List<File> FILES = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		private File file(Uri uri) {
			// Row n counts from the end. With files [second, first], n=1 gives index 1, the first
			// file, and n=2 gives index 0.
			int n = Integer.parseInt(uri.getLastPathSegment());
			return FILES.get(FILES.size() - n);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Without a projection, only the file path column is returned.
			String[] cols = projection != null ? projection : new String[] { MediaStore.Images.Media.DATA };
			MatrixCursor c = new MatrixCursor(cols);
			// The collection URI lists every file newest first; an item URI returns just its own
			// file.
			List<File> rows = uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) ? FILES : List.of(file(uri));
			for (File f : rows) {
				Object[] row = new Object[cols.length];
				for (int i = 0; i < cols.length; i++) {
					switch (cols[i]) {
					case MediaStore.Images.Media.DATA: row[i] = f.getPath(); break;
					case MediaStore.Images.Media.DISPLAY_NAME: row[i] = f.getName(); break;
					// lastModified is in milliseconds and DATE_ADDED in seconds, hence the
					// division.
					case MediaStore.Images.Media.DATE_ADDED: row[i] = f.lastModified() / 1000; break;
					// Columns not modelled here read as 0.
					default: row[i] = 0;
					}
				}
				c.addRow(row);
			}
			return c;
		}

		@Override
		public String getType(Uri uri) {
			// Every row is reported as a JPEG, matching what image() writes.
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Writes are not supported: insert returns null, and delete and update report zero
			// rows.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The S3 credentials the app fetches when it starts signed in (LBApplication.onCreate). */
	private void s3Credentials() {
		// A one-element array lets the anonymous callback set a flag that the wait below reads.
		boolean[] ready = new boolean[1];
		AmazonUtil.getS3Client(app(), new AmazonUtil.GetS3ClientCallback() {
			@Override
			public void onGetS3ClientSuccess(com.amazonaws.services.s3.AmazonS3Client s3Client) {
				ready[0] = true;
			}

			// Failure sets nothing, so the wait below ends only on success.
			@Override
			public void onGetS3ClientFailed() {
			}
		});
		idleUntil("S3 credentials", () -> ready[0]);
	}
}
