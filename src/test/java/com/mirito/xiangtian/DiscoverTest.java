package com.mirito.xiangtian;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixnelio.framework.kit.PreferenceKit;
import com.mirito.xiangtian.bean.ThreadInfo.ThreadDetail;
import com.mirito.xiangtian.service.DiscoverServiceCenter;
import com.mirito.xiangtian.service.UserServiceCenter;
import com.mirito.xiangtian.ui.MainActivity;
import com.mirito.xiangtian.ui.discover.DiscoverFragment;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.junit.Test;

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
}
