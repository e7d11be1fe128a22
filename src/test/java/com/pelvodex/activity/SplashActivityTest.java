package com.pelvodex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void splashOpensTheMenuWithItsNineTiles() throws Exception {
        StandInServer.start();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Before the looper runs, nothing has been started, so the menu launch waits on queued
        // main-looper work.
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());

        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, next).setup().get();
        GridView top = menu.findViewById(R.id.menu_list);
        GridView below = menu.findViewById(R.id.menu_list_below);
        // The tiles are split across two grids, so only their sum is checked.
        assertEquals(9, top.getAdapter().getCount() + below.getAdapter().getCount());
    }

    /** A stored language 0 shows Welsh and the first tap turns it English; each top tile shows its own screen's icon. */
    @Test
    public void languageZeroTurnsEnglishOnTheFirstTapAndTilesShowTheirOwnIcons() throws Exception {
        StandInServer.start();
        Context app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the stored language is in place before the activities
        // are built.
        app.getSharedPreferences("SETTINGS", 0).edit().putInt("lang_id", 0).commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        Button lang = menu.findViewById(R.id.lang_button);
        assertEquals("Cymraeg", lang.getText().toString());
        lang.performClick();
        assertEquals("English", lang.getText().toString());
        assertEquals(1, app.getSharedPreferences("SETTINGS", 0).getInt("lang_id", 0));

        GridView top = menu.findViewById(R.id.menu_list);
        // Names are in the order of the top grid's first six positions.
        String[] icons = {"planner_icon", "timetable_icon", "finder_icon", "disruptions_icon", "favourite_icon", "flights_icon"};
        for (int i = 0; i < icons.length; i++) {
            // getView inflates a new tile for position i each time.
            ImageView icon = top.getAdapter().getView(i, null, top).findViewById(R.id.grid_icon);
            // The icon is set later, off the calling thread, so the main looper is run until a
            // drawable appears (up to fifteen seconds).
            StandInServer.waitFor(() -> icon.getDrawable() != null);
            int id = app.getResources().getIdentifier(icons[i], "drawable", app.getPackageName());
            // The pixels are compared with the decoded resource, and the icon name is the failure
            // message.
            assertTrue(icons[i], ((BitmapDrawable) icon.getDrawable()).getBitmap().sameAs(BitmapFactory.decodeResource(app.getResources(), id)));
        }
    }
}
