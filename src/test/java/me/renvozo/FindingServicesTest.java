/*
 * Robolectric tests that start from the home screen and check how the app finds services: the
 * daily and shopping lists by category, a place typed when location services are off, searching
 * another place or going back to the device's own, filtering by name, and opening a business from
 * its map marker. The private helpers share the steps the tests repeat. dailyServices and
 * firstList open the daily screen and read its first business list. searchPlace drives the place
 * autocomplete. markers reads the map's markers by reflection, and tapInfoWindow fires a marker's
 * info-window click through the screen itself.
 */
package me.renvozo;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;

import me.renvozo.activities.DailyServiceBusinessScreen;
import me.renvozo.activities.DailyServicesBusinessCategoryScreen;
import me.renvozo.activities.EnterLocationManuallyActivity;
import me.renvozo.activities.HomeScreen;
import me.renvozo.activities.OneTimeServiceBusinessCategoryScreen;
import me.renvozo.activities.OneTimeServiceBusinessProductScreen;
import me.renvozo.activities.OneTimeServiceBusinessScreen;
import me.renvozo.storage.TezzPreferences;
import me.renvozo.utils.StaticUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FindingServicesTest extends AppTestBase {

    @Test
    public void dailyServicesNearMeAreListedByCategory() {
        HomeScreen home = home();
        click(home.findViewById(R.id.xRelLayDailyServices));
        DailyServiceBusinessScreen screen = next(home, DailyServiceBusinessScreen.class);
        String tabs = text(screen.findViewById(R.id.xTabs));
        // The tab strip's text is the failure message, so a failing run shows which tabs were
        // there. Subscriptions near the start place must offer milk and newspapers but no water.
        assertTrue(tabs, tabs.contains("MILK") && tabs.contains("NEWSPAPER") && !tabs.contains("WATER"));
        // findViewById on the pager returns the first descendant with that id, so this is the list
        // of whichever page the pager holds first.
        ListView list = (ListView) ((ViewPager) screen.findViewById(R.id.xVPager)).findViewById(R.id.xLvBusiness);
        String businesses = rowsText(list);
        assertTrue(businesses, businesses.contains("Nandini Milk Point") && businesses.contains("Fresh Dairy and News"));
        // City News Agency is a newspaper business, but it is not near the place used here; it
        // shows up only after searching MG Road in the location test.
        assertFalse(businesses.contains("City News Agency"));
    }

    @Test
    public void shoppingServicesNearMeAreListedByCategory() {
        HomeScreen home = home();
        click(home.findViewById(R.id.xRelLayOneTimeServices));
        OneTimeServiceBusinessScreen screen = next(home, OneTimeServiceBusinessScreen.class);
        String tabs = text(screen.findViewById(R.id.xTabs));
        assertTrue(tabs, tabs.contains("GROCERY") && tabs.contains("BAKERY") && tabs.contains("PHARMACY"));
        // findViewById is a View method, so no ViewPager cast is needed to search inside the
        // pager.
        String businesses = rowsText((ListView) screen.findViewById(R.id.xVPager).findViewById(R.id.xLvBusiness));
        assertTrue(businesses, businesses.contains("Green Basket Grocers") && businesses.contains("Daily Bread Bakery"));
    }

    /**
     * Taps the daily-services tile on home and returns the screen that tap started; several tests
     * open the daily list this way.
     */
    private DailyServiceBusinessScreen dailyServices(HomeScreen home) {
        click(home.findViewById(R.id.xRelLayDailyServices));
        return next(home, DailyServiceBusinessScreen.class);
    }

    /**
     * Gives the text of the first business list, or "" when the pager holds no list yet. Callers
     * can then test contains() directly, including inside waitUntil polls, without a null check.
     */
    private static String firstList(android.app.Activity screen) {
        ListView list = (ListView) screen.findViewById(R.id.xVPager).findViewById(R.id.xLvBusiness);
        return list == null ? "" : rowsText(list);
    }

    @Test
    public void withLocationServicesOffTheTypedPlaceIsUsed() {
        // The device is put at MG Road with the GPS provider off, so the place the user types has
        // to win. The latitude assertion at the end checks for Hebbal's 13.0358, not the device's
        // 12.9756.
        locateDevice(12.9756, 77.6066);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        HomeScreen home = openHome();
        // With GPS off, opening home brings up a dialog with the enable message and a manual
        // option, and tapping its retry view opens the manual-entry screen.
        waitUntil("the location dialog shows", () -> dialogSays(StaticUtils.GPS_ENABLE_MESSAGE));
        assertTrue(dialogSays("Manually"));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.xLinLayRetry));
        EnterLocationManuallyActivity manual = next(home, EnterLocationManuallyActivity.class);
        ((EditText) manual.findViewById(R.id.xEtLocation)).setText("Nowhere Town");
        click(manual.findViewById(R.id.xTvDone));
        // No HostGeocoder place contains "nowhere town", and the text contains none of their names
        // either, so the lookup finds nothing and the app shows a refusal.
        waitUntil("an unknown place is refused", () -> dialogSays("No place was found"));
        ok();
        ((EditText) manual.findViewById(R.id.xEtLocation)).setText("Hebbal");
        click(manual.findViewById(R.id.xTvDone));
        // "Hebbal" matches the geocoder's "hebbal, bengaluru", so the entry screen finishes, and
        // its result is then handed back to home.
        waitUntil("the place is found", manual::isFinishing);
        comeBackWithResult(home, manual);
        waitUntil("services near the typed place are shown",
                () -> home.findViewById(R.id.xTvDailyServiceCnt).getVisibility() == View.VISIBLE);
        assertEquals("1 Near You", ((TextView) home.findViewById(R.id.xTvDailyServiceCnt)).getText().toString());
        // Hebbal's latitude from the geocoder table is stored as the current position; 1e-9 allows
        // only rounding differences.
        assertEquals(13.0358, TezzPreferences.GET_INSTANCE(app).mGetCurrentLatitude(), 1e-9);
    }

    // The user picks the place the autocomplete suggests for the text
    private void searchPlace(DailyServiceBusinessScreen screen, String text) {
        // Runs the adapter's filter with the text, waits for at least one suggestion, and checks
        // that the first one contains the text. It then calls the item listener for position 0
        // with null parent and view, so the listener has to rely on the position alone.
        AutoCompleteTextView location = (AutoCompleteTextView) screen.findViewById(R.id.xAutocompleteTvChangeLocation);
        ((android.widget.Filterable) location.getAdapter()).getFilter().filter(text);
        waitUntil("the place is suggested", () -> location.getAdapter().getCount() > 0);
        assertTrue(text(location.getAdapter().getView(0, null, null)).contains(text));
        location.getOnItemClickListener().onItemClick(null, null, 0, 0);
    }

    @Test
    public void changingTheSearchLocationOrGoingBackToMineRebuildsTheLists() throws Exception {
        // The device stands at Hebbal, whose own services, such as AquaPure Water, must be back at
        // the end of the test.
        locateDevice(13.0358, 77.5970);
        HomeScreen home = openHome();
        waitUntil("services near Hebbal are shown", () -> home.findViewById(R.id.xTvDailyServiceCnt).getVisibility() == View.VISIBLE);
        DailyServiceBusinessScreen screen = dailyServices(home);
        // The view is kept before the searches so that the later assertions read the same field
        // the searches filled.
        AutoCompleteTextView location = (AutoCompleteTextView) screen.findViewById(R.id.xAutocompleteTvChangeLocation);
        searchPlace(screen, "MG Road");
        waitUntil("the services there are listed", () -> text(screen.findViewById(R.id.xTabs)).contains("NEWSPAPER"));
        // A category the first place lacked gets its pins on the map
        ((ViewPager) screen.findViewById(R.id.xVPager)).setCurrentItem(1);
        // Runs the main-thread work posted by the page change, so the new page's markers are on
        // the map before they are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(markers(screen).toString(), markers(screen).toString().contains("City News Agency"));

        searchPlace(screen, "Chamundi");
        // Near Chamundi Hill no daily service exists, so the empty view shows the unavailable
        // message instead of a list.
        waitUntil("no service is found there", () -> text(screen.findViewById(R.id.xLinLayEmpty)).contains(StaticUtils.DAILY_SERVICE_UNAVAILABLE));
        // The field holds the geocoder's address line for that place, name + ", " + locality.
        assertEquals("Chamundi Hill, Mysuru", location.getText().toString());

        // Going back to the device's own place must refill both the list and the field with
        // Hebbal.
        screen.onMyLocationButtonClick();
        waitUntil("my place's services are back", () -> firstList(screen).contains("AquaPure Water"));
        assertTrue(location.getText().toString().startsWith("Hebbal"));
    }

    /**
     * No waitUntil after setText: the lists and the empty message are expected to change as soon
     * as the text is set.
     */
    @Test
    public void searchFiltersCategoriesAndBusinessesByName() {
        DailyServiceBusinessScreen screen = dailyServices(home());
        click(screen.findViewById(R.id.xIvSearch));
        EditText search = (EditText) screen.findViewById(R.id.xEtSearch);
        search.setText("dairy");
        String found = firstList(screen);
        // "dairy" matches Fresh Dairy and News by name but not Nandini Milk Point, so the filter
        // must go by business name.
        assertTrue(found, found.contains("Fresh Dairy and News") && !found.contains("Nandini"));
        search.setText("plumber");
        // A word that matches no category or business leaves the empty view with the no-result
        // message.
        assertTrue(text(screen.findViewById(R.id.xLinLayEmpty)).contains(StaticUtils.SEARCH_NO_RESULT_BUSINESS));
    }

    // The markers the screen's map shows
    private static List<Marker> markers(android.app.Activity screen) throws Exception {
        // getDeclaredField reads the field named mMarkers declared on the GoogleMap class itself.
        // If no such field exists, NoSuchFieldException is thrown and the calling test fails.
        GoogleMap map = ((MapFragment) screen.getFragmentManager().findFragmentById(R.id.map)).getMap();
        Field markers = GoogleMap.class.getDeclaredField("mMarkers");
        markers.setAccessible(true);
        // Unchecked cast: the field's contents are taken to be Marker objects.
        return (List<Marker>) markers.get(map);
    }

    // The user taps the info window of the marker with this title
    private static void tapInfoWindow(android.app.Activity screen, String title) throws Exception {
        // Matches on marker.toString(), so the title has to appear in that string. The first match
        // wins, and the screen must implement OnInfoWindowClickListener or the cast throws. With
        // no match, the AssertionError names the missing title.
        for (Marker marker : markers(screen)) {
            if (marker.toString().contains(title)) {
                ((GoogleMap.OnInfoWindowClickListener) screen).onInfoWindowClick(marker);
                return;
            }
        }
        throw new AssertionError("no marker for " + title);
    }

    @Test
    public void aMarkerOnTheMapOpensItsBusinessWhoseNumberCanBeCalled() throws Exception {
        HomeScreen home = home();
        // A store's marker opens the store as its row does: with sub-categories first, or straight to its products
        click(home.findViewById(R.id.xRelLayOneTimeServices));
        OneTimeServiceBusinessScreen shops = next(home, OneTimeServiceBusinessScreen.class);
        tapInfoWindow(shops, "Green Basket Grocers");
        // Green Basket Grocers opens its sub-category list (Vegetables), not its products.
        OneTimeServiceBusinessCategoryScreen grocer = whenStarted(shops, OneTimeServiceBusinessCategoryScreen.class);
        assertTrue(rowsText((ListView) grocer.findViewById(R.id.xLvSubCategoryLst)).contains("Vegetables"));
        ((ViewPager) shops.findViewById(R.id.xVPager)).setCurrentItem(2);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        tapInfoWindow(shops, "Wellness Pharmacy");
        // Wellness Pharmacy goes straight to its products, with no sub-category step.
        OneTimeServiceBusinessProductScreen pharmacy = whenStarted(shops, OneTimeServiceBusinessProductScreen.class);
        waitUntil("the products show", () -> pharmacy.findViewById(R.id.xParentRelLay).getVisibility() == View.VISIBLE);
        assertTrue(rowsText((ListView) pharmacy.findViewById(R.id.pager).findViewById(R.id.xLvBusiness)).contains("Hand Sanitizer"));

        DailyServiceBusinessScreen screen = dailyServices(home);
        tapInfoWindow(screen, "Nandini Milk Point");
        DailyServicesBusinessCategoryScreen business = next(screen, DailyServicesBusinessCategoryScreen.class);
        waitUntil("the business is loaded", () -> business.findViewById(R.id.xParentFrameLay).getVisibility() == View.VISIBLE);
        assertEquals("Nandini Milk Point", ((TextView) business.findViewById(R.id.xTvHeaderTitle)).getText().toString());
        ((ViewPager) business.findViewById(R.id.pager)).setCurrentItem(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Takes the pager's second child view after the switch to page 1 and reads that page's
        // information list from it.
        ListView information = (ListView) ((ViewPager) business.findViewById(R.id.pager)).getChildAt(1).findViewById(R.id.xListView);
        String details = rowsText(information);
        // The details must hold the phone number, the delivery hours and the review count.
        assertTrue(details, details.contains("+91 5555550111") && details.contains("05:30 AM - 08:00 AM") && details.contains("(2 Reviews)"));

        // getView builds a fresh row for position 3, the phone row, and the click goes to its
        // description view, so the call action must be bound when the row is built.
        View phone = information.getAdapter().getView(3, null, information).findViewById(R.id.xTvInformationDescription);
        click(phone);
        // The first tap only asks for CALL_PHONE; answerPermission grants it and gives back the
        // permission's name.
        assertEquals(Manifest.permission.CALL_PHONE, answerPermission(business, true));
        // With the permission granted, the same tap now starts the call.
        click(phone);
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The tel URI keeps the space inside the number exactly as listed.
        assertEquals("tel:+91 5555550111", call.getData().toString());
    }
}
