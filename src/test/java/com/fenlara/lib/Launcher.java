/*
 * Starts MainActivity under Robolectric with native rendering, adding the "key" system property as
 * the item extra when it is set. It then prints the visible text of the screen nested two activity
 * groups deep and saves a PNG of the whole main window to target/screen.png. Facebook SDK traffic
 * is muted before launch. print walks the view tree depth first.
 */
package com.fenlara.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.facebook.AppEventsLogger;
import com.facebook.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** The start (README): MainActivity under Robolectric, the Android host here; -Dkey= names the item. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void start() throws Exception {
        // This host has no network: Facebook's SDK keeps its install ping and app events to itself.
        Settings.setExecutor(command -> { });
        // With explicit-only flushing, logged app events stay queued unless code calls flush.
        AppEventsLogger.setFlushBehavior(AppEventsLogger.FlushBehavior.EXPLICIT_ONLY);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // An absent or empty property leaves the intent without the extra.
        String key = System.getProperty("key", "");
        if (!key.isEmpty()) {
            intent.putExtra(MainActivity.EXTRA_ITEM_KEY, key);
        }
        Activity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Runs tasks posted during setup, so the nested activities exist before they are looked up
        // below.
        shadowOf(Looper.getMainLooper()).idle();
        // Needs MainActivity to be an ActivityGroup holding an "item" child that is itself an
        // ActivityGroup, or these casts fail.
        Activity tabs = ((ActivityGroup) main).getLocalActivityManager().getActivity("item");
        Activity screen = ((ActivityGroup) tabs).getLocalActivityManager().getCurrentActivity();
        print(screen.getWindow().getDecorView());
        View root = main.getWindow().getDecorView();
        // The decor view must already be laid out by setup(), because a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void print(View view) {
        // A hidden view hides its whole subtree, so its children are not visited.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextView with empty text matches no branch and prints nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof WebView) {
            // Prints the raw HTML passed to the last loadDataWithBaseURL call, not rendered text.
            System.out.println(shadowOf((WebView) view).getLastLoadDataWithBaseURL().data);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
