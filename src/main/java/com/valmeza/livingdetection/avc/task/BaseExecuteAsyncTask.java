/*
 * Shared AsyncTask base for video-building jobs that carries the bitmap provider, frame rate,
 * output path and response handler for subclasses. Subclasses do the work in doInBackground and
 * report progress through _publishProgress, which AsyncTask forwards to onProgressUpdate. When the
 * task ends, onPostExecute decides between success and failure by looking at the output file on
 * disk rather than at the returned string.
 */
package com.valmeza.livingdetection.avc.task;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.valmeza.livingdetection.avc.IProvider;
import com.valmeza.livingdetection.avc.handler.CreatorExecuteResponseHander;

import java.io.File;

/**
 * 后台执行编码任务的基类：持有数据源、帧率、输出路径与结果回调，
 * 进度与结果在主线程交给回调。
 */
public abstract class BaseExecuteAsyncTask extends AsyncTask<Void, Integer, String> {

    protected IProvider<Bitmap> mProvider;
    protected int fps;
    protected String mPath;
    protected CreatorExecuteResponseHander<String> mResponseHander;

    /**
     * All arguments are stored as given; fps is not checked here, and the handler and path may be
     * null.
     */
    protected BaseExecuteAsyncTask(IProvider<Bitmap> provider, int fps,
                                   CreatorExecuteResponseHander<String> responseHander, String path) {
        this.mProvider = provider;
        this.fps = fps;
        this.mResponseHander = responseHander;
        this.mPath = path;
    }

    /**
     * 供子类在后台线程中发布进度
     */
    protected void _publishProgress(int progress) {
        // A wrapper because publishProgress is protected final in AsyncTask; a subclass's helpers
        // can call this one.
        publishProgress(progress);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (mResponseHander != null && values != null && values.length > 0) {
            mResponseHander.onProgress(values[0]);
        }
    }

    /**
     * 输出文件存在且非空才算成功，编码失败时回调 onFailure
     */
    @Override
    protected void onPostExecute(String result) {
        // With no handler, the outcome is dropped silently.
        if (mResponseHander == null) {
            return;
        }
        File out = mPath == null ? null : new File(mPath);
        // File.length() is 0 for a missing file, so a missing or empty file, or a null path,
        // counts as failure, while any non-empty file passes result through unchanged.
        if (out != null && out.length() > 0) {
            mResponseHander.onSuccess(result);
        } else {
            mResponseHander.onFailure("视频生成失败：" + mPath);
        }
    }
}
