/*
 * Robolectric tests check two views. ColumnGridLayoutManager must keep its requested span count on
 * the default configuration, and on the xlarge configuration recompute it once from the
 * RecyclerView's laid-out width, even when attached before layout. SlidingPanel must read its
 * duration attribute, fall back to 300, and hide itself when its hide listener ends.
 */
package com.alvaza.lagubudidoremioffline.donate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    // A 2600 px wide RecyclerView in an Activity, laid out when idle is true.
    private RecyclerView shown(ColumnGridLayoutManager lm, boolean idle) {
        // setup() moves the Activity to resumed, so the content view set below is attached and
        // gets laid out.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView rv = new RecyclerView(a);
        // Passing null leaves the manager unset, so attachLaidOut can attach one to a view that
        // already has its width.
        if (lm != null) rv.setLayoutManager(lm);
        a.setContentView(rv, new FrameLayout.LayoutParams(2600, 500));
        // Idling the main looper runs the pending layout pass; without it the width stays 0.
        if (idle) shadowOf(Looper.getMainLooper()).idle();
        return rv;
    }

    private ColumnGridLayoutManager attachLaidOut() {
        RecyclerView rv = shown(null, true);
        // Confirms layout finished before attaching, so the attach path sees the real width and
        // not 0.
        assertEquals(2600, rv.getWidth());
        ColumnGridLayoutManager lm = new ColumnGridLayoutManager(rv.getContext(), 2);
        rv.setLayoutManager(lm);
        return lm;
    }

    // Screen 1200 / 2 = 600; 2600 / n: n=4 gives 650 (off 50), n=5 gives 520 (off 80).
    @Test
    @Config(qualifiers = "w1200dp-h800dp-xlarge-mdpi")
    public void tabletAttachRecomputesSpanCount() {
        assertEquals(1200, ScreenUtils.getScreenWidth(RuntimeEnvironment.getApplication()));
        assertEquals(4, attachLaidOut().getSpanCount());
    }

    @Test
    public void phoneAttachKeepsSpanCount() {
        // With no qualifiers the constructor's count of 2 survives attach unchanged.
        assertEquals(2, attachLaidOut().getSpanCount());
    }

    // Again from 4 (1200 / 4 = 300) the count would become 9: 2600 / 9 = 288.
    @Test
    @Config(qualifiers = "w1200dp-h800dp-xlarge-mdpi")
    public void zeroWidthRecomputesOnceAfterLayout() {
        ColumnGridLayoutManager lm = new ColumnGridLayoutManager(RuntimeEnvironment.getApplication(), 2);
        RecyclerView rv = shown(lm, false);
        assertEquals(0, rv.getWidth());
        // Width is still 0, so the count must not have been recomputed yet.
        assertEquals(2, lm.getSpanCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2600, rv.getWidth());
        assertEquals(4, lm.getSpanCount());
        // A later layout pass must leave the count at 4 instead of recomputing it from 4.
        rv.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(4, lm.getSpanCount());
    }

    @Test
    public void slidingPanelFromAttributes() {
        SlidingPanel p = new SlidingPanel(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "500").build());
        // The fields are read by reflection, using their names as they stand.
        assertEquals(500, (int) ReflectionHelpers.getField(p, "animationDuration"));
        Animation fade = ReflectionHelpers.getField(p, "fadeAnimation");
        assertNotNull(fade);
        // Calling the listener directly tests the hide step without running the animation.
        p.hideListener.onAnimationEnd(fade);
        assertEquals(View.GONE, p.getVisibility());
        p = new SlidingPanel(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().build());
        // With no duration attribute the panel falls back to 300.
        assertEquals(300, (int) ReflectionHelpers.getField(p, "animationDuration"));
    }
}
