/*
 * Checks the up button of the screens' shared base activity under Robolectric. A screen with no
 * parent shows no up arrow. A screen whose parent list starts with a class that cannot be loaded
 * falls through to the next name and shows the arrow. Pressing up then starts that parent with
 * FLAG_ACTIVITY_CLEAR_TOP and finishes the child.
 */
package com.mivorio.dev455392.app604548;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MivorioActivityTest {

    /** A screen whose parents are a class that does not exist and then an app screen. */
    public static class ChildPage extends Custompage960724 {
        @Override
        public String[] getParentClassNamesArray() {
            return new String[] {"com.mivorio.dev455392.app604548.NoSuchScreen", Custompage960724.class.getName()};
        }
    }

    /**
     * Reads the up state from the action bar's display options, so the check holds whichever call
     * set DISPLAY_HOME_AS_UP.
     */
    private static boolean showsUp(MivorioActivity activity) {
        return (activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    @Test
    public void upShowsOnlyForAReachableParentAndLeadsToIt() {
        // R.array.activity_000_classes lists no parent: no up button.
        assertFalse(showsUp(Robolectric.buildActivity(Custompage960724.class).setup().get()));

        ChildPage child = Robolectric.buildActivity(ChildPage.class).setup().get();
        assertTrue(showsUp(child));
        // onSupportNavigateUp must report true here; the intent it started is then taken from the
        // shadow's queue of started activities.
        assertTrue(child.onSupportNavigateUp());
        Intent parent = shadowOf(child).getNextStartedActivity();
        assertEquals(Custompage960724.class.getName(), parent.getComponent().getClassName());
        assertTrue((parent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(child.isFinishing());
    }
}
