/*
 * Exercises the Robot tab of MainActivity against the Backend server. openRobot() starts
 * MainActivity and switches to the tab, ask() sends text, and speak() simulates pressing and
 * releasing the record button. answered() waits until the chat list reaches a given count and ends
 * with a server message, and row() renders a row through the adapter. The fields c and a hold the
 * controller and activity set by openRobot(), which the helpers reuse, so openRobot() runs first
 * in each test. Tests that stop the server or replace the audio source restore them in finally
 * blocks.
 */
package com.mirito.xiangtian;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.gson.Gson;
import com.mirito.xiangtian.bean.RobotBean;
import com.mirito.xiangtian.cache.CacheCenter;
import com.mirito.xiangtian.service.ServiceCenter;
import com.mirito.xiangtian.ui.MainActivity;
import com.mirito.xiangtian.ui.robot.AudioRecorder;
import com.mirito.xiangtian.ui.robot.RobotFragment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import server.Backend;

/** The Robot tab: asking by text and by voice, resending, replaying, and the accessToken refresh. */
public class RobotTest extends AppTest {

	private ActivityController<MainActivity> c;
	private MainActivity a;

	private void openRobot() {
		locateBeijing();
		c = Robolectric.buildActivity(MainActivity.class).setup();
		a = c.get();
		settle();
		a.findViewById(R.id.main_tab_robot).performClick();
		settle();
	}

	private ListView list() {
		return (ListView) a.findViewById(R.id.lv_robot_msg);
	}

