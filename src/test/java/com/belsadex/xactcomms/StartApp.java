/*
 * Launches MainMenu under Robolectric with the launcher intent, the way a home screen starts it.
 * It runs the main looper until a dialog appears or the wait runs out, then prints the title and
 * the visible text of the window and of any dialog. It draws both into target/start.png, with the
 * dialog centred over the screen. Host and PortalStandIn are brought up before show and shut down
 * in a finally block whatever show throws.
 */
package com.belsadex.xactcomms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * The start (README): MainMenu as the launcher runs it on a fresh install. Prints what the screen
 * shows and writes target/start.png. Run with mvn -B test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // A paired dongle with a stand-in unit behind it, and the portal stand-in, for jobs started from here
        Host host = new Host();
        PortalStandIn portal = new PortalStandIn().start();
        // Both are closed even when show throws: portal first, then host, the reverse of the order
        // they were made.
        try {
            show();
        } finally {
            portal.stop();
            host.close();
        }
    }

    private static void show() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainMenu mainMenu = Robolectric.buildActivity(MainMenu.class, launch).setup().get();
        Dialog shown = null;
        // Each round drains the main looper and then looks for a dialog. 2000 rounds with a 5 ms
        // sleep cap the wait at about ten seconds; after that the screen is captured with no
        // dialog.
        for (int i = 0; i < 2000 && shown == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            shown = ShadowDialog.getLatestDialog();
            Thread.sleep(5);
        }
        System.out.println("Screen: " + mainMenu.getTitle());
        print(mainMenu.getWindow().getDecorView());
        View top = mainMenu.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and native graphics mode makes the draw
        // below produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(top.getWidth(), top.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        top.draw(canvas);
        if (shown != null) {
            System.out.println("Dialog:");
            View dialogView = shown.getWindow().getDecorView();
            print(dialogView);
            // Centres the dialog on the screen: a 1080-wide screen and a 900-wide dialog shift the
            // canvas right by (1080 − 900) / 2 = 90.
            canvas.translate((bitmap.getWidth() - dialogView.getWidth()) / 2f, (bitmap.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/start.png");
    }

    private static void print(View view) {
        // A hidden or gone view is skipped along with its whole subtree, so nothing inside a
        // hidden container is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
