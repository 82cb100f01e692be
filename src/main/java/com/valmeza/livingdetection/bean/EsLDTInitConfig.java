/*
 * Holds the settings for a living-detection session, such as prompt language, key type, living
 * type, per-step photo flag, mode, OCR and navigation flags, and permission toast text.
 * updateValues copies one config into another. toJsonStr serializes a subset of the fields
 * together with the shared token from EsLivingDetectionManager. The token goes into the returned
 * string but not into the debug log.
 */
package com.valmeza.livingdetection.bean;

import com.valmeza.livingdetection.EsLivingDetectionManager;
import com.valmeza.livingdetection.util.MyLog;

import org.json.JSONException;
import org.json.JSONObject;

public class EsLDTInitConfig {
    EsTitleLanguage titleLanguage = EsTitleLanguage.CN; //默认中文
    String keyType = EsCryptKeyType.DEFAULT;
    /**
     * No initializer, so the no-argument constructor leaves this at 0.
     */
    int livingType;
    boolean takePhotoEveryType = false ; //每种活体方式后是否进行拍照

    /**
     * The code assigns no meaning to the values; the default is 0.
     */
    public int mode = 0 ;
    public boolean withOCR = false ; //是否开启OCR

    public boolean navigate = false ; // 导航图

    public boolean ocrFirst = false ; // 首次进入的时候 开展OCR
    public boolean ocrIncFront = false ;

    /**
     * Neither permission string is copied by updateValues or written by toJsonStr.
     */
    public String permissionToastTitle = "";
    public String permissionToastMsg = "";

    public EsLDTInitConfig(){
    }

    public EsLDTInitConfig(int livingType){
        this.livingType = livingType;
    }

    public EsLDTInitConfig(EsTitleLanguage titleLanguage,int livingType) {
        this.titleLanguage = titleLanguage;
        this.livingType = livingType;
    }

    public EsLDTInitConfig(EsTitleLanguage titleLanguage ,String keyType, int livingType) {
        this.titleLanguage = titleLanguage;
        this.keyType = keyType;
        this.livingType = livingType;
    }

    /**
     * Copies every field except permissionToastTitle and permissionToastMsg, which keep this
     * object's own values. A null config throws NullPointerException.
     */
    public void updateValues(EsLDTInitConfig config){
        this.titleLanguage = config.getTitleLanguage();
        keyType = config.getKeyType();
        livingType = config.getLivingType();
        takePhotoEveryType = config.takePhotoEveryType;
        this.mode = config.mode;
        this.withOCR = config.withOCR;
        this.navigate = config.navigate;
        this.ocrFirst = config.ocrFirst;
        this.ocrIncFront = config.ocrIncFront;
    }


    public EsTitleLanguage getTitleLanguage() {
        return titleLanguage;
    }

    public void setTitleLanguage(EsTitleLanguage titleLanguage) {
        this.titleLanguage = titleLanguage;
    }

    public String getKeyType() {
        return keyType;
    }
    public boolean isTakePhotoEveryType(){
        return takePhotoEveryType;
    }
    public void setTakePhotoEveryType(boolean every){
        takePhotoEveryType = every;
    }

    public void setKeyType(String keyType) {
        this.keyType = keyType;
    }

    public int getLivingType() {
        return livingType;
    }

    public void setLivingType(int livingType) {
        this.livingType = livingType;
    }

    public boolean isNavigate() {
        return navigate;
    }

    public void setNavigate(boolean navigate) {
        this.navigate = navigate;
    }

    /**
     * Writes token, titleLanguage, livingType, keyType, takePhotoEveryType, mode, withOCR,
     * ocrFirst and ocrIncFront. It leaves out navigate and the permission strings.
     */
    public String toJsonStr(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("token", EsLivingDetectionManager._token);
            // The enum object itself is put, not a string or ordinal, so its JSON form depends on
            // how JSONObject renders it.
            jsonObject.put("titleLanguage",titleLanguage);
            jsonObject.put("livingType",livingType);
            jsonObject.put("keyType",keyType);
            jsonObject.put("takePhotoEveryType",takePhotoEveryType);
            jsonObject.put("mode",mode);
            jsonObject.put("withOCR",withOCR);
            jsonObject.put("ocrFirst",ocrFirst);
            jsonObject.put("ocrIncFront",ocrIncFront);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Captured before the token is removed, so the caller's string still carries the token.
        String s = jsonObject.toString();
        // The debug log gets the JSON without the token.
        jsonObject.remove("token");
        MyLog.debug("配置信息 ： "+jsonObject);
        return s;
    }
}
