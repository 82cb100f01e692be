/*
 * Turns the string prompt flags produced during detection into localized prompt text, and maps a
 * subset of them to LivingTitleEnum for callers that act on the prompt type. getLanguage resolves
 * each string for EsLivingDetectionManager.currentLocale rather than the device locale.
 * EsLivingDetectionManager.context must therefore be set before any lookup. Flags are compared as
 * exact strings, so "015" and "15" are different keys.
 */
package com.valmeza.livingdetection.bean;

import android.content.Context;
import android.content.res.Configuration;

import com.valmeza.livingdetection.EsLivingDetectionManager;
import com.ifaa.esfaceauth.R;

public class EsLivingTitle {

    /**
     * For example, "15" returns the envir_too_bright text. Any flag with no case, such as "16" or
     * "22", falls to the error text. A null flag throws NullPointerException at the switch.
     */
    public static String getTitleWithTitleEnum(String flag) {
        switch (flag) {
            case "0":
                return getLanguage(R.string.living_title_initializing);
            case "1":
                return getLanguage(R.string.living_title_stay);
            case "2":
                return getLanguage(R.string.living_title_no_face);
            case "3":
                return getLanguage(R.string.living_title_much_face);
            case "4":
                return getLanguage(R.string.living_title_more_light);
            case "5":
                return getLanguage(R.string.living_title_less_light);
            case "6":
                return getLanguage(R.string.living_title_face_screen);
            case "7":
                return getLanguage(R.string.living_title_detecting);
            case "8":
                return getLanguage(R.string.living_title_close_screen);
            case "9":
                return getLanguage(R.string.living_title_faraway_screen);
            case "10":
                return getLanguage(R.string.living_title_blink);
            case "11":
                return getLanguage(R.string.living_title_shake_head);
            case "12":
                return getLanguage(R.string.living_title_nod);
            case "13":
                return getLanguage(R.string.living_title_open_mouse);
            case "17":
                return getLanguage(R.string.living_title_close_mouse);
            case "18":
                return getLanguage(R.string.living_title_open_eye);
            case "19":
                return getLanguage(R.string.living_title_move_to_center);
            case "20":
                return getLanguage(R.string.living_title_colorful_detecting);
            case "21":
                return getLanguage(R.string.living_title_before_colorful_detecting);
            case "14":
                return getLanguage(R.string.living_title_living_success);
            case "100":
                return getLanguage(R.string.living_title_process);
            case "101":
                return getLanguage(R.string.living_title_done);
            case "15":
                return getLanguage(R.string.living_title_envir_too_bright);
            default:
                return getLanguage(R.string.living_title_error);
        }
    }

    /**
     * Returns the string for resId in the configured locale. Each call builds a fresh
     * configuration context, so the lookup follows currentLocale even if it changes between calls.
     */
    public static String getLanguage(int resId){
        Context context = EsLivingDetectionManager.context ;
        // The configuration is copied, so setting the locale does not change the shared context's
        // own configuration.
        Configuration configuration =  new Configuration(context.getResources().getConfiguration());
        // A null context fails on the line above with NullPointerException.
        configuration.setLocale(EsLivingDetectionManager.currentLocale);
        // A resId with no matching string resource makes getString throw
        // Resources.NotFoundException.
        return context.createConfigurationContext(configuration).getResources().getString(resId);

    }

    /**
     * 将提示标识转换为对应的提示类型
     */
    public static LivingTitleEnum transEnum(String flag){
        // Flags without a case keep NONE. For example, "2" (no face) and "14" (success) both give
        // NONE even though they have prompt text.
        LivingTitleEnum titleEnum = LivingTitleEnum.NONE;
        // As in getTitleWithTitleEnum, a null flag throws NullPointerException here.
        switch (flag){
            case "1":
                //静止
                titleEnum = LivingTitleEnum.STAY;
                break;
            case "3":
                //多人脸
                titleEnum = LivingTitleEnum.MUCH_FACE;
                break;
            case "15":
                //环境过亮
                titleEnum = LivingTitleEnum.ENV_LIGHT;
                break;
            case "8":
                //太近
                titleEnum = LivingTitleEnum.CLOSE_SCREEN;
                break;
            case "9":
                //太远
                titleEnum = LivingTitleEnum.FARAWAY_SCREEN;
                break;
            case "10":
                // 眨眼
                titleEnum = LivingTitleEnum.BLINK;
                break;
            case "11":
                // 摇头
                titleEnum = LivingTitleEnum.SHAKE_HEAD;
                break;
            case "12":
                // 点头
                titleEnum = LivingTitleEnum.NOD;
                break;
            case "13":
                // 张嘴
                titleEnum = LivingTitleEnum.OPEN_MOUSE;
                break;
        }
        return titleEnum;
    }

    /**
     * transEnum never produces GOOD.
     */
    public enum LivingTitleEnum{
        NONE,//什么都不做
        BLINK,//眨眼
        CLOSE_SCREEN,//太近
        FARAWAY_SCREEN, //太远
        GOOD, //检测通过
        MUCH_FACE, //多人脸
        NOD, //点头
        OPEN_MOUSE, //张嘴
        SHAKE_HEAD, //摇头
        STAY, //静止
        ENV_LIGHT, //环境光
    }

}
