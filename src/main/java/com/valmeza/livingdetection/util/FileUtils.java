/*
 * Static helpers that copy raw or asset resources to disk, save a bitmap as a JPEG in the external
 * cache, Base64-encode a file and read a whole asset into memory. The methods share no state. Most
 * catch their own exceptions and report failure through a log, a printed stack trace or a null
 * return, while the asset byte reader lets IOException reach the caller.
 */
package com.valmeza.livingdetection.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件操作工具
 */
public class FileUtils {
	/**
	 * Copies in 1 KB chunks until read returns 0 or -1; errors are printed and not thrown, so the
	 * method returns normally either way.
	 */
	public static final void copyFileFromRawToOthers(Context context, int id, String targetFile) {
		InputStream in = context.getResources().openRawResource(id);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(targetFile);
			byte[] buff = new byte[1024];
			int read = 0;
			while ((read = in.read(buff)) > 0) {
				out.write(buff, 0, read);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}

				if (out != null) {
					out.close();
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static File saveBitmapToJpeg(Context context, Bitmap bitmap){

		// Every call writes the same file name, deleting any earlier copy first, so each save
		// replaces the previous image; quality is fixed at 90.
		String path = context.getExternalCacheDir().getAbsolutePath()+"/living.jpeg";
		File file = new File(path);
		if(file.exists()) {
			file.delete();
		}

		FileOutputStream out;
		try{
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			out.close();

			MyLog.debug("已经保存");
		}
		catch(FileNotFoundException e)
		{
			e.printStackTrace();
			return null;
		}
		catch(IOException e){
			e.printStackTrace();
			return null;
		}

		// Reached only when the image was written; a write failure returns null above.
		return file;
	}

	/**
	 * 图片转为base64
	 * @param imagePath 图片路径
	 * @return base64字符串，失败时为null
	 */
	public static String imageToBase64(String imagePath){
		// A null or empty path returns null without touching the file system, and an open or read
		// failure also yields null because encode stays unset.
		if(TextUtils.isEmpty(imagePath)) return null;

		InputStream inputStream = null;
		String encode = null;
		try {
			inputStream = new FileInputStream(imagePath);
			byte[] bytes = new byte[inputStream.available()];
			inputStream.read(bytes);
			encode = Base64.encodeToString(bytes, Base64.DEFAULT);
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			if(inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return encode;
	}

	public static final void copyAssetToOthers(Context context, String fromFile, String targetFile, boolean bCover){
		InputStream in = null;
		OutputStream out = null;

		try{
			File fileTarget = new File(targetFile);
			// An existing target is kept unless bCover is true; when it is overwritten, opening
			// the output stream truncates the old contents.
			if(fileTarget.exists() && !bCover){
				MyLog.debug("文件存在，跳过资源文件复制");
				return;
			}

			fileTarget.createNewFile();
			in = context.getAssets().open(fromFile);
			out = new FileOutputStream(fileTarget);
			byte[] buff = new byte[1024];
			int read = 0;
			while((read = in.read(buff)) > 0){
				out.write(buff, 0, read);
			}

			MyLog.debug("复制文件成功" + fromFile + "->" + targetFile);
		} catch (Exception e) {
			MyLog.error("复制音频文件失败" + e.getMessage());
		}finally {
			try {
				if(in != null){
					in.close();
				}
				if (out != null){
					out.close();
				}
			} catch (Exception e) {
				MyLog.error("关闭文件流失败" + e.getMessage());
			}
		}
	}

	private static byte[] toByteArray(InputStream input)
			throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];

		// Reads 4 KB chunks until end of stream (-1), so the whole asset ends up in memory at
		// once.
		while (true) {
			int read = input.read(buffer);
			if (read == -1) {
				break;
			}

			output.write(buffer, 0, read);
		}
		return output.toByteArray();
	}

	/**
	 * An IOException from opening or reading the asset propagates to the caller.
	 */
	public static final byte[] getDataFromLocalBinaryFile(Context context, String filepath) throws IOException {
		InputStream input = context.getAssets().open(filepath);
		byte[] data = toByteArray(input);
		input.close();
		return data;
	}

}
