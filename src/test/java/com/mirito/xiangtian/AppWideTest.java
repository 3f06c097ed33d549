/*
 * Each test drives a real MainActivity against the backend started in AppTest and reads results
 * from views, toasts, dialogs or started intents. The badge test records Discover's last seen
 * thread, posts two more, then resumes the activity so the count refreshes. The update test raises
 * the backend's version and restores it in finally, because later tests share that backend. The
 * exit test swaps in a SecurityManager that turns System.exit into an exception, so the JVM keeps
 * running.
 */
package com.mirito.xiangtian;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixnelio.framework.kit.PreferenceKit;
import com.mirito.xiangtian.service.DiscoverServiceCenter;
import com.mirito.xiangtian.service.UserServiceCenter;
import com.mirito.xiangtian.ui.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.Backend;

/** App-wide jobs of MainActivity: the Discover badge, the update check, leaving with Back. */
public class AppWideTest extends AppTest {

	/** Posts a community thread with a small picture, as PublishActivity sends it. */
	private static void post(String uuid) throws Exception {
		File f = new File(app().getCacheDir(), "post.png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			// An 8×6 PNG written to the cache dir gives postThread a real file to upload.
			Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		assertTrue(DiscoverServiceCenter.postThread(uuid, "新帖", f, "北京", "晴", "20°").isResultOk());
	}

	@Test
	public void discoverBadgeCountsNewPosts() throws Exception {
		String phone = register("secret1", "");
		String uuid = UserServiceCenter.userLogin(phone, "secret1").getInfo().getUuid();
		post(uuid);
		locateBeijing();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity a = c.get();
		settle();
		TextView discover = a.findViewById(R.id.main_tab_discover);
		// The badge is the second child of the Discover tab's parent.
		TextView badge = (TextView) ((ViewGroup) discover.getParent()).getChildAt(1);
		assertEquals(View.GONE, badge.getVisibility());
		discover.performClick();
		// Opening Discover stores the newest thread id it has seen. Waiting until that id is
		// positive means the later count starts after the first post.
		waitFor(() -> PreferenceKit.getInt(a, "last_thread_id", 0) > 0);
		a.findViewById(R.id.main_tab_home).performClick();
		post(uuid);
		post(uuid);
		// Pausing and resuming makes the activity check for new threads again. The two posts made
		// since the stored id give a count of 2.
		c.pause().resume();
		waitFor(() -> badge.getVisibility() == View.VISIBLE);
		assertEquals("2", badge.getText().toString());
		discover.performClick();
		assertEquals(View.GONE, badge.getVisibility());
	}

	@Test
	public void newerVersionOffersUpdate() {
		// A version above the app's makes startup offer an update. The finally resets it to 1 so
		// other tests see no dialog.
		Backend.setVersion("99");
		try {
			MainActivity a = startMain();
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(a.getString(R.string.app_name), shadowOf(d).getTitle().toString());
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			settle();
			Intent browse = shadowOf(a).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, browse.getAction());
			assertTrue(browse.getDataString().endsWith("/xiangtian.apk"));
		} finally {
			Backend.setVersion("1");
		}
	}

	@Test
	public void backTwiceLeaves() {
		locateBeijing();
		MainActivity a = startMain();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		SecurityManager old = System.getSecurityManager();
		// checkPermission allows everything, so the test and the later restore of the old manager
		// can run. checkExit turns System.exit(status) into an exception that carries the status.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			a.onBackPressed();
			settle();
			assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
			assertFalse(a.isFinishing());
			try {
				a.onBackPressed();
				// Reached only if the second Back returned without calling System.exit.
				fail("second Back within 2 s must exit");
			} catch (SecurityException e) {
				assertEquals("exit 0", e.getMessage());
			}
			assertTrue(a.isFinishing());
		} finally {
			System.setSecurityManager(old);
		}
	}
}
