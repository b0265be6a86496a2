/*
 * Logs in to the JBIZ server with the user name and MD5-hashed password, keeps that reply's
 * session cookie, and sends it with a body-less POST to a full URL, decoding the answer with
 * readData.
 */
package com.callavel.yn.ydxtbgpt.utils;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ActionUtils {
	// 读取输入流的全部内容
	public static String readData(InputStream inStream, String charsetName)
			throws Exception {
		// All bytes are gathered before one decode, so a UTF-8 character split across two
		// 1024-byte reads stays whole; the stream is closed here, not by the caller.
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		while ((len = inStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, len);
		}
		inStream.close();
		return new String(outStream.toByteArray(), charsetName);
	}

	// 登录系统后以其cookie发起POST请求, 失败时返回空串
	public static String excutePost(String host, String username,
			String password, String url) {
		try {
			HttpURLConnection login = (HttpURLConnection) new URL("http://"
					+ host + "/JBIZ/system/User/MD5login?username=" + Uri.encode(username)
					+ "&password=" + new MD5().getMD5ofStr(password)
					+ "&captcha=no_captcha&language=zh_CN&time="
					+ System.currentTimeMillis()).openConnection();
			login.setConnectTimeout(1000 * 30);
			String cookie = login.getHeaderField("set-cookie");
			login.disconnect();
			// An empty string covers every failure (no cookie, a non-200 reply or any exception),
			// so callers cannot tell it apart from an empty body.
			if (cookie == null) {
				return "";
			}
			HttpURLConnection http = (HttpURLConnection) new URL(url)
					.openConnection();
			http.setConnectTimeout(1000 * 30);
			http.setRequestMethod("POST");
			http.setRequestProperty("Cookie", cookie);
			if (http.getResponseCode() != 200) {
				return "";
			}
			return readData(http.getInputStream(), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}
}
