package com.valmeza.livingdetection.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LivingViewStyleTest {

    @Test
    public void colourStringsBecomeColours() {
        LivingViewStyle style = new LivingViewStyle();
        assertEquals(-1, style.getProgressStaGradient());
        style.setTextColor("#FF0000");
        style.setProgressStaGradient("#8000FF00");
        assertEquals(Color.RED, style.getTextColor());
        assertEquals(0x8000FF00, style.getProgressStaGradient());
    }

    @Test
    public void exitIconIsDecodedFromBase64() {
        LivingViewStyle style = new LivingViewStyle();
        assertNull(style.getExitIcon());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(12, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        style.setExitIcon(Base64.encodeToString(png.toByteArray(), Base64.DEFAULT));
        assertEquals(12, style.getExitIcon().getWidth());
        assertEquals(8, style.getExitIcon().getHeight());
    }
}
