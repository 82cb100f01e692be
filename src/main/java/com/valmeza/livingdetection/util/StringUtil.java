/*
 * Static check for a string with no content.
 */
package com.valmeza.livingdetection.util;

public class StringUtil {

    /** null、空串或只含空白字符时返回true */
    public static boolean isBlank(String str) {
        // trim strips only characters up to U+0020, so other Unicode spaces count as content.
        return str == null || str.trim().isEmpty();
    }
}
