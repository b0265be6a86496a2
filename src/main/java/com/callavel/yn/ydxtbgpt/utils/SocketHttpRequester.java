/*
 * Sends form fields and one file as a multipart/form-data POST written by hand over a socket, and
 * judges success from the status line alone.
 */
package com.callavel.yn.ydxtbgpt.utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.Map;

public class SocketHttpRequester {
	private static final String BOUNDARY = "---------------------------7da2137580612";

	// 以multipart/form-data方式提交参数和文件, 返回是否成功(HTTP 200)
	public static boolean post(String path, Map<String, String> params,
			FormFile file) throws Exception {
		// The whole body, file included, is built in memory first, so Content-Length is known
		// before the headers go out.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\""
					+ entry.getKey() + "\"\r\n\r\n" + entry.getValue() + "\r\n")
					.getBytes("UTF-8"));
		}
		// Every part opens with --BOUNDARY; the file bytes follow a blank line unchanged, and the
		// closing boundary ends with --.
		body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\""
				+ file.parameterName + "\"; filename=\"" + file.filename
				+ "\"\r\nContent-Type: " + file.contentType + "\r\n\r\n")
				.getBytes("UTF-8"));
		FileInputStream in = new FileInputStream(file.file);
		byte[] buffer = new byte[1024];
		int len;
		while ((len = in.read(buffer)) != -1) {
			body.write(buffer, 0, len);
		}
		in.close();
		body.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));

		URL url = new URL(path);
		// A URL without a port gets 80; getFile keeps both path and query for the request line.
		int port = url.getPort() == -1 ? 80 : url.getPort();
		Socket socket = new Socket(url.getHost(), port);
		try {
			OutputStream out = socket.getOutputStream();
			out.write(("POST " + url.getFile() + " HTTP/1.1\r\nHost: "
					+ url.getHost() + ":" + port
					+ "\r\nContent-Type: multipart/form-data; boundary=" + BOUNDARY
					+ "\r\nContent-Length: " + body.size()
					+ "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
			body.writeTo(out);
			out.flush();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					socket.getInputStream(), "UTF-8"));
			String status = reader.readLine();
			// Only the status line is read: "HTTP/1.1 200 OK" has " 200" at index 8, so it counts
			// as success.
			return status != null && status.indexOf(" 200") > 0;
		} finally {
			socket.close();
		}
	}
}
