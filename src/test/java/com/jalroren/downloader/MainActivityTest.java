/*
 * Robolectric tests of MainActivity. They render its window to target/MainActivity.png and check
 * the three buttons' labels and the screen each one starts. They check that SettingsActivity's
 * checkboxes write the keys read through MainActivity.preferences, and that the static ad counter
 * climbs with each tweetapi screen and holds at 3.
 */
package com.jalroren.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Native graphics mode makes draw rasterize real pixels, so the PNG shows the laid-out screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /** The README's start command: MainActivity under Robolectric, its window written to a PNG. */
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        View root = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so this needs the decor view to have been
        // measured during setup.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, because FileOutputStream does not create it.
        try (FileOutputStream out = new FileOutputStream(new File("target", "MainActivity.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals(activity.getString(R.string.mn_tweetapi), ((Button) activity.findViewById(R.id.twitter)).getText().toString());
        assertEquals(activity.getString(R.string.mn_instarepost), ((Button) activity.findViewById(R.id.instagram)).getText().toString());
        assertEquals("Settings", ((Button) activity.findViewById(R.id.settings)).getText().toString());
        activity.findViewById(R.id.twitter).performClick();
        // getNextStartedActivity consumes the intent it returns, so each click is matched against
        // its own intent in order.
        assertEquals(tweetapi.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.instagram).performClick();
        assertEquals(instarepost_1.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.settings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsWriteTheKeysTheScreensRead() {
        // MainActivity is set up first, ahead of SettingsActivity, because the asserts below read
        // through its static preferences.
        Robolectric.setupActivity(MainActivity.class);
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        ((CheckBoxPreference) settings.findPreference("pref_usernamesaved")).setChecked(true);
        CheckBoxPreference notification = (CheckBoxPreference) settings.findPreference("pref_notificationdownloader");
        // The notification box starts checked, so writing false shows up as a change.
        assertTrue(notification.isChecked());
        notification.setChecked(false);
        assertTrue(MainActivity.preferences.getBoolean("pref_usernamesaved", false));
        // Each default is the opposite of the expected value, so each assert fails if its key was
        // never written.
        assertFalse(MainActivity.preferences.getBoolean("pref_notificationdownloader", true));
    }

    @Test
    public void adUnitShowsAndCounterStopsAtTheIntervalWhileNoAdIsLoaded() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The counter is static and outlives each activity, so it is reset here to start the
        // sequence from 0.
        MainActivity.adCounter = 0;
        // Four opens expecting 1, 2, 3, 3: each tweetapi screen raises the counter by one until it
        // reaches 3, then it holds.
        for (int expected : new int[]{1, 2, 3, 3}) {
            activity.findViewById(R.id.twitter).performClick();
            tweetapi screen = Robolectric.buildActivity(tweetapi.class, shadowOf(activity).getNextStartedActivity()).setup().get();
            assertEquals(expected, MainActivity.adCounter);
            // Whatever the counter, each screen's unitads holds exactly one child.
            assertEquals(1, ((LinearLayout) screen.findViewById(R.id.unitads)).getChildCount());
        }
    }
}
