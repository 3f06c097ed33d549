package com.mirito.xiangtian;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixnelio.framework.encode.MD5;
import com.ixnelio.framework.kit.PreferenceKit;
import com.mirito.xiangtian.bean.ThreadInfo.ThreadDetail;
import com.mirito.xiangtian.bean.XTResult;
import com.mirito.xiangtian.service.DiscoverServiceCenter;
import com.mirito.xiangtian.service.UserServiceCenter;
import com.mirito.xiangtian.ui.MainActivity;
import com.mirito.xiangtian.ui.discover.AlbumActivity;
import com.mirito.xiangtian.ui.discover.DiscoverFragment;
import com.mirito.xiangtian.ui.member.LoginActivity;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/** The Discover tab: the photo wall, likes, sharing, the album and publishing a post. */
public class DiscoverTest extends AppTest {

	/** A real JPEG at f, as a camera or the gallery leaves it. */
	static File picture(File f) {
		BufferedImage bi = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 40; x++)
			for (int y = 0; y < 30; y++)
				bi.setRGB(x, y, new Color(x * 6, y * 8, 120).getRGB());
		try {
			f.getParentFile().mkdirs();
			ImageIO.write(bi, "jpg", f);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		return f;
	}

	/** Another user publishes posts with these texts, oldest first. */
	static void posts(String... texts) {
		String phone = register("secret1", "");
		String uuid = UserServiceCenter.userLogin(phone, "secret1").getInfo().getUuid();
		for (String text : texts)
			assertTrue(DiscoverServiceCenter.postThread(uuid, text, picture(new File(app().getCacheDir(), UUID.randomUUID() + ".jpg")),
					"朝阳 建国路", "晴", "21°").isResultOk());
	}

	static DiscoverFragment openDiscover(MainActivity a) {
		a.findViewById(R.id.main_tab_discover).performClick();
		settle();
		DiscoverFragment f = (DiscoverFragment) a.getSupportFragmentManager().findFragmentByTag(DiscoverFragment.class.getName());
		waitFor(() -> wall(f).getCount() > 0);
		return f;
	}

	static PullToRefreshListView pullView(DiscoverFragment f) {
		return (PullToRefreshListView) f.getView().findViewById(R.id.lv_discover);
	}

	@SuppressWarnings("unchecked")
	static ArrayAdapter<ThreadDetail> wall(DiscoverFragment f) {
		return (ArrayAdapter<ThreadDetail>) ((HeaderViewListAdapter) pullView(f).getRefreshableView().getAdapter()).getWrappedAdapter();
	}

	/** What a pull gesture calls when released: the list's OnRefreshListener2. */
	@SuppressWarnings("unchecked")
	static void pull(DiscoverFragment f, boolean down) throws Exception {
		Field l = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
		l.setAccessible(true);
		PullToRefreshBase.OnRefreshListener2<ListView> r = (PullToRefreshBase.OnRefreshListener2<ListView>) l.get(pullView(f));
		if (down)
			r.onPullDownToRefresh(pullView(f));
		else
			r.onPullUpToRefresh(pullView(f));
	}

	static String text(DiscoverFragment f, int id) {
		return ((TextView) pullView(f).getRefreshableView().findViewById(id)).getText().toString();
	}

