/*
 * Boots the app inside Robolectric with native graphics, choosing the launcher activity by the
 * simple class name in the system property "activity", and lets it run until it settles.
 * StandInServer is started first so any requests the screens make at launch have somewhere to go.
 * After launch it follows up to three activities that the screens start by themselves. It then
 * prints the visible texts of the final window and draws the window into a PNG whose path comes
 * from the "screenshot" property.
 */
package com.pelvodex.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app under Robolectric (see README): prints the texts on screen and saves a screenshot of the window. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInServer.start();
        // The name is matched against every launcher activity in the app's own package with a
        // leading dot, so "SplashActivity" matches "x.SplashActivity" but not
        // "x.OldSplashActivity"; if several match, the last one wins.
        String name = System.getProperty("activity", "SplashActivity");
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        Intent intent = null;
        for (ResolveInfo r : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0)) {
            if (r.activityInfo.name.endsWith("." + name)) intent = new Intent(main).setClassName(r.activityInfo.packageName, r.activityInfo.name);
        }
        if (intent == null) throw new IllegalArgumentException("no launcher activity named " + name);
        Activity activity = launch(intent);
        // follow the screens the front door opens by itself (the splash delay, a signed-in user)
        for (int hop = 0; hop < 3; hop++) {
            // getNextStartedActivity removes the intent it returns, so each hop reads a new one;
            // the three-hop cap stops a chain of screens that keep starting each other.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) break;
            activity = launch(next);
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("SCREEN " + activity.getClass().getName());
        print(root);
        // createBitmap rejects a zero width or height, so a window that was never laid out still
        // gets a 1x1 bitmap instead of an exception.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String png = System.getProperty("screenshot", "target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("SCREENSHOT " + png);
    }

    /**
     * Needs an intent with an explicit component; both callers pass one. setup() runs the activity
     * through create, start and resume, and the 5 simulated seconds on the main looper run delayed
     * posts such as a splash timer before the activity is returned.
     */
    private static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return activity;
    }

    /**
     * Walks the tree depth first and skips a whole subtree as soon as a view is INVISIBLE or GONE.
     * Buttons are TextViews too, so their labels are printed, but empty texts are not.
     */
    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println("  " + ((TextView) v).getText());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
