/*
 * Draws a 300-degree ring whose filled part shows a 0 to 100 progress value, either at once or
 * animated with overshoot. Stroke widths and colours come from the shared LivingViewStyle. The
 * arc's bounds and any gradient shader are built in onMeasure, so width changes call requestLayout
 * to rebuild them. A gradient replaces the solid progress colour, and setting a solid colour
 * removes it again.
 */
package com.valmeza.livingdetection.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import androidx.core.content.ContextCompat;

import com.valmeza.livingdetection.EsLivingDetectionManager;
import com.valmeza.livingdetection.bean.LivingViewStyle;
import com.ifaa.esfaceauth.R;

public class CircularProgressView extends View {

    private RectF mRectF;
    private Paint mBackPaint;
    private Paint mProgPaint;
    /**
     * 100 fills the whole 300-degree sweep; there is no clamping.
     */
    private int mProgress;
	private LivingViewStyle style;

	private int[] mColorArray;
	private ValueAnimator mProgressAni;

    public CircularProgressView(Context context) {
		this(context, null);
	}

    public CircularProgressView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

    public CircularProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

		// Load attributes
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircularProgressView);
		style = EsLivingDetectionManager.LivingViewStyleInstance();

		mBackPaint = new Paint();
		mBackPaint.setStyle(Paint.Style.STROKE);
		mBackPaint.setStrokeCap(Paint.Cap.ROUND);
		mBackPaint.setAntiAlias(true);
		mBackPaint.setDither(true);
		mBackPaint.setStrokeWidth(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, style.getCircleBackWidth(),
				getResources().getDisplayMetrics()));
		mBackPaint.setColor(style.getProgressBgColor());

		mProgPaint = new Paint();
		mProgPaint.setStyle(Paint.Style.STROKE);
		mProgPaint.setStrokeCap(Paint.Cap.ROUND);
		mProgPaint.setAntiAlias(true);
		mProgPaint.setDither(true);
		mProgPaint.setStrokeWidth(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, style.getCircleBackWidth(),
				getResources().getDisplayMetrics()));
		mProgPaint.setColor(style.getProgressColor());

		int start = style.getProgressStaGradient();
		int end = style.getProgressEndGradient();
		// Either gradient colour set to -1 means that no gradient is used, so the solid progress
		// colour is drawn.
		if(start == -1 || end == -1) {
			mColorArray = null;
		} else {
			mColorArray = new int[]{start, end};
		}

		mProgress = a.getInteger(R.styleable.CircularProgressView_progress, 0);

		a.recycle();
    }

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int viewWidth = getMeasuredWidth();
        int viewHeight = getMeasuredHeight();

        int width = viewWidth - getPaddingLeft() - getPaddingRight();
        int height = viewHeight - getPaddingTop() - getPaddingBottom();

        // Uses the smaller padded side so that the circle fits, and subtracts the wider stroke so
        // that half a stroke on each side stays inside.
        int lessSide = width > height ? height : width;

        int diameter = (int) (lessSide - (mBackPaint.getStrokeWidth() > mProgPaint.getStrokeWidth() ?
                mBackPaint.getStrokeWidth() : mProgPaint.getStrokeWidth()));

        // Centres the square. Example: a 400 x 300 view with no padding and 10 px strokes gives a
        // diameter of 290, with left 55 and top 5.
        int startLeft = (width - diameter) / 2 + getPaddingLeft();
        int startTop = (height - diameter) / 2 + getPaddingTop();
        int endLeft = startLeft + diameter;
        int endTop = startTop + diameter;

        mRectF = new RectF(startLeft, startTop, endLeft, endTop);

		if(mColorArray != null && mColorArray.length > 1) {
			// A vertical gradient from y = 0 to the measured width, mirrored beyond that.
			Shader shader = new LinearGradient(0, 0, 0, getMeasuredWidth(), mColorArray, null, Shader.TileMode.MIRROR);
			mProgPaint.setShader(shader);
		}
    }

	@Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Angles are measured clockwise from 3 o'clock, so the arc starts at 120 degrees and
        // leaves a 60-degree gap at the bottom. A progress of 50 sweeps 50 / 100 * 300 = 150
        // degrees.
        canvas.drawArc(mRectF, 120, 300, false, mBackPaint);
        canvas.drawArc(mRectF, 120, mProgress / 100.0f * 300, false, mProgPaint);
    }

    public int getProgress() {
        return mProgress;
    }

    public void setProgress(int progress) {
        this.mProgress = progress;
        invalidate();
    }

    /**
     * Animates from the value now shown, so cancelling a running animation carries on from
     * wherever it stopped. A duration of zero or less sets the value directly.
     */
    public void setProgress(int progress, long duration) {
        // 取消上一次未结束的动画
        if (mProgressAni != null) {
            mProgressAni.cancel();
        }
        if(duration <= 0) {
            setProgress(progress);
            return;
        }
        ValueAnimator progressAni = ValueAnimator.ofInt(this.mProgress, progress);
        mProgressAni = progressAni;
        // 添加更新监听
        progressAni.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // 实时更新
                CircularProgressView.this.mProgress = (Integer) animation.getAnimatedValue();
                invalidate();
            }
        });
        // 设置动画的曲线
        progressAni.setInterpolator(new OvershootInterpolator());
		progressAni.setDuration(duration);
		progressAni.start();
	}

	/**
	 * Takes pixels, unlike the constructor, which converts dp.
	 */
	public void setBackWidth(int width) {
        mBackPaint.setStrokeWidth(width);
        requestLayout();
        invalidate();
    }

    /**
     * Expects a colour resource id, not a colour value.
     */
    public void setBackColor(int color) {
        mBackPaint.setColor(ContextCompat.getColor(getContext(), color));
        invalidate();
    }

    public void setProgWidth(int width) {
        mProgPaint.setStrokeWidth(width);
        requestLayout();
        invalidate();
    }

    public void setProgColor(int color) {
        mProgPaint.setColor(ContextCompat.getColor(getContext(), color));
		// Clearing the shader and the gradient colours lets the solid colour show, also after the
		// next measure, since a set shader draws over the paint colour.
		mColorArray = null;
		mProgPaint.setShader(null);
        invalidate();
    }

	public void setProgColor(int startColor,int endColor) {
		mColorArray = new int[2];
		mColorArray[0] = ContextCompat.getColor(getContext(), startColor);
		mColorArray[1] = ContextCompat.getColor(getContext(), endColor);
		// Before the first measure the gradient has zero height. The next onMeasure rebuilds it
		// from mColorArray at the real width.
		Shader shader = new LinearGradient(0, 0, 0, getMeasuredWidth(), mColorArray, null, Shader.TileMode.MIRROR);
		mProgPaint.setShader(shader);
		invalidate();
	}

	public void setProgColor(int colors []) {
		// Fewer than two colours can't make a gradient, so the call is ignored.
		if(colors == null || colors.length < 2) {
			return;
		}
		mColorArray = new int[colors.length];
		for (int i = 0; i < colors.length; i++) {
			mColorArray[i] = ContextCompat.getColor(getContext(), colors[i]);
		}
		Shader shader = new LinearGradient(0, 0, 0, getMeasuredWidth(), mColorArray, null, Shader.TileMode.MIRROR);
		mProgPaint.setShader(shader);
		invalidate();
	}
}
