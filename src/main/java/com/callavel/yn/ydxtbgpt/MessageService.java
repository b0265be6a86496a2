/*
 * Background service that polls the server every five seconds and shows any message it gets as a
 * status-bar notification. onCreate reads host, user name and password from the "callavel_ynoa"
 * preferences written by LoginActivity, prepares a notification template and a PendingIntent that
 * opens PortalActivity, then starts MessageThread. onDestroy stops the thread by clearing
 * isRunning and interrupting it. Each poll calls getServerMessage, which posts through
 * ActionUtils.excutePost and returns the first entry's title and text, or two empty strings.
 * Credentials are read only once, at creation.
 */
package com.callavel.yn.ydxtbgpt;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.callavel.yn.ydxtbgpt.utils.ActionUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageService extends Service {
	private MessageThread messageThread = null;
	private String host;
	private String username;
	private String password;

	private Intent messageIntent = null;
	// PendingIntent 封装了Intent，用来激活别的应用程序
	private PendingIntent messagePendingIntent = null;

	/**
	 * Starts at 1000 and grows after each notification, so every message gets its own entry
	 * instead of replacing the last one.
	 */
	private int messageNotificationID = 1000;
	/**
	 * Template whose icon, ticker text and defaults are copied into each built notification; it is
	 * then replaced by the built one, which carries the same values.
	 */
	private Notification messageNotification = null;
	private NotificationManager messageNotificatioManager = null;
	private SharedPreferences sharedPreferences;
	// 定义SharePreference的相关数据；
	private final String F_URL = "url";
	private final String F_USERNAME = "userName";
	private final String F_PASSWORD = "password";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		// Same file name and keys as LoginActivity; each value reads as "" if nothing was ever
		// saved.
		sharedPreferences = getSharedPreferences("callavel_ynoa",
				Context.MODE_PRIVATE);
		host = sharedPreferences.getString(F_URL, "");
		username = sharedPreferences.getString(F_USERNAME, "");
		password = sharedPreferences.getString(F_PASSWORD, "");

		messageNotification = new Notification();// 新建状态栏通知
		messageNotification.icon = R.drawable.ic_launcher;// 设置通知在状态栏显示的图标
		messageNotification.tickerText = "新消息";// 通知时在状态栏显示的内容
		messageNotification.defaults = Notification.DEFAULT_SOUND;
		messageNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		messageNotificatioManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// 定义Intent对象，我们在这里希望通过点击通知激活PortalActivity
		messageIntent = new Intent(this, PortalActivity.class);
		// SINGLE_TOP makes a PortalActivity already at the top receive the intent instead of a new
		// copy being created.
		messageIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		messagePendingIntent = PendingIntent.getActivity(this, 0,
				messageIntent, 0);

		messageThread = new MessageThread();
		messageThread.isRunning = true;
		messageThread.start();

		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Clearing the flag ends the loop at its next check, and interrupt wakes the thread from
		// sleep so that check happens at once instead of after up to five seconds.
		messageThread.isRunning = false;
		messageThread.interrupt();
		super.onDestroy();
	}

	// 循环获取服务器消息线程
	class MessageThread extends Thread {

		/**
		 * volatile so the false written by onDestroy on the main thread is seen by the polling
		 * thread.
		 */
		public volatile boolean isRunning = true;

		public void run() {
			while (isRunning) {
				try {
					// The first poll happens only after the first five-second wait.
					Thread.sleep(1000 * 5);
					String[] serverMessages = getServerMessage();
					String msgTitle = serverMessages[0];
					String serverMessage = serverMessages[1];
					// An empty or null message text means there is nothing to show, so this round
					// posts nothing.
					if (serverMessage != null && !("".equals(serverMessage))) {
						messageNotification = new Notification.Builder(MessageService.this)
								.setSmallIcon(messageNotification.icon).setTicker(messageNotification.tickerText)
								.setDefaults(messageNotification.defaults).setAutoCancel(true)
								.setContentTitle(msgTitle).setContentText(serverMessage)
								.setContentIntent(messagePendingIntent).build();
						messageNotificatioManager.notify(messageNotificationID,
								messageNotification);
						messageNotificationID++;
					}
				} catch (InterruptedException e) {
					// After an interrupt the loop checks isRunning again, so the thread ends only
					// when onDestroy has also cleared the flag.
					e.printStackTrace();
				}
			}
		}
	}

	public String[] getServerMessage() {
		String messageurl = "http://" + host + "/JBIZ/getAppMessageAction";
		String result = ActionUtils.excutePost(host, username, password,
				messageurl);
		try {
			// The reply is nested: the outer "data" is JSON text holding an object whose own
			// "data" is JSON text holding an array, and only element 0 is used.
			JSONObject data = new JSONObject(result);
			JSONObject dats = new JSONObject(data.getString("data"));
			JSONArray jsonary = new JSONArray(dats.getString("data"));
			if (jsonary.length() > 0) {
				JSONObject json = new JSONObject(jsonary.get(0).toString());
				return new String[] { json.getString("STITLE"),
						json.getString("SMESSAGE") };
			}
		} catch (JSONException e) {
			// On a parse error the method falls through and returns two empty strings, which the
			// polling loop skips.
			e.printStackTrace();
		}
		return new String[] { "", "" };
	}
}
