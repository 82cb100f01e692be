/*
 * Builds an 18-character identifier from the current local time at second precision followed by
 * four random characters. The public method chains the private time formatter and the
 * random-string generator, and no state is kept between calls.
 */
package com.valmeza.livingdetection.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class CommUtil {
    /**
     * 生成由当前时间（格式：yyyyMMddHHmmss）和4位随机字符组成的字符串
     * @return 拼接后的时间戳+随机字符串（14位时间+4位随机）
     */
    public static String generateFormattedTimestampWithRandom() {
        // 获取格式化的当前时间
        String formattedTime = formatCurrentTime();

        // 生成4位随机字符串（可包含数字和大小写字母）
        String randomStr = generateRandomString(4);

        // 拼接时间和随机字符串
        return formattedTime + randomStr;
    }

    /**
     * 格式化当前时间为 yyyyMMddHHmmss 格式
     * @return 格式化后的时间字符串
     */
    private static String formatCurrentTime() {
        // 定义日期格式：年月日时分秒连续数字格式
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        // 获取当前时间并格式化
        return sdf.format(new Date());
    }

    /**
     * 生成指定长度的随机字符串（包含大小写字母和数字）
     * @param length 字符串长度
     * @return 随机字符串
     */
    private static String generateRandomString(int length) {
        // 可选字符集：大小写字母 + 数字（0-9）
        final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        // A new Random is made on each call, and each position picks uniformly from the
        // 62-character set, so a length of 4 gives 62^4 = 14,776,336 possible suffixes.
        Random random = new Random();
        StringBuilder sb = new StringBuilder();

        // 循环生成指定长度的随机字符
        for (int i = 0; i < length; i++) {
            // 从字符集中随机获取一个字符
            int index = random.nextInt(CHARACTERS.length());
            sb.append(CHARACTERS.charAt(index));
        }

        return sb.toString();
    }


}
