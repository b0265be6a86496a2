/*
 * Posts a Runnable on a main-looper Handler that shows the toast again every three seconds until a
 * deadline passes.
 */
package com.callavel.yn.ydxtbgpt.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

// 持续显示的提示框, 可在任意线程调用
public class CustomToast {
	private static final long REPEAT = 3000;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Toast toast;
	private long endTime;

	/**
	 * With showToast(7000) it shows at 0, 3000 and 6000 ms, then cancels at 9000.
	 */
	private final Runnable show = new Runnable() {
		public void run() {
			if (System.currentTimeMillis() < endTime) {
				toast.show();
				handler.postDelayed(this, REPEAT);
			} else {
				toast.cancel();
			}
		}
	};

	public CustomToast(Context context, String text) {
		toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
	}

	public void showToast(int ms) {
		endTime = System.currentTimeMillis() + ms;
		// Removing the pending run first stops a repeated call from starting a second chain.
		handler.removeCallbacks(show);
		handler.post(show);
	}

	public void stopToast() {
		endTime = 0;
		handler.removeCallbacks(show);
		handler.post(show);
	}
}
