/*
 * Six constants, declared in this order; ordinal() follows it.
 */
package com.valmeza.livingdetection.bean;

/**
 * 提示语语言：简体中文、日语、韩语、英语、繁体中文、泰语
 */
public enum EsTitleLanguage {
    CN, JP, KR, EN, TCN, THA
}
