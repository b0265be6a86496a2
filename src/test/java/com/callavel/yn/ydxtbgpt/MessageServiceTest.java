/*
 * Runs MessageService after a login against the local JBIZ server and checks what its background
 * polling produces. Every test must assign service, because tearDown destroys it before stopping
 * the server.
 */
package com.callavel.yn.ydxtbgpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MessageServiceTest {
	private String host;
	private ServiceController<MessageService> service;

	@Before
	public void setUp() throws Exception {
		host = Jbiz.start();
	}

	@After
	public void tearDown() {
		service.destroy();
		Jbiz.stop();
	}

	@Test
	public void eachWaitingMessageBecomesANotification() throws Exception {
		Jbiz.login(Robolectric.setupActivity(LoginActivity.class), host, "zhangsan", "123456", false);
		// Calling create alone is enough for polling to begin.
		service = Robolectric.buildService(MessageService.class).create();
		NotificationManager nm = (NotificationManager) service.get().getSystemService(Context.NOTIFICATION_SERVICE);
		// Notifications come from a background thread, so the test polls for up to 20 seconds
		// until two exist.
		long end = System.currentTimeMillis() + 20000;
		while (shadowOf(nm).size() < 2 && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		assertEquals(2, shadowOf(nm).size());
		// The two messages get ids 1000 and 1001; the first carries its title and text and opens
		// PortalActivity when tapped.
		Notification first = shadowOf(nm).getNotification(1000);
		assertEquals("会议通知", first.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("明天上午九点开会", first.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(PortalActivity.class.getName(),
				shadowOf(first.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals("公文待办", shadowOf(nm).getNotification(1001).extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void chineseUserNameGetsItsMessage() throws Exception {
		Jbiz.login(Robolectric.setupActivity(LoginActivity.class), host, "张三", "123456", false);
		service = Robolectric.buildService(MessageService.class).create();
		// getServerMessage can be called directly, and a non-ASCII user name still gets its
		// message.
		assertEquals("值班提醒", service.get().getServerMessage()[0]);
	}

	@Test
	public void wrongSavedPasswordPostsNothingAndKeepsPolling() throws Exception {
		Jbiz.login(Robolectric.setupActivity(LoginActivity.class), host, "zhangsan", "wrong", false);
		service = Robolectric.buildService(MessageService.class).create();
		// After six seconds with a refused login there is no notification, yet a MessageThread
		// instance is still alive.
		Thread.sleep(6000);
		NotificationManager nm = (NotificationManager) service.get().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(nm).size());
		boolean polling = false;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			polling |= t.getClass() == MessageService.MessageThread.class && t.isAlive();
		}
		assertTrue(polling);
	}
}
