package com.mirito.xiangtian;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import cn.jpush.android.api.JPushInterface;

import com.mirito.xiangtian.cache.CacheCenter;
import com.mirito.xiangtian.service.LifeServiceCenter;
import com.mirito.xiangtian.service.UserServiceCenter;
import com.mirito.xiangtian.ui.MainActivity;
import com.mirito.xiangtian.ui.member.LoginActivity;
import com.mirito.xiangtian.ui.member.MemberFragment;
import com.mirito.xiangtian.view.PullToRefreshSwipeMenuListView;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import server.Backend;

/** Account jobs from MainActivity: register, log in, reset the password, log out, push binding. */
public class AccountTest extends AppTest {

	private final ByteArrayOutputStream log = new ByteArrayOutputStream();
	private PrintStream out;

	/** Keeps the backend's log ("[backend] GET /path?...") to read what the app asked of it. */
	@Before
	public void keepLog() {
		out = System.out;
		// Every byte still reaches the console and is also kept in log.
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				out.write(b);
				log.write(b);
			}
		}, true));
	}

	@After
	public void restoreOut() {
		// Without this, later tests would keep writing into this test's log.
		System.setOut(out);
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static String toast() {
		// Settle first so toasts posted by background work have been shown.
		settle();
		return ShadowToast.getTextOfLatestToast();
	}

	static <T extends Activity> T next(Activity from, Class<T> cls) {
		// This throws a NullPointerException when nothing was started.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	/** Registers through LoginActivity's register link, the captcha read from the backend. */
	static String registerOnScreen(LoginActivity login, String password, String recommender) {
		// "137" plus the last 8 digits of nanoTime, e.g. ...12345678 gives 13712345678. register()
		// uses "139", so the two never collide.
		String phone = String.format("137%08d", System.nanoTime() % 100000000);
		login.findViewById(R.id.login_tv_register).performClick();
		LoginActivity reg = next(login, LoginActivity.class);
		type(reg, R.id.login_et_account, phone);
		reg.findViewById(R.id.login_btn_get_code).performClick();
		// The captcha request runs in the background; the backend holds a code only once it
		// arrives.
		waitFor(() -> Backend.captcha(phone) != null);
		type(reg, R.id.login_et_code, Backend.captcha(phone));
		type(reg, R.id.login_et_password, password);
		type(reg, R.id.login_et_recommend, recommender);
		reg.findViewById(R.id.login_btn_submit).performClick();
		// The register screen finishes itself only on success.
		waitFor(reg::isFinishing);
		assertEquals("注册成功", toast());
		return phone;
	}

	/**
	 * Hands a finished activity's result to the one that asked for it, with the request code it
	 * asked with (ShadowActivity.receiveResult finds the code by the intent, and the register link
	 * starts an equal intent).
	 */
	static void returnResult(Activity to, IntentForResult asked, Activity from) {
		ReflectionHelpers.callInstanceMethod(to, "onActivityResult", ClassParameter.from(int.class, asked.requestCode),
				ClassParameter.from(int.class, shadowOf(from).getResultCode()),
				ClassParameter.from(Intent.class, shadowOf(from).getResultIntent()));
	}

	/** A list's own rows, without header and footer views. */
	static int rows(ListView list) {
		// The adapter count includes header and footer views. No adapter yet means no rows.
		return list.getAdapter() == null ? 0
				: list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	static void login(LoginActivity login, String account, String password) {
		type(login, R.id.login_et_account, account);
		type(login, R.id.login_et_password, password);
		login.findViewById(R.id.login_btn_submit).performClick();
	}

	/** Register from the Me tab's login, log in by phone, Me opens, push is bound. */
	@Test
	public void registerThenLoginOpensMeAndBindsPush() {
		MainActivity main = startMain();
		// Me needs a login, so this tab starts LoginActivity for a result.
		main.findViewById(R.id.main_tab_my).performClick();
		IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, asked.intent).setup().get();
		String phone = registerOnScreen(login, "secret1", "");
		login(login, phone, "secret1");
		waitFor(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		// Read from the cache that the successful login filled.
		String uuid = CacheCenter.getCurrentUser().getUuid();
		returnResult(main, asked, login);
		// The selected tab is the disabled one.
		assertFalse(main.findViewById(R.id.main_tab_my).isEnabled());
		waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(MemberFragment.class.getName()) != null
				&& phone.equals(((android.widget.TextView) main.findViewById(R.id.mem_tv_nickname)).getText().toString()));
		// Binding sends the push registration id with an empty alias.
		String bind = "bindUserRegistrationIds?uuid=" + uuid + "&registration_id=" + JPushInterface.getRegistrationID(main)
				+ "&alias=";
		waitFor(() -> log.toString().contains(bind));

		// A recommender's code from the new user gives the recommender points.
		String code = UserServiceCenter.getUserDetail(uuid).getInfo().getUser_code();
		int before = Integer.parseInt(UserServiceCenter.getUserDetail(uuid).getInfo().getScore());
		// Registering a second account with the first one's user code must raise the first
		// account's score by 50. It must also add one entry to page 1 of its recommend list.
		registerOnScreen(login, "secret2", code);
		assertEquals(before + 50, Integer.parseInt(UserServiceCenter.getUserDetail(uuid).getInfo().getScore()));
		assertEquals(1, UserServiceCenter.getMyRecommendList(uuid, 1).getInfo().size());
	}

	/** The login's checks: an empty field is caught on the screen, a wrong password by the server. */
	@Test
	public void loginRefusesEmptyAndWrongInput() {
		String phone = register("secret1", "");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login(login, "", "secret1");
		assertEquals("用户名/手机号不能为空", toast());
		login(login, phone, "");
		// An empty password trips the 6-character length check.
		assertEquals("密码长度不能小于6位", toast());
		// Seven characters, so this passes the local checks and only the server can refuse it.
		login(login, phone, "wrong12");
		// The server's refusal arrives in the background, so wait for the toast rather than one
		// settle.
		waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
		assertNull(CacheCenter.getCurrentUser());
	}

	/** The rule: Life and Me ask for a login; leaving the login opens neither. */
	@Test
	public void lifeAndMeNeedLogin() {
		MainActivity main = startMain();
		for (int tab : new int[] {R.id.main_tab_life, R.id.main_tab_my}) {
			main.findViewById(tab).performClick();
			IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
			assertEquals(LoginActivity.class.getName(), asked.intent.getComponent().getClassName());
			// Cancelling the login must leave Home selected and the clicked tab unselected.
			shadowOf(main).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
			assertTrue(main.findViewById(tab).isEnabled());
			assertFalse(main.findViewById(R.id.main_tab_home).isEnabled());
		}
	}

	/** A forgotten password is reset with a captcha; the new one logs in, the old one not. */
	@Test
	public void resetPassword() {
		String phone = register("secret1", "");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.login_tv_forget).performClick();
		LoginActivity reset = next(login, LoginActivity.class);
		type(reset, R.id.login_et_account, phone);
		reset.findViewById(R.id.login_btn_get_code).performClick();
		waitFor(() -> Backend.captcha(phone) != null);
		type(reset, R.id.login_et_code, Backend.captcha(phone));
		// Seven characters, above the minimum of 6.
		type(reset, R.id.login_et_password, "newpass");
		reset.findViewById(R.id.login_btn_submit).performClick();
		waitFor(reset::isFinishing);
		assertEquals("密码已重置", toast());
		// Asked of the service directly, not through the screen.
		assertFalse(UserServiceCenter.userLogin(phone, "secret1").isResultOk());
		login(login, phone, "newpass");
		waitFor(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
	}

	/** Push bound at start; log out from Me after confirming: cache cleared, Home shown, Life emptied, push unbound. */
	@Test
	public void logoutFromMe() {
		String uuid = loggedIn().getUuid();
		// This gives the Life timeline at least one row, so that its emptying on logout can be
		// seen.
		LifeServiceCenter.saveWeatherNotice(uuid, "", "101010100", 0);
		MainActivity main = startMain();
		// Bind and unbind share this suffix. Bind ends with "&alias=" and unbind with "&token=".
		String registration = "UserRegistrationIds?uuid=" + uuid + "&registration_id=" + JPushInterface.getRegistrationID(main);
		waitFor(() -> log.toString().contains("/bind" + registration + "&alias="));
		main.findViewById(R.id.main_tab_life).performClick();
		settle();
		ListView timeline = ((PullToRefreshSwipeMenuListView) main.findViewById(R.id.custom_life_module_list_view))
				.getRefreshableView();
		waitFor(() -> rows(timeline) > 0);
		main.findViewById(R.id.main_tab_my).performClick();
		waitFor(() -> ((android.widget.TextView) main.findViewById(R.id.mem_tv_nickname)).getText().length() > 0);
		// Logout asks first through a MessageDialog; only its OK button logs out.
		main.findViewById(R.id.btn_logout).performClick();
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("是否要退出登录?", ((android.widget.TextView) d.findViewById(R.id.tv_message_dialog)).getText().toString());
		d.findViewById(R.id.btn_submit_message_dialog).performClick();
		settle();
		assertNull(CacheCenter.getCurrentUser());
		assertNull(CacheCenter.getCurrentUserDetail());
		assertFalse(main.findViewById(R.id.main_tab_home).isEnabled());
		assertEquals(0, rows(timeline));
		waitFor(() -> log.toString().contains("/unBind" + registration + "&token="));
		// Once logged out, Me starts the login again.
		main.findViewById(R.id.main_tab_my).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
