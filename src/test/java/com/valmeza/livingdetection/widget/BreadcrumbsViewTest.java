/*
 * Drives BreadcrumbsView through its steps on Robolectric's paused main looper, checking the
 * animation flag and the step index.
 */
package com.valmeza.livingdetection.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BreadcrumbsViewTest {

    @Test
    public void stepsMoveOnStopAtTheLastAndReset() {
        BreadcrumbsView view = new BreadcrumbsView(RuntimeEnvironment.getApplication(), 123);
        view.nextStep();
        assertTrue(view.animIsRunning);
        // Advancing the main looper by one second lets the step animation finish and clear
        // animIsRunning.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(view.animIsRunning);
        view.nextStep();
        view.nextStep();
        // Three nextStep calls starting from step 0 end at 2, so stepping stops at the last step
        // instead of going past it.
        assertEquals(2, view.getCurrentStep());
        view.resetToStart();
        assertEquals(0, view.getCurrentStep());
    }
}
