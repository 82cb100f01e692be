/*
 * Parses the caller's token string into a token and a base URL. Both fields are read by name from
 * a fastjson object, so a missing key leaves its field null. Only fromJsonStr creates instances,
 * and there are no setters.
 */
package com.valmeza.livingdetection.bean;

import com.alibaba.fastjson.JSONObject;

/**
 * 调用方传入的token：{"token": "...", "baseURL": "http://..."}
 */
public class LDTToken {
    private String token;
    private String baseURL;

    /** 解析token字符串，格式错误时抛出异常 */
    public static LDTToken fromJsonStr(String jsonStr) {
        // Malformed JSON makes fastjson throw here; a parse that yields no object is turned into
        // IllegalArgumentException below.
        JSONObject obj = JSONObject.parseObject(jsonStr);
        if (obj == null) {
            throw new IllegalArgumentException("token为空");
        }
        LDTToken ldtToken = new LDTToken();
        ldtToken.token = obj.getString("token");
        ldtToken.baseURL = obj.getString("baseURL");
        return ldtToken;
    }

    public String getToken() {
        return token;
    }

    public String getBaseURL() {
        return baseURL;
    }
}
