/*
 * Walks the app from launch to the tour list and snapshots each screen on the way: AppDriver
 * starts the servers and MainActivity, skips the guide, then signs in a new verified account from
 * ServerAccounts. show() settles the main looper, logs the visible texts with the current
 * fragment, and writes the decor view as a PNG, so each snapshot reflects the step just taken.
 */
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mineTro.vrcameraphone.MainActivity;
import com.mineTro.vrcameraphone.testing.AppDriver;
import com.mineTro.vrcameraphone.testing.ServerAccounts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start (README, "Start"): the stand-in servers on 127.0.0.1, then MainActivity under
 * Robolectric with the Unity stand-in. Prints each screen's visible texts and saves it as a PNG:
 * the first screen (the first-run guide), the sign-in screen, and the tour list after signing in a
 * new account of the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    /**
     * Output directory from the start.out system property, else target/start relative to the
     * working directory.
     */
    private final File out = new File(System.getProperty("start.out", "target/start"));

    @Test
    public void start() throws Exception {
        AppDriver.server();
        System.out.println("stand-in server: " + System.getProperty("vrcamera.server"));
        MainActivity activity = AppDriver.start(null);
        show(activity, "1-first-screen");

        AppDriver.skipGuide(activity);
        show(activity, "2-sign-in");

        String email = ServerAccounts.newVerifiedAccount();
        System.out.println("signing in " + email + " / " + ServerAccounts.PASSWORD);
        AppDriver.signIn(activity, email, ServerAccounts.PASSWORD);
        show(activity, "3-tours");
    }

    private void show(MainActivity activity, String name) throws Exception {
        // Runs the main looper's pending tasks so the screen shows the result of the last step.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        System.out.println("== " + name + " (" + activity.getCurrentFragment() + "): " + String.join(" | ", texts));
        // Sized to the laid-out decor view; a width or height of 0 would make createBitmap throw.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // A new ARGB_8888 bitmap is transparent, so white gives a visible background to any area
        // no view paints.
        shot.eraseColor(Color.WHITE);
        root.draw(new Canvas(shot));
        out.mkdirs();
        File png = new File(out, name + ".png");
        try (OutputStream os = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 is ignored.
            shot.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("   saved " + png.getPath());
    }

    private static void collect(View view, List<String> texts) {
        // isShown is false if this view or any ancestor is not visible, so hidden subtrees are
        // skipped entirely.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are dropped; buttons and edit fields are TextViews too, so their labels and
        // contents are collected, depth-first.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
