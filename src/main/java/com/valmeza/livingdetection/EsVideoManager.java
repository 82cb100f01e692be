/*
 * Maps a session token to a recorded video file in the app's external Movies directory. Each name
 * is a fixed prefix plus the MD5 hex of the Base64-decoded token. Lookups return the file only if
 * it exists, and cleanup deletes every file with the prefix.
 */
package com.valmeza.livingdetection;

import android.content.Context;
import android.os.Environment;
import android.util.Base64;

import com.valmeza.livingdetection.device.ByteUtils;
import com.valmeza.livingdetection.device.HashUtils;
import com.valmeza.livingdetection.util.MyLog;
import com.valmeza.livingdetection.util.StringUtil;

import java.io.File;

public class EsVideoManager {

    static final String videoPrefixName = "ES_LDT_VIDEO";

    /**
     * Decodes the token from Base64, hashes it with MD5 and hex-encodes the digest; any failure
     * returns "", so the name falls back to the bare prefix.
     */
    private static String token2SafeString(String token){
        try {
            byte[] tokenByte = Base64.decode(token, Base64.DEFAULT);
            byte[] bytes = HashUtils.digest(HashUtils.HashAlgorithm.MD5.getAlgorithm(), tokenByte);
            return ByteUtils.toHexString(bytes);
        } catch (Exception e) {
            return "";
        }
    }

    public static String getLivingDetectVideoPath(Context context, String token){
        return getLivingDetectVideoPath(context, token, "mp4");
    }

    public static String getLivingDetectVideoPath(Context context, String token, String extName){
        try {
            String safeStr = token2SafeString(token);
            // Builds "<movies dir>/ES_LDT_VIDEO<hex>.<ext>". Any exception, such as an unavailable
            // external directory, gives "".
            return String.format("%s/%s%s.%s", context.getExternalFilesDir(Environment.DIRECTORY_MOVIES).getPath(), videoPrefixName, safeStr, extName);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static File getLDTVideo(Context context, String token){
        String filePath = getLivingDetectVideoPath(context, token);
        // Both a failed path and a missing file give null, so callers must check for null.
        if(StringUtil.isBlank(filePath)){
            MyLog.error("获取视频文件路径失败");
            return null;
        }
        File file = new File(filePath);
        if(file.exists()){
            MyLog.debug("获取视频文件成功，文件大小：" + file.length() + " bytes");
            return file;
        }else{
            MyLog.error("视频文件不存在");
            return null;
        }
    }

    /**
     * Deletes only files whose name starts with the prefix; other files in the directory are left
     * alone.
     */
    public static void RemoveAllLDTVideo(Context context){
        File videoDirFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES).getPath());
        if(videoDirFile.exists() && videoDirFile.isDirectory()){
            File[] files = videoDirFile.listFiles();
            for(int i=0;i<files.length;i++){
                if(files[i].getName().startsWith(videoPrefixName)){
                    files[i].delete();
                }
            }
        }
    }
}
