/*
 * Checks the login screen against a local JBIZ server started fresh for each test: a good login
 * and its session cookie, a refused password, field and network checks that stop before any
 * request, settings kept across restarts, and the settings panel toggle. Jbiz.stop in tearDown
 * also clears LoginActivity.cookieval, so no session leaks into the next test.
 */
package com.callavel.yn.ydxtbgpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	private String host;

	@Before
	public void setUp() throws Exception {
		host = Jbiz.start();
	}

	@After
	public void tearDown() {
		Jbiz.stop();
	}

	@Test
	public void goodLoginOpensPortalWithSessionCookie() throws Exception {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		// Jbiz.login waits up to ten seconds for the login thread, then runs queued main-thread
		// work, so results can be checked right after.
		Jbiz.login(login, host, "zhangsan", "123456", false);
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(PortalActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(login.isFinishing());
		// This static cookie is what Attachment sends with downloads and what the portal puts into
		// the WebView cookie store.
		assertTrue(LoginActivity.cookieval.startsWith("JSESSIONID="));

		LoginActivity chinese = Robolectric.setupActivity(LoginActivity.class);
		// A non-ASCII user name must log in as well.
		Jbiz.login(chinese, host, "张三", "123456", false);
		assertEquals(PortalActivity.class.getName(), shadowOf(chinese).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void wrongPasswordShowsServerReason() throws Exception {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		Jbiz.login(login, host, "zhangsan", "wrong", false);
		// The toast carries the failure text, no next activity starts, and the login screen stays
		// open.
		assertEquals("登录失败:密码错误", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());
	}

	@Test
	public void emptyFieldsAndNoNetworkStopBeforeTheRequest() throws Exception {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		EditText account = (EditText) login.findViewById(R.id.accounts);
		EditText password = (EditText) login.findViewById(R.id.password);
		// A user name made of only a space counts as empty.
		Jbiz.login(login, host, " ", "123456", false);
		assertEquals("用户名不能为空！", account.getError().toString());
		Jbiz.login(login, host, "zhangsan", "", false);
		// A later attempt clears the earlier field error.
		assertNull(account.getError());
		assertEquals("密码不能为空！", password.getError().toString());

		ConnectivityManager cm = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the attempt stops at a toast, before any request.
		shadowOf(cm).setActiveNetworkInfo(null);
		Jbiz.login(login, host, "zhangsan", "123456", false);
		assertEquals("未检测到网络，请连接网络后再进行登录.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void savedSettingsComeBackOnNextStart() throws Exception {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		// The address is typed in full-width characters, and the next start shows the half-width
		// host, so it is stored after conversion; a failed login still saves the settings when the
		// box is ticked.
		Jbiz.login(login, "ｌｏｃａｌｈｏｓｔ：" + host.split(":")[1], "zhangsan", "wrong", true);
		LoginActivity again = Robolectric.setupActivity(LoginActivity.class);
		assertEquals(host, ((EditText) again.findViewById(R.id.systemURL)).getText().toString());
		assertEquals("zhangsan", ((EditText) again.findViewById(R.id.accounts)).getText().toString());
		assertEquals("wrong", ((EditText) again.findViewById(R.id.password)).getText().toString());
		assertTrue(((CheckBox) again.findViewById(R.id.auto_save_password)).isChecked());

		// With the box unticked, the user name is still kept but the password comes back empty.
		Jbiz.login(again, host, "lisi", "abc123", false);
		LoginActivity unticked = Robolectric.setupActivity(LoginActivity.class);
		assertEquals("lisi", ((EditText) unticked.findViewById(R.id.accounts)).getText().toString());
		assertEquals("", ((EditText) unticked.findViewById(R.id.password)).getText().toString());
	}

	@Test
	public void moreShowsAndHidesTheSettingsPanel() {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		View panel = login.findViewById(R.id.moremenu);
		ImageView image = (ImageView) login.findViewById(R.id.more_image);
		// The panel is hidden at start; each click on more toggles it and swaps the arrow image,
		// animating the image when opening and the panel when closing.
		assertEquals(View.GONE, panel.getVisibility());
		login.findViewById(R.id.more).performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals(R.drawable.login_more, shadowOf(image.getDrawable()).getCreatedFromResId());
		assertTrue(image.getAnimation() != null);
		login.findViewById(R.id.more).performClick();
		assertEquals(View.GONE, panel.getVisibility());
		assertEquals(R.drawable.login_more_up, shadowOf(image.getDrawable()).getCreatedFromResId());
		assertTrue(panel.getAnimation() != null);
	}
}
