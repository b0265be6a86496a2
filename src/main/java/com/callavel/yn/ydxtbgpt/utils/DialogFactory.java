/*
 * Builds the page-loading dialog and writes progress into its text view.
 */
package com.callavel.yn.ydxtbgpt.utils;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.callavel.yn.ydxtbgpt.R;

public class DialogFactory {
	/**
	 * Holds only the most recently created dialog's text; setDialogText does nothing before one
	 * exists and turns "40" into "40%".
	 */
	private static TextView loadText;

	// 网页加载进度框
	public static Dialog creatWebViewDialog(Context context) {
		Dialog dialog = new Dialog(context, R.style.dialog);
		dialog.setContentView(R.layout.webviewdialog);
		loadText = (TextView) dialog.findViewById(R.id.tvLoad);
		return dialog;
	}

	public static void setDialogText(String text) {
		if (loadText != null) {
			loadText.setText(text + "%");
		}
	}
}
