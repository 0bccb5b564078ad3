package com.mineTro.vrcameraphone.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.mineTro.vrcameraphone.MainActivity;
import com.mineTro.vrcameraphone.R;
import com.mineTro.vrcameraphone.mainpage.MainTabFragment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

/**
 * Drives the app from its start for tests: MainActivity under Robolectric against the stand-in
 * server, with the Unity stand-in bringing up the first native screen. Call server() before anything
 * loads Globals (e.g. in @BeforeClass).
 */
public final class AppDriver {
    private AppDriver() {
    }

    public static void server() {
        StandInServer.ensureStarted();
    }

    /** Starts MainActivity (intent may be null) and waits for the first native screen. */
    public static MainActivity start(Intent intent) {
        server();
        ActivityController<MainActivity> controller = intent == null
                ? Robolectric.buildActivity(MainActivity.class) : Robolectric.buildActivity(MainActivity.class, intent);
        MainActivity activity = controller.setup().get();
        await(() -> !"UnityFragment".equals(activity.getCurrentFragment()) && activity.getSupportFragmentManager()
                .findFragmentByTag(activity.getCurrentFragment()) != null);
        return activity;
    }

    /** Runs the main looper, and waits for the background threads, until the condition holds (20 s at most). */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app (last toast: " + ShadowToast.getTextOfLatestToast() + ")");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void awaitScreen(MainActivity activity, String fragment) {
        await(() -> fragment.equals(activity.getCurrentFragment()));
    }

    /** Signs in by e-mail and password on the sign-in screen and waits for the tour list. */
    public static void signIn(MainActivity activity, String email, String password) {
        type(activity, R.id.usernameInput, email);
        type(activity, R.id.passwdInput, password);
        click(activity, R.id.loginBtn);
        awaitScreen(activity, MainTabFragment.class.getSimpleName());
    }

    /** A new verified account, signed in from the app's start: the tour list is showing. */
    public static MainActivity signedInApp() throws Exception {
        server();
        String email = ServerAccounts.newVerifiedAccount();
        MainActivity activity = start(null);
        skipGuide(activity);
        signIn(activity, email, ServerAccounts.PASSWORD);
        return activity;
    }

    /** Leaves the first-run guide for the sign-in screen, if it shows. */
    public static void skipGuide(MainActivity activity) {
        if ("GuideFragment".equals(activity.getCurrentFragment())) {
            click(activity, R.id.guideStart);
            awaitScreen(activity, "SignInFragment");
        }
    }

    /** The mails the stand-in server has "sent" to the address (its outbox page). */
    public static String mailbox(String email) throws IOException {
        URL url = new URL(System.getProperty("vrcamera.server") + "/portal/mail?to=" + URLEncoder.encode(email, "UTF-8"));
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The view with the id on the screen that shows (screens share ids such as signBtn). */
    public static <T extends View> T view(MainActivity activity, int id) {
        return activity.getSupportFragmentManager().findFragmentByTag(activity.getCurrentFragment()).getView().findViewById(id);
    }

    public static void click(MainActivity activity, int id) {
        view(activity, id).performClick();
    }

    public static void type(MainActivity activity, int id, String text) {
        ((EditText) view(activity, id)).setText(text);
    }

    /** Forgets the activities that the activity has started so far. */
    public static void clearStarted(Activity activity) {
        while (shadowOf(activity).getNextStartedActivityForResult() != null) {
        }
        while (shadowOf(activity).getNextStartedActivity() != null) {
        }
    }

    public static boolean shown(View view) {
        return view != null && view.isShown();
    }
}
