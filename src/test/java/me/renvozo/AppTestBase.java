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
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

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
import java.math.BigInteger;
import java.net.ServerSocket;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import me.renvozo.activities.DailyServiceBusinessScreen;
import me.renvozo.activities.DailyServicesBusinessCategoryScreen;
import me.renvozo.activities.HomeScreen;
import me.renvozo.activities.LoginScreenOne;
import me.renvozo.activities.LoginScreenTwo;
import me.renvozo.services.RegistrationIntentService;
import me.renvozo.storage.TezzDatabase;
import me.renvozo.storage.TezzPreferences;
import me.renvozo.utils.StaticUtils;
import me.renvozo.utils.TezzUrlConnection;
import tezzserver.TezzServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test starts like a newly installed app (the singletons let go of the last test's context), talking to the
 * backend replacement on loopback; the helpers play the user and the device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGeocoder.class)
public abstract class AppTestBase {
    static {
        // Runs once per JVM, before any test, and a tezz.server set from outside wins. Port 0 asks
        // the OS for a free port. The socket releases it on closing, so the test server can bind
        // it.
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
    private final java.util.Map<Activity, ActivityController<? extends Activity>> mControllers = new java.util.HashMap<>();

    @Before
    public void freshInstall() throws Exception {
        // Every field of the class's own type is treated as its static singleton and nulled. The
        // next GET_INSTANCE then builds it on this test's Application. An instance field of that
        // type would make set(null, …) throw.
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
        // Switched on before the last location is set. A test can switch the provider off
        // afterwards and keep that location.
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** Answers the permission the activity asks for, as the user would in the system's dialog; returns its name. */
    protected String answerPermission(Activity activity, boolean grant) {
        // Only activities opened through start() are found. Any other gives a null controller.
        return answerPermission(mControllers.get(activity), grant);
    }

    protected String answerPermission(ActivityController<? extends Activity> controller, boolean grant) {
        // The permission request arrives as an activity started for result.
        ShadowActivity.IntentForResult request = shadowOf(controller.get()).getNextStartedActivityForResult();
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        if (grant) {
            // Granted in the shadow application first, so permission checks made in the result
            // callback agree with the answer.
            shadowOf(app).grantPermissions(names);
        }
        // There is only one result entry, so a request for several permissions is answered for the
        // first one alone.
        shadowOf(controller.get()).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
        // Leaving and coming back runs, after the answer, whatever the activity does on resume.
        controller.pause().resume();
        return names[0];
    }

    /** Runs the registration service the splash screen starts, as the device would. */
    protected void runRegistrationService() {
        // Consumes the next started service. Any other service fails the test.
        Intent service = shadowOf(app).getNextStartedService();
        if (service == null || !service.getComponent().getClassName().equals(RegistrationIntentService.class.getName())) {
            fail("expected the registration service to start, got " + service);
        }
        Robolectric.buildIntentService(RegistrationIntentService.class, service).create().handleIntent();
    }

    /** The home screen as the app shows it once the terms are accepted, on a device at MG Road. */
    protected HomeScreen home() {
        locateDevice(12.9756, 77.6066);
        HomeScreen home = openHome();
        waitUntil("services near the device are shown", () -> home.findViewById(R.id.xTvDailyServiceCnt).getVisibility() == View.VISIBLE);
        return home;
    }

    private static int sAccounts;

    /** Posts a request to the backend as the app does, and returns its answer. */
    protected static JSONObject post(String url, JSONObject request) throws Exception {
        return new JSONObject(new TezzUrlConnection().mEstablishUrlConnection(url, "json=" + request));
    }

    /** A new registered account with a verified mobile number; returns its email. Its password is "secret1". */
    protected String account() throws Exception {
        // The counter plus nanoTime keeps emails distinct within a run and across runs.
        String email = "user" + (++sAccounts) + "." + System.nanoTime() + "@tezz.example";
        // Ten digits from 9000000000 to 9999999998.
        String mobileNo = String.valueOf(9000000000L + System.nanoTime() % 999999999L);
        // The password is sent as the hex of its bytes. BigInteger(1, …) keeps the number
        // positive, so there is no minus sign. %x would drop a leading zero byte, but "secret1"
        // has none.
        JSONObject registered = post(StaticUtils.TEZZ_REGISTRATION_URL, new JSONObject().put("email", email)
                .put("password", String.format("%x", new BigInteger(1, "secret1".getBytes()))).put("userName", "Asha Rao")
                .put("contact", mobileNo).put("flatNumber", "4B").put("buildingName", "Lake View").put("streetnumAndName", "12 MG Road")
                .put("area", "Ashok Nagar").put("city", "Bengaluru").put("state", "Karnataka").put("country", "India")
                .put("postalCode", "560001"));
        JSONObject user = new JSONObject().put("userId", registered.getString("userId")).put("mobileNo", mobileNo);
        post(StaticUtils.GENERATE_OTP, user);
        // The server records each SMS it sends. The last one for the number is the latest OTP.
        List<String> sms = server.smsSentTo(mobileNo);
        // The code is the text after the first ':'. put adds OTP to the same object, so userId and
        // mobileNo are sent with it.
        post(StaticUtils.VERIFY_OTP, user.put("OTP", sms.get(sms.size() - 1).split(":")[1]));
        return email;
    }

    /** The signed-in user's id, as the app keeps it. */
    protected String userId() {
        TezzDatabase db = TezzDatabase.GET_INSTANCE(app);
        android.database.Cursor user = db.getAllDataFromTable(db.mUserTable);
        user.moveToFirst();
        // The row's _id column is the user id. This needs a signed-in user, or moveToFirst finds
        // no row.
        String userId = user.getString(user.getColumnIndex("_id"));
        user.close();
        return userId;
    }

    /** An address the signed-in user saved elsewhere (on another device), through the backend. */
    protected void saveAddress(String buildingName) throws Exception {
        post(StaticUtils.SAVE_ADDRESS, new JSONObject().put("userId", userId()).put("addressType", "Work")
                .put("buildingName", buildingName).put("landmark", "Gate 3").put("address", "Outer Ring Road"));
    }

    /** Runs the steps while the requests to one of the app's URLs (a StaticUtils field) fail, as on a dropped network. */
    protected static void whileFailing(String urlField, Runnable steps) throws Exception {
        // getField sees public fields only. The field must also be static and not final, or set
        // throws.
        Field field = StaticUtils.class.getField(urlField);
        Object url = field.get(null);
        // A page that doesn't exist under the font host, so the requests fail.
        field.set(null, StaticUtils.FONT_BASE_URL + "no-such-page");
        try {
            steps.run();
        } finally {
            // Restored even when a step throws, so later steps and tests see the real URL.
            field.set(null, url);
        }
    }

    /** Signs in from the drawer with email and password, through the app's login screens. */
    protected LoginScreenTwo openLogin(HomeScreen home) {
        click(home.findViewById(R.id.xTvSignIn));
        LoginScreenOne one = next(home, LoginScreenOne.class);
        click(one.findViewById(R.id.xTvLogin));
        return next(one, LoginScreenTwo.class);
    }

    protected void typeAndLogin(LoginScreenTwo login, String email, String password) {
        ((EditText) login.findViewById(R.id.xEtEmail)).setText(email);
        ((EditText) login.findViewById(R.id.xEtPassword)).setText(password);
        click(login.findViewById(R.id.xTvLogin));
    }

    /** The home screen of a user who has just signed in with a new account. */
    protected HomeScreen signedInHome() throws Exception {
        HomeScreen home = home();
        LoginScreenTwo login = openLogin(home);
        typeAndLogin(login, account(), "secret1");
        // Matches any welcome message. account() always names the user Asha Rao.
        waitUntil("the login is done", () -> dialogSays("Welcome"));
        ok();
        return home;
    }

    /** The home screen, on a device with the app installed and its terms accepted. */
    protected HomeScreen openHome() {
        TezzPreferences pref = TezzPreferences.GET_INSTANCE(app);
        // A saved token and accepted terms stand for a device past its first start.
        pref.mSaveGcmRegToken("device-token");
        pref.mSaveTermsAndConditionsStatus(true);
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        return start(Robolectric.buildActivity(HomeScreen.class));
    }

    /** Lets the app run (its background tasks, the server's answers, the main thread) until the condition holds. */
    protected void waitUntil(String what, BooleanSupplier condition) {
        // A wall-clock limit of 20 seconds. Each pass idles the main looper, and the 20 ms sleep
        // gives background threads and the server time to answer.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set for the caller.
                Thread.currentThread().interrupt();
            }
        }
        fail("Timed out waiting until " + what + "; the dialog on top says: " + dialogText());
    }

