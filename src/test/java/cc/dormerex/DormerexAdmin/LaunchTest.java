/*
 * Checks the intro on first launch, then a launch straight to MainActivity. The first
 * IntroActivity pages through four pictures, and the button on the last one starts MainActivity
 * and finishes the intro. A second IntroActivity built afterwards starts MainActivity at once and
 * finishes, so the first run is remembered between the two builds.
 */
package cc.dormerex.DormerexAdmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import cc.dormerex.DormerexAdmin.activity.IntroActivity;
import cc.dormerex.DormerexAdmin.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void firstRunShowsFourPagesThenMainAndLaterRunsGoStraightToMain() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        ViewPager pager = intro.findViewById(R.id.viewPager);
        // Four pictures between two blank padding pages, starting at the first picture.
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());

        // Only the last picture page shows its button.
        pager.setCurrentItem(4, false);
        View next = null;
        int visible = 0;
        for (int i = 0; i < pager.getChildCount(); i++) {
            View button = pager.getChildAt(i).findViewById(R.id.buttonNext);
            if (button.getVisibility() == View.VISIBLE) {
                next = button;
                visible++;
            }
        }
        assertEquals(1, visible);
        next.performClick();
        Intent main = shadowOf(intro).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(intro.isFinishing());

        // A second build in the same test sees the first run as done.
        IntroActivity later = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
        assertTrue(later.isFinishing());
    }
}
