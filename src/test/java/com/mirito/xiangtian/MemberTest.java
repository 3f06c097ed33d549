package com.mirito.xiangtian;

import static com.mirito.xiangtian.AccountTest.next;
import static com.mirito.xiangtian.AccountTest.returnResult;
import static com.mirito.xiangtian.AccountTest.toast;
import static com.mirito.xiangtian.AccountTest.type;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mirito.xiangtian.bean.UserDetail;
import com.mirito.xiangtian.cache.CacheCenter;
import com.mirito.xiangtian.service.ServiceCenter;
import com.mirito.xiangtian.service.UserServiceCenter;
import com.mirito.xiangtian.ui.MainActivity;
import com.mirito.xiangtian.ui.member.ChangeGenderActivity;
import com.mirito.xiangtian.ui.member.ChangeNameActivity;
import com.mirito.xiangtian.ui.member.ChangePasswordActivity;
import com.mirito.xiangtian.ui.member.CheckNewPhoneNumActivity;
import com.mirito.xiangtian.ui.member.CheckOldPhoneNumActivity;
import com.mirito.xiangtian.ui.member.MemberDetailActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.Backend;

/** The Me tab's jobs, from MainActivity with a new user logged in. */
public class MemberTest extends AppTest {

	private String uuid;
	private String phone;
	private MainActivity main;

