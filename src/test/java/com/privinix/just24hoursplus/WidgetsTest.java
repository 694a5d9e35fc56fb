/*
 * Drives each widget through the WidgetHost helpers: bind gives a fresh id, update and resize go
 * to the manifest's receivers as broadcasts, and each test reads back the clock's text size in px
 * and the "UserInfo" preferences. Sizes come from the providers; the tests only compare them.
 */
package com.privinix.just24hoursplus;

import static com.privinix.just24hoursplus.WidgetHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.widget.TextClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each widget job as the start example runs it, on the Android 8.0 stand-in unless said. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    @Before
    public void oreo() {
        // Runs before each test, so only a test that calls standIn again leaves Android 8.0.
        standIn(Build.VERSION_CODES.O);
    }

    /**
     * A new id on each call, so checks never reuse an earlier widget; update places the clock
     * before resize fits it.
     */
    private static float sizeAfterResize(Class<?> provider, int width, int height) throws Exception {
        int id = bind(provider);
        update(provider, id);
        resize(provider, id, width, height);
        return clock(id).getTextSize();
    }

    @Test
    public void timeWidgetIsPlacedAndFitsItsClockToItsSize() throws Exception {
        int id = bind(just24Widget.class);
        update(just24Widget.class, id);
        assertEquals("kk:mm", ((TextClock) clock(id)).getFormat24Hour());

        float small = sizeAfterResize(just24Widget.class, 110, 40);
        float large = sizeAfterResize(just24Widget.class, 300, 150);
        assertTrue(small + " < " + large, 2 < small && small < large);
    }

    @Test
    public void dateWidgetSavesItsFittedSizeAndPutsItBack() throws Exception {
        int id = bind(Just24DateWidget.class);
        update(Just24DateWidget.class, id);
        assertEquals("dd.MM", ((TextClock) clock(id)).getFormat24Hour());
        assertEquals(16f, clock(id).getTextSize(), 0);
        // Nothing is stored before the first resize.
        assertEquals("{}", saved());

        resize(Just24DateWidget.class, id, 300, 150);
        float fitted = clock(id).getTextSize();
        // Keyed by widget id, the value is the fitted size cut to an int: a fitted 40.5 px would
        // read "{id=40}".
        assertEquals("{" + id + "=" + (int) fitted + "}", saved());
        float small = sizeAfterResize(Just24DateWidget.class, 110, 40);
        assertTrue(small + " < " + fitted, small < fitted);

        // Shrinking the clock by hand shows that update restores the saved size and does not keep
        // the view's current one.
        clock(id).setTextSize(1);
        update(Just24DateWidget.class, id);
        assertEquals((int) fitted, clock(id).getTextSize(), 0);
    }

    @Test
    public void zeroWidthOrHeightKeepsTheOldSize() throws Exception {
        // A zero side keeps the update's size, 14 for time and 16 for date.
        assertEquals(14f, sizeAfterResize(just24Widget.class, 0, 150), 0);
        assertEquals(16f, sizeAfterResize(Just24DateWidget.class, 300, 0), 0);
        assertEquals("{}", saved());
    }

    @Test
    public void android15LeavesSizesAlone() throws Exception {
        standIn(Build.VERSION_CODES.VANILLA_ICE_CREAM);
        for (Class<?> provider : new Class<?>[] {just24Widget.class, Just24DateWidget.class}) {
            int id = bind(provider);
            update(provider, id);
            float placed = clock(id).getTextSize();
            resize(provider, id, 300, 150);
            assertEquals(placed, clock(id).getTextSize(), 0);
        }
        assertEquals("{}", saved());
    }
}
