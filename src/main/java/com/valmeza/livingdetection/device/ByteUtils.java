/*
 * Converts byte arrays to lowercase hex text, two characters per byte.
 */
package com.valmeza.livingdetection.device;

public class ByteUtils {

    /** 字节数组转小写十六进制字符串 */
    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xff stops negative bytes from sign-extending, so -1 prints as ff.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
