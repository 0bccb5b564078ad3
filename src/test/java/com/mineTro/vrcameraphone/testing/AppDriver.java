package com.mineTro.vrcameraphone.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import com.google.firebase.database.FirebaseDatabase;
import com.mineTro.vrcameraphone.Globals;
import com.mineTro.vrcameraphone.MainActivity;
import com.mineTro.vrcameraphone.R;
import com.mineTro.vrcameraphone.helpers.GoogleAPIHelper;
import com.mineTro.vrcameraphone.helpers.UserData;
import com.mineTro.vrcameraphone.mainpage.MainTabFragment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import okhttp3.FormBody;
import okhttp3.Request;

import standin.server.StandInServer;

/**
 * Drives the app from its start for tests: MainActivity under Robolectric against the stand-in
 * server, with the Unity stand-in bringing up the first native screen. Call server() before anything
 * loads Globals (e.g. in @BeforeClass).
 */
public final class AppDriver {
    /** The controller of the MainActivity started last. */
    public static ActivityController<MainActivity> controller;

    private AppDriver() {
    }

    public static void server() {
        StandInServer.ensureStarted();
    }

    /**
     * Starts MainActivity (intent may be null) as a new run of the app would, and waits for the
     * first native screen. The app-wide values that a run keeps in static fields start afresh.
     */
    public static MainActivity start(Intent intent) {
        server();
        newProcess();
        Globals.deeplinkAction = null;
        Globals.buildingIdforEnterprise = null;
        Globals.enterpriseColor = Globals.DEFAULT_COLOR;
        Globals.userType = "";
        UserData.profile = null;
        MainTabFragment.isEditMode = false;
        MainTabFragment.isShowFunctionButton = true;
        new GoogleAPIHelper(null).resetAuthState();
        controller = intent == null
                ? Robolectric.buildActivity(MainActivity.class) : Robolectric.buildActivity(MainActivity.class, intent);
        MainActivity activity = controller.setup().get();
        await(() -> !"UnityFragment".equals(activity.getCurrentFragment()) && activity.getSupportFragmentManager()
                .findFragmentByTag(activity.getCurrentFragment()) != null);
        return activity;
    }

    /**
     * The Robolectric sandbox keeps static state from test to test, where a new run of the app would
     * start a new process: drop the database listeners of earlier runs (their screens are gone) and
     * FileProvider's cached roots (each test has its own files folders).
     */
    private static void newProcess() {
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
            Field instance = FirebaseDatabase.class.getDeclaredField("instance");
            instance.setAccessible(true);
            FirebaseDatabase old = (FirebaseDatabase) instance.get(null);
            if (old != null) {
                Field registrations = FirebaseDatabase.class.getDeclaredField("registrations");
                registrations.setAccessible(true);
                List<?> live = (List<?>) registrations.get(old);
                synchronized (live) {
                    for (Object registration : live) {
                        Field active = registration.getClass().getDeclaredField("active");
                        active.setAccessible(true);
                        active.set(registration, false);
                    }
                    live.clear();
                }
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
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

    /** The view with the id on the screen that shows (screens share ids such as signBtn). */
    public static <T extends View> T view(MainActivity activity, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentByTag(activity.getCurrentFragment()).getView().findViewById(id);
    }

    public static void click(MainActivity activity, int id) {
        view(activity, id).performClick();
    }

    public static void type(MainActivity activity, int id, String text) {
        ((EditText) view(activity, id)).setText(text);
    }

    /**
     * Lets the activity that the activity started for a result run (its class must be cls) and
     * hands its result back; interact acts on it first (may be null).
     */
    public static <A extends Activity> void completeStarted(Activity from, Class<A> cls, Consumer<A> interact) {
        Intent started = shadowOf(from).getNextStartedActivityForResult().intent;
        if (!cls.getName().equals(started.getComponent().getClassName())) {
            throw new AssertionError("started " + started.getComponent() + ", not " + cls.getName());
        }
        A opened = Robolectric.buildActivity(cls, started).setup().get();
        if (interact != null) {
            interact.accept(opened);
        }
        await(opened::isFinishing);
        shadowOf(from).receiveResult(started, shadowOf(opened).getResultCode(), shadowOf(opened).getResultIntent());
    }

    /** A form POST to the stand-in server's REST API as the user of the session token. */
    public static String post(String sessionToken, String path, String... keyValues) throws IOException {
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i < keyValues.length; i += 2) {
            form.add(keyValues[i], keyValues[i + 1]);
        }
        Request request = new Request.Builder().url(Globals.BASE_URL + path).post(form.build())
                .header("mineTro-Token", sessionToken).header("mineTro-Token-Type", "minetro").build();
        return ServerAccounts.body(request);
    }

    /** A GET of the stand-in server's REST API as the user of the session token. */
    public static String get(String sessionToken, String path) throws IOException {
        Request request = new Request.Builder().url(Globals.BASE_URL + path)
                .header("mineTro-Token", sessionToken).header("mineTro-Token-Type", "minetro").build();
        return ServerAccounts.body(request);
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
