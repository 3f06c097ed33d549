/*
 * Drives the Me tab and the member screens it opens, against the backend, for a new user logged in
 * before each test. Each step builds the next screen from the intent its parent started, taps it
 * like a user, and hands results back with AccountTest.returnResult so the parent refreshes. Each
 * test then checks both the screens and what the user, points and discover services report from
 * the server. Static helpers read pull-to-refresh lists, offsetting row positions past header
 * views. main is set by me() or startMain, and the helpers that click in it need it set first.
 */
package com.mirito.xiangtian;

import static com.mirito.xiangtian.AccountTest.next;
import static com.mirito.xiangtian.AccountTest.returnResult;
import static com.mirito.xiangtian.AccountTest.toast;
import static com.mirito.xiangtian.AccountTest.type;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.mirito.xiangtian.bean.PrizeDetail;
import com.mirito.xiangtian.bean.UserDetail;
import com.mirito.xiangtian.cache.CacheCenter;
import com.mirito.xiangtian.service.DiscoverServiceCenter;
import com.mirito.xiangtian.service.PointServiceCenter;
import com.mirito.xiangtian.service.ServiceCenter;
import com.mirito.xiangtian.service.UserServiceCenter;
import com.mirito.xiangtian.ui.MainActivity;
import com.mirito.xiangtian.ui.WebViewActivity;
import com.mirito.xiangtian.ui.member.ChangeGenderActivity;
import com.mirito.xiangtian.ui.member.ChangeNameActivity;
import com.mirito.xiangtian.ui.member.ChangePasswordActivity;
import com.mirito.xiangtian.ui.member.CheckNewPhoneNumActivity;
import com.mirito.xiangtian.ui.member.CheckOldPhoneNumActivity;
import com.mirito.xiangtian.ui.member.MemberDetailActivity;
import com.mirito.xiangtian.ui.member.modify.MyThreadActivity;
import com.mirito.xiangtian.ui.member.point.ExchangeDetailActivity;
import com.mirito.xiangtian.ui.member.point.MyExchangeActivity;
import com.mirito.xiangtian.ui.member.point.PointStoreActivity;
import com.mirito.xiangtian.ui.member.point.PrizeDetailActivity;
import com.mirito.xiangtian.ui.member.point.ShowPictureActivity;
import com.mirito.xiangtian.ui.member.recommend.MyRecommendDetailActivity;
import com.mirito.xiangtian.ui.member.recommend.MyRecommendListActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import server.Backend;

/** The Me tab's jobs, from MainActivity with a new user logged in. */
public class MemberTest extends AppTest {

	/**
	 * Filled before each test; the new user's phone also serves as the nickname the summary shows
	 * at first.
	 */
	private String uuid;
	private String phone;
	private MainActivity main;

	@Before
	public void logIn() {
		uuid = loggedIn().getUuid();
		// detail() goes through the cached current user, so it can run only after loggedIn.
		phone = detail().getPhone();
	}

