/*
 * Robolectric tests for the signed-in side jobs: saving and removing delivery addresses,
 * favourites and their My Favourites tabs, counted offers with a coupon, the contact form and
 * call, and rating the app. heart tells the favourite icon's state by its drawable resource, and
 * favouritesTab opens My Favourites twice, first to fetch and then to read a tab's list. Requests
 * sent with post change the server's favourites as another device would, and a later visit to My
 * Favourites must reflect them.
 */
package me.renvozo;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import me.renvozo.activities.AddAddressActivity;
import me.renvozo.activities.DailyServicesBusinessCategoryScreen;
import me.renvozo.activities.HomeScreen;
import me.renvozo.activities.MySavedAddressActivity;
import me.renvozo.activities.OneTimeServiceBusinessProductScreen;
import me.renvozo.activities.OneTimeServiceBusinessScreen;
import me.renvozo.activities.PickAddressFromMapActivity;
import me.renvozo.fragments.menu_fragments.ContactUsFragment;
import me.renvozo.fragments.menu_fragments.MyFavouritesFragment;
import me.renvozo.fragments.menu_fragments.OffersFragment;
import me.renvozo.utils.StaticUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MoreJobsTest extends AppTestBase {

    @Test
    public void aDeliveryAddressIsAddedCheckedAndRemoved() throws Exception {
        HomeScreen home = signedInHome();
        click(home.findViewById(R.id.xLinLayMyAddress));
        MySavedAddressActivity addresses = next(home, MySavedAddressActivity.class);
        // The empty-list text being shown is the sign that loading finished with no address saved
        // yet.
        waitUntil("the addresses are loaded", () -> addresses.findViewById(R.id.txt_saved_address_if_empty).isShown());
        click(addresses.findViewById(R.id.txt_saved_add_address));
        PickAddressFromMapActivity pick = next(addresses, PickAddressFromMapActivity.class);
        // The map picker starts at a place beginning with "MG Road", and that place carries into
        // the street field of the form.
        assertTrue(((EditText) pick.findViewById(R.id.xEtLocation)).getText().toString().startsWith("MG Road"));
        click(pick.findViewById(R.id.xTvDone));
        AddAddressActivity add = whenStarted(pick, AddAddressActivity.class);
        assertTrue(((EditText) add.findViewById(R.id.input_add_street_locality)).getText().toString().startsWith("MG Road"));
        // Each save attempt is refused for the next missing field, in this order. Pass 0 is
        // refused for the building and then fills it. Pass 1 is refused for the landmark and then
        // fills it. Pass 2 is refused for the address type, and since i equals filled.length
        // nothing is filled.
        String[] refused = {"Please Enter Building Name/Flat Number", "Please Enter Landmark", "Please Select Address As"};
        int[] filled = {R.id.input_add_building_name, R.id.input_add_land_mark};
        String[] values = {"Lake View, 4B", "Near the metro"};
        for (int i = 0; i < refused.length; i++) {
            click(add.findViewById(R.id.txt_address_save));
            assertTrue(dialogSays(refused[i]));
            ok();
            if (i < filled.length) {
                ((EditText) add.findViewById(filled[i])).setText(values[i]);
            }
        }
        // Picking Home supplies the type, the last missing field, so this save succeeds and the
        // form finishes.
        click(add.findViewById(R.id.rl_address_home));
        click(add.findViewById(R.id.txt_address_save));
        waitUntil("the address is saved", add::isFinishing);

        comeBack(addresses);
        ListView list = (ListView) addresses.findViewById(R.id.list_saved_address);
        waitUntil("the address is listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        String shown = rowsText(list);
        // The landmark typed as "Near the metro" is shown with each word capitalised.
        assertTrue(shown, shown.contains("Home") && shown.contains("Lake View, 4B") && shown.contains("Near The Metro"));
        // With a second address, a row reused as the list scrolls shows and removes its own address
        saveAddress("Tech Park, B2");
        comeBack(addresses);
        waitUntil("both are listed", () -> list.getAdapter().getCount() == 2);
        // Row 0's view is passed as convertView for position 1, so the adapter must rebind a
        // reused view. Its text and remove button must then belong to Tech Park, B2.
        View row = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
        assertTrue(text(row), text(row).contains("Tech Park, B2"));
        View remove = row.findViewById(R.id.img_remove_address);
        click(remove);
        assertTrue(dialogSays("Are You Sure You Want to Remove This Address?"));
        // Backing out of the question must not stop the remove button from asking again.
        ShadowDialog.getLatestDialog().onBackPressed();
        click(remove);
        assertTrue("closed with Back, the question opens again", dialogSays("Are You Sure You Want to Remove This Address?"));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_pop_remove_address_ok));
        // After confirming, one address is left, and it is Lake View, so the reused row removed
        // its own address.
        waitUntil("the address is removed", () -> list.getAdapter().getCount() == 1);
        assertTrue(rowsText(list).contains("Lake View, 4B"));
    }

    /**
     * Returns the drawable resource the favourite icon was created from, read through
     * Robolectric's drawable shadow, so tests can compare it with R.drawable ids.
     */
    private static int heart(Activity screen) {
        return shadowOf(((ImageView) screen.findViewById(R.id.xIvFavourite)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aFavouriteBusinessIsListedUnderMyFavouritesAndOpensFromThere() throws Exception {
        HomeScreen home = signedInHome();
        DailyServicesBusinessCategoryScreen business = dailyBusiness(home);
        String name = ((TextView) business.findViewById(R.id.xTvHeaderTitle)).getText().toString();
        assertEquals(R.drawable.business_favorite_disabled, heart(business));
        click(business.findViewById(R.id.xIvFavourite));
        waitUntil("the business is a favourite", () -> heart(business) == R.drawable.business_favorite_enabled);
        // A newspaper agent made a favourite on another device
        JSONObject news = new JSONObject().put("userId", userId()).put("businessId", "102").put("serviceType", "D").put("categoryId", "2");
        post(StaticUtils.UPDATE_FAVOURITE_URL, news.put("flag", "Y"));

        // Each visit to My Favourites fetches them again
        ListView daily = favouritesTab(home, 0);
        String tabs = text(home.findViewById(R.id.xTabs));
        assertTrue(tabs, tabs.contains("SUBSCRIPTIONS") && tabs.contains("SHOPPING NEARBY"));
        waitUntil("the favourite is listed", () -> rowsText(daily).contains(name));
        // The favourite's first row shows exactly one service image.
        assertEquals(1, ((android.view.ViewGroup) daily.getAdapter().getView(0, null, daily).findViewById(R.id.xLinLayServiceImages)).getChildCount());
        assertTrue(rowsText(daily).contains("City News Agency"));
        daily.performItemClick(null, 0, 0);
        DailyServicesBusinessCategoryScreen opened = next(home, DailyServicesBusinessCategoryScreen.class);
        // Opening the row passes category "1" to the business screen.
        assertEquals("1", opened.getIntent().getStringExtra("categoryId"));
        waitUntil("the favourite opens", () -> opened.findViewById(R.id.xParentFrameLay).getVisibility() == View.VISIBLE);
        assertEquals(name, ((TextView) opened.findViewById(R.id.xTvHeaderTitle)).getText().toString());

        click(opened.findViewById(R.id.xIvFavourite));
        waitUntil("the business is no favourite any more", () -> heart(opened) == R.drawable.business_favorite_disabled);
        // Removing the favourite on the business screen also empties it out of the list already
        // shown, without another visit.
        waitUntil("my favourites follow", () -> !rowsText(daily).contains(name));

        // One removed on another device goes too, once My Favourites has fetched them again
        post(StaticUtils.UPDATE_FAVOURITE_URL, news.put("flag", "N"));
        // Back from the business screen, then a fresh visit to My Favourites, which must drop the
        // agent removed by the server request.
        home.onBackPressed();
        assertFalse(rowsText(favouritesTab(home, 0)).contains("City News Agency"));
    }

    // My Favourites' list on this tab, once a visit has fetched the favourites and the next shows them
    private ListView favouritesTab(HomeScreen home, int tab) {
        // The first visit shows a progress dialog until the fetch ends. Backing out and opening
        // the page again gives a view built from the fetched data.
        page(home, R.id.xLinLayMyFavourites, MyFavouritesFragment.class);
        waitUntil("the favourites are fetched", () -> !((MyFavouritesFragment) home.getSupportFragmentManager()
                .findFragmentById(R.id.xLinLayFragmentContent)).mProgressDialog.isShowing());
        home.onBackPressed();
        ViewPager pager = (ViewPager) page(home, R.id.xLinLayMyFavourites, MyFavouritesFragment.class).findViewById(R.id.pager);
        // Selecting the tab and running the main looper makes the page's views exist;
        // getChildAt(tab) then takes the pager's child at the tab's index.
        pager.setCurrentItem(tab);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView list = (ListView) pager.getChildAt(tab).findViewById(R.id.xListView);
        // The adapter is set only once the list has data, so later reads of its rows are made
        // after this.
        waitUntil("the favourites are listed", () -> list.getAdapter() != null);
        return list;
    }

    @Test
    public void aFavouriteStoreOpensFromTheShoppingTabOfMyFavourites() throws Exception {
        HomeScreen home = signedInHome();
        click(home.findViewById(R.id.xRelLayOneTimeServices));
        OneTimeServiceBusinessScreen nearby = next(home, OneTimeServiceBusinessScreen.class);
        ((ListView) nearby.findViewById(R.id.xVPager).findViewById(R.id.xLvBusiness)).performItemClick(null, 0, 0);
        OneTimeServiceBusinessProductScreen store = whenStarted(nearby, OneTimeServiceBusinessProductScreen.class);
        waitUntil("the store is loaded", () -> store.findViewById(R.id.xParentRelLay).getVisibility() == View.VISIBLE);
        click(store.findViewById(R.id.xIvFavourite));
        waitUntil("the store is a favourite", () -> heart(store) == R.drawable.business_favorite_enabled);
        // A pharmacy made a favourite on another device; the bakery, first by name, opens with its own category
        post(StaticUtils.UPDATE_FAVOURITE_URL, new JSONObject().put("userId", userId()).put("businessId", "203")
                .put("serviceType", "O").put("categoryId", "13").put("flag", "Y"));

        ListView shopping = favouritesTab(home, 1);
        // The shopping tab must list both the store marked here and the pharmacy added through the
        // server.
        waitUntil("the stores are listed", () -> rowsText(shopping).contains("Daily Bread Bakery") && rowsText(shopping).contains("Wellness Pharmacy"));
        shopping.performItemClick(null, 0, 0);
        OneTimeServiceBusinessProductScreen opened = whenStarted(home, OneTimeServiceBusinessProductScreen.class);
        // Row 0 opens with category "11", the bakery's own category, not the pharmacy's "13".
        assertEquals("11", opened.getIntent().getStringExtra("categoryId"));
        waitUntil("the store opens", () -> opened.findViewById(R.id.xParentRelLay).getVisibility() == View.VISIBLE);
        assertTrue(text(opened.findViewById(R.id.xTvHeaderTitle)).contains("Daily Bread Bakery"));
    }

    @Test
    public void offersAreCountedInTheDrawerAndShowTheirCouponCode() {
        HomeScreen home = home();
        // The drawer's offer count reads "2" once the offers have loaded.
        waitUntil("the offers are counted", () -> "2".equals(((TextView) home.findViewById(R.id.xTvOffersCount)).getText().toString()));
        View offers = page(home, R.id.xLinLayOffers, OffersFragment.class);
        ListView list = (ListView) offers.findViewById(R.id.xListView);
        String shown = rowsText(list);
        assertTrue(shown, shown.contains("10% discount") && shown.contains("10% off your shopping order"));
        list.performItemClick(null, 0, 0);
        Dialog offer = ShadowDialog.getLatestDialog();
        // Tapping the first offer opens a dialog showing its coupon code.
        assertEquals("TEZZ10", ((TextView) offer.findViewById(R.id.xTvCouponCode)).getText().toString());
    }

    @Test
    public void theCompanyIsWrittenToOrCalled() throws Exception {
        HomeScreen home = signedInHome();
        View contact = page(home, R.id.xLinLayContactUs, ContactUsFragment.class);
        EditText email = (EditText) contact.findViewById(R.id.xEtEmail);
        EditText query = (EditText) contact.findViewById(R.id.xEtQuery);
        // The email field starts with the signed-in user's address; it is saved at 557 so it can
        // be restored.
        assertTrue(email.getText().toString().endsWith("@tezz.example"));
        click(contact.findViewById(R.id.xTvSubmit));
        // With the query empty, submitting is refused for missing mandatory fields.
        assertTrue(dialogSays(StaticUtils.ENTER_ALL_MANDATORY_FIELDS));
        ok();
        query.setText("My milk came late today");
        String address = email.getText().toString();
        email.setText("asha.tezz.example");
        click(contact.findViewById(R.id.xTvSubmit));
        // An address with no @ is refused as not valid.
        assertTrue(dialogSays(StaticUtils.ENTER_VALID_EMAIL));
        ok();
        email.setText(address);
        click(contact.findViewById(R.id.xTvSubmit));
        waitUntil("the query is sent", () -> dialogSays("we will get back to you soon"));
        // After a successful send, the query field is cleared but the email is left as it is.
        assertEquals("", query.getText().toString());
        ok();

        click(contact.findViewById(R.id.xLinLayCallUs));
        // As with a business's phone, the first tap asks for CALL_PHONE and the second places the
        // call.
        assertEquals(Manifest.permission.CALL_PHONE, answerPermission(home, true));
        click(contact.findViewById(R.id.xLinLayCallUs));
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The expected URI keeps a space after "tel:", exactly as the app builds it.
        assertEquals("tel: +91 5555550100", call.getData().toString());
    }

    @Test
    public void rateUsOpensTheMarketOrSaysThereIsNone() {
        HomeScreen home = home();
        // With activity checking on, Robolectric throws when no activity resolves an intent, so
        // the first tap finds no store and shows the not-found message.
        shadowOf(app).checkActivities(true);
        click(home.findViewById(R.id.xLinLayRateUs));
        assertTrue(dialogSays(StaticUtils.MARKET_NOT_FOUND));
        ok();

        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getPackageName()));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "Store";
        // Registers an activity for the market link of this package, so the next tap resolves and
        // starts the link without a dialog.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, store);
        click(home.findViewById(R.id.xLinLayRateUs));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(market.getData(), started.getData());
        assertFalse(dialogSays(StaticUtils.MARKET_NOT_FOUND));
    }
}