    /** Starts the activity the given one asked for, as the device would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T next(Activity from, Class<T> expected) {
        // Consumes the intent. A different or missing activity fails the test.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(expected.getName())) {
            fail("expected " + expected.getSimpleName() + " to start, got " + intent);
        }
        return start(Robolectric.buildActivity(expected, intent));
    }

    /** Waits for the activity the given one asks for, then starts it. */
    protected <T extends Activity> T whenStarted(Activity from, Class<T> screen) {
        // Peeks without consuming, so next can still take the intent.
        waitUntil(screen.getSimpleName() + " opens", () -> shadowOf(app).peekNextStartedActivity() != null);
        return next(from, screen);
    }

    /** Opens a drawer item of the home screen and returns the view of the page it shows. */
    protected View page(HomeScreen home, int drawerItem, Class<?> fragment) {
        click(home.findViewById(drawerItem));
        // The fragment transaction may commit later, hence the wait.
        waitUntil(fragment.getSimpleName() + " opens", () -> fragment.isInstance(
                home.getSupportFragmentManager().findFragmentById(R.id.xLinLayFragmentContent)));
        return home.getSupportFragmentManager().findFragmentById(R.id.xLinLayFragmentContent).getView();
    }

    /** Opens the first daily business of the first category near the device. */
    protected DailyServicesBusinessCategoryScreen dailyBusiness(HomeScreen home) {
        click(home.findViewById(R.id.xRelLayDailyServices));
        Activity nearby = next(home, DailyServiceBusinessScreen.class);
        ((android.widget.ListView) nearby.findViewById(R.id.xVPager).findViewById(R.id.xLvBusiness)).performItemClick(null, 0, 0);
        DailyServicesBusinessCategoryScreen business = next(nearby, DailyServicesBusinessCategoryScreen.class);
        waitUntil("the business is loaded", () -> business.findViewById(R.id.xParentFrameLay).getVisibility() == View.VISIBLE);
        return business;
    }