	@Before
	public void openMe() {
		uuid = loggedIn().getUuid();
		phone = detail().getPhone();
		main = startMain();
		main.findViewById(R.id.main_tab_my).performClick();
		waitFor(() -> main.findViewById(R.id.mem_tv_nickname) != null && text(main, R.id.mem_tv_nickname).length() > 0);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The user's detail as the backend holds it. */
	UserDetail detail() {
		return UserServiceCenter.getUserDetail(CacheCenter.getCurrentUser().getUuid()).getInfo();
	}

	/** Opens the profile (MemberDetailActivity) from the Me tab's summary row. */
	IntentForResult profile() {
		main.findViewById(R.id.mem_layout_user_info).performClick();
		return shadowOf(main).getNextStartedActivityForResult();
	}

	/** M1: the summary shows nickname, gender, login source and points. */
	@Test
	public void profileSummary() {
		assertEquals(phone, text(main, R.id.mem_tv_nickname));
		assertEquals("女", text(main, R.id.mem_tv_gender));
		assertEquals("来自: 手机", text(main, R.id.mem_tv_login_source));
		assertEquals("100", text(main, R.id.tv_my_score));
	}

	/** M3: a new nickname (an empty one refused) reaches the server, the profile and the Me tab. */
	@Test
	public void changeNickname() {
		IntentForResult asked = profile();
		MemberDetailActivity detail = Robolectric.buildActivity(MemberDetailActivity.class, asked.intent).setup().get();
		detail.findViewById(R.id.user_layout_nickname).performClick();
		IntentForResult askedName = shadowOf(detail).getNextStartedActivityForResult();
		ChangeNameActivity name = Robolectric.buildActivity(ChangeNameActivity.class, askedName.intent).setup().get();
		type(name, R.id.member_name_id, "  ");
		name.findViewById(R.id.member_modify_name_id_finished).performClick();
		assertEquals("昵称不能为空", toast());
		type(name, R.id.member_name_id, "小明");
		name.findViewById(R.id.member_modify_name_id_finished).performClick();
		waitFor(name::isFinishing);
		returnResult(detail, askedName, name);
		assertEquals("小明", text(detail, R.id.user_tv_nickname));
		returnResult(main, asked, detail);
		assertEquals("小明", text(main, R.id.mem_tv_nickname));
		assertEquals("小明", detail().getNickname());
	}

	/** M4: the gender chosen reaches the server and the screens. */
	@Test
	public void changeGender() {
		IntentForResult asked = profile();
		MemberDetailActivity detail = Robolectric.buildActivity(MemberDetailActivity.class, asked.intent).setup().get();
		detail.findViewById(R.id.user_layout_gender).performClick();
		IntentForResult askedGender = shadowOf(detail).getNextStartedActivityForResult();
		ChangeGenderActivity gender = Robolectric.buildActivity(ChangeGenderActivity.class, askedGender.intent).setup().get();
		RadioGroup group = (RadioGroup) gender.findViewById(R.id.change_gender_rg_reg_gender);
		group.getChildAt(0).performClick();
		gender.findViewById(R.id.change_gender_btn_finish).performClick();
		waitFor(gender::isFinishing);
		returnResult(detail, askedGender, gender);
		assertEquals("男", text(detail, R.id.user_tv_gender));
		returnResult(main, asked, detail);
		assertEquals("男", text(main, R.id.mem_tv_gender));
		assertEquals("0", detail().getSex());
	}

	/** M5: short and mismatched passwords are refused on the screen, a wrong old one by the server. */
	@Test
	public void changePassword() {
		MemberDetailActivity detail = Robolectric.buildActivity(MemberDetailActivity.class, profile().intent).setup().get();
		detail.findViewById(R.id.user_layout_change_password).performClick();
		ChangePasswordActivity pw = next(detail, ChangePasswordActivity.class);
		String[][] tries = {{"secret1", "short", "short", "密码长度不能小于6位"}, {"secret1", "newpass1", "newpass2", "两次新密码输入不一致"},
				{"wrong12", "newpass1", "newpass1", "原密码错误"}};
		for (String[] t : tries) {
			type(pw, R.id.change_psw_old_psw, t[0]);
			type(pw, R.id.change_psw_new_psw, t[1]);
			type(pw, R.id.change_psw_re_new_psw, t[2]);
			pw.findViewById(R.id.change_psw_finish).performClick();
			waitFor(() -> t[3].equals(toast()));
			assertFalse(pw.isFinishing());
		}
		type(pw, R.id.change_psw_old_psw, "secret1");
		pw.findViewById(R.id.change_psw_finish).performClick();
		waitFor(pw::isFinishing);
		assertEquals("密码修改成功", toast());
		assertTrue(UserServiceCenter.userLogin(phone, "newpass1").isResultOk());
	}

	/** M6: the old number proven with a code, then the new one with its code. */
	@Test
	public void changePhoneNumber() {
		IntentForResult asked = profile();
		MemberDetailActivity detail = Robolectric.buildActivity(MemberDetailActivity.class, asked.intent).setup().get();
		detail.findViewById(R.id.user_layout_phone_num).performClick();
		IntentForResult askedOld = shadowOf(detail).getNextStartedActivityForResult();
		CheckOldPhoneNumActivity old = Robolectric.buildActivity(CheckOldPhoneNumActivity.class, askedOld.intent).setup().get();
		assertEquals(phone, text(old, R.id.check_old_phone_tv_phone_num));
		old.findViewById(R.id.check_old_phone_btn_get_test_code).performClick();
		waitFor(() -> Backend.captcha(phone) != null);
		type(old, R.id.check_old_phone_et_test_code, Backend.captcha(phone));
		old.findViewById(R.id.check_old_phone_btn_next).performClick();
		CheckNewPhoneNumActivity nu = next(old, CheckNewPhoneNumActivity.class);
		nu.findViewById(R.id.check_new_phone_btn_finsh).performClick();
		assertEquals("新手机号不能为空", toast());
		String newPhone = "136" + phone.substring(3);
		type(nu, R.id.check_new_phone_new_phone_num, newPhone);
		nu.findViewById(R.id.check_new_phone_btn_get_test_code).performClick();
		waitFor(() -> Backend.captcha(newPhone) != null);
		type(nu, R.id.check_new_phone_et_test_code, Backend.captcha(newPhone));
		nu.findViewById(R.id.check_new_phone_btn_finsh).performClick();
		waitFor(nu::isFinishing);
		returnResult(detail, askedOld, nu);
		assertEquals(newPhone, text(detail, R.id.user_tv_phone_num));
		assertEquals(newPhone, detail().getPhone());
	}
	/** Whether an image view shows the red picture the test picked. */
	static boolean showsRed(ImageView v) {
		if (!(v.getDrawable() instanceof BitmapDrawable))
			return false;
		Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
		int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
		return Color.red(c) > 200 && Color.green(c) < 50 && Color.blue(c) < 50;
	}

	/** M2: a picked picture, cropped by the system, is uploaded and shown again. */
	@Test
	public void changeAvatar() throws Exception {
		IntentForResult asked = profile();
		MemberDetailActivity detail = Robolectric.buildActivity(MemberDetailActivity.class, asked.intent).setup().get();
		detail.findViewById(R.id.user_layout_head).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		IntentForResult pick = shadowOf(detail).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		File picked = new File(app().getCacheDir(), "picked.png");
		Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(picked)) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(detail).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		IntentForResult crop = shadowOf(detail).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(picked.getPath(), crop.intent.getData().getPath());
		Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (FileOutputStream out = new FileOutputStream(output.getPath())) {
			Bitmap.createScaledBitmap(photo, 128, 128, true).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(detail).receiveResult(crop.intent, Activity.RESULT_OK, null);
		waitFor(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
		String url = ServiceCenter.getServerResource(detail().getImageurl());
		assertTrue(url.contains("/upload/"));
		assertArrayEquals(Files.readAllBytes(new File(output.getPath()).toPath()), new URL(url).openStream().readAllBytes());
		ImageView head = (ImageView) detail.findViewById(R.id.user_iv_head);
		waitFor(() -> showsRed(head));
		returnResult(main, asked, detail);
		ImageView meHead = (ImageView) main.findViewById(R.id.mem_iv_user_head);
		waitFor(() -> showsRed(meHead));
	}
}
