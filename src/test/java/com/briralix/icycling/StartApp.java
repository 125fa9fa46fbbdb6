/*
 * Runs the app's launcher activity under Robolectric and reports what it shows. main hands the
 * class to JUnit, whose runner calls start, and turns the result into the process exit code. start
 * looks up the MAIN/LAUNCHER activity of the app's own package and brings it up with Robolectric.
 * It then drains the main looper, walks the window's views through printTexts and draws the whole
 * window into a PNG. The class annotations set native graphics and a 360x640 dp xhdpi screen, so
 * the layout and the screenshot size depend on them.
 */
package com.briralix.icycling;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The start: under Robolectric as the host, launches the manifest's MAIN/LAUNCHER activity as
 * Android would, prints the texts shown on its window and writes a screenshot of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    /**
     * Each failure's stack trace goes to stderr, and the exit status is 0 only if every test
     * passed, so a calling script can check it.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        for (org.junit.runner.notification.Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // Restricting the query to the app's own package keeps launcher activities of other
        // installed packages out of the result.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0);
        // Takes the first match; if the manifest declares no launcher activity, get(0) throws and
        // the run fails.
        String name = found.get(0).activityInfo.name;
        // Setting the class makes the intent explicit, so the activity receives the same intent it
        // was resolved from.
        launch.setClassName(RuntimeEnvironment.getApplication(), name);
        // setup() drives the activity through create, start, resume and becoming visible, so the
        // decor view is attached and laid out before it is read.
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launch)
                .setup().get();
        // Runs work the activity posted to the main looper during start-up, so views filled in by
        // posted tasks appear in both the text dump and the screenshot.
        shadowOf(Looper.getMainLooper()).idle();

        View window = activity.getWindow().getDecorView();
        System.out.println("Started " + name);
        printTexts(window);

        // The bitmap takes the decor view's laid-out size; at xhdpi (2x) the 360x640 dp screen is
        // 720x1280 pixels.
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        // The path is relative to the working directory, so the target folder must exist there.
        File file = new File("target/screenshot.png").getAbsoluteFile();
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality argument of 100 has no effect.
        shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + file);
    }

    /**
     * Prints, depth first in child order, the non-empty text of every TextView that is shown and
     * has some visible area, buttons included since they are TextViews; a hidden or fully clipped
     * view is skipped together with all its children.
     */
    private static void printTexts(View view) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
