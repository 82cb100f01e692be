/*
 * Checks that once a two-colour setProgColor is replaced by a single colour, measuring the view at
 * 200x200 leaves no shader on the progress paint, which the test reads from mProgPaint through
 * reflection.
 */
package com.valmeza.livingdetection.widget;

import static org.junit.Assert.assertNull;

import android.graphics.Paint;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CircularProgressViewTest {

    @Test
    public void aSolidColourOutlastsTheNextMeasure() {
        CircularProgressView view = new CircularProgressView(RuntimeEnvironment.getApplication());
        view.setProgColor(android.R.color.holo_red_dark, android.R.color.holo_blue_dark);
        view.setProgColor(android.R.color.white);
        int size = View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY);
        view.measure(size, size);
        assertNull(((Paint) ReflectionHelpers.getField(view, "mProgPaint")).getShader());
    }
}
