/*
 * Starts MainActivity without logging anyone in and switches tabs: Robot, Discover and Home open
 * directly, while Life and Me start LoginActivity instead, and toggleMenu shows the side menu that
 * is hidden at first.
 */
package com.mirito.xiangtian;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.mirito.xiangtian.ui.MainActivity;
import com.mirito.xiangtian.ui.member.LoginActivity;

import org.junit.Test;

/** The app starts against the backend: five tabs and the side menu. */
public class MainActivityTest extends AppTest {

	@Test
	public void startsAndSwitchesTabs() {
		locateBeijing();
		MainActivity a = startMain();
		for (int id : new int[] {R.id.main_tab_robot, R.id.main_tab_discover, R.id.main_tab_home}) {
			a.findViewById(id).performClick();
			settle();
			// The selected tab's button is disabled, which marks it as the current tab.
			assertFalse(a.findViewById(id).isEnabled());
		}
		a.findViewById(R.id.main_tab_life).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.main_tab_my).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertFalse(a.findViewById(R.id.id_left_menu_frame).isShown());
		a.toggleMenu();
		assertTrue(a.findViewById(R.id.id_left_menu_frame).isShown());
	}
}
