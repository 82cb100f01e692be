package com.valmeza.livingdetection.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 可裁剪为圆形的图片视图（用于等待动画）。
 */
public class XCRoundImageView extends ImageView {

	public XCRoundImageView(Context context) {
		this(context, null);
	}

	public XCRoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 变为圆形
	 */
	public void turnRound() {
		setOutlineProvider(new RoundTextureView.CircleOutlineProvider());
		setClipToOutline(true);
		invalidateOutline();
	}
}
