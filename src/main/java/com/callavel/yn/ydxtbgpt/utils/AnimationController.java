/*
 * Slides a view vertically by its own height after a delay, one method sliding in from below and
 * one sliding out downward.
 */
package com.callavel.yn.ydxtbgpt.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class AnimationController {
	// 从下方滑入
	public void slideUpIn(View view, long durationMillis, long delayMillis) {
		slide(view, 1f, 0f, durationMillis, delayMillis);
	}

	// 向下方滑出
	public void slideDownOut(View view, long durationMillis, long delayMillis) {
		slide(view, 0f, 1f, durationMillis, delayMillis);
	}

	private void slide(View view, float fromY, float toY, long durationMillis,
			long delayMillis) {
		// RELATIVE_TO_SELF makes 1f one full view height below the laid-out spot; with no
		// fillAfter the view returns there when the animation ends.
		TranslateAnimation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
		animation.setDuration(durationMillis);
		animation.setStartOffset(delayMillis);
		view.startAnimation(animation);
	}
}