    protected <T extends Activity> T start(ActivityController<T> controller) {
        // setup() runs create through resume and makes the activity visible. The controller is
        // kept for comeBack and answerPermission.
        mControllers.put(controller.setup().get(), controller);
        return controller.get();
    }

    /** The user goes to another screen and comes back to this one. */
    protected void comeBack(Activity activity) {
        mControllers.get(activity).pause().stop().restart().resume();
    }

    /** The user goes to another screen and comes back to this one with that screen's result, as Android does it. */
    protected void comeBackWithResult(Activity parent, Activity child) {
        ActivityController<? extends Activity> controller = mControllers.get(parent);
        // The result comes before resume, the order Android delivers them in.
        controller.pause().stop().restart();
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        controller.resume();
    }

    /** All the text a view shows, its children's included. */
    protected static String text(View view) {
        // Hidden and gone views, and their children, count as no text.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            // A TextView's children are not searched. Each text ends in a newline so neighbouring
            // texts don't run together.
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

    /** The views of a class under a view, in layout order. */
    protected static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new java.util.ArrayList<>();
        // The root comes first, then its children depth-first.
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /** The text of every row of a list, on screen or not. */
    protected static String rowsText(android.widget.AbsListView list) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built afresh with a null convertView, so rows off screen are included.
            text.append(text(list.getAdapter().getView(i, null, list)));
        }
        return text.toString();
    }

    /** The text of the dialog on top, or "" when none shows. */
    protected static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed last dialog counts as no dialog.
        return dialog == null || !dialog.isShowing() ? "" : text(dialog.getWindow().getDecorView());
    }

    /** Whether the dialog on top shows this text, whatever its letter case (the app capitalises every word). */
    protected static boolean dialogSays(String text) {
        // Only the expected text is trimmed.
        return dialogText().toLowerCase().contains(text.toLowerCase().trim());
    }

    /** Taps the view that opens a date picker and picks this day. */
    protected static void pickDate(View trigger, Calendar day) {
        click(trigger);
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month is zero-based in both Calendar and DatePickerDialog, so it passes through
        // unchanged.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Closes the message on top with its OK button. */
    protected static void ok() {
        click(ShadowDialog.getLatestDialog().findViewById(R.id.xLinLayOk));
    }

    /** A tap, a second after the last one (screens ignore taps that follow each other within a second). */
    protected static void click(View view) {
        // Advances 1001 ms of main-looper time, just past the one-second guard.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1001));
        // performClick returns false when the view has no click listener.
        if (!view.performClick()) {
            fail("nothing happens on a click of " + view);
        }
        // Runs whatever the click posted.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
