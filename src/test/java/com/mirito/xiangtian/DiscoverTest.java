/*
 * Robolectric tests that drive the Discover tab end to end through the app's service layer and UI.
 * Helpers write real JPEGs and have a newly registered user publish threads, so each test starts
 * with known posts on the wall. Each test starts MainActivity, opens the tab and waits for the
 * wall's ArrayAdapter, which is reached by unwrapping the list's HeaderViewListAdapter, to fill. A
 * pull gesture is imitated by calling the list's refresh listener, read by reflection. The
 * publishing tests follow a fixed chain: upload dialog item, camera or picker intent, a result
 * delivered by hand, then a PublishActivity built from the next intent the activity started.
 */
package com.mirito.xiangtian;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixnelio.framework.encode.MD5;
import com.ixnelio.framework.kit.PreferenceKit;
import com.mirito.xiangtian.bean.RealState;
import com.mirito.xiangtian.bean.ThreadInfo.ThreadDetail;
import com.mirito.xiangtian.bean.XTResult;
import com.mirito.xiangtian.cache.CacheCenter;
import com.mirito.xiangtian.service.DiscoverServiceCenter;
import com.mirito.xiangtian.service.UserServiceCenter;
import com.mirito.xiangtian.ui.MainActivity;
import com.mirito.xiangtian.ui.discover.AlbumActivity;
import com.mirito.xiangtian.ui.discover.DiscoverFragment;
import com.mirito.xiangtian.ui.discover.PublishActivity;
import com.mirito.xiangtian.ui.member.LoginActivity;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The Discover tab: the photo wall, likes, sharing, the album and publishing a post. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DiscoverTest extends AppTest {

	/** A real JPEG at f, as a camera or the gallery leaves it. */
	static File picture(File f) {
		// The default 40 x 30 size is what the album test expects when it reads back the saved
		// picture.
		return picture(f, 40, 30);
	}

	static File picture(File f, int w, int h) {
		// Each pixel gets a colour from its position, so the JPEG is not one flat colour. The
		// modulo keeps red and green in 0..255 for any size; for example x = 50 gives 300 % 256 =
		// 44.
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < w; x++)
			for (int y = 0; y < h; y++)
				bi.setRGB(x, y, new Color(x * 6 % 256, y * 6 % 256, 120).getRGB());
		try {
			// The parent folder is created first because the target can be a camera output path
			// whose folder does not exist yet.
			f.getParentFile().mkdirs();
			ImageIO.write(bi, "jpg", f);
		} catch (IOException e) {
			// A write failure becomes a test failure, so callers need no throws clause.
			throw new AssertionError(e);
		}
		return f;
	}

	/** Another user publishes posts with these texts, oldest first; returns the author's name. */
	static String posts(String... texts) {
		// The phone number returned by register is also the name the wall shows for the author,
		// and it is what this method returns.
		String phone = register("secret1", "");
		// postThread needs the author's uuid, which only comes back from a login.
		String uuid = UserServiceCenter.userLogin(phone, "secret1").getInfo().getUuid();
		// Posts are sent in argument order, so the last text is the newest and is listed first on
		// the wall. Each post gets its own random file, so posts never share an image file.
		for (String text : texts)
			assertTrue(DiscoverServiceCenter.postThread(uuid, text, picture(new File(app().getCacheDir(), UUID.randomUUID() + ".jpg")),
					"朝阳 建国路", "晴", "21°").isResultOk());
		return phone;
	}

	static DiscoverFragment openDiscover(MainActivity a) {
		// settle lets the tab's fragment transaction run; without it the lookup by tag could
		// return null.
		a.findViewById(R.id.main_tab_discover).performClick();
		settle();
		DiscoverFragment f = (DiscoverFragment) a.getSupportFragmentManager().findFragmentByTag(DiscoverFragment.class.getName());
		// Returns only once the first page has arrived, so callers can read item 0 straight away.
		waitFor(() -> wall(f).getCount() > 0);
		return f;
	}

	static PullToRefreshListView pullView(DiscoverFragment f) {
		return (PullToRefreshListView) f.getView().findViewById(R.id.lv_discover);
	}

	@SuppressWarnings("unchecked")
	static ArrayAdapter<ThreadDetail> wall(DiscoverFragment f) {
		// The ListView's adapter is a HeaderViewListAdapter wrapping the wall's ArrayAdapter, so
		// it is unwrapped here to reach the posts themselves.
		return (ArrayAdapter<ThreadDetail>) ((HeaderViewListAdapter) pullView(f).getRefreshableView().getAdapter()).getWrappedAdapter();
	}

	/** What a pull gesture calls when released: the list's OnRefreshListener2. */
	@SuppressWarnings("unchecked")
	static void pull(DiscoverFragment f, boolean down) throws Exception {
		// The listener is private in the pull-to-refresh library and is read by reflection. This
		// breaks if the library renames the field.
		Field l = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
		l.setAccessible(true);
		PullToRefreshBase.OnRefreshListener2<ListView> r = (PullToRefreshBase.OnRefreshListener2<ListView>) l.get(pullView(f));
		// down true is a refresh that reloads the first page; false asks for the next page.
		if (down)
			r.onPullDownToRefresh(pullView(f));
		else
			r.onPullUpToRefresh(pullView(f));
	}

	static String text(DiscoverFragment f, int id) {
		// findViewById on the list returns the first matching view, which is the top row, that is,
		// the newest post.
		return ((TextView) pullView(f).getRefreshableView().findViewById(id)).getText().toString();
	}

	@Test
	public void wallPagesAndKeepsLastPost() throws Exception {
		// Twelve posts against a page of ten: the first page holds texts[11] down to texts[2], and
		// a pull up adds texts[1] and texts[0] at indexes 10 and 11. Random UUIDs keep the texts
		// distinct from other tests' posts.
		String[] texts = new String[12];
		for (int i = 0; i < 12; i++)
			texts[i] = "墙" + i + " " + UUID.randomUUID();
		String author = posts(texts);
		MainActivity a = startMain();
		DiscoverFragment f = openDiscover(a);
		ArrayAdapter<ThreadDetail> wall = wall(f);
		assertEquals(10, wall.getCount());
		assertEquals(texts[11], wall.getItem(0).getThreadAbstract());
		assertEquals(texts[11], text(f, R.id.tv_abstract_item_lv_discover));
		assertEquals(author, text(f, R.id.tv_name_item_lv_discover));
		assertEquals(View.GONE, row(f, R.id.ll_official_top_item_lv_discover).getVisibility());
		assertEquals("朝阳 建国路", text(f, R.id.tv_addr_item_lv_discover));
		assertEquals("晴 21°", text(f, R.id.tv_weather_item_lv_discover));
		assertTrue(text(f, R.id.tv_thread_create_time_item_lv_discover).matches("刚刚|\\d分钟前"));
		// The fragment stores the newest thread id under last_thread_id whenever it loads the
		// first page.
		assertEquals(wall.getItem(0).getTid(), PreferenceKit.getInt(a, "last_thread_id", 0));
		pull(f, false);
		waitFor(() -> wall.getCount() > 10);
		assertEquals(texts[1], wall.getItem(10).getThreadAbstract());
		assertEquals(texts[0], wall.getItem(11).getThreadAbstract());
		// A post made after the wall loaded. The pull down must reload page one: ten items, the
		// new post first, and texts[11] moved to index 1.
		posts("新帖 " + UUID.randomUUID());
		pull(f, true);
		waitFor(() -> wall.getCount() == 10 && !texts[11].equals(wall.getItem(0).getThreadAbstract()));
		assertEquals(texts[11], wall.getItem(1).getThreadAbstract());
		assertEquals(wall.getItem(0).getTid(), PreferenceKit.getInt(a, "last_thread_id", 0));
		String newest = wall.getItem(0).getThreadAbstract();
		// its view made again, as when it comes back from the back stack: the wall starts at page 1
		a.getSupportFragmentManager().beginTransaction().detach(f).attach(f).commit();
		// A different adapter instance shows that the view and its wall were built again rather
		// than reused.
		waitFor(() -> wall(f) != wall && wall(f).getCount() > 0);
		assertEquals(newest, wall(f).getItem(0).getThreadAbstract());
	}

	static View row(DiscoverFragment f, int id) {
		return pullView(f).getRefreshableView().findViewById(id);
	}

	@Test
	public void likesAPostOnceLoggedIn() {
		String text = "赞 " + UUID.randomUUID();
		posts(text);
		MainActivity a = startMain();
		DiscoverFragment f = openDiscover(a);
		assertEquals(text, wall(f).getItem(0).getThreadAbstract());
		// Nobody is logged in yet, so the tap opens LoginActivity instead of sending a like.
		row(f, R.id.iv_like_item_lv_discover).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// loggedIn logs a user in; the same tap now sends the like.
		String uuid = loggedIn().getUuid();
		row(f, R.id.iv_like_item_lv_discover).performClick();
		waitFor(() -> "1".equals(text(f, R.id.tv_like_count_item_lv_discover)));
		// Once the like is counted, the row drops its click listener, so it cannot send a second
		// like.
		assertFalse(row(f, R.id.iv_like_item_lv_discover).hasOnClickListeners());
		ThreadDetail held = DiscoverServiceCenter.getThreadInfo(1, uuid).getInfo().getThreadList().get(0);
		assertEquals(text, held.getThreadAbstract());
		assertEquals("1", held.getIszan());
		assertEquals("1", held.getZancount());
		// The server refuses a repeated like with that message, even when the request does not
		// come from the row.
		XTResult<Void> again = DiscoverServiceCenter.threadLike(uuid, String.valueOf(held.getTid()));
		assertFalse(again.isResultOk());
		assertEquals("您已经赞过了", again.getMessage());
	}

	@Test
	public void sharesAPost() {
		String text = "分享 " + UUID.randomUUID();
		posts(text);
		MainActivity a = startMain();
		DiscoverFragment f = openDiscover(a);
		row(f, R.id.iv_share_item_lv_discover).performClick();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The wall's share text is the post's abstract, a newline, then its image URL.
		assertEquals(text + "\n" + wall(f).getItem(0).getImage(), send.getStringExtra(Intent.EXTRA_TEXT));
		// Images are served by a local server as /upload/<digits>.jpg.
		assertTrue(wall(f).getItem(0).getImage().matches("http://127.0.0.1:\\d+/upload/\\d+.jpg"));
	}

	static void tap(View v) {
		// A down and an up at the same point, 50 ms apart and with the same down time, so the
		// pager takes them as a tap rather than a drag.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, 20, 0));
	}

	@Test
	public void albumSwipesLikesSharesAndSaves() throws IOException {
		String old = "相册旧 " + UUID.randomUUID(), text = "相册新 " + UUID.randomUUID();
		// text is posted last, so it is item 0 and the album opens on it; pager page 1 is the
		// older post.
		posts(old, text);
		String uuid = loggedIn().getUuid();
		MainActivity a = startMain();
		DiscoverFragment f = openDiscover(a);
		// Tapping the picture starts AlbumActivity, which is then built from the intent
		// MainActivity started.
		row(f, R.id.iv_main_item_lv_discover).performClick();
		AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		TextView content = album.findViewById(R.id.tv_content_discover_album);
		assertEquals(text, content.getText().toString());
		String created = wall(f).getItem(0).getCreatetime();
		// Expected caption: characters 5 and 6 of the create time are the month and characters 8
		// and 9 are the day. Both are parsed to drop a leading zero, so "03" becomes 3. The rest
		// of the string from index 10 follows the day unchanged.
		assertEquals(Integer.parseInt(created.substring(5, 7)) + "月" + Integer.parseInt(created.substring(8, 10)) + "日" + created.substring(10),
				((TextView) album.findViewById(R.id.show_pic_name_text)).getText().toString());
		// The album joins weather and temperature with a full-width comma, unlike the wall's
		// space.
		assertEquals("晴，21°", ((TextView) album.findViewById(R.id.tv_weather_discover_album)).getText().toString());
		ViewPager pager = album.findViewById(R.id.show_pic_viewpager);
		// The caption follows the page, so page 1 shows the older post's text.
		pager.setCurrentItem(1);
		assertEquals(old, content.getText().toString());
		View top = album.findViewById(R.id.show_pic_top);
		// The first tap hides the top and bottom bars, and the second tap shows them again.
		tap(pager);
		assertEquals(View.GONE, top.getVisibility());
		assertEquals(View.GONE, album.findViewById(R.id.show_pic_bottom).getVisibility());
		tap(pager);
		assertEquals(View.VISIBLE, top.getVisibility());
		album.findViewById(R.id.iv_like_discover_album).performClick();
		pager.setCurrentItem(0); // on to the next picture before the reply
		TextView likes = album.findViewById(R.id.tv_like_count_discover_album);
		waitFor(() -> "点赞成功".equals(ShadowToast.getTextOfLatestToast()));
		// The like's reply arrives while page 0 is shown, so page 0's count stays 0. Going back to
		// page 1 shows 1, which means the reply updates the post that was liked, not the page that
		// is current.
		assertEquals("0", likes.getText().toString());
		pager.setCurrentItem(1);
		assertEquals("1", likes.getText().toString());
		assertEquals("1", DiscoverServiceCenter.getThreadInfo(1, uuid).getInfo().getThreadList().get(1).getIszan());
		album.findViewById(R.id.iv_share_discover_album).performClick();
		Intent send = shadowOf(album).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		ThreadDetail shown = wall(f).getItem(1);
		// The album's share text puts the post's web link between the abstract and the image URL.
		assertEquals(old + "\n" + shown.getWeblink() + "\n" + shown.getImage(), send.getStringExtra(Intent.EXTRA_TEXT));
		album.findViewById(R.id.show_pic_save).performClick();
		waitFor(() -> "保存成功!".equals(ShadowToast.getTextOfLatestToast()));
		ContentResolver cr = album.getContentResolver();
		// The saved picture's display name starts with the MD5 of its image URL, so a prefix LIKE
		// finds it. If no row matches, id -1 is used and opening the stream fails the test.
		try (Cursor c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID },
				MediaStore.Images.Media.DISPLAY_NAME + " LIKE ?", new String[] { MD5.encode(shown.getImage()) + "%" }, null);
				InputStream in = cr.openInputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.moveToFirst() ? c.getLong(0) : -1))) {
			Bitmap saved = BitmapFactory.decodeStream(in);
			// 40 x 30 is picture's default size, so the saved file is the posted image at its full
			// size.
			assertEquals(40, saved.getWidth());
			assertEquals(30, saved.getHeight());
		}
	}

	/** A w x h picture in the device's gallery (MediaStore); its content Uri. */
	static Uri inGallery(int w, int h) throws IOException {
		// Inserts a MediaStore row first, then writes the JPEG bytes through the row's Uri, as the
		// gallery would hold it.
		ContentValues v = new ContentValues();
		v.put(MediaStore.Images.Media.DISPLAY_NAME, UUID.randomUUID() + ".jpg");
		v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		Uri row = app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
		try (OutputStream out = app().getContentResolver().openOutputStream(row)) {
			Files.copy(picture(new File(app().getCacheDir(), UUID.randomUUID() + ".jpg"), w, h).toPath(), out);
		}
		return row;
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Located, the Discover tab open with the place's weather known; taps ＋. */
	static DiscoverFragment openAndTapPlus(MainActivity a) {
		// Publishing needs an access token and a located address. The fragment's RealState, the
		// weather that the watermarks print, is awaited separately below.
		waitFor(() -> CacheCenter.getAccessToken() != null && !TextUtils.isEmpty(MyApplication.getInstance().getLocAddress()));
		DiscoverFragment f = openDiscover(a);
		waitFor(() -> f.getRealState() != null);
		// The ＋ button opens the upload dialog; item 0 starts the camera and item 1 the picture
		// picker.
		f.getView().findViewById(R.id.btn_post_thread_discover).performClick();
		assertEquals("上传图片", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		return f;
	}

	@Test
	public void publishesACameraPhotoUnderAWatermark() {
		posts("旧帖 " + UUID.randomUUID());
		locateBeijing();
		loggedIn();
		MainActivity a = startMain();
		DiscoverFragment f = openAndTapPlus(a);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The test writes the photo to the camera's EXTRA_OUTPUT path, as a camera app would.
		picture(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		// The camera reply carries no data, so the fragment reads the photo from the path it chose
		// itself, then starts PublishActivity for a result.
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
		Intent publish = shadowOf(a).getNextStartedActivityForResult().intent;
		PublishActivity p = Robolectric.buildActivity(PublishActivity.class, publish).setup().get();
		settle();
		ViewPager pager = p.findViewById(R.id.vp_water_mark_fragment);
		int width = pager.getWidth();
		// A 40 x 30 photo gives a watermark pager 3/4 of its width tall.
		assertEquals(width * 3 / 4, pager.getLayoutParams().height);
		FragmentStatePagerAdapter pages = (FragmentStatePagerAdapter) pager.getAdapter();
		assertEquals(5, pages.getCount());
		RealState weather = f.getRealState();
		assertFalse(weather.getWeatherDesc().isEmpty());
		for (int i = 0; i < 5; i++) {
			pager.setCurrentItem(i);
			settle();
			View page = pages.getItem(i).getView();
			assertEquals("海淀 中关村大街", text(page, R.id.tv_address_water_mark));
			assertEquals(weather.getWeatherDesc(), text(page, R.id.tv_weather_water_mark));
			// The watermark shows ℃, while the published post stores the temperature with °.
			assertEquals(weather.getN_T() + "℃", text(page, R.id.tv_temp_water_mark));
			assertTrue(text(page, R.id.tv_time_water_mark).matches("\\d+月\\d+日 \\d+:\\d\\d"));
			assertNotNull(page.findViewById(R.id.tv_image_weather_water_mark).getBackground());
		}
		// The address checkbox hides the address on a page's watermark and shows it again.
		View addr = pages.getItem(4).getView().findViewById(R.id.tv_address_water_mark);
		p.findViewById(R.id.cb_addr_publish).performClick();
		assertEquals(View.GONE, addr.getVisibility());
		p.findViewById(R.id.cb_addr_publish).performClick();
		assertEquals(View.VISIBLE, addr.getVisibility());
		pager.beginFakeDrag(); // a swipe back a page: once it is over, the screen scrolls again
		pager.fakeDragBy(pager.getWidth() / 3f);
		pager.endFakeDrag();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// A drag of a third of the width towards the previous page moves from page 4 to page 3.
		assertEquals(3, pager.getCurrentItem());
		assertTrue(p.findViewById(R.id.sv_publish).isEnabled());
		EditText words = p.findViewById(R.id.et_content_publish);
		// The text checkbox toggles the EditText; the third click leaves it shown for the text
		// below.
		p.findViewById(R.id.cb_text_publish).performClick();
		assertEquals(View.VISIBLE, words.getVisibility());
		p.findViewById(R.id.cb_text_publish).performClick();
		assertEquals(View.GONE, words.getVisibility());
		p.findViewById(R.id.cb_text_publish).performClick();
		String text = "水印 " + UUID.randomUUID();
		words.setText(text);
		p.findViewById(R.id.btn_share_publish).performClick();
		// PublishActivity finishes once the post is sent. Its result is handed to MainActivity by
		// hand below, because an activity built here has no link to the one that started it.
		waitFor(p::isFinishing);
		settle();
		assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
		shadowOf(a).receiveResult(publish, Activity.RESULT_OK, shadowOf(p).getResultIntent());
		waitFor(() -> text.equals(wall(f).getItem(0).getThreadAbstract()));
		ThreadDetail post = wall(f).getItem(0);
		assertEquals("海淀 中关村大街", post.getLocation());
		assertEquals(weather.getWeatherDesc(), post.getWeather());
		assertEquals(weather.getN_T() + "°", post.getDegree());
		// The post's image width is the pager's width in pixels.
		assertEquals(String.valueOf(width), post.getImagewidth());
		assertEquals(text, text(f, R.id.tv_abstract_item_lv_discover));
	}

	@Test
	public void publishesAnAlbumPhotoAndChecksThePicture() throws IOException {
		posts("旧帖 " + UUID.randomUUID());
		locateBeijing();
		loggedIn();
		MainActivity a = startMain();
		openAndTapPlus(a);
		// A cancelled camera gives a retry toast and starts no PublishActivity.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(camera, Activity.RESULT_CANCELED, null);
		settle();
		assertEquals("请重新拍照", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivityForResult());
		a.findViewById(R.id.btn_post_thread_discover).performClick();
		// A cancelled picker starts nothing and shows no toast.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(pick, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(a).getNextStartedActivityForResult());
		a.findViewById(R.id.btn_post_thread_discover).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals("image/*", pick.getType());
		// A 30 x 40 portrait picture gives a pager 4/3 of its width tall.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(inGallery(30, 40)));
		Intent publish = shadowOf(a).getNextStartedActivityForResult().intent;
		PublishActivity p = Robolectric.buildActivity(PublishActivity.class, publish).setup().get();
		settle();
		ViewPager pager = p.findViewById(R.id.vp_water_mark_fragment);
		assertEquals(pager.getWidth() * 4 / 3, pager.getLayoutParams().height);
		// another photo, from the camera
		p.findViewById(R.id.btn_photo_publish).performClick();
		assertEquals("上传图片", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera2 = shadowOf(p).getNextStartedActivityForResult().intent;
		// A 40 x 20 photo from PublishActivity's own camera button gives a height of width / 2.
		picture(new File(((Uri) camera2.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 40, 20);
		shadowOf(p).receiveResult(camera2, Activity.RESULT_OK, null);
		settle();
		assertEquals(pager.getWidth() / 2, pager.getLayoutParams().height);
		assertEquals(pager.getWidth() / 2, ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(0).getView().getHeight());
		// and from the document picker: a picture in the device's gallery
		long id = ContentUris.parseId(inGallery(30, 30));
		p.findViewById(R.id.btn_photo_publish).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent doc = shadowOf(p).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, doc.getAction());
		shadowOf(p).receiveResult(doc, Activity.RESULT_OK,
				new Intent().setData(DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "image:" + id)));
		settle();
		assertEquals(pager.getWidth(), pager.getLayoutParams().height);
		// and a picture in the downloads, whose document id is no MediaStore id (the device's storage mounted)
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Uri download = DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents", "17");
		shadowOf(p.getContentResolver()).registerInputStream(download,
				Files.newInputStream(picture(new File(app().getCacheDir(), UUID.randomUUID() + ".jpg"), 40, 10).toPath()));
		p.findViewById(R.id.btn_photo_publish).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(p).receiveResult(shadowOf(p).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(download));
		settle();
		assertEquals(pager.getWidth() / 4, pager.getLayoutParams().height);
		// The "more" button only shows a toast.
		p.findViewById(R.id.btn_more_publish).performClick();
		settle();
		assertEquals("敬请期待", ShadowToast.getTextOfLatestToast());
		// a camera that left a broken file: nothing to post
		File broken = new File(app().getCacheDir(), "broken.jpg");
		Files.write(broken.toPath(), "not a picture".getBytes());
		p = Robolectric.buildActivity(PublishActivity.class, new Intent(a, PublishActivity.class)
				.putExtra("pulish_image_path", broken.getPath())).setup().get();
		settle();
		p.findViewById(R.id.btn_share_publish).performClick();
		settle();
		assertEquals("请添加图片", ShadowToast.getTextOfLatestToast());
		assertFalse(p.isFinishing());
	}

	@Test
	public void publishSurvivesBeingRecreatedWhileTheCameraIsOpen() {
		posts("旧帖 " + UUID.randomUUID());
		locateBeijing();
		loggedIn();
		MainActivity a = startMain();
		openAndTapPlus(a);
		// PublishActivity is started straight from a 30 x 30 picture, so it can be recreated
		// through its controller.
		ActivityController<PublishActivity> c = Robolectric.buildActivity(PublishActivity.class, new Intent(a, PublishActivity.class)
				.putExtra("pulish_image_path", picture(new File(app().getCacheDir(), UUID.randomUUID() + ".jpg"), 30, 30).getPath())).setup();
		settle();
		c.get().findViewById(R.id.btn_photo_publish).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult camera = shadowOf(c.get()).getNextStartedActivityForResult();
		picture(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 40, 20);
		// The activity is recreated while the camera is open, as on a configuration change; the
		// camera's request code and output path must survive.
		PublishActivity p = c.recreate().get();
		settle();
		ViewPager pager = p.findViewById(R.id.vp_water_mark_fragment);
		View addr = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(0).getView().findViewById(R.id.tv_address_water_mark);
		// The address checkbox must still work on the pager that the new instance built.
		p.findViewById(R.id.cb_addr_publish).performClick();
		assertEquals(View.GONE, addr.getVisibility());
		// The result goes to the new instance. A height of width / 2 shows that it loaded the 40 x
		// 20 photo from the output path kept across the recreation.
		shadowOf(p).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
		settle();
		assertEquals(pager.getWidth() / 2, pager.getLayoutParams().height);
		p.findViewById(R.id.btn_share_publish).performClick();
		waitFor(p::isFinishing);
		settle();
		assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void wallPhotoSurvivesTheAppBeingRecreatedWhileTheCameraIsOpen() {
		posts("旧帖 " + UUID.randomUUID());
		locateBeijing();
		loggedIn();
		// Built through a controller so that MainActivity can be recreated below.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		settle();
		openAndTapPlus(c.get());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult camera = shadowOf(c.get()).getNextStartedActivityForResult();
		File photo = picture(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		// MainActivity is recreated between starting the camera and getting its result.
		MainActivity a = c.recreate().get();
		settle();
		shadowOf(a).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
		// The new instance must pass the original photo path on to PublishActivity, so the path
		// survives the recreation.
		assertEquals(photo.getAbsolutePath(), shadowOf(a).getNextStartedActivityForResult().intent.getStringExtra("pulish_image_path"));
	}
}
