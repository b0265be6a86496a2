package com.callavel.yn.ydxtbgpt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.CheckBox;
import android.webkit.WebView;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import jbiz.JbizServer;

import org.robolectric.Robolectric;

/** Test helper: the JBIZ stand-in on a free port over a fresh copy of stubs/data, and the login as a person does it. */
class Jbiz {
	static File data;
	static HttpServer server;

	static String start() throws Exception {
		data = Files.createTempDirectory("jbiz").toFile();
		new File(data, "files").mkdir();
		for (String name : new String[] { "users.txt", "messages.txt", "files/1001.doc", "files/1002.txt", "files/1003.html" }) {
			Files.copy(new File("stubs/data", name).toPath(), new File(data, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		server = JbizServer.start(0, data);
		return "localhost:" + server.getAddress().getPort();
	}

	static void stop() {
		server.stop(0);
		LoginActivity.cookieval = "";
	}

	/** Types the login, presses 登录 and waits until the login thread has ended. */
	static void login(Activity login, String url, String user, String password, boolean remember) throws Exception {
		((EditText) login.findViewById(R.id.systemURL)).setText(url);
		((EditText) login.findViewById(R.id.accounts)).setText(user);
		((EditText) login.findViewById(R.id.password)).setText(password);
		((CheckBox) login.findViewById(R.id.auto_save_password)).setChecked(remember);
		login.findViewById(R.id.login).performClick();
		long end = System.currentTimeMillis() + 10000;
		while (loginRunning() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Logs in as zhangsan and starts the activity that the login opens. */
	static PortalActivity portal(String url) throws Exception {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		login(login, url, "zhangsan", "123456", false);
		return Robolectric.buildActivity(PortalActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
	}

	/** Calls a method of the bridge that PortalActivity registers as callavelYnApp. */
	static Object bridge(PortalActivity portal, String name, Object... args) throws Exception {
		Object bridge = shadowOf((WebView) portal.findViewById(R.id.webViewMain)).getJavascriptInterface("callavelYnApp");
		for (Method m : bridge.getClass().getMethods()) {
			if (m.getName().equals(name)) {
				m.setAccessible(true);
				Object result = m.invoke(bridge, args);
				shadowOf(Looper.getMainLooper()).idle();
				return result;
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static boolean loginRunning() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getClass().getName().startsWith(LoginActivity.class.getName() + "$")) return true;
		}
		return false;
	}
}