	/** Starts the app and opens the Me tab. */
	void me() {
		main = startMain();
		main.findViewById(R.id.main_tab_my).performClick();
		// The Me tab's view may not exist yet right after the click, hence the null check before
		// reading the nickname.
		waitFor(() -> main.findViewById(R.id.mem_tv_nickname) != null && text(main, R.id.mem_tv_nickname).length() > 0);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The user's detail as the backend holds it. */
	UserDetail detail() {
		// The server's copy, used to confirm that changes made on screen were saved.
		return UserServiceCenter.getUserDetail(CacheCenter.getCurrentUser().getUuid()).getInfo();
	}

	/** Opens the profile (MemberDetailActivity) from the Me tab's summary row. */
	IntentForResult profile() {
		me();
		main.findViewById(R.id.mem_layout_user_info).performClick();
		// Taken with its request code so returnResult can hand the profile's result back to main.
		return shadowOf(main).getNextStartedActivityForResult();
	}

	/** The summary shows nickname, gender, login source and points. */
	@Test
	public void profileSummary() {
		me();
		assertEquals(phone, text(main, R.id.mem_tv_nickname));
		assertEquals("女", text(main, R.id.mem_tv_gender));
		assertEquals("来自: 手机", text(main, R.id.mem_tv_login_source));
		assertEquals("100", text(main, R.id.tv_my_score));
	}

	/** A new nickname (an empty one refused) reaches the server, the profile and the Me tab. */
	@Test
	public void changeNickname() {
		IntentForResult asked = profile();
		MemberDetailActivity detail = Robolectric.buildActivity(MemberDetailActivity.class, asked.intent).setup().get();
		detail.findViewById(R.id.user_layout_nickname).performClick();
		IntentForResult askedName = shadowOf(detail).getNextStartedActivityForResult();
		ChangeNameActivity name = Robolectric.buildActivity(ChangeNameActivity.class, askedName.intent).setup().get();
		// Two spaces count as an empty nickname.
		type(name, R.id.member_name_id, "  ");
		name.findViewById(R.id.member_modify_name_id_finished).performClick();
		assertEquals("昵称不能为空", toast());
		type(name, R.id.member_name_id, "小明");
		name.findViewById(R.id.member_modify_name_id_finished).performClick();
		waitFor(name::isFinishing);
		// The name result goes to the profile first, then the profile's result goes to main; each
		// screen is checked after its hand-back.
		returnResult(detail, askedName, name);
		assertEquals("小明", text(detail, R.id.user_tv_nickname));
		returnResult(main, asked, detail);
		assertEquals("小明", text(main, R.id.mem_tv_nickname));
		assertEquals("小明", detail().getNickname());
	}

	/** The gender chosen reaches the server and the screens. */
	@Test
	public void changeGender() {
		IntentForResult asked = profile();
		MemberDetailActivity detail = Robolectric.buildActivity(MemberDetailActivity.class, asked.intent).setup().get();
		detail.findViewById(R.id.user_layout_gender).performClick();
		IntentForResult askedGender = shadowOf(detail).getNextStartedActivityForResult();
		ChangeGenderActivity gender = Robolectric.buildActivity(ChangeGenderActivity.class, askedGender.intent).setup().get();
		RadioGroup group = (RadioGroup) gender.findViewById(R.id.change_gender_rg_reg_gender);
		// The group's first option is 男, which the server stores as "0".
		group.getChildAt(0).performClick();
		gender.findViewById(R.id.change_gender_btn_finish).performClick();
		waitFor(gender::isFinishing);
		returnResult(detail, askedGender, gender);
		assertEquals("男", text(detail, R.id.user_tv_gender));
		returnResult(main, asked, detail);
		assertEquals("男", text(main, R.id.mem_tv_gender));
		assertEquals("0", detail().getSex());
	}

	/** Short and mismatched passwords are refused on the screen, a wrong old one by the server. */
	@Test
	public void changePassword() {
		MemberDetailActivity detail = Robolectric.buildActivity(MemberDetailActivity.class, profile().intent).setup().get();
		detail.findViewById(R.id.user_layout_change_password).performClick();
		ChangePasswordActivity pw = next(detail, ChangePasswordActivity.class);
		// Each row holds the old password, the new one, its repeat and the expected toast. The
		// first two rows are refused on screen; the third is refused by the server.
		String[][] tries = {{"secret1", "short", "short", "密码长度不能小于6位"}, {"secret1", "newpass1", "newpass2", "两次新密码输入不一致"},
				{"wrong12", "newpass1", "newpass1", "原密码错误"}};
		for (String[] t : tries) {
			type(pw, R.id.change_psw_old_psw, t[0]);
			type(pw, R.id.change_psw_new_psw, t[1]);
			type(pw, R.id.change_psw_re_new_psw, t[2]);
			pw.findViewById(R.id.change_psw_finish).performClick();
			// Polled, because the third refusal comes back from the server.
			waitFor(() -> t[3].equals(toast()));
			assertFalse(pw.isFinishing());
		}
		// The new and repeat fields still hold newpass1 from the last try, so only the old
		// password needs retyping.
		type(pw, R.id.change_psw_old_psw, "secret1");
		pw.findViewById(R.id.change_psw_finish).performClick();
		waitFor(pw::isFinishing);
		assertEquals("密码修改成功", toast());
		// Logging in with the new password proves the change.
		assertTrue(UserServiceCenter.userLogin(phone, "newpass1").isResultOk());
	}

	/** The old number proven with a code, then the new one with its code. */
	@Test
	public void changePhoneNumber() {
		IntentForResult asked = profile();
		MemberDetailActivity detail = Robolectric.buildActivity(MemberDetailActivity.class, asked.intent).setup().get();
		detail.findViewById(R.id.user_layout_phone_num).performClick();
		IntentForResult askedOld = shadowOf(detail).getNextStartedActivityForResult();
		CheckOldPhoneNumActivity old = Robolectric.buildActivity(CheckOldPhoneNumActivity.class, askedOld.intent).setup().get();
		assertEquals(phone, text(old, R.id.check_old_phone_tv_phone_num));
		old.findViewById(R.id.check_old_phone_btn_get_test_code).performClick();
		// The code is read from the backend only after the send toast, so it exists by then.
		waitFor(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
		type(old, R.id.check_old_phone_et_test_code, Backend.captcha(phone));
		old.findViewById(R.id.check_old_phone_btn_next).performClick();
		CheckNewPhoneNumActivity nu = next(old, CheckNewPhoneNumActivity.class);
		nu.findViewById(R.id.check_new_phone_btn_finsh).performClick();
		assertEquals("新手机号不能为空", toast());
		// The new number swaps the first three digits for 136 and keeps the rest.
		String newPhone = "136" + phone.substring(3);
		type(nu, R.id.check_new_phone_new_phone_num, newPhone);
		nu.findViewById(R.id.check_new_phone_btn_get_test_code).performClick();
		waitFor(() -> Backend.captcha(newPhone) != null);
		type(nu, R.id.check_new_phone_et_test_code, Backend.captcha(newPhone));
		nu.findViewById(R.id.check_new_phone_btn_finsh).performClick();
		waitFor(nu::isFinishing);
		// The new-number screen's result is handed to the profile under the old-number request.
		returnResult(detail, askedOld, nu);
		assertEquals(newPhone, text(detail, R.id.user_tv_phone_num));
		assertEquals(newPhone, detail().getPhone());
		// The password stays the same; only the login number changed.
		assertTrue(UserServiceCenter.userLogin(newPhone, "secret1").isResultOk());
	}
	/** Whether an image view shows the red picture the test picked. */
	static boolean showsRed(ImageView v) {
		// A drawable other than a bitmap, such as a placeholder, never counts as red.
		if (!(v.getDrawable() instanceof BitmapDrawable))
			return false;
		Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
		int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
		// Tests the centre pixel only. Pure red (255, 0, 0) passes; the loose bounds allow for
		// JPEG and scaling shifts.
		return Color.red(c) > 200 && Color.green(c) < 50 && Color.blue(c) < 50;
	}

	/** A picked picture, cropped by the system, is uploaded and shown again. */
	@Test
	public void changeAvatar() throws Exception {
		IntentForResult asked = profile();
		MemberDetailActivity detail = Robolectric.buildActivity(MemberDetailActivity.class, asked.intent).setup().get();
		detail.findViewById(R.id.user_layout_head).performClick();
		// Item 3 of the avatar dialog picks from the gallery; cameraPhotoAfterRecreate uses item 2
		// for the camera.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		IntentForResult pick = shadowOf(detail).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		File picked = new File(app().getCacheDir(), "picked.png");
		Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		// A solid red 300 by 200 picture saved as PNG stands for the picked image.
		photo.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(picked)) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The pick comes back as a file Uri, and the profile must start a crop of that same file.
		shadowOf(detail).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		IntentForResult crop = shadowOf(detail).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(picked.getPath(), crop.intent.getData().getPath());
		Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The test acts as the crop app and writes a 128 by 128 JPEG where the crop intent asked
		// for output.
		try (FileOutputStream out = new FileOutputStream(output.getPath())) {
			Bitmap.createScaledBitmap(photo, 128, 128, true).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The crop result has no data, so the profile must read the picture from the output file
		// it named.
		shadowOf(detail).receiveResult(crop.intent, Activity.RESULT_OK, null);
		waitFor(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
		String url = ServiceCenter.getServerResource(detail().getImageurl());
		assertTrue(url.contains("/upload/"));
		// The server serves back exactly the cropped file's bytes, so the upload sends the file
		// unchanged.
		assertArrayEquals(Files.readAllBytes(new File(output.getPath()).toPath()), new URL(url).openStream().readAllBytes());
		ImageView head = (ImageView) detail.findViewById(R.id.user_iv_head);
		waitFor(() -> showsRed(head));
		returnResult(main, asked, detail);
		ImageView meHead = (ImageView) main.findViewById(R.id.mem_iv_user_head);
		// After the hand-back, the Me tab also shows the new avatar.
		waitFor(() -> showsRed(meHead));
	}

	/** An avatar taken by camera, the profile recreated while the camera was open: the photo still goes on to be cropped. */
	@Test
	public void cameraPhotoAfterRecreate() {
		ActivityController<MemberDetailActivity> c = Robolectric.buildActivity(MemberDetailActivity.class, profile().intent).setup();
		c.get().findViewById(R.id.user_layout_head).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		IntentForResult camera = shadowOf(c.get()).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// recreate() returns a new instance, and the camera result is handed to it.
		MemberDetailActivity detail = c.recreate().get();
		shadowOf(detail).receiveResult(camera.intent, Activity.RESULT_OK, null);
		IntentForResult crop = shadowOf(detail).getNextStartedActivityForResult();
		assertNotNull(crop);
		// The crop must start from the camera's output file, so that path must survive recreation.
		assertEquals(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(), crop.intent.getData().getPath());
	}

	/** A pull-to-refresh list's own ListView. */
	static ListView list(View root, int id) {
		return ((PullToRefreshAdapterViewBase<ListView>) root.findViewById(id)).getRefreshableView();
	}

	/** The view of a list's row (0 = first row after the headers), as the list would draw it. */
	static View row(ListView lv, int row) {
		// Row 0 is the first item after any header views, for example adapter position 1 when one
		// header exists.
		return lv.getAdapter().getView(row + lv.getHeaderViewsCount(), null, lv);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static void clickRow(ListView lv, int row) {
		int pos = row + lv.getHeaderViewsCount();
		// The click passes the position offset by the headers and the adapter's id for it, as a
		// real tap would.
		lv.performItemClick(row(lv, row), pos, lv.getAdapter().getItemId(pos));
	}

	/** Opens the points store from Me and a prize's detail from its row. */
	PrizeDetailActivity prize(int row) {
		main.findViewById(R.id.rl_point_store_member).performClick();
		PointStoreActivity store = next(main, PointStoreActivity.class);
		ListView lv = list(store.getWindow().getDecorView(), R.id.lv_point_store);
		// The store is expected to list three rows, with exchange as the first type and draw as
		// the third.
		waitFor(() -> AccountTest.rows(lv) == 3);
		assertEquals("积分兑换", text(row(lv, 0), R.id.tv_type_point_store));
		assertEquals("积分抽奖", text(row(lv, 2), R.id.tv_type_point_store));
		String title = text(row(lv, row), R.id.tv_title_point_store);
		clickRow(lv, row);
		PrizeDetailActivity prize = next(store, PrizeDetailActivity.class);
		// The detail fills its title after a load; matching the tapped row's title shows it loaded
		// the right prize.
		waitFor(() -> title.equals(text(prize, R.id.prize_title)));
		return prize;
	}

	/** Points rules, recommend and member policy pages open in WebViewActivity. */
	@Test
	public void memberPages() throws Exception {
		me();
		String code = detail().getUser_code();
		// Each entry holds the row's view id, the page path and a text the served page must
		// contain. The recommend page is addressed by user code and uuid and must show that code.
		Object[][] pages = {{R.id.rl_mem_my_score, "/user/scoreRules", "积分规则"},
				{R.id.rl_mem_recommend, "/user/recommend?usercode=" + code + "&uuid=" + uuid, code},
				{R.id.rl_mem_policy, "/user/memberPolicy", "会员政策"}};
		for (Object[] page : pages) {
			main.findViewById((Integer) page[0]).performClick();
			WebViewActivity web = next(main, WebViewActivity.class);
			String url = ServiceCenter.getServerResource((String) page[1]);
			assertEquals(url, shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
			// Fetches the page itself and checks its content, not only the loaded address.
			assertTrue(new String(new URL(url).openStream().readAllBytes(), "UTF-8").contains((String) page[2]));
		}
	}

	/** The recommend row before my detail has come (its spinner dismissed): it waits for the detail. */
	@Test
	public void recommendBeforeDetail() {
		main = startMain();
		// Holds AsyncTasks queued instead of running them, so the tab's detail load cannot finish.
		PausedExecutorService held = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(held);
		main.findViewById(R.id.main_tab_my).performClick();
		settle();
		// Cancels the loading dialog, leaving the tab with no detail.
		ShadowDialog.getLatestDialog().cancel();
		main.findViewById(R.id.rl_mem_recommend).performClick();
		// With no detail loaded, tapping recommend starts nothing.
		assertNull(shadowOf(main).getNextStartedActivity());
		ShadowPausedAsyncTask.overrideExecutor(null);
		// Restores the normal executor, then runs the held loads so the detail arrives.
		held.runAll();
		waitFor(() -> text(main, R.id.mem_tv_nickname).length() > 0);
		main.findViewById(R.id.rl_mem_recommend).performClick();
		assertEquals(WebViewActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/** The points store lists the prizes; a prize's detail shows its terms and its pictures. */
	@Test
	public void pointsStoreAndPrize() {
		me();
		PrizeDetailActivity prize = prize(0);
		assertEquals("50", text(prize, R.id.prize_score));
		assertEquals("积分兑换", text(prize, R.id.prize_type));
		PrizeDetail held = PointServiceCenter.getPrizeDetail(1).getInfo();
		// Twenty in all, so the remaining count is 20 minus the number already taken.
		assertEquals("" + (20 - held.getHas_selected_count()), text(prize, R.id.prize_remmain));
		assertEquals("/20份,每人限2份,每日限1份", text(prize, R.id.prize_arrange));
		assertTrue(text(prize, R.id.prize_date).startsWith("进行中 "));
		prize.findViewById(R.id.prize_image_one).performClick();
		Intent shown = shadowOf(prize).getNextStartedActivity();
		// The picture screen receives the prize's one image address in the paper_img_list extra.
		assertArrayEquals(new String[] {ServiceCenter.getServerResource("/img/prize.png")}, shown.getStringArrayExtra("paper_img_list"));
		ShowPictureActivity pictures = Robolectric.buildActivity(ShowPictureActivity.class, shown).setup().get();
		assertEquals(1, ((ViewPager) pictures.findViewById(R.id.show_picture_viewpager)).getAdapter().getCount());
	}

	/** Exchanging a prize shows the server's answer and takes its points. */
	@Test
	public void exchangePrize() {
		me();
		PrizeDetailActivity prize = prize(0);
		prize.findViewById(R.id.prize_btn_exchange).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("兑换成功"));
		// The prize costs 50, so a new user's 100 points drop to 50.
		assertEquals("50", detail().getScore());
	}

	/** The rule an exchange rests on: a prize dearer than my points is refused on the screen. */
	@Test
	public void exchangeNeedsEnoughPoints() {
		// Spends 50 points through the service first, leaving 50 for the prize costing 80.
		assertTrue(PointServiceCenter.exchangePrize(uuid, "1", "1").isResultOk());
		me();
		assertEquals("50", text(main, R.id.tv_my_score));
		PrizeDetailActivity prize = prize(1);
		assertEquals("80", text(prize, R.id.prize_score));
		prize.findViewById(R.id.prize_btn_exchange).performClick();
		assertEquals("积分余额不足,您只有50积分", toast());
		// No dialog appears: the screen refuses the exchange before any request, and the score
		// stays unchanged.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("50", detail().getScore());
	}

	/** My exchanges in their three tabs, and one's detail. */
	@Test
	public void myExchanges() {
		assertTrue(PointServiceCenter.exchangePrize(uuid, "1", "1").isResultOk());
		// Status -1 is the same status the unconverted page uses, so page(mine, -1) below should
		// show this code.
		String code = PointServiceCenter.getMyPrizeList(uuid, 1, -1).getInfo().get(0).getUser_prize_code();
		me();
		main.findViewById(R.id.rl_my_exchange).performClick();
		MyExchangeActivity mine = next(main, MyExchangeActivity.class);
		ViewPager pager = (ViewPager) mine.findViewById(R.id.my_convert_pager);
		int[] tabs = {R.id.layout_unconvert, R.id.layout_converted, R.id.layout_out_of_date};
		// Taps the three tabs from last to first; each selects its pager index, ending on the
		// first tab.
		for (int i = 2; i >= 0; i--) {
			mine.findViewById(tabs[i]).performClick();
			settle();
			assertEquals(i, pager.getCurrentItem());
		}
		ListView unused = page(mine, -1);
		waitFor(() -> AccountTest.rows(unused) == 1);
		assertEquals(0, AccountTest.rows(page(mine, 1)));
		assertEquals(0, AccountTest.rows(page(mine, 2)));
		assertEquals(code, text(row(unused, 0), R.id.point_unconverted_num));
		clickRow(unused, 0);
		ExchangeDetailActivity detail = next(mine, ExchangeDetailActivity.class);
		assertEquals("晴雨伞", text(detail, R.id.point_convert_detail_title));
		assertEquals(code, text(detail, R.id.point_convert_detail_order_num));
	}

	/** The list of MyExchangeActivity's page for one status (support-v4 r7 lists fragments in mActive). */
	static ListView page(MyExchangeActivity a, int status) {
		// support-v4 keeps its active fragments in mActive, which may hold nulls; each page is
		// matched by its type argument.
		for (Fragment f : ReflectionHelpers.<List<Fragment>>getField(a.getSupportFragmentManager(), "mActive")) {
			if (f != null && f.getArguments().getInt("type") == status)
				return list(f.getView(), R.id.lv_my_exchange);
		}
		throw new AssertionError("no page " + status);
	}

	/** What a pull up calls when released: the OnRefreshListener2 of the pull-to-refresh view around v. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	static void pullUp(View v) {
		// Climbs parent views until it reaches the PullToRefreshBase, so v must sit inside one.
		while (!(v instanceof PullToRefreshBase))
			v = (View) v.getParent();
		((PullToRefreshBase.OnRefreshListener2) ReflectionHelpers.getField(v, "mOnRefreshListener2")).onPullUpToRefresh((PullToRefreshBase) v);
	}

	/** My exchanges after empty pages: a prize exchanged meanwhile comes with the next pull up. */
	@Test
	public void myExchangesAfterEmptyPage() {
		me();
		main.findViewById(R.id.rl_my_exchange).performClick();
		MyExchangeActivity mine = next(main, MyExchangeActivity.class);
		settle();
		ListView unused = page(mine, -1);
		// The first pull up finds an empty page. The second, after an exchange made meanwhile,
		// must still bring that exchange.
		pullUp(unused);
		settle();
		assertTrue(PointServiceCenter.exchangePrize(uuid, "1", "1").isResultOk());
		pullUp(unused);
		waitFor(() -> AccountTest.rows(unused) == 1);
	}

	/** My posts: like one, share it, delete it by swipe. */
	@Test
	public void myPosts() throws Exception {
		File jpeg = new File(app().getCacheDir(), "post.jpg");
		try (FileOutputStream out = new FileOutputStream(jpeg)) {
			// A 60 by 40 JPEG is the post's picture.
			Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		assertTrue(DiscoverServiceCenter.postThread(uuid, "我的第一帖", jpeg, "北京市海淀区", "晴", "20℃").isResultOk());
		me();
		main.findViewById(R.id.rl_my_thread).performClick();
		MyThreadActivity posts = next(main, MyThreadActivity.class);
		ListView lv = (ListView) posts.findViewById(R.id.lv_my_thread);
		waitFor(() -> AccountTest.rows(lv) == 1);
		assertEquals("我的第一帖", text(row(lv, 0), R.id.tv_abstract_item_lv_discover));
		row(lv, 0).findViewById(R.id.iv_like_item_lv_discover).performClick();
		waitFor(() -> "1".equals(text(row(lv, 0), R.id.tv_like_count_item_lv_discover)));
		// The like also reaches the server's count.
		assertEquals("1", DiscoverServiceCenter.getMyThreadInfo(1, uuid).getInfo().getThreadList().get(0).getZancount());
		row(lv, 0).findViewById(R.id.iv_share_item_lv_discover).performClick();
		// The started intent wraps the send intent in EXTRA_INTENT, as a chooser does; the shared
		// text must carry the post.
		Intent send = shadowOf(posts).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("我的第一帖"));
		ViewGroup swiped = (ViewGroup) row(lv, 0);
		((ViewGroup) swiped.getChildAt(1)).getChildAt(0).performClick();
		waitFor(() -> AccountTest.rows(lv) == 0);
		List<?> left = DiscoverServiceCenter.getMyThreadInfo(1, uuid).getInfo().getThreadList();
		// After deletion the server may return no list or an empty one.
		assertTrue(left == null || left.isEmpty());
	}

	/** The people I recommended, and one's detail with a call offer. */
	@Test
	public void myRecommendations() {
		// Registers a friend with my user code as referrer; the returned value is shown both as
		// the friend's name and phone.
		String friend = register("secret2", detail().getUser_code());
		me();
		main.findViewById(R.id.rl_mem_my_recommend).performClick();
		MyRecommendListActivity list = next(main, MyRecommendListActivity.class);
		ListView lv = list(list.getWindow().getDecorView(), R.id.lv_my_recommend);
		waitFor(() -> AccountTest.rows(lv) == 1);
		assertEquals(friend, text(row(lv, 0), R.id.tv_name_item_lv_my_reconmmend));
		clickRow(lv, 0);
		MyRecommendDetailActivity detail = next(list, MyRecommendDetailActivity.class);
		assertEquals(friend, text(detail, R.id.text_client_phone));
		// The detail shows 50 points earned from this recommendation.
		assertEquals("50", text(detail, R.id.text_got_score));
		detail.findViewById(R.id.text_client_phone).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		Intent dial = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// Confirming the call offer opens the dialler with the friend's number, not a direct call.
		assertEquals("tel:" + friend, dial.getData().toString());
	}
}
