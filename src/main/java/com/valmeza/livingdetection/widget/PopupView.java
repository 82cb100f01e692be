package com.valmeza.livingdetection.widget;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * 页面顶部的提示弹窗（如权限说明），同一时间只显示一个。
 */
public class PopupView {

	private static PopupWindow sActivePopup;

	public static void showPopup(Activity activity, String title, String msg, View anchor, int width) {
		dismissActive();
		if (activity == null || activity.isFinishing() || anchor == null) {
			return;
		}
		int pad = dp(activity, 16);
		LinearLayout content = new LinearLayout(activity);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(pad, pad, pad, pad);
		content.setBackgroundColor(Color.WHITE);

		TextView titleView = new TextView(activity);
		titleView.setText(title);
		titleView.setTextColor(Color.BLACK);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		titleView.setTypeface(Typeface.DEFAULT_BOLD);
		content.addView(titleView);

		TextView msgView = new TextView(activity);
		msgView.setText(msg);
		msgView.setTextColor(Color.DKGRAY);
		msgView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		msgView.setPadding(0, dp(activity, 6), 0, 0);
		content.addView(msgView);

		PopupWindow popup = new PopupWindow(content, width, ViewGroup.LayoutParams.WRAP_CONTENT, false);
		popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popup.setOutsideTouchable(false);
		popup.showAtLocation(anchor, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
		sActivePopup = popup;
	}

	/**
	 * 关闭当前显示的弹窗
	 */
	public static void dismissActive() {
		PopupWindow popup = sActivePopup;
		sActivePopup = null;
		if (popup != null && popup.isShowing()) {
			try {
				popup.dismiss();
			} catch (Exception ignored) {
				// 窗口已随页面销毁
			}
		}
	}

	private static int dp(Activity activity, float value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, activity.getResources().getDisplayMetrics());
	}
}
