/*
 * Starts from the launcher activity, lets its 2-second splash run out, then builds the
 * MainActivity it asks for. It prints the page in frame_content and every drawer title to the
 * console, and checks that the light entry is there.
 */
package com.telvitor.ble_light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telvitor.ble_light.ui.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The README's start command: the manifest's launcher activity, through the splash to the main screen,
 * with BleService bound as Android binds it; prints what is on screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensTheMainScreenAfterTwoSeconds() {
        Lights.phone();
        LauncherActivity splash = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Two seconds of virtual time let the splash's delayed step run, which starts MainActivity
        // and finishes the splash.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Building MainActivity from the splash's own intent keeps any extras it carries.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println("Screen: " + main.getClass().getSimpleName() + ", page "
                + main.getSupportFragmentManager().findFragmentById(R.id.frame_content).getClass().getSimpleName());
        ListView drawer = main.findViewById(R.id.drawer_list);
        StringBuilder items = new StringBuilder("Drawer:");
        // Each row is inflated straight from the adapter and its items_tv text is gathered, so the
        // output matches what the drawer would show.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            View row = drawer.getAdapter().getView(i, null, drawer);
            items.append(" [").append(((TextView) row.findViewById(R.id.items_tv)).getText()).append(']');
        }
        System.out.println(items);
        assertTrue(items.toString().contains(main.getString(R.string.menu_light_text)));
    }
}