	@Test
	public void wallPagesAndKeepsLastPost() throws Exception {
		String[] texts = new String[12];
		for (int i = 0; i < 12; i++)
			texts[i] = "墙" + i + " " + UUID.randomUUID();
		posts(texts);
		MainActivity a = startMain();
		DiscoverFragment f = openDiscover(a);
		ArrayAdapter<ThreadDetail> wall = wall(f);
		assertEquals(10, wall.getCount());
		assertEquals(texts[11], wall.getItem(0).getThreadAbstract());
		assertEquals(texts[11], text(f, R.id.tv_abstract_item_lv_discover));
		assertEquals("朝阳 建国路", text(f, R.id.tv_addr_item_lv_discover));
		assertEquals("晴 21°", text(f, R.id.tv_weather_item_lv_discover));
		assertEquals("刚刚", text(f, R.id.tv_thread_create_time_item_lv_discover));
		assertEquals(wall.getItem(0).getTid(), PreferenceKit.getInt(a, "last_thread_id", 0));
		pull(f, false);
		waitFor(() -> wall.getCount() > 10);
		assertEquals(texts[1], wall.getItem(10).getThreadAbstract());
		assertEquals(texts[0], wall.getItem(11).getThreadAbstract());
		posts("新帖 " + UUID.randomUUID());
		pull(f, true);
		waitFor(() -> wall.getCount() == 10 && !texts[11].equals(wall.getItem(0).getThreadAbstract()));
		assertEquals(texts[11], wall.getItem(1).getThreadAbstract());
		assertEquals(wall.getItem(0).getTid(), PreferenceKit.getInt(a, "last_thread_id", 0));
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
		row(f, R.id.iv_like_item_lv_discover).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		String uuid = loggedIn().getUuid();
		row(f, R.id.iv_like_item_lv_discover).performClick();
		waitFor(() -> "1".equals(text(f, R.id.tv_like_count_item_lv_discover)));
		ThreadDetail held = DiscoverServiceCenter.getThreadInfo(1, uuid).getInfo().getThreadList().get(0);
		assertEquals(text, held.getThreadAbstract());
		assertEquals("1", held.getIszan());
		assertEquals("1", held.getZancount());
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
		assertEquals(text + "\n" + wall(f).getItem(0).getImage(), send.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(wall(f).getItem(0).getImage().matches("http://127.0.0.1:\\d+/upload/\\d+.jpg"));
	}

	static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, 20, 0));
	}

	@Test
	public void albumSwipesLikesSharesAndSaves() {
		String old = "相册旧 " + UUID.randomUUID(), text = "相册新 " + UUID.randomUUID();
		posts(old, text);
		String uuid = loggedIn().getUuid();
		MainActivity a = startMain();
		DiscoverFragment f = openDiscover(a);
		row(f, R.id.iv_main_item_lv_discover).performClick();
		AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		TextView content = album.findViewById(R.id.tv_content_discover_album);
		assertEquals(text, content.getText().toString());
		assertEquals("晴，21°", ((TextView) album.findViewById(R.id.tv_weather_discover_album)).getText().toString());
		ViewPager pager = album.findViewById(R.id.show_pic_viewpager);
		pager.setCurrentItem(1);
		assertEquals(old, content.getText().toString());
		View top = album.findViewById(R.id.show_pic_top);
		tap(pager);
		assertEquals(View.GONE, top.getVisibility());
		assertEquals(View.GONE, album.findViewById(R.id.show_pic_bottom).getVisibility());
		tap(pager);
		assertEquals(View.VISIBLE, top.getVisibility());
		album.findViewById(R.id.iv_like_discover_album).performClick();
		TextView likes = album.findViewById(R.id.tv_like_count_discover_album);
		waitFor(() -> "1".equals(likes.getText().toString()));
		settle();
		assertEquals("点赞成功", ShadowToast.getTextOfLatestToast());
		assertEquals("1", DiscoverServiceCenter.getThreadInfo(1, uuid).getInfo().getThreadList().get(1).getIszan());
		album.findViewById(R.id.iv_share_discover_album).performClick();
		Intent send = shadowOf(album).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		ThreadDetail shown = wall(f).getItem(1);
		assertEquals(old + "\n" + shown.getWeblink() + "\n" + shown.getImage(), send.getStringExtra(Intent.EXTRA_TEXT));
		ShadowContentResolver cr = shadowOf(album.getContentResolver());
		album.findViewById(R.id.show_pic_save).performClick();
		waitFor(() -> "保存成功!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(MD5.encode(shown.getImage()), cr.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
		// written: the gallery's pending picture was published, not deleted
		assertEquals(0, (int) cr.getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.MediaColumns.IS_PENDING));
		assertTrue(cr.getDeleteStatements().isEmpty());
	}
}
