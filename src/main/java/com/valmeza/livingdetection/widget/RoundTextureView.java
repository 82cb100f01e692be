package com.valmeza.livingdetection.widget;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * 圆形预览：按视图短边裁剪为居中的圆形。
 */
public class RoundTextureView extends TextureView {

	public RoundTextureView(Context context) {
		this(context, null);
	}

	public RoundTextureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOutlineProvider(new CircleOutlineProvider());
		setClipToOutline(true);
	}

	/**
	 * 居中圆形轮廓，直径为宽高中较小者
	 */
	static class CircleOutlineProvider extends ViewOutlineProvider {
		@Override
		public void getOutline(View view, Outline outline) {
			int w = view.getWidth();
			int h = view.getHeight();
			int d = Math.min(w, h);
			int left = (w - d) / 2;
			int top = (h - d) / 2;
			outline.setOval(left, top, left + d, top + d);
		}
	}
}
