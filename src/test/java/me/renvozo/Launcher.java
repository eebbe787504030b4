package me.renvozo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, with Robolectric as the phone: it plays the device at MG Road, Bengaluru, around the app,
 * starting the backend replacement, launching SplashScreen, granting each permission asked for, running each
 * service started and starting each activity asked for, and prints every screen until the app waits for the user.
 * Left out of the test run; README gives the command that runs it.
 */
public class Launcher extends AppTestBase {

    @Test
    public void start() {
        locateDevice(12.9756, 77.6066);
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(SplashScreen.class).setup();
        print(screen.get());
        // Peeking consumes nothing, so only the branch that acts takes its intent. Permission
        // requests come first, then services, then other activities.
        while (true) {
            settle();
            Intent started = shadowOf(app).peekNextStartedActivity();
            Intent service = shadowOf(app).peekNextStartedService();
            // A permission request arrives as a started activity. It is answered before any other
            // start so that the waiting screen gets its result.
            if (started != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
                shadowOf(app).getNextStartedActivity();
                System.out.println("[device] granted " + answerPermission(screen, true));
            } else if (service != null) {
                runRegistrationService();
                System.out.println("[device] ran " + service.getComponent().getShortClassName());
            } else if (started != null && started.getComponent() != null) {
                shadowOf(app).getNextStartedActivity();
                // The new activity replaces the one printed before. The started intent is passed
                // on so its extras reach the screen.
                screen = Robolectric.buildActivity(activityClass(started), started).setup();
                settle();
                print(screen.get());
            } else {
                System.out.println("[device] the app waits for the user");
                return;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    // Runs the main thread, its timers and the background tasks until nothing has happened for a second
    private static void settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        ThreadPoolExecutor background = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long quietSince = System.currentTimeMillis();
        // Ends only after a full second of wall-clock time with no work seen, so a task that keeps
        // rescheduling itself keeps this loop running.
        while (System.currentTimeMillis() - quietSince < 1000) {
            // Read before idle() so that work present at the start of a pass counts as activity.
            boolean busy = !main.isIdle() || background.getActiveCount() > 0 || !background.getQueue().isEmpty();
            main.idle();
            // The clock moves forward only while every pending timer lies within 3 seconds of the
            // earliest one. A far-off timer stops the advance, and the app is then treated as
            // waiting.
            if (main.getNextScheduledTaskTime().toMillis() > 0 && main.getLastScheduledTaskTime().minus(main.getNextScheduledTaskTime())
                    .compareTo(Duration.ofSeconds(3)) <= 0) {
                main.idleFor(Duration.ofMillis(500));
                busy = true;
            }
            if (busy) {
                quietSince = System.currentTimeMillis();
            }
            try {
                // Gives the background threads time to make progress between passes.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static void print(Activity activity) {
        System.out.println("\n=== " + activity.getClass().getSimpleName() + " ===");
        // Runs of blank lines from empty views collapse into one.
        System.out.println(text(activity.getWindow().getDecorView()).replaceAll("\n+", "\n").trim());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("--- dialog ---\n" + dialogText().replaceAll("\n+", "\n").trim());
        }
    }
}
