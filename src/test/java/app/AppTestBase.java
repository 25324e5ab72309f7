/*
 * Shared setup for the app tests: the TaxiServer is built only while its static field is null, so
 * later test classes reuse it. idle sleeps in real time so server threads can post their replies,
 * runs the paused main looper, then routes started intents: those for the running MainActivity go
 * through newIntent, and the rest are kept in started. waitFor, launch and register all build on
 * idle, and stopApp clears the static app state after each test.
 */
package app;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.core.AppConfig;
import server.TaxiServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in taxi server once, launches the app as Android does and lets the main
 * looper run while the client talks to the server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static TaxiServer server;
    /** The running MainActivity, which gets the app's own screen intents as Android delivers them to a single-top activity. */
    protected static ActivityController<?> main;
    /** Other intents the app started (dialer, browser, settings), oldest first. */
    protected static final List<Intent> started = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = new TaxiServer(16112);
            server.start();
        }
    }

    @After
    public void stopApp() {
        // AppConfig counts resumed activities in a static; a paused activity leaves the next test in the background
        if (main != null && ((androidx.lifecycle.LifecycleOwner) main.get()).getLifecycle().getCurrentState() == androidx.lifecycle.Lifecycle.State.RESUMED) main.pause();
        // Resets the app's statics; clearing main also makes later idle calls record every intent
        // in started instead of delivering it.
        AppConfig.shutdown();
        main = null;
        started.clear();
    }

    /** The launcher activity of the manifest, started through its MAIN/LAUNCHER intent. */
    protected static ActivityController<?> launch() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(intent, 0);
        // Takes the first activity that answers MAIN/LAUNCHER, so at least one must be declared in
        // the manifest.
        Class<?> activity = Class.forName(found.get(0).activityInfo.name);
        intent.setClassName(context, activity.getName());
        // setup() creates, starts, resumes and shows the activity, so it is resumed here, which
        // the pause in stopApp relies on.
        main = Robolectric.buildActivity(activity.asSubclass(android.app.Activity.class), intent).setup();
        idle(10);
        return main;
    }

    /** Runs the main looper until the condition holds, failing after 30 seconds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // A wall-clock deadline, because server replies come in real time rather than on the
        // looper's clock; a condition that already holds returns at once.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            idle(50);
        }
    }

    /** Lets background replies arrive and runs the main looper for about the given time. */
    protected static void idle(long millis) {
        try {
            // The real sleep gives network threads time to post their replies before the looper
            // runs.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Moves the paused looper's clock forward by the same amount and runs the tasks due in
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // An intent naming MainActivity's own class goes to newIntent and the looper is idled
            // so the screen it asks for shows at once; intents without a component, such as
            // implicit view intents, always land in started.
            if (main != null && intent.getComponent() != null && intent.getComponent().getClassName().equals(main.get().getClass().getName())) {
                main.newIntent(intent);
                shadowOf(Looper.getMainLooper()).idle();
            } else started.add(intent);
        }
    }

    /** The fragment shown in MainActivity's container. */
    protected static androidx.fragment.app.Fragment top() {
        // Null when the container holds nothing; callers test it with instanceof, which is false
        // for null.
        return ((androidx.fragment.app.FragmentActivity) main.get()).getSupportFragmentManager().findFragmentById(app.core.ViewIds.fragmentContainer);
    }

    /** Registers the device through the register screen with the code the stand-in sent by SMS. */
    protected static void register(String phone) {
        waitFor("session", () -> AppConfig.orders.sessionId != 0);
        app.taxi.ui.Navigator.openRegister(false);
        idle(100);
        View root = top().getView();
        ((TextView) root.findViewById(app.core.ViewIds.phoneInput)).setText(phone);
        root.findViewById(app.core.ViewIds.sendSmsButton).performClick();
        // Polls the server until it has recorded a code for exactly this phone string.
        waitFor("sms code", () -> server.lastSmsCode(phone) != null);
        ((TextView) root.findViewById(app.core.ViewIds.smsCodeInput)).setText(server.lastSmsCode(phone));
        root.findViewById(app.core.ViewIds.registerButton).performClick();
        waitFor("registration", () -> AppConfig.profile.hasPhone());
        idle(300);
    }

    /** The texts the screen shows, in view order. */
    protected static String screenText(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // A hidden or gone view skips its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Each non-empty TextView, buttons and edit fields included, adds its text plus a newline,
        // so labels "Бонусы" and "70" give "Бонусы\n70\n".
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }
}
