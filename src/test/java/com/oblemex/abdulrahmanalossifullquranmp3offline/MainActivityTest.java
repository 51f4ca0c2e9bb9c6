/*
 * Checks the launcher list and the trip to a screen and back: the list has one row per SCREENS
 * entry labelled with the matching TITLES string, a click starts that screen class, the screen
 * shows the same title in its action bar, and Up starts MainActivity and finishes the screen.
 */
package com.oblemex.abdulrahmanalossifullquranmp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsEveryScreenByTitle() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(MainActivity.SCREENS.length, list.getAdapter().getCount());
        for (int i = 0; i < MainActivity.TITLES.length; i++) {
            assertEquals(activity.getString(MainActivity.TITLES[i]), list.getAdapter().getItem(i));
        }
    }

    @Test
    public void opensAListedScreenAndUpReturns() {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = launcher.findViewById(android.R.id.list);
        shadowOf(list).performItemClick(0);
        // Robolectric records the started activity without launching it, so the test builds the
        // screen from this intent.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.SCREENS[0].getName(), intent.getComponent().getClassName());

        AndromoActivity screen = Robolectric.buildActivity(MainActivity.SCREENS[0].asSubclass(AndromoActivity.class), intent).setup().get();
        assertEquals(launcher.getString(MainActivity.TITLES[0]), screen.getSupportActionBar().getTitle());
        // android.R.id.home is the item id the Up button delivers.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
