/*
 * Picks and plays an entrance animation for an ad view from a set of effect codes. A constructor
 * fixes the candidate codes, and each startAnimation call draws one of them at random. RANDOM is
 * turned into one of the four concrete effects, and the matching Android animation then runs for
 * 500 ms on the given view.
 */
package com.quanelin;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import java.util.Random;

/**
 * 广告切换动画效果
 */
public class AnimationType {
	public static final int RANDOM = 0;// 随机效果
	public static final int FADE_IN = 1;// 淡入
	public static final int TRANSLATE_FROM_RIGHT = 2;// 从右侧滑入
	public static final int TRANSLATE_FROM_TOP = 3;// 从上方滑入
	public static final int SCALE_CENTER = 4;// 从中心放大

	private static final Random random = new Random();
	private int[] types;

	public AnimationType(int type) {
		this.types = new int[] { type };
	}

	public AnimationType(int[] types) {
		// Stored without copying, so later changes to the caller's array change the choices.
		this.types = types;
	}

	public void startAnimation(View view) {
		// A null or empty set plays nothing.
		if (types == null || types.length == 0) {
			return;
		}
		int type = types[random.nextInt(types.length)];
		if (type == RANDOM) {
			// nextInt(4) yields 0 to 3, so adding 1 covers FADE_IN through SCALE_CENTER and RANDOM
			// can never come back.
			type = 1 + random.nextInt(SCALE_CENTER);
		}
		Animation animation;
		switch (type) {
		case FADE_IN:
			animation = new AlphaAnimation(0f, 1f);
			break;
		case TRANSLATE_FROM_RIGHT:
			// An x offset of 1f relative to the view starts it one full width to the right, then
			// slides it to 0.
			animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f,
					Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
			break;
		case TRANSLATE_FROM_TOP:
			animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
					Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0f);
			break;
		case SCALE_CENTER:
			// Pivot 0.5, 0.5 of the view's own size grows it outward from its centre.
			animation = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			break;
		// Codes outside 0 to 4 play nothing.
		default:
			return;
		}
		animation.setDuration(500);
		view.startAnimation(animation);
	}
}
