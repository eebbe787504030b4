/*
 * Places orders straight through the fake server's API, then checks what My Orders, the order
 * details and the cancel screen show for them. placeOrder makes three posts in a fixed order, and
 * the second and third need the transaction id that the first returns. Every test that calls it
 * therefore has exactly one order, at row 0 of the list. myOrders opens the list from the home
 * screen and returns once the list is either filled or showing its empty view. Tests sign in
 * first, because placeOrder reads the user id from the local user table.
 */
package me.renvozo;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

import me.renvozo.activities.CancelOrderScreen;
import me.renvozo.activities.HomeScreen;
import me.renvozo.activities.MyOrderDetailScreen;
import me.renvozo.fragments.menu_fragments.MyOrdersFragment;
import me.renvozo.storage.TezzDatabase;
import me.renvozo.utils.StaticUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OrderTest extends AppTestBase {

    // The signed-in user orders two breads and a pav from Daily Bread Bakery, paying on delivery in four hours
    private void placeOrder() throws Exception {
        TezzDatabase db = TezzDatabase.GET_INSTANCE(app);
        Cursor user = db.getAllDataFromTable(db.mUserTable);
        // Reads the first row of the user table, so a signed-in user must already be stored. The
        // cursor is closed before any network call.
        user.moveToFirst();
        String userId = user.getString(user.getColumnIndex("_id"));
        user.close();
        JSONArray items = new JSONArray().put(new JSONObject().put("itemId", "5101").put("qty", "2"))
                .put(new JSONObject().put("itemId", "5102").put("qty", "1"));
        JSONObject order = new JSONObject().put("userId", userId).put("serviceType", "1")
                .put("business", new JSONArray().put(new JSONObject().put("businessId", "202").put("item", items)));
        // The transaction id returned here ties the delivery details and the confirmation to the
        // same order, so the three posts can't be reordered.
        String transId = post(StaticUtils.TRANSACTION_URL, order).getString("transactionId");
        // The slot is four hours from now. The checkout in ShoppingTest refuses a slot one hour
        // ahead, and aDeliveredOrderIsRated moves server time past this one.
        Calendar slot = Calendar.getInstance();
        slot.add(Calendar.HOUR_OF_DAY, 4);
        // Date and time are formatted separately with Locale.US, so the digits stay ASCII whatever
        // the default locale is.
        post(StaticUtils.WALLET_AND_DELIVERY_DETAIL_URL, new JSONObject().put("userId", userId).put("transactionId", transId)
                .put("addressId", "0").put("deliveryDate", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(slot.getTime()))
                .put("deliveryTime", new SimpleDateFormat("HH:mm:ss", Locale.US).format(slot.getTime())));
        // This call sends the id under the key transId, not transactionId as the previous call
        // did.
        post(StaticUtils.CONFIRM_ORDER, new JSONObject().put("transId", transId).put("transStatusFlag", "1").put("PGID", "1000"));
    }

    private ListView myOrders(HomeScreen home) {
        click(home.findViewById(R.id.xLinLayMyOrders));
        // The list is looked up only once MyOrdersFragment fills the content frame, because its
        // views don't exist before that.
        waitUntil("my orders open", () -> home.getSupportFragmentManager().findFragmentById(R.id.xLinLayFragmentContent) instanceof MyOrdersFragment);
        ListView orders = (ListView) home.findViewById(R.id.xListView);
        // Either condition ends the wait: an adapter means rows arrived, and a shown empty view
        // means none did. Callers check which one happened.
        waitUntil("the orders are loaded", () -> orders.getAdapter() != null || home.findViewById(R.id.xTvEmptyView).isShown());
        return orders;
    }

    @Test
    public void withoutOrdersMyOrdersSaysSo() throws Exception {
        HomeScreen home = signedInHome();
        // The user leaves My Orders while they are fetched (the fetch is held until then), and the fetch fails
        java.util.List<Runnable> held = new java.util.ArrayList<>();
        // While this executor is set, each AsyncTask that starts is added to held instead of
        // running, so the orders fetch can't finish before the user leaves.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        click(home.findViewById(R.id.xLinLayMyOrders));
        // Back is pressed while the fetch is still only queued.
        home.onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // AsyncTasks started after this run normally again; only the tasks already in held stay
        // paused.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The paused fetch runs only now, with the orders endpoint failing. The looper idle that
        // follows delivers its result on the main thread to a screen the user has already left.
        whileFailing("MY_ORDERS_URL", () -> held.forEach(Runnable::run));
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // Reopening starts a fresh fetch. With no order placed, the empty message is expected
        // instead of rows.
        myOrders(home);
        assertTrue(text(home.findViewById(R.id.xTvEmptyView)).contains(StaticUtils.MY_ORDERS_IS_EMPTY));
    }

    @Test
    public void anOrdersDetailsShowItsLinesAndTheMerchantCanBeCalled() throws Exception {
        HomeScreen home = signedInHome();
        placeOrder();
        ListView orders = myOrders(home);
        String listed = rowsText(orders);
        assertTrue(listed, listed.contains("Daily Bread Bakery") && listed.contains("Cash on Delivery") && listed.contains("135"));
        // Row 0 is the only order placed, so clicking it opens that order's details.
        orders.performItemClick(null, 0, 0);
        MyOrderDetailScreen detail = next(home, MyOrderDetailScreen.class);
        ListView lines = (ListView) detail.findViewById(R.id.xListView);
        waitUntil("the lines are loaded", () -> rowsText(lines).contains("Pav"));
        String shown = rowsText(lines);
        // The delivery label and its amount with the rupee sign sit on consecutive lines of one
        // row.
        assertTrue(shown, shown.contains("Whole Wheat Bread") && shown.contains("400 g") && shown.contains("Delivery charges\n\u20B920"));

        // The call button is taken from a row that the adapter builds fresh at position 0.
        View call = lines.getAdapter().getView(0, null, lines).findViewById(R.id.xIvCallMerchant);
        // The first click only asks for CALL_PHONE. answerPermission grants it and returns the
        // permission that was asked for, so a second click is needed to place the call.
        click(call);
        assertEquals(Manifest.permission.CALL_PHONE, answerPermission(detail, true));
        click(call);
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertTrue(dial.getData().toString().contains("5555550222"));
    }

    @Test
    public void anOrderIsCancelledWithAReason() throws Exception {
        HomeScreen home = signedInHome();
        placeOrder();
        ListView orders = myOrders(home);
        // The cancel button sits in row 0, which holds the single order just placed.
        click(orders.getAdapter().getView(0, null, orders).findViewById(R.id.xTvCancelOrder));
        CancelOrderScreen cancel = next(home, CancelOrderScreen.class);
        // Cancelling with no reason chosen is refused with a dialog, and ok() closes it before the
        // form is filled in.
        click(cancel.findViewById(R.id.xTvCancelOrder));
        assertTrue(dialogSays(StaticUtils.SELECT_CANCEL_REASON));
        ok();
        ((Spinner) cancel.findViewById(R.id.xSpReason)).setSelection(2);
        // Spinner selection callbacks are posted, so the looper is idled before the comment is
        // typed and cancel is tapped again.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((EditText) cancel.findViewById(R.id.xEtComment)).setText("Ordered twice");
        click(cancel.findViewById(R.id.xTvCancelOrder));
        waitUntil("the order is cancelled", () -> dialogSays("Success"));
        // The row is rebuilt on every check so that it reflects the reloaded list. The normal
        // status block disappears once the order is cancelled.
        waitUntil("the list shows it cancelled", () -> orders.getAdapter().getView(0, null, orders).findViewById(R.id.xLinLayNormalStatus)
                .getVisibility() == View.GONE);
        assertEquals(View.GONE, orders.getAdapter().getView(0, null, orders).findViewById(R.id.xTvCancelOrder).getVisibility());
        orders.performItemClick(null, 0, 0);
        View bottom = next(home, MyOrderDetailScreen.class).findViewById(R.id.xLinLayBottom);
        // The bottom block becomes visible only once the details are loaded. Its text must show
        // Cancelled and neither of the later states.
        waitUntil("the details are loaded", bottom::isShown);
        String details = text(bottom);
        assertTrue(details, details.contains("Cancelled") && !details.contains("Accepted") && !details.contains("Delivered"));
    }

    @Test
    public void aDeliveredOrderIsRated() throws Exception {
        HomeScreen home = signedInHome();
        placeOrder();
        // Five hours on the fake server's clock is past the four-hour slot that placeOrder chose,
        // so the row is expected to offer rating.
        server.passTime(Duration.ofHours(5).toMillis());
        ListView orders = myOrders(home);
        View rate = orders.getAdapter().getView(0, null, orders).findViewById(R.id.xTvRate);
        assertTrue(rate.getVisibility() == View.VISIBLE);
        click(rate);
        Dialog rating = ShadowDialog.getLatestDialog();
        // Submitting with no stars set is refused with the RATING message. Rate is then clicked
        // again and the newest dialog is taken, rather than reusing the first one.
        click(rating.findViewById(R.id.xTvSubmit));
        assertTrue(dialogSays(StaticUtils.RATING));
        ok();
        click(rate);
        rating = ShadowDialog.getLatestDialog();
        ((RatingBar) rating.findViewById(R.id.xRatingBar)).setRating(5);
        click(rating.findViewById(R.id.xTvSubmit));
        waitUntil("the rating is saved", () -> dialogSays("Thank you for rating Daily Bread Bakery"));
        RatingBar stars = (RatingBar) orders.getAdapter().getView(0, null, orders).findViewById(R.id.xRatingBar);
        // A freshly built row shows the saved five stars. The delta of 0 asks for an exact float
        // match.
        assertEquals(5f, stars.getRating(), 0);
    }
}
