/*
 * Shows a document page inside a WebView: onCreate reads "docUrl" and "docTitle" from the
 * launching Intent, shortens the title for the header and loads the URL. The WebViewClient opens a
 * progress dialog each time a page starts and cancels it when the page finishes, and the
 * WebChromeClient writes the load percentage into that dialog through DialogFactory; all three
 * paths share mDialog. Clicked links stay inside the WebView, and the close button finishes the
 * activity.
 */
package com.callavel.yn.ydxtbgpt;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.callavel.yn.ydxtbgpt.utils.DialogFactory;

public class AttachmentActivity extends Activity implements View.OnClickListener {
	private Dialog mDialog = null;// 提示信息
	private Button closebtn;
	private WebView MainView;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.attachment);
		Intent intent = getIntent();
		String docUrl = intent.getStringExtra("docUrl");
		String docTitle = intent.getStringExtra("docTitle");		
		// Titles longer than 13 characters are cut to their first 13 plus "...", so a 20-character
		// title is shown as 16 characters.
		if (docTitle.length() > 13) {
			docTitle = docTitle.substring(0, 13) + "...";
		}
		// initView assigns MainView, so it must run before the loadUrl call below.
		initView();
		((TextView) this.findViewById(R.id.attachTitle)).setText(docTitle);	    

		MainView.loadUrl(docUrl);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initView() {
		closebtn = (Button) findViewById(R.id.closeAttach);
		closebtn.setOnClickListener(this);
			
		MainView = (WebView) findViewById(R.id.attachViewMain);
		// The clients are installed before loadUrl, so the very first page already triggers
		// onPageStarted and the progress dialog.
		MainView.setWebViewClient(new webViewClient());		
		MainView.setWebChromeClient(new webChromeClient());
		WebSettings settings = MainView.getSettings();
	    settings.setJavaScriptEnabled(true); 
	    settings.setBuiltInZoomControls(true);
	    settings.setSupportZoom(true);
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.closeAttach:
			AttachmentActivity.this.finish();
			break;
		}
	}

	private void showRequestDialog() {
		try {
			// Any dialog still open is dismissed first, so a second page start, such as a
			// redirect, never leaves an earlier dialog on screen; mDialog holds at most one.
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}
			// If creating or showing the dialog throws, the exception is ignored and the page
			// keeps loading without a progress dialog.
			mDialog = DialogFactory.creatWebViewDialog(this);
			mDialog.show();
		} catch (Exception e) {
		}
	}

	private void stopRequestDialog() {
		try {
			if (mDialog != null) {
				mDialog.cancel();
				mDialog = null;
			}
		} catch (Exception e) {
		}
	}

	private void setDialogText(String number) {
		try {
			// Progress updates that arrive while no dialog is open are dropped.
			if (mDialog != null) {
				DialogFactory.setDialogText(number);
			}
		} catch (Exception e) {
		}
	}
	
	public void Operating() {
	    
	}

	final class webChromeClient extends WebChromeClient {
		public void onProgressChanged(WebView view, int progress) {
			// progress runs from 0 to 100 and is passed as decimal text, for example "45".
			setDialogText(Integer.toString(progress));
		}
	}

	class webViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets the WebView load the clicked URL itself instead of handing it
			// to another app.
			return false;
		}

		public void onPageFinished(WebView view, String url) {
			stopRequestDialog();
			super.onPageFinished(view, url);
		}

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			showRequestDialog();
			super.onPageStarted(view, url, favicon);
		}
	}
	
}
