/*
 * Tests of the local database and preference singletons called directly, with no screens: cart
 * uniqueness and per-business totals, favourites and their service images, subscription sync
 * replacing and pruning dates, and preference defaults and coordinate precision. Each test gets
 * the shared instances from the app context. The count helper closes every cursor it measures, so
 * the counting assertions leave no cursor open.
 */
package me.renvozo.storage;

import android.database.Cursor;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

import me.renvozo.AppTestBase;
import me.renvozo.models.FavouriteBusiness;
import me.renvozo.models.FavouriteBusinessService;
import me.renvozo.models.MySubscriptionServiceItem;
import me.renvozo.models.MySubscriptionServiceItemDate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StorageTest extends AppTestBase {

    /**
     * Returns the row count and closes the cursor, so callers must not read that cursor
     * afterwards.
     */
    private int count(Cursor c) {
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void cartKeepsOneRowPerItemAndBusinessAndTotalsEachBusiness() {
        TezzDatabase db = TezzDatabase.GET_INSTANCE(app);
        db.insertItemToCart("1", "10", "Dairy", "30", "Milk", "1 l", "", 50, 2);
        db.insertItemToCart("1", "10", "Dairy", "30", "Milk", "1 l", "", 50, 9); // same key: refused
        db.insertItemToCart("2", "10", "Dairy", "30", "Curd", "500 g", "", 30, 1);
        db.insertItemToCart("1", "20", "Bakery", "45", "Bread", "400 g", "", 40, 1);

        Cursor sum = db.getSumOfAmountForBusiness("10");
        sum.moveToFirst();
        // The last two arguments multiply into the total: 50 × 2 + 30 × 1 = 130; the refused
        // insert and business 20's bread are not counted.
        assertEquals(130, sum.getInt(0));
        sum.close();
        assertEquals(2, count(db.getDistinctBusinessIdsFromCart()));

        db.updateItemInCart("1", "10", 3);
        sum = db.getSumOfAmountForBusiness("10");
        sum.moveToFirst();
        // After item 1's quantity becomes 3: 50 × 3 + 30 × 1 = 180.
        assertEquals(180, sum.getInt(0));
        sum.close();

        db.deleteItemFromCart("1", "10");
        assertEquals(0, count(db.checkItemExistsInCart("1", "10")));
        assertEquals(1, count(db.checkItemExistsInCart("1", "20")));
    }

    @Test
    public void favouritesAreFoundByServiceTypeAndRemovedWithTheirServiceImages() {
        TezzDatabase db = TezzDatabase.GET_INSTANCE(app);
        db.insertFavourites(new ArrayList<>(Arrays.asList(
                new FavouriteBusiness("10", "0", "Dairy", "", "12.9", "77.6", "30", "4", "", "3"),
                new FavouriteBusiness("20", "1", "Bakery", "", "12.9", "77.6", "45", "3", "5", ""))));
        db.insertDsFavouriteBusinessServices(new ArrayList<>(Arrays.asList(
                new FavouriteBusinessService("10", "a.png"), new FavouriteBusinessService("10", "b.png"))));

        // Only business 10 has service type "0".
        assertEquals(1, count(db.getFavouriteBusinessIdLstBasedOnServiceType("0")));
        assertEquals(2, count(db.getAllFavouriteBusinessServiceImages("10")));

        db.deleteBusinessFromFavourite("10");
        assertEquals(0, count(db.checkBusinessExistInFavourites("10")));
        // Deleting the favourite also removes its two service images, while business 20 stays.
        assertEquals(0, count(db.getAllFavouriteBusinessServiceImages("10")));
        assertEquals(1, count(db.checkBusinessExistInFavourites("20")));
    }

    private MySubscriptionServiceItem service(String remaining) {
        // Only the remaining quantity varies between syncs, so later assertions can tell which row
        // survived.
        return new MySubscriptionServiceItem("10", "Dairy", "5", "Milk", "", "1", "l", "50", "1",
                "2026-12-01", "30", "30", "1", remaining);
    }

    @Test
    public void subscriptionSyncReplacesAServiceDatesAndPrunesOldOnes() {
        TezzDatabase db = TezzDatabase.GET_INSTANCE(app);
        db.insertOrUpdateSubscriptionData(new ArrayList<>(Arrays.asList(service("30"))), new ArrayList<>(Arrays.asList(
                new MySubscriptionServiceItemDate("10", "5", "2026-11-20", "1", "0", "1"),
                new MySubscriptionServiceItemDate("10", "5", "2026-12-11", "1", "0", "0"))));
        assertEquals(1, count(db.getDistinctBusinessBasedOnDate("2026-12-11")));

        // The next sync of the same service replaces its row and all of its dates
        db.insertOrUpdateSubscriptionData(new ArrayList<>(Arrays.asList(service("29"))), new ArrayList<>(Arrays.asList(
                new MySubscriptionServiceItemDate("10", "5", "2026-12-12", "2", "1", "0"))));
        // One row remains, so the second sync replaced the service row instead of adding another.
        assertEquals(1, count(db.getAllDataFromTable(db.mMySubscriptionServiceListTable)));
        assertEquals(0, count(db.getDistinctBusinessBasedOnDate("2026-12-11")));
        Cursor c = db.getAllServicesBasedOnDateAndBusinessId("2026-12-12", "10");
        c.moveToFirst();
        // The 29 comes from the second sync's row.
        assertEquals(29, c.getInt(c.getColumnIndex("_remaining_qty")));
        c.close();
        assertEquals(1, count(db.getSubscribedEditedDates("1")));

        // A row dated 2026-12-12 survives a cutoff of that same day and is deleted by a cutoff one
        // day later, so only dates strictly before the argument are removed.
        db.deleteDateBeforeTwoWeeks("2026-12-12");
        assertEquals(1, count(db.getAllDataFromTable(db.mMySubscriptionDateListTable)));
        db.deleteDateBeforeTwoWeeks("2026-12-13");
        assertEquals(0, count(db.getAllDataFromTable(db.mMySubscriptionDateListTable)));
    }

    @Test
    public void preferencesKeepExactCoordinatesAndDefaultToLoggedOut() {
        TezzPreferences pref = TezzPreferences.GET_INSTANCE(app);
        // A fresh store reads as logged out, terms not accepted and an empty token.
        assertFalse(pref.mGetLoginStatus());
        assertFalse(pref.mGetTermsAndConditionsStatus());
        assertEquals("", pref.mGetGcmRegToken());
        pref.mSaveCurrentLatitude(12.971598765);
        pref.mSaveCurrentLongitude(-77.594562);
        pref.mSaveLoginStatus(true);
        // A delta of 0 requires the nine-decimal latitude and the negative longitude to come back
        // exactly, which a float could not hold.
        assertEquals(12.971598765, pref.mGetCurrentLatitude(), 0);
        assertEquals(-77.594562, pref.mGetCurrentLongitude(), 0);
        assertTrue(pref.mGetLoginStatus());
    }
}
