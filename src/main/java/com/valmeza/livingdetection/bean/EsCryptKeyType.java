package com.valmeza.livingdetection.bean;

/**
 * 加密密钥类型
 */
public class EsCryptKeyType {
    /** 默认密钥 */
    public static final String DEFAULT = "DEFAULT";
}
