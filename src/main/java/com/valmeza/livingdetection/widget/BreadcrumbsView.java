/*
 * Horizontal row of round dots joined by short lines, one dot per decimal digit of livingTypeList,
 * colored from the shared LivingViewStyle. mCurrentStep marks the last dot reached. nextStep
 * advances it and animates the new separator and dot from the next colors to the visited colors;
 * when the animation ends, refreshColors repaints everything from the step. Both nextStep and
 * resetToStart first cancel any running animation, and animIsRunning shows whether one is in
 * progress.
 */
package com.valmeza.livingdetection.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.valmeza.livingdetection.EsLivingDetectionManager;
import com.valmeza.livingdetection.bean.LivingViewStyle;

import java.util.ArrayList;
import java.util.List;

/**
 * 多活体步骤条：每个活体类型（livingTypeList 的一位十进制数字）一个圆点，圆点之间为分隔线。
 * 已到达的步骤用 visited 颜色，后续步骤用 next 颜色。
 */
public class BreadcrumbsView extends LinearLayout {

	private static final int ANIM_DURATION = 300;

	/** 步骤切换动画是否正在执行 */
	public boolean animIsRunning = false;

	/**
	 * Drawables are kept so their colors can change in place; entry i belongs to dot i, and there
	 * is always one fewer separator than dots.
	 */
	private final List<GradientDrawable> mDots = new ArrayList<>();
	private final List<View> mSeparators = new ArrayList<>();
	private final LivingViewStyle mStyle;
	private final int mBorderWidth;
	/**
	 * Index of the last reached dot, from 0 to mDots.size() - 1.
	 */
	private int mCurrentStep = 0;
	private ValueAnimator mAnimator;

	public BreadcrumbsView(Context context, int livingTypeList) {
		super(context);
		mStyle = EsLivingDetectionManager.LivingViewStyleInstance();
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
		int pad = dp(8);
		setPadding(pad, pad, pad, pad);
		mBorderWidth = dp(2);

		// Math.abs drops a minus sign before the digits are counted; e.g. 123 gives 3 dots and 2
		// separators, and 0 gives 1 dot.
		int count = String.valueOf(Math.abs(livingTypeList)).length();
		for (int i = 0; i < count; i++) {
			// A separator goes before every dot except the first, so the children alternate dot,
			// line, dot.
			if (i > 0) {
				View separator = new View(context);
				LayoutParams lp = new LayoutParams(dp(36), dp(2));
				lp.leftMargin = lp.rightMargin = dp(4);
				separator.setLayoutParams(lp);
				mSeparators.add(separator);
				addView(separator);
			}
			View dot = new View(context);
			dot.setLayoutParams(new LayoutParams(dp(14), dp(14)));
			GradientDrawable drawable = new GradientDrawable();
			drawable.setShape(GradientDrawable.OVAL);
			dot.setBackground(drawable);
			mDots.add(drawable);
			addView(dot);
		}
		// Initial paint at step 0, so the first dot shows as visited.
		refreshColors();
	}

	/**
	 * 当前步骤（从0开始）
	 */
	public int getCurrentStep() {
		return mCurrentStep;
	}

	/**
	 * 进入下一步：步骤立即前进（不超过最后一个圆点），分隔线和圆点颜色以动画过渡
	 */
	public void nextStep() {
		// Stops at the last dot; with a single dot this always returns.
		if (mCurrentStep >= mDots.size() - 1) {
			return;
		}
		// Any running animation is dropped with its listeners removed, so its end handler never
		// fires; the refreshColors at the end of this animation repaints every dot, including that
		// one.
		cancelAnimation();
		mCurrentStep++;
		final int step = mCurrentStep;
		// Separator step - 1 joins the previous dot to the new one; e.g. moving to step 2 animates
		// separator 1 and dot 2.
		final View separator = mSeparators.get(step - 1);
		final GradientDrawable dot = mDots.get(step);
		final ArgbEvaluator evaluator = new ArgbEvaluator();
		mAnimator = ValueAnimator.ofFloat(0f, 1f);
		mAnimator.setDuration(ANIM_DURATION);
		mAnimator.addUpdateListener(animation -> {
			float f = (float) animation.getAnimatedValue();
			// Blends each color channel from the next color at 0 to the visited color at 1.
			separator.setBackgroundColor((int) evaluator.evaluate(f,
					mStyle.getNextStepSeparatorColor(), mStyle.getVisitedStepSeparatorColor()));
			dot.setColor((int) evaluator.evaluate(f,
					mStyle.getNextStepFillDotColor(), mStyle.getVisitedStepFillDotColor()));
			dot.setStroke(mBorderWidth, (int) evaluator.evaluate(f,
					mStyle.getNextStepBorderDotColor(), mStyle.getVisitedStepBorderDotColor()));
		});
		mAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// Repaints everything from mCurrentStep so the final colors are exact.
				animIsRunning = false;
				refreshColors();
			}
		});
		animIsRunning = true;
		mAnimator.start();
	}

	/**
	 * 回到第一步
	 */
	public void resetToStart() {
		cancelAnimation();
		mCurrentStep = 0;
		refreshColors();
	}

	/**
	 * The field is cleared and the listeners removed before cancel, so cancelling triggers no
	 * onAnimationEnd.
	 */
	private void cancelAnimation() {
		if (mAnimator != null) {
			ValueAnimator animator = mAnimator;
			mAnimator = null;
			animator.removeAllListeners();
			animator.cancel();
		}
		animIsRunning = false;
	}

	/**
	 * 按当前步骤设置全部颜色
	 */
	private void refreshColors() {
		for (int i = 0; i < mDots.size(); i++) {
			// Dots up to and including the current step count as visited; e.g. step 1 of 3 colors
			// dots 0 and 1.
			boolean visited = i <= mCurrentStep;
			GradientDrawable dot = mDots.get(i);
			dot.setColor(visited ? mStyle.getVisitedStepFillDotColor() : mStyle.getNextStepFillDotColor());
			dot.setStroke(mBorderWidth, visited ? mStyle.getVisitedStepBorderDotColor() : mStyle.getNextStepBorderDotColor());
		}
		for (int i = 0; i < mSeparators.size(); i++) {
			// 第 i 条分隔线连接圆点 i 与 i+1
			boolean visited = i + 1 <= mCurrentStep;
			// A line counts as visited once its right-hand dot is; e.g. step 1 marks only
			// separator 0.
			mSeparators.get(i).setBackgroundColor(visited ? mStyle.getVisitedStepSeparatorColor() : mStyle.getNextStepSeparatorColor());
		}
	}

	private int dp(float value) {
		// Converts dp to pixels for this display and truncates; e.g. 14 dp at density 2 gives 28
		// px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}
}
