/*
 * Robolectric tests that drive the daily-service subscription flow end to end: subscribing and
 * paying, the subscription's credits and the business rating, the subscriptions calendar and its
 * date-range edits, tomorrow's edit screen, and the credits shown in the wallet. Each test either
 * subscribes through the screens or starts from subscriber(), which places a ten-day, one-a-day
 * order by posting straight to the same server URLs the app uses, so every later test begins with
 * ten known credits starting tomorrow. Screens are reached by clicking views and picked up with
 * the base class's next and whenStarted helpers. Background work is awaited with waitUntil before
 * anything is asserted. Dates are computed relative to the current day, so the tests never depend
 * on a fixed calendar date.
 */
package me.renvozo;

import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import me.renvozo.activities.CheckOutDetailScreen;
import me.renvozo.activities.DailyServicesBusinessCategoryScreen;
import me.renvozo.activities.EditSubscriptionScreen;
import me.renvozo.activities.EditTomorrowSubscriptionScreen;
import me.renvozo.activities.HomeScreen;
import me.renvozo.activities.OrderConfirmationScreen;
import me.renvozo.activities.SubscribeScreen;
import me.renvozo.fragments.menu_fragments.MySubscriptionsFragment;
import me.renvozo.payment.payu.PaymentModeScreen;
import me.renvozo.storage.TezzDatabase;
import me.renvozo.utils.StaticUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SubscriptionTest extends AppTestBase {

    /**
     * Takes the list on the pager's first page, which these tests use as the subscriptions tab;
     * getChildAt(0) only works once the pager has laid that page out.
     */
    private static ListView subscriptionsTab(DailyServicesBusinessCategoryScreen business) {
        return (ListView) ((ViewPager) business.findViewById(R.id.pager)).getChildAt(0).findViewById(R.id.xListView);
    }

    // Taps a link on the subscriptions-tab row of this service
    private static void tapService(ListView services, String name, int link) {
        // Rows are built through the adapter instead of read from the list's children, so a
        // service scrolled out of view is still found; the first row whose text contains the name
        // wins.
        for (int i = 0; i < services.getAdapter().getCount(); i++) {
            View row = services.getAdapter().getView(i, null, services);
            if (text(row).contains(name)) {
                click(row.findViewById(link));
                return;
            }
        }
        // Reaching the end means no row matched, for example when the business's services never
        // loaded, and the test fails here instead of clicking nothing.
        throw new AssertionError("no service " + name);
    }

    /**
     * Locale.US keeps the digits ASCII whatever the device locale, so the string matches the dates
     * stored by the server and the database. Calendar.add rolls over months and years, so day(1)
     * on 31 December gives 1 January of the next year.
     */
    private static String day(int daysFromToday) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, daysFromToday);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime());
    }

    // A signed-in user who already bought 10 days of one Toned Milk a day, paid on delivery
    private HomeScreen subscriber() throws Exception {
        // Signing in first gives userId() a value before it is put into the order.
        HomeScreen home = signedInHome();
        // totalQty 10 at dailyQty 1 starting tomorrow covers tomorrow through the tenth day, which
        // is where the later "10" credit and remaining-quantity checks come from.
        JSONObject order = new JSONObject().put("userId", userId()).put("serviceType", "0").put("businessId", "101")
                .put("serviceId", "1001").put("totalQty", "10").put("dailyQty", "1").put("startDate", day(1));
        // The three posts must run in this order: the first issues the transaction id, the second
        // attaches the delivery details to it, and the third confirms that same id.
        String transId = post(StaticUtils.TRANSACTION_DS_URL, order).getString("transactionId");
        post(StaticUtils.WALLET_AND_DELIVERY_DETAIL_URL, order.put("transactionId", transId).put("addressId", "0"));
        post(StaticUtils.CONFIRM_ORDER, new JSONObject().put("transId", transId).put("transStatusFlag", "1").put("PGID", "1000"));
        // This is the home screen opened before the order was placed; each test then navigates
        // onward to the screen it checks.
        return home;
    }

    @Test
    public void subscribingToADailyServiceIsCheckedPaidAndSynced() throws Exception {
        // The checkout rejects the form three times, once each for empty days, zero days and zero
        // daily quantity, and only then is it filled correctly.
        HomeScreen home = signedInHome();
        DailyServicesBusinessCategoryScreen business = dailyBusiness(home);
        tapService(subscriptionsTab(business), "Toned Milk", R.id.xTvSubscribe);
        SubscribeScreen subscribe = next(business, SubscribeScreen.class);
        click(subscribe.findViewById(R.id.xTvCheckOutBtn));
        assertTrue(dialogSays(StaticUtils.ENTER_DAYS));
        ok();
        ((EditText) subscribe.findViewById(R.id.xEtNoOfDays)).setText("0");
        click(subscribe.findViewById(R.id.xTvCheckOutBtn));
        assertTrue(dialogSays(StaticUtils.DAYS_IS_ZERO));
        ok();
        ((EditText) subscribe.findViewById(R.id.xEtNoOfDays)).setText("7");
        click(subscribe.findViewById(R.id.xTvCheckOutBtn));
        assertTrue(dialogSays(StaticUtils.DAILY_QUANTITY_ZERO));
        ok();
        // The zero-quantity dialog shows the daily quantity starts at 0, so two taps make it 2;
        // over 7 days that is 14 units.
        click(subscribe.findViewById(R.id.xIvIncrement));
        click(subscribe.findViewById(R.id.xIvIncrement));
        assertTrue(text(subscribe.findViewById(R.id.xTvTotalPrice)).contains("308"));
        click(subscribe.findViewById(R.id.xTvCheckOutBtn));

        CheckOutDetailScreen details = whenStarted(subscribe, CheckOutDetailScreen.class);
        // No delivery-slot section is offered for this daily service.
        assertTrue(details.findViewById(R.id.xLinLayDeliverySlot).getVisibility() == View.GONE);
        click(details.findViewById(R.id.xTvProceed));
        PaymentModeScreen payment = whenStarted(details, PaymentModeScreen.class);
        // The payable line repeats the 308 total from the subscribe screen.
        assertTrue(text(payment.findViewById(R.id.xLinLayDeductionDetail)).contains("Amount payable\n308"));
        click(payment.findViewById(R.id.xTvCOD));
        // Choosing cash on delivery opens a dialog, and this view inside it confirms the choice.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.xLinLaySettings));
        OrderConfirmationScreen confirmation = whenStarted(payment, OrderConfirmationScreen.class);
        // Both conditions are needed: Done shows once the order is placed, but the progress dialog
        // stays up until the sync finishes, and checking the database earlier could find no row.
        waitUntil("the subscription is placed and synced", () -> confirmation.findViewById(R.id.xTvDone).isShown()
                && !confirmation.mProgressDialog.isShowing());
        assertTrue(text(confirmation.getWindow().getDecorView()).contains("Your order has been placed."));
        TezzDatabase db = TezzDatabase.GET_INSTANCE(app);
        // Tomorrow's row for business 101 must carry the quantities chosen above: 2 a day and 7 ×
        // 2 = 14 remaining. The moveToFirst result is not checked, so a missing row fails at
        // getInt.
        Cursor deliveries = db.getAllServicesBasedOnDateAndBusinessId(day(1), "101");
        deliveries.moveToFirst();
        assertEquals(2, deliveries.getInt(deliveries.getColumnIndex("_qty")));
        assertEquals(14, deliveries.getInt(deliveries.getColumnIndex("_remaining_qty")));
        deliveries.close();
    }

    @Test
    public void mySubscriptionShowsItsCreditsAndTheBusinessCanBeRated() throws Exception {
        // subscriber() placed the order before this screen opened, so the screen loads it already
        // subscribed.
        DailyServicesBusinessCategoryScreen business = dailyBusiness(subscriber());
        assertEquals(View.VISIBLE, business.findViewById(R.id.xTvSubscribed).getVisibility());
        tapService(subscriptionsTab(business), "Toned Milk", R.id.xTvView);
        String popup = text(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Remaining 10 and 1 a day are the values posted by subscriber().
        assertTrue(popup, popup.contains("Remaining quantity\n10") && popup.contains("Quantity per day\n1"));
        ShadowDialog.getLatestDialog().dismiss();

        click(business.findViewById(R.id.xTvRateBusiness));
        // The rating dialog is kept in a variable because the validation dialog raised below
        // becomes the latest dialog.
        android.app.Dialog rating = ShadowDialog.getLatestDialog();
        // Submitting with no stars set raises the RATING message.
        click(rating.findViewById(R.id.xTvSubmit));
        assertTrue(dialogSays(StaticUtils.RATING));
        ok();
        ((RatingBar) rating.findViewById(R.id.xRatingBar)).setRating(4);
        click(rating.findViewById(R.id.xTvSubmit));
        waitUntil("the rating is saved", () -> business.findViewById(R.id.xLinLayYouRated).isShown());
        // A delta of 0 is enough because 4 is exact as a float.
        assertEquals(4f, ((RatingBar) business.findViewById(R.id.xUserRating)).getRating(), 0);
    }

    private MySubscriptionsFragment calendar(HomeScreen home) {
        // The menu swaps fragments through a transaction applied later, so the container is polled
        // until it holds the subscriptions fragment, then looked up again to return it.
        click(home.findViewById(R.id.xLinLayMySubscriptions));
        waitUntil("the calendar opens", () -> home.getSupportFragmentManager()
                .findFragmentById(R.id.xLinLayFragmentContent) instanceof MySubscriptionsFragment);
        return (MySubscriptionsFragment) home.getSupportFragmentManager().findFragmentById(R.id.xLinLayFragmentContent);
    }

    // The calendar's date cell showing this day of the month shown
    private static int cell(GridView dates, Calendar day) {
        // A month grid starts with the last days of the previous month, so numbers such as 30 can
        // appear twice. Treating cells 0 to 6 as the first week, a first-row match is accepted
        // only for days 1 to 7, which no earlier month supplies there. For the 30th, a "30" at
        // index 2 is skipped and a later one is returned; for the 3rd, the first match, in the
        // first row, is returned.
        for (int i = 0; i < dates.getAdapter().getCount(); i++) {
            TextView cell = (TextView) dates.getAdapter().getView(i, null, dates);
            if (cell.getText().toString().equals(String.valueOf(day.get(Calendar.DAY_OF_MONTH))) && (i > 6 || day.get(Calendar.DAY_OF_MONTH) < 8)) {
                return i;
            }
        }
        // The message prints the whole date so a failure shows which month was searched.
        throw new AssertionError("no cell for " + day.getTime());
    }

    private static Calendar inDays(int days) {
        // Unlike day(), this keeps the Calendar so cell() can read the day of the month.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, days);
        return day;
    }

    @Test
    public void theCalendarShowsDeliveriesAndADateRangeCanBeChanged() throws Exception {
        // Tomorrow shows the delivery background and lists the subscription. Today moves the
        // selection away from it. The edit screen then rejects a range longer than the credits and
        // a reversed range before saving a valid two-day change.
        HomeScreen home = subscriber();
        MySubscriptionsFragment subscriptions = calendar(home);
        // Idling the main looper runs the calendar's posted setup, so its grids and adapter exist
        // before they are searched.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        List<GridView> grids = views(subscriptions.getView().findViewById(R.id.calendar1), GridView.class);
        // The last GridView inside the calendar is used as the date grid.
        GridView dates = grids.get(grids.size() - 1);
        android.view.ViewGroup calendar = (android.view.ViewGroup) dates.getParent();
        Calendar tomorrow = inDays(1);
        // When tomorrow is the 1st it belongs to the next month, so the third child of the
        // calendar's header row is clicked first to show that month; otherwise the search would
        // find only the current month's 1st.
        if (tomorrow.get(Calendar.DAY_OF_MONTH) == 1) {
            click(((android.view.ViewGroup) calendar.getChildAt(0)).getChildAt(2));
        }
        int tomorrowCell = cell(dates, tomorrow);
        // Backgrounds are compared by the drawable resource they were created from, read through
        // Robolectric's shadow.
        assertEquals(R.drawable.cal_delivery, shadowOf(dates.getAdapter().getView(tomorrowCell, null, dates).getBackground()).getCreatedFromResId());
        // Selecting tomorrow's cell fills the list below with that day's deliveries.
        dates.performItemClick(null, tomorrowCell, tomorrowCell);
        ListView list = (ListView) subscriptions.getView().findViewById(R.id.xPinnedHeaderLvSubscriptions);
        String deliveries = rowsText(list);
        assertTrue(deliveries, deliveries.contains("Nandini Milk Point") && deliveries.contains("Toned Milk") && deliveries.contains("Credits Left : 10") && deliveries.contains("Edit"));

        click(home.findViewById(R.id.xTvToday));
        // Today has no delivery because the order starts tomorrow, so its selected cell uses the
        // no-delivery style and the list loses the service.
        assertEquals(R.drawable.cal_selected_no_delivery,
                shadowOf(dates.getAdapter().getView(cell(dates, inDays(0)), null, dates).getBackground()).getCreatedFromResId());
        assertTrue(rowsText(list).contains("Toned Milk") == false);
        // The index is looked up again because Today may have moved the calendar back a month,
        // leaving the old index pointing at a different day.
        tomorrowCell = cell(dates, tomorrow);
        dates.performItemClick(null, tomorrowCell, tomorrowCell);

        View edit = null;
        // The first row that has an Edit view is used; rows without one are skipped.
        for (int i = 0; i < list.getAdapter().getCount() && edit == null; i++) {
            View row = list.getAdapter().getView(i, null, list);
            edit = row.findViewById(R.id.xTvSubscriptnEdit);
        }
        click(edit);
        EditSubscriptionScreen editing = next(home, EditSubscriptionScreen.class);
        // The order covers tomorrow through the tenth day, so a range ending on the eleventh day
        // needs more than the 10 credits.
        pickDate(editing.findViewById(R.id.xRelLayToDate), inDays(11));
        click(editing.findViewById(R.id.xTvSave));
        assertTrue(dialogSays(StaticUtils.INSUFFICIENT_CREDITS));
        ok();
        // A start on the twelfth day after an end on the eleventh is rejected as reversed.
        pickDate(editing.findViewById(R.id.xRelLayFromDate), inDays(12));
        click(editing.findViewById(R.id.xTvSave));
        assertTrue(dialogSays(StaticUtils.FRM_BEFORE_TO));
        ok();
        // Days 2 to 3 fit inside the credits, and one decrement lowers their quantity so the
        // change is saved.
        pickDate(editing.findViewById(R.id.xRelLayFromDate), inDays(2));
        pickDate(editing.findViewById(R.id.xRelLayToDate), inDays(3));
        click(editing.findViewById(R.id.IvDecrement));
        click(editing.findViewById(R.id.xTvSave));
        waitUntil("the deliveries are changed", () -> dialogSays("Your deliveries have been changed"));
        // After the save, the calendar is polled until the second day's cell shows the
        // edited-delivery background.
        waitUntil("the calendar shows the edited days", () -> shadowOf(dates.getAdapter().getView(cell(dates, inDays(2)), null, dates)
                .getBackground()).getCreatedFromResId() == R.drawable.cal_delivery_edited);
    }

    @Test
    public void tomorrowsDeliveriesCanBeChangedFromHome() throws Exception {
        // Tomorrow's edit screen lists the subscription under its business, and one decrement
        // changes the quantity shown before it is saved.
        HomeScreen home = subscriber();
        click(home.findViewById(R.id.xIvEditSubscriptions));
        EditTomorrowSubscriptionScreen tomorrow = whenStarted(home, EditTomorrowSubscriptionScreen.class);
        ListView list = (ListView) tomorrow.findViewById(R.id.xPinnedHeaderLvEditSubscptn);
        assertTrue(rowsText(list).contains("Nandini Milk Point\nToned Milk"));
        // Row 1 is used because the assertion above shows the business name as the first line of
        // the list's text, ahead of the service row.
        click(list.getAdapter().getView(1, null, list).findViewById(R.id.xIvDecrement));
        // After the decrement the row shows the service with a 500 ml quantity.
        assertTrue(rowsText(list).contains("Toned Milk\n500 ml"));
        click(tomorrow.findViewById(R.id.xTvSave));
        waitUntil("tomorrow's deliveries are changed", () -> dialogSays("Your deliveries have been changed"));
    }

    @Test
    public void myWalletShowsTheCreditsLeft() throws Exception {
        HomeScreen home = subscriber();
        click(home.findViewById(R.id.xLinLayMyWallet));
        // Each step is checked for null because the wallet list and its adapter appear only after
        // the fragment loads, and polling earlier would throw.
        waitUntil("the credits are shown", () -> {
            View list = home.findViewById(R.id.xPHLvSubscriptions);
            return list != null && ((ListView) list).getAdapter() != null && rowsText((ListView) list).contains("Credits Left");
        });
        String credits = rowsText((ListView) home.findViewById(R.id.xPHLvSubscriptions));
        // The wallet shows the same 10 credits that subscriber() bought.
        assertTrue(credits, credits.contains("Nandini Milk Point") && credits.contains("Toned Milk") && credits.contains("Credits Left: 10"));
    }
}
