package com.valmeza.livingdetection.avc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.valmeza.livingdetection.avc.handler.CreatorExecuteResponseHander;
import com.valmeza.livingdetection.avc.task.AvcExecuteAsyncTask;
import com.valmeza.livingdetection.stubs.FakeVideoCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AvcExecuteAsyncTaskTest {

    @Test
    public void bitmapsBecomeAVideoFileWithProgress() throws Exception {
        FakeVideoCodec.install();
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "avc.mp4");
        List<Bitmap> bitmaps = new ArrayList<>();
        for (int color : new int[] {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE}) {
            Bitmap bitmap = Bitmap.createBitmap(33, 25, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(color);
            bitmaps.add(bitmap);
        }
        Iterator<Bitmap> it = bitmaps.iterator();
        List<Integer> progress = new ArrayList<>();
        List<String> results = new ArrayList<>();
        String[] failure = {null};

        AvcExecuteAsyncTask.execute(new IProvider<Bitmap>() {
            public int size() { return bitmaps.size(); }
            public boolean hasNext() { return it.hasNext(); }
            public Bitmap next() { return it.next(); }
        }, 10, new CreatorExecuteResponseHander<String>() {
            public void onSuccess(String result) { results.add(result); }
            public void onProgress(int p) { progress.add(p); }
            public void onFailure(String msg) { failure[0] = msg; }
        }, out.getPath());

        for (long end = System.currentTimeMillis() + 10000; results.isEmpty() && failure[0] == null
                && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertNull(failure[0]);
        assertEquals(1, results.size());
        assertEquals(Arrays.asList(25, 50, 75, 99, 100), progress);
        assertTrue(out.length() > 0);
    }
}