	/** Row i of the chat as the list draws it. */
	private View row(int i) {
		// A null convertView makes the adapter inflate a fresh row, independent of what the
		// ListView has laid out.
		return list().getAdapter().getView(i, null, list());
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Waits until the chat holds count messages, the last one the robot's. */
	private void answered(int count) {
		// Checking the sender of the last item makes the wait end on the robot's reply, not just
		// on the user's own bubble.
		waitFor(() -> list().getCount() == count
				&& RobotBean.SENDER_SERVER.equals(((RobotBean) list().getItemAtPosition(count - 1)).getSender()));
	}

	/**
	 * Holds the record button for ms milliseconds, the microphone giving sound or not, and lets go;
	 * returns the recording's file.
	 */
	private String speak(long ms, boolean sound) throws Exception {
		View b = a.findViewById(R.id.iv_send);
		// Both events share downTime t; the up event's time t + ms sets the hold length, and the
		// shown seconds are truncated: 2500 ms shows 2" and 1500 ms shows 1".
		long t = SystemClock.uptimeMillis();
		b.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// The recorder is private, so reflection is used to learn the output file's path before
		// the button is released.
		Field f = RobotFragment.class.getDeclaredField("mAudioRecorder");
		f.setAccessible(true);
		String out = ((AudioRecorder) f.get(RobotFragment.getInstance())).getAudioFileName();
		// Writes bytes into the output file while the button is held, so the recording has
		// content.
		if (sound)
			Files.write(Paths.get(out), "#!AMR\n voice".getBytes());
		b.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, 10, 10, 0));
		return out;
	}

	/** Types into the text bar (a tap on the record button opens it) and taps send. */
	private void ask(String q) throws Exception {
		// The text bar starts hidden; a short press without sound opens it.
		if (!a.findViewById(R.id.ll_text_input_robot).isShown())
			speak(100, false);
		((EditText) a.findViewById(R.id.et_input_robot)).setText(q);
		a.findViewById(R.id.iv_send_text_robot).performClick();
	}

	@Test
	public void asksByText() throws Exception {
		openRobot();
		// A question of only spaces adds no message and leaves the text bar open.
		ask("   ");
		settle();
		assertEquals(0, list().getCount());
		assertTrue(a.findViewById(R.id.ll_text_input_robot).isShown());

		ask("北京天气");
		answered(2);
		assertEquals("北京天气", text(row(0), R.id.msg_right));
		View card = row(1);
		assertTrue(text(card, R.id.msg_left).endsWith("发布的北京天气预报："));
		LinearLayout days = card.findViewById(R.id.msg_bottom_container);
		// The daily forecast card holds seven day entries; the hourly card below holds eight.
		assertEquals(7, days.getChildCount());
		assertEquals("今天", text(days.getChildAt(0), R.id.robot_msg_tv_date));
		assertTrue(text(days.getChildAt(0), R.id.robot_msg_tv_h_temp).endsWith("°"));
		assertFalse(text(days.getChildAt(0), R.id.robot_msg_tv_weather_desc).isEmpty());
		assertNotNull(((ImageView) days.getChildAt(0).findViewById(R.id.robot_msg_iv_weather)).getDrawable());

		ask("北京逐小时天气");
		answered(4);
		card = row(3);
		assertTrue(text(card, R.id.msg_left).endsWith("发布的北京逐小时预报："));
		LinearLayout hours = card.findViewById(R.id.msg_bottom_container);
		assertEquals(8, hours.getChildCount());
		assertFalse(text(hours.getChildAt(0), R.id.tv_robot_fine_weather_desc).isEmpty());
		assertNotNull(((ImageView) hours.getChildAt(0).findViewById(R.id.iv_robot_fine_weather)).getDrawable());
		assertTrue(text(hours.getChildAt(0), R.id.tv_robot_fine_weather_temp).endsWith("°"));
		// a day with neither weather code still shows its temperature
		((ArrayAdapter<RobotBean>) list().getAdapter()).add(new Gson().fromJson("{msgtype: weather, sender: server, "
				+ "weatherInfo: [{date: '2026-01-01 08:00', N_MAXT: '5'}]}", RobotBean.class));
		days = row(4).findViewById(R.id.msg_bottom_container);
		assertEquals("5°", text(days.getChildAt(0), R.id.robot_msg_tv_h_temp));

		ask("你好");
		// The hand-built message makes five items, so the next question and its answer bring the
		// count to seven.
		answered(7);
		assertTrue(text(row(6), R.id.msg_left).startsWith("我是天气机器人"));
	}

	/** Every voice file plays for 2.5 s. */
	private static void playable() {
		// Every data source reports 2500 ms, so playback lasts long enough for the flipper
		// animation to be observed.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2500, 0));
	}

	@Test
	public void asksByVoice() throws Exception {
		playable();
		openRobot();
		String out = speak(2500, true);
		// The three messages are the user's voice, the robot's voice reply and the robot's text
		// reply at row 2.
		answered(3);
		ViewFlipper flipper = list().getChildAt(1).findViewById(R.id.left_flipper);
		waitFor(flipper::isFlipping);
		RobotBean reply = (RobotBean) list().getItemAtPosition(1);
		assertEquals(RobotBean.MESSAGE_TYPE_VOICE, reply.getMsgtype());
		// The voice reply is cached as voice_<mediaId> and holds the same bytes that were
		// recorded.
		assertArrayEquals(Files.readAllBytes(Paths.get(out)),
				Files.readAllBytes(new File(a.getCacheDir(), "voice_" + reply.getVoice().getMediaId()).toPath()));
		View mine = row(0);
		assertEquals("2\"", text(mine, R.id.msg_right));
		assertEquals(View.GONE, mine.findViewById(R.id.msg_send_loading).getVisibility());
		assertEquals(View.GONE, mine.findViewById(R.id.send_again).getVisibility());
		assertTrue(text(row(2), R.id.msg_left).startsWith("暂时听不懂语音"));
	}

	@Test
	public void voiceNeedsSound() throws Exception {
		// A source that reads 0 bytes models a microphone giving no sound.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
				return 0;
			}
		});
		try {
			openRobot();
			speak(2000, false);
			settle();
			assertEquals(0, list().getCount());
			// A silent recording adds nothing and does not show the permission-error toast.
			assertNotEquals(a.getString(R.string.record_permission_error), ShadowToast.getTextOfLatestToast());
		} finally {
			ShadowAudioRecord.clearSource();
		}
		// With the source cleared and the activity paused and resumed, the same press ends with
		// the permission-error toast and still no message.
		c.pause().resume();
		speak(2000, false);
		settle();
		assertEquals(0, list().getCount());
		assertEquals(a.getString(R.string.record_permission_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void resendsFailedVoice() throws Exception {
		openRobot();
		// The greedy ".*:" removes everything up to the last colon of the voice URL, so a URL
		// ending in ":8080" gives port 8080.
		int port = Integer.parseInt(ServiceCenter.SERVER_ROBOT_VOICE.replaceAll(".*:", ""));
		Backend.stop();
		try {
			speak(1500, true);
			waitFor(() -> list().getCount() == 1 && row(0).findViewById(R.id.send_again).getVisibility() == View.VISIBLE);
			assertEquals(a.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
		} finally {
			// The server is restarted on the same port, so the resend and later calls reach it.
			Backend.start(port);
		}
		// the restarted server knows no token yet: the app's own call gets one
		CacheCenter.cacheAccessToken(ServiceCenter.getAuthToken().getInfo().getAccessToken());
		row(0).findViewById(R.id.send_again).performClick();
		answered(2);
		assertEquals(View.GONE, row(0).findViewById(R.id.send_again).getVisibility());
		assertEquals(RobotBean.MESSAGE_TYPE_VOICE, ((RobotBean) list().getItemAtPosition(1)).getMsgtype());
	}

	@Test
	public void replaysVoice() throws Exception {
		playable();
		openRobot();
		speak(2500, true);
		answered(3);
		settle();
		// Each pair lists the bubble to tap and the flipper that should animate: right side for
		// the user's row 0, left side for the robot's row 1.
		int[][] bubbles = { { R.id.msg_right_relativeLayout, R.id.flipper_right }, { R.id.msg_left_relativeLayout, R.id.left_flipper } };
		for (int i = 0; i < 2; i++) {
			View v = row(i);
			ViewFlipper flipper = v.findViewById(bubbles[i][1]);
			assertFalse(flipper.isFlipping());
			v.findViewById(bubbles[i][0]).performClick();
			waitFor(flipper::isFlipping);
		}
		// the robot's voice row, bound again to its text, plays nothing when tapped
		View recycled = list().getAdapter().getView(2, row(1), list());
		recycled.findViewById(R.id.msg_left_relativeLayout).performClick();
		settle();
		assertFalse(((ViewFlipper) recycled.findViewById(R.id.left_flipper)).isFlipping());
	}

	@Test
	public void refreshesExpiredToken() throws Exception {
		openRobot();
		// a Robot tab whose screen is gone no longer answers the resend after a refresh
		c.pause().stop().destroy();
		openRobot();
		ask("你好");
		answered(2);
		// After the tokens expire, the next question still gets its answer.
		Backend.expireTokens();
		ask("上海天气");
		answered(4);
		assertTrue(text(row(3), R.id.msg_left).endsWith("上海天气预报："));
		Backend.expireTokens();
		speak(1500, true);
		// Seven messages: the four before, plus the user's voice and two robot replies.
		answered(7);
		// Row 4 is the 1500 ms recording, shown as 1".
		assertEquals("1\"", text(row(4), R.id.msg_right));
	}
}
