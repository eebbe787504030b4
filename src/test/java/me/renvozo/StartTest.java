/*
 * Checks how the app starts under Robolectric: the splash screen's permission prompts, device
 * registration and font fetch, the terms screen, the retry without network, and the home screen's
 * exit prompt and drawer pages. launch builds SplashScreen and, on a first launch, answers its
 * four runtime prompts in the order they must come. It then runs the registration service,
 * advances the main looper two seconds and waits for the splash to finish. Each test then follows
 * the screen started after the splash.
 */
package me.renvozo;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import me.renvozo.activities.HomeScreen;
import me.renvozo.activities.TermsAndConditionsScreen;
import me.renvozo.fragments.menu_fragments.AboutUsFragment;
import me.renvozo.fragments.menu_fragments.HomeFragment;
import me.renvozo.fragments.menu_fragments.PrivacyPolicyFragment;
import me.renvozo.fragments.menu_fragments.TermsAndConditionsFragment;
import me.renvozo.storage.TezzPreferences;
import me.renvozo.utils.StaticUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestBase {

    // Launches the app and plays the device until it leaves the splash screen
    private SplashScreen launch(boolean firstTime) {
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        if (firstTime) {
            // answerPermission returns the permission asked for, so each prompt must match this
            // order. Every permission except storage is granted at once.
            for (String expected : new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.RECEIVE_SMS, Manifest.permission.GET_ACCOUNTS}) {
                if (expected.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // While rationale is to be shown, a denial makes the splash ask again.
                    shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(expected, true);
                    assertEquals(expected, answerPermission(splash, false)); // denied once, the splash asks again
                    // Without rationale, the second denial is final: the splash stops asking and
                    // starts nothing for a result.
                    shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(expected, false);
                    answerPermission(splash, false); // never to be asked again: the splash stops asking
                    assertNull(shadowOf(splash.get()).getNextStartedActivityForResult());
                    // Granting at the app level, then pausing and resuming the splash, plays the
                    // user coming back from the settings. The next prompt expected is the
                    // following permission.
                    shadowOf(app).grantPermissions(expected); // the user allows it in the settings and comes back
                    splash.pause().resume();
                    continue;
                }
                assertEquals(expected, answerPermission(splash, true));
            }
            // Registration runs only on a first launch. launch(false) is used only after a first
            // launch in the same test has answered every prompt.
            runRegistrationService();
        }
        // Two seconds of looper time let the splash's delayed steps run before the wait on the
        // font fetch.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitUntil("the fonts are fetched", () -> splash.get().isFinishing());
        return splash.get();
    }

    @Test
    public void firstLaunchRegistersTheDeviceThenTermsAcceptedLeadHomeAndTheNextStartGoesStraightHome() {
        TermsAndConditionsScreen terms = next(launch(true), TermsAndConditionsScreen.class);
        // The registration service must have stored a non-empty token.
        assertFalse(TezzPreferences.GET_INSTANCE(app).mGetGcmRegToken().isEmpty());
        for (String font : new String[]{StaticUtils.FONT_REGULAR_FILE_NAME, StaticUtils.FONT_BOLD_FILE_NAME}) {
            // Each font path must not be a directory, so a file can be written there.
            assertFalse(font + " is free for the font", new File(Environment.getExternalStorageDirectory() + font).isDirectory());
        }
        click(terms.findViewById(R.id.xTvAccept));
        HomeScreen home = next(terms, HomeScreen.class);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.xLinLayFragmentContent) instanceof HomeFragment);
        assertEquals("T E Z Z", ((TextView) home.findViewById(R.id.xTvPageTitle)).getText().toString());

        // With the terms accepted and nothing left to ask, a second launch leads straight to
        // HomeScreen.
        next(launch(false), HomeScreen.class);
    }

    @Test
    public void declinedTermsCloseTheApp() {
        TermsAndConditionsScreen terms = next(launch(true), TermsAndConditionsScreen.class);
        click(terms.findViewById(R.id.xTvDecline));
        assertTrue(terms.isFinishing());
        android.content.Intent started = shadowOf(terms).getNextStartedActivity();
        // Declining finishes the terms screen, and any intent it started has no component, so no
        // screen of the app opens.
        assertTrue(started == null || started.getComponent() == null);
    }

    @Test
    public void withoutNetworkTheSplashWaitsAndRetryGoesOnOnceItIsBack() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so that it can be restored before retrying.
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        // Without network the four prompts are still answered first, and the no-internet dialog
        // appears after them.
        for (int i = 0; i < 4; i++) {
            answerPermission(splash, true);
        }
        assertTrue(dialogSays(StaticUtils.NO_INTERNET_TITLE));
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // After the retry the start goes on as in launch(true) after its prompts.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.xLinLayRetry));
        runRegistrationService();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitUntil("the fonts are fetched", () -> splash.get().isFinishing());
        next(splash.get(), TermsAndConditionsScreen.class);
    }

    @Test
    public void homeShowsServicesNearTheDeviceAndBackAsksBeforeExiting() {
        HomeScreen home = home();
        assertEquals("3 Near You", ((TextView) home.findViewById(R.id.xTvDailyServiceCnt)).getText().toString());
        home.onBackPressed();
        assertTrue(dialogSays(StaticUtils.EXIT_MESSAGE));
        // In the exit dialog xLinLayRetry keeps the app open and xLinLaySettings exits, so the
        // first click leaves home running and the second finishes it.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.xLinLayRetry));
        assertFalse(home.isFinishing());
        home.onBackPressed();
        click(ShadowDialog.getLatestDialog().findViewById(R.id.xLinLaySettings));
        assertTrue(home.isFinishing());
    }

    @Test
    public void drawerOpensTheCompanyPages() {
        HomeScreen home = home();
        int[] items = {R.id.xLinLayAboutUs, R.id.xLinLayTerms, R.id.xLinLayPrivacy};
        String[] urls = {StaticUtils.ABOUT_US, StaticUtils.TERMS_CONDITIONS, StaticUtils.PRIVACY_POLICY};
        Class<?>[] pages = {AboutUsFragment.class, TermsAndConditionsFragment.class, PrivacyPolicyFragment.class};
        for (int i = 0; i < items.length; i++) {
            // The drawer is opened on every pass, since choosing an item closes it, as checked at
            // the end of each pass.
            click(home.findViewById(R.id.xIvDrawer));
            click(home.findViewById(items[i]));
            // Idling commits the fragment transaction before the content frame is read.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            android.support.v4.app.Fragment page = home.getSupportFragmentManager().findFragmentById(R.id.xLinLayFragmentContent);
            assertEquals(pages[i], page.getClass());
            android.webkit.WebView web = (android.webkit.WebView) page.getView().findViewById(R.id.xWebView);
            // Each page loads its own URL into its WebView, and the shadow records the last URL
            // loaded.
            assertEquals(urls[i], shadowOf(web).getLastLoadedUrl());
            assertFalse(((android.support.v4.widget.DrawerLayout) home.findViewById(R.id.xDrawerLayout)).isDrawerOpen(android.view.Gravity.START));
        }
    }
}
