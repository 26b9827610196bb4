/*
 * Walks the first-run chain of screens from the manifest's launcher intent and saves a PNG of each
 * one. Each pass builds the activity named by the current intent and waits up to 3.5 s for it to
 * open the next screen. If none opens, it presses the button that button() finds for that screen
 * and waits up to 10 s more. The loop ends when a screen opens nothing and has no known button.
 * The looper stepping comes from StartTest.next.
 */
package com.zenranix.jiakao.android.start;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;

import com.zenranix.jiakao.android.GuideActivity1;
import com.zenranix.jiakao.android.R;
import com.zenranix.jiakao.android.SelectCarStyle;
import com.zenranix.jiakao.android.ui.common.vertical_pager.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertNotNull;

/**
 * Starts the app from the manifest's launcher, follows each screen it opens on a first run (pressing what a
 * person presses) up to the home screen, and saves a picture of each screen under target/screens/.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("no launcher activity in the manifest", intent);
        // Files are numbered in visiting order, so "1-" is the launcher screen.
        new File("target/screens").mkdirs();
        for (int n = 1; intent != null; n++) {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity screen = Robolectric.buildActivity(type, intent).setup().get();
            intent = StartTest.next(screen, 3500);
            // The button is looked up before the picture is taken, so the guide is saved on the
            // page that button() turned to.
            View button = intent == null ? button(screen) : null;
            save(screen, new File("target/screens", n + "-" + type.getSimpleName() + ".png"));
            if (button != null) {
                button.performClick();
                intent = StartTest.next(screen, 10000);
            }
        }
    }

    /** The button a person presses to go on: the handle on the guide's last page, the bank choice's "完成". */
    private static View button(Activity screen) throws InterruptedException {
        if (screen instanceof GuideActivity1) {
            ((ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(3);
            // Lets the page change settle before the handle is looked up.
            StartTest.next(screen, 500);
            return screen.findViewById(R.id.handle_view);
        }
        // Other screens give null, which ends the loop once nothing opened by itself.
        return screen instanceof SelectCarStyle ? screen.findViewById(R.id.select_school_panel) : null;
    }

    private static void save(Activity screen, File file) throws Exception {
        DisplayMetrics dm = screen.getResources().getDisplayMetrics();
        View decor = screen.getWindow().getDecorView();
        // The decor is measured and laid out at exactly the display size before drawing; with this
        // class's qualifiers that is 360dp x 640dp at xxhdpi's factor of 3, a 1080 x 1920 bitmap.
        decor.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, dm.widthPixels, dm.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(file.getAbsolutePath());
    }
}
