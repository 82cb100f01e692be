package com.valmeza.livingdetection.widget;

import android.app.Activity;
import android.app.AlertDialog;

import com.valmeza.livingdetection.EsLivingDetectionManager;
import com.valmeza.livingdetection.bean.EsLivingTitle;
import com.ifaa.esfaceauth.R;

import java.util.Locale;

/**
 * 环境光线过强提示框：告知剩余检测次数，由用户选择继续检测或取消认证。
 */
public class BrightnessDialogView {

	/**
	 * 用户选择结果
	 */
	public interface Callback {
		/** true 继续检测，false 取消认证 */
		void onResult(boolean continueChecking);
	}

	public static void show(Activity activity, int remainingChecks, Callback callback) {
		if (activity == null || activity.isFinishing()) {
			return;
		}
		String message = String.format(Locale.ROOT,
				text(activity, R.string.brightness_dialog_message), remainingChecks);
		new AlertDialog.Builder(activity)
				.setTitle(text(activity, R.string.brightness_dialog_title))
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(text(activity, R.string.brightness_dialog_continue), (dialog, which) -> {
					dialog.dismiss();
					if (callback != null) {
						callback.onResult(true);
					}
				})
				.setNegativeButton(text(activity, R.string.brightness_dialog_cancel), (dialog, which) -> {
					dialog.dismiss();
					if (callback != null) {
						callback.onResult(false);
					}
				})
				.show();
	}

	/**
	 * 与检测提示语使用同一语言；未初始化时使用页面自身语言
	 */
	private static String text(Activity activity, int resId) {
		if (EsLivingDetectionManager.context != null) {
			return EsLivingTitle.getLanguage(resId);
		}
		return activity.getString(resId);
	}
}
