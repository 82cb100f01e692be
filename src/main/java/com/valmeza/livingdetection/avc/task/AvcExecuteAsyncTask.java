/*
 * Encodes Bitmaps from a provider into a video file at the given path, using an AvcEncoder that
 * runs inside this background task. The static execute methods build the task and start it. Any
 * exception thrown while building or starting it goes to the handler's onFailure. The encoder gets
 * this task as its Processable and reports progress through onProcess, which forwards to the base
 * class's _publishProgress.
 */
package com.valmeza.livingdetection.avc.task;

import android.graphics.Bitmap;

import com.valmeza.livingdetection.avc.IProvider;
import com.valmeza.livingdetection.avc.Processable;
import com.valmeza.livingdetection.avc.encoder.AvcEncoder;
import com.valmeza.livingdetection.avc.handler.CreatorExecuteResponseHander;

import java.io.File;

public class AvcExecuteAsyncTask extends BaseExecuteAsyncTask implements Processable {

    /**
     * bps，比特率，控制编码质量
     */
    private final int bitRate;


    private AvcExecuteAsyncTask(IProvider<Bitmap> provider,
                               int fps, CreatorExecuteResponseHander<String> responseHander,
                               String path,int bitRate) {
        super(provider, fps, responseHander,path);
        this.bitRate = bitRate;
    }

    @Override
    protected String doInBackground(Void... voids) {
        // Passing this as the Processable is what routes encoder progress back into onProcess.
        AvcEncoder avcEncoder = new AvcEncoder(mProvider,fps,new File(mPath),bitRate,this);
        avcEncoder.start();
        // The empty string is the task result whatever the encoder did.
        return "";
    }

    public static void execute(IProvider<Bitmap> provider,
                               int fps,
                               CreatorExecuteResponseHander responseHander,
                               String path,int bitRate) {
        try {
            new AvcExecuteAsyncTask(provider, fps, responseHander, path,bitRate).execute();
        } catch (Exception e) {
            e.printStackTrace();
            // getMessage() can be null, so the handler may receive null here.
            responseHander.onFailure(e.getMessage());
        }
    }

    public static void execute(IProvider<Bitmap> provider,
                               int fps,
                               CreatorExecuteResponseHander responseHander,
                               String path) {
        execute(provider,fps,responseHander,path,0);
    }

    @Override
    public void onProcess(int progress) {
        _publishProgress(progress);
    }
}
