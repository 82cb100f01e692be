package com.valmeza.livingdetection.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * 覆盖在预览上的圆形遮罩：turnRound 后裁剪为居中圆形，并描一圈柔和的边缘。
 */
public class RoundMaskView extends View {

	private final Paint mEdgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean mIsRound;

	public RoundMaskView(Context context) {
		this(context, null);
	}

	public RoundMaskView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mEdgePaint.setStyle(Paint.Style.STROKE);
		mEdgePaint.setColor(Color.argb(64, 255, 255, 255));
		mEdgePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
	}

	/**
	 * 变为圆形
	 */
	public void turnRound() {
		mIsRound = true;
		setOutlineProvider(new RoundTextureView.CircleOutlineProvider());
		setClipToOutline(true);
		invalidateOutline();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!mIsRound) {
			return;
		}
		float radius = Math.min(getWidth(), getHeight()) / 2f - mEdgePaint.getStrokeWidth() / 2f;
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, mEdgePaint);
	}
}
