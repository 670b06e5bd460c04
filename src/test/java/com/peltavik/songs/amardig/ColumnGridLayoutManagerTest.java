/*
 * Tests that ColumnGridLayoutManager sets its span count from the RecyclerView's pixel width on a
 * 360 by 640 dp hdpi screen. attach puts a RecyclerView with a default of 2 spans into a new
 * activity at the given width and idles the main looper, so layout has run before the count is
 * read.
 */
package com.peltavik.songs.amardig;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class ColumnGridLayoutManagerTest {

    private ColumnGridLayoutManager attach(int widthPx) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        // 2 is the default count, the one kept while there is no width.
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(layoutManager);
        activity.setContentView(recyclerView,
                new ViewGroup.LayoutParams(widthPx, ViewGroup.LayoutParams.MATCH_PARENT));
        // Runs the posted layout passes, which is where the span count gets set.
        shadowOf(Looper.getMainLooper()).idle();
        return layoutManager;
    }

    @Test
    public void settlesOnTheColumnsThatKeepTheScreensColumnWidth() {
        // 360 dp over 2 columns gives 180 dp; 1080 px at hdpi is 720 dp, so 4 columns of 180 dp.
        ColumnGridLayoutManager layoutManager = attach(1080);
        assertEquals(4, layoutManager.getSpanCount());

        // Attached again, it settles on the same count.
        RecyclerView recyclerView = layoutManager.recyclerViewRef.get();
        ViewGroup parent = (ViewGroup) recyclerView.getParent();
        // Detached and reattached at the same 1080 px width.
        parent.removeView(recyclerView);
        parent.addView(recyclerView, new ViewGroup.LayoutParams(1080, ViewGroup.LayoutParams.MATCH_PARENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, layoutManager.getSpanCount());
    }

    @Test
    public void keepsTheDefaultWhileTheWidthIsZero() {
        // At zero width the default 2 stays.
        assertEquals(2, attach(0).getSpanCount());
    }
}
