/*
 * Checks the portal screen that a login opens: the page load with the session cookie and progress
 * dialog, the callavelYnApp bridge, the logout and exit confirmations, back navigation and
 * external links, and the handling of alerts and load errors. Each test logs in as zhangsan on a
 * fresh local JBIZ server through Jbiz.portal.
 */
package com.callavel.yn.ydxtbgpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PortalActivityTest {
	private String host;
	private PortalActivity portal;
	private WebView web;

	@Before
	public void setUp() throws Exception {
		host = Jbiz.start();
		portal = Jbiz.portal(host);
		web = (WebView) portal.findViewById(R.id.webViewMain);
	}

	@After
	public void tearDown() {
		Jbiz.stop();
	}

	@Test
	public void portalLoadsWithSessionCookieShowsProgressAndStartsMessageService() {
		String url = shadowOf(web).getLastLoadedUrl();
		assertTrue(url, url.startsWith("http://" + host + "/JBIZ/mobileUI/portal/index.html?time="));
		// Only the name=value part of the stored cookie, before the first semicolon, is put into
		// the WebView cookie store for the page URL.
		assertEquals(LoginActivity.cookieval.split(";")[0], CookieManager.getInstance().getCookie(url));

		shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
		// Starting a page load shows the loading dialog; progress 40 shows 40% in tvLoad, and 100
		// closes the dialog.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
		assertEquals("40%", ((TextView) dialog.findViewById(R.id.tvLoad)).getText().toString());
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		assertFalse(dialog.isShowing());

		// Opening the portal also starts a service that resolves to MessageService.
		Intent service = shadowOf(portal).getNextStartedService();
		assertEquals(MessageService.class.getName(),
				portal.getPackageManager().resolveService(service, 0).serviceInfo.name);
	}

	@Test
	public void bridgeAnswersThePage() throws Exception {
		assertEquals(Build.VERSION.RELEASE, Jbiz.bridge(portal, "getAndroidVersion"));
		Jbiz.bridge(portal, "showToast", "你好");
		assertEquals("你好", ShadowToast.getTextOfLatestToast());

		Jbiz.bridge(portal, "browseDocByView", "标题", "");
		// An empty document URL gives a toast instead of the viewer; otherwise the title and URL
		// are passed as docTitle and docUrl extras.
		assertEquals("查看文件地址不存在!", ShadowToast.getTextOfLatestToast());
		Jbiz.bridge(portal, "browseDocByView", "标题", "http://" + host + "/x");
		Intent attach = shadowOf(portal).getNextStartedActivity();
		assertEquals(AttachmentActivity.class.getName(), attach.getComponent().getClassName());
		assertEquals("标题", attach.getStringExtra("docTitle"));
		assertEquals("http://" + host + "/x", attach.getStringExtra("docUrl"));

		Jbiz.bridge(portal, "reloadLoginPage", "会话已过期");
		assertEquals("会话已过期", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(), shadowOf(portal).getNextStartedActivity().getComponent().getClassName());
		assertTrue(portal.isFinishing());

		// A second portal is needed because the first one is already finishing after
		// reloadLoginPage.
		PortalActivity other = Jbiz.portal(host);
		Jbiz.bridge(other, "closeApp");
		assertTrue(other.isFinishing());
	}

	@Test
	public void switchUserAndExitConfirmThenLogOut() throws Exception {
		Jbiz.bridge(portal, "reloadUser");
		// reloadUser asks first; confirming loads the logout URL in the WebView and opens the
		// login screen.
		confirm();
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("http://" + host + "/JBIZ/logout?time="));
		assertEquals(LoginActivity.class.getName(), shadowOf(portal).getNextStartedActivity().getComponent().getClassName());

		PortalActivity other = Jbiz.portal(host);
		WebView otherWeb = (WebView) other.findViewById(R.id.webViewMain);
		File temp = new File(Environment.getExternalStorageDirectory(), "Callavel/temp");
		temp.mkdirs();
		// A file in the temp folder makes the later cleanup visible.
		new File(temp, "1001.doc").createNewFile();
		// Menu item 1 reloads the page.
		shadowOf(other).clickMenuItem(1);
		assertEquals(1, shadowOf(otherWeb).getReloadInvocations());
		// Back with no page history asks before exiting, and the negative button keeps the portal
		// open.
		other.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(other.isFinishing());
		// Menu item 2, once confirmed, deletes the temp folder, loads the logout URL and finishes
		// the portal.
		shadowOf(other).clickMenuItem(2);
		confirm();
		assertFalse(temp.exists());
		assertTrue(shadowOf(otherWeb).getLastLoadedUrl().startsWith("http://" + host + "/JBIZ/logout?time="));
		assertTrue(other.isFinishing());
	}

	@Test
	public void backGoesBackAndOtherAppsTakeTheirLinks() {
		shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());
		shadowOf(web).pushEntryToHistory("http://" + host + "/JBIZ/a.html");
		// With two history entries, back goes back one page and consumes the key.
		assertTrue(portal.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadowOf(web).getGoBackInvocations());

		// mailto, tel and geo links are handed to other apps as ACTION_VIEW intents, while http
		// links stay in the WebView.
		for (String link : new String[] { "mailto:a@example.com", "tel:10086", "geo:0,0" }) {
			assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
			Intent view = shadowOf(portal).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(link, view.getDataString());
		}
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://" + host + "/JBIZ/b.html"));
	}

	@Test
	public void dismissedAlertsSettleAndUnreachableHostGoesBackToLogin() {
		JsResult alert = new JsResult(null);
		// Cancelling the alert and confirm dialogs must cancel their JsResult, or the page's
		// JavaScript call would keep waiting.
		shadowOf(web).getWebChromeClient().onJsAlert(web, "", "提示", alert);
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		JsResult confirm = new JsResult(null);
		shadowOf(web).getWebChromeClient().onJsConfirm(web, "", "确定?", confirm);
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(alert).wasCancelled());
		assertTrue(shadowOf(confirm).wasCancelled());

		// A host lookup error sends the user back to the login screen and finishes the portal.
		shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "", shadowOf(web).getLastLoadedUrl());
		assertEquals(LoginActivity.class.getName(), shadowOf(portal).getNextStartedActivity().getComponent().getClassName());
		assertTrue(portal.isFinishing());
	}

	/**
	 * Presses OK on the newest alert dialog and runs the work it posted to the main thread.
	 */
	private static void confirm() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
