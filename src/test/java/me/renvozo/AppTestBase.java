package me.renvozo;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import me.renvozo.activities.HomeScreen;
import me.renvozo.services.RegistrationIntentService;
import me.renvozo.storage.TezzDatabase;
import me.renvozo.storage.TezzPreferences;
import tezzserver.TezzServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test starts like a newly installed app (the singletons let go of the last test's context), talking to the backend replacement on loopback; the helpers
 * play the user and the device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGeocoder.class)
public abstract class AppTestBase {
    static {
        if (System.getProperty("tezz.server") == null) {
            try (ServerSocket socket = new ServerSocket(0)) {
                System.setProperty("tezz.server", "http://127.0.0.1:" + socket.getLocalPort() + "/live/");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    protected Application app;
    protected TezzServer server;

    @Before
    public void freshInstall() throws Exception {
        for (Class<?> c : new Class<?>[]{TezzDatabase.class, TezzPreferences.class, LocalBroadcastManager.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        app = RuntimeEnvironment.getApplication();
        server = TezzServer.start();
    }

    /** Puts the device at a place, with location services on. */
    protected void locateDevice(double latitude, double longitude) {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** Answers the permission the activity asks for, as the user would in the system's dialog; returns its name. */
    protected String answerPermission(ActivityController<? extends Activity> controller, boolean grant) {
        ShadowActivity.IntentForResult request = shadowOf(controller.get()).getNextStartedActivityForResult();
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        if (grant) {
            shadowOf(app).grantPermissions(names);
        }
        shadowOf(controller.get()).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
        controller.pause().resume();
        return names[0];
    }

    /** Runs the registration service the splash screen starts, as the device would. */
    protected void runRegistrationService() {
        Intent service = shadowOf(app).getNextStartedService();
        if (service == null || !service.getComponent().getClassName().equals(RegistrationIntentService.class.getName())) {
            fail("expected the registration service to start, got " + service);
        }
        Robolectric.buildIntentService(RegistrationIntentService.class, service).create().handleIntent();
    }

    /** The home screen as the app shows it once the terms are accepted, on a device at MG Road. */
    protected HomeScreen home() {
        TezzPreferences pref = TezzPreferences.GET_INSTANCE(app);
        pref.mSaveGcmRegToken("device-token");
        pref.mSaveTermsAndConditionsStatus(true);
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        locateDevice(12.9756, 77.6066);
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        waitUntil("services near the device are shown", () -> home.findViewById(R.id.xTvDailyServiceCnt).getVisibility() == View.VISIBLE);
        return home;
    }

    /** Lets the app run (its background tasks, the server's answers, the main thread) until the condition holds. */
    protected void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("Timed out waiting until " + what);
    }

    /** Starts the activity the given one asked for, as the device would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(expected.getName())) {
            fail("expected " + expected.getSimpleName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** All the text a view shows, its children's included. */
    protected static String text(View view) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    /** The text of the dialog on top, or "" when none shows. */
    protected static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : text(dialog.getWindow().getDecorView());
    }

    protected static void click(View view) {
        if (!view.performClick()) {
            fail("nothing happens on a click of " + view);
        }
    }
}
