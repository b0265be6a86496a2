/*
 * Downloads an attachment by file id with the login cookie into a temp folder, names it by id plus
 * the reply's file extension, and opens it through an ACTION_VIEW intent whose MIME type comes
 * from that extension; deleteFileDIR clears the folder.
 */
package com.callavel.yn.ydxtbgpt.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.callavel.yn.ydxtbgpt.LoginActivity;
import com.callavel.yn.ydxtbgpt.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// 附件下载到临时目录后交给查看程序打开
public class Attachment {
	/**
	 * Kept in the same order as MIME_TYPES: the ending list at index i maps to MIME_TYPES[i], so
	 * both arrays must change together.
	 */
	private static final int[] FILE_ENDINGS = { R.array.fileEndingWord,
			R.array.fileEndingExcel, R.array.fileEndingPPT,
			R.array.fileEndingPdf, R.array.fileEndingText,
			R.array.fileEndingWebText, R.array.fileEndingImage,
			R.array.fileEndingAudio, R.array.fileEndingVideo,
			R.array.fileEndingPackage };
	private static final String[] MIME_TYPES = { "application/msword",
			"application/vnd.ms-excel", "application/vnd.ms-powerpoint",
			"application/pdf", "text/plain", "text/html", "image/*",
			"audio/*", "video/*", "application/vnd.android.package-archive" };

	private File getTempDir() {
		return new File(Environment.getExternalStorageDirectory(),
				"/Callavel/temp");
	}

	public void openAttachment(String fileid, final Activity activity) {
		try {
			String url = activity.getSharedPreferences("callavel_ynoa",
					Context.MODE_PRIVATE).getString("url", "");
			url = Utils.toBj(url);
			if (!url.startsWith("http://")) {
				url = "http://" + url;
			}
			HttpURLConnection http = (HttpURLConnection) new URL(url
					+ "/JBIZ/downloadAction?fileid=" + fileid).openConnection();
			http.setConnectTimeout(1000 * 30);
			http.setRequestProperty("Cookie", LoginActivity.cookieval);
			if (http.getResponseCode() != 200) {
				throw new Exception("HTTP " + http.getResponseCode());
			}
			String name = http.getHeaderField("Content-Disposition");
			// Takes everything after filename= with quotes stripped, e.g. filename="report.doc"
			// gives report.doc and ending .doc; a missing header or a name with no dot throws into
			// the catch.
			name = name.substring(name.indexOf("filename=") + 9).replace("\"", "");
			String ending = name.substring(name.lastIndexOf('.'));
			File tempDir = getTempDir();
			tempDir.mkdirs();
			// Saved as the file id plus the ending, such as 1001.doc.
			File file = new File(tempDir, fileid + ending);
			InputStream in = http.getInputStream();
			FileOutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.close();
			in.close();
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), getMimeType(activity, ending));
			activity.startActivity(intent);
		} catch (Exception e) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(activity, "文件获取失败!", Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	// 按文件后缀取MIME类型
	private String getMimeType(Context context, String ending) {
		for (int i = 0; i < FILE_ENDINGS.length; i++) {
			for (String item : context.getResources().getStringArray(FILE_ENDINGS[i])) {
				if (item.equalsIgnoreCase(ending)) {
					return MIME_TYPES[i];
				}
			}
		}
		return "*/*";
	}

	// 删除临时目录及其文件
	public void deleteFileDIR() {
		deleteFile(getTempDir());
	}

	private void deleteFile(File file) {
		// listFiles is null for plain files and missing paths; children are deleted first because
		// a non-empty directory cannot be deleted.
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				deleteFile(f);
			}
		}
		file.delete();
	}
}
