/*
 * Drives the shopping flow under Robolectric against the fake server: from a store in the nearby
 * list, through the cart and the delivery details, to each payment mode. The helpers chain
 * together. store opens a store's product screen, deliveryDetails puts two breads in the cart and
 * reaches CheckOutDetailScreen, and paymentMode goes on from there to PaymentModeScreen. Every
 * payment test therefore starts with goods of 90 plus a delivery charge of 20. Card and wallet
 * tests read the HTML form that NativePaymentScreen loads into its WebView, using value. They play
 * PayU's answer by calling the WebView client's URL override with the form's success or failure
 * URL.
 */
package me.renvozo;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.renvozo.activities.CheckOutDetailScreen;
import me.renvozo.activities.CheckOutScreen;
import me.renvozo.activities.HomeScreen;
import me.renvozo.activities.OneTimeServiceBusinessCategoryScreen;
import me.renvozo.activities.OneTimeServiceBusinessProductScreen;
import me.renvozo.activities.OneTimeServiceBusinessScreen;
import me.renvozo.activities.OrderConfirmationScreen;
import me.renvozo.activities.RemoveAddressActivity;
import me.renvozo.payment.payu.CreditCardScreen;
import me.renvozo.payment.payu.DebitCardScreen;
import me.renvozo.payment.payu.NativePaymentScreen;
import me.renvozo.payment.payu.NetBankingScreen;
import me.renvozo.payment.payu.PayUConstant;
import me.renvozo.payment.payu.PaymentModeScreen;
import me.renvozo.utils.StaticUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShoppingTest extends AppTestBase {

    // Opens a store from the first tab of Shopping Nearby
    private OneTimeServiceBusinessProductScreen store(HomeScreen home, String name) {
        // whenStarted returns the activity started from the nearby screen. The products are ready
        // only once the parent layout turns visible.
        OneTimeServiceBusinessProductScreen store = whenStarted(tapStore(home, name), OneTimeServiceBusinessProductScreen.class);
        waitUntil("the products show", () -> store.findViewById(R.id.xParentRelLay).getVisibility() == View.VISIBLE);
        return store;
    }

    private OneTimeServiceBusinessScreen tapStore(HomeScreen home, String name) {
        click(home.findViewById(R.id.xRelLayOneTimeServices));
        OneTimeServiceBusinessScreen nearby = next(home, OneTimeServiceBusinessScreen.class);
        // findViewById on the pager returns the first store list in its view tree, and that is the
        // list searched.
        ListView stores = (ListView) nearby.findViewById(R.id.xVPager).findViewById(R.id.xLvBusiness);
        int row = 0;
        // Rows are built one at a time from the top until one row's text contains the name, so the
        // first match wins.
        while (!text(stores.getAdapter().getView(row, null, stores)).contains(name)) {
            row++;
        }
        // The row index is passed as both the position and the id.
        stores.performItemClick(null, row, row);
        return nearby;
    }

    private static ListView products(Activity store) {
        // Returns the first product list found inside the pager; on a tabbed store this is
        // whichever page's list comes first in the tree.
        return (ListView) store.findViewById(R.id.pager).findViewById(R.id.xLvBusiness);
    }

    // Taps + or - on the product row with this name
    private static void tap(ListView products, String name, int button) {
        // Each row is built fresh with no view to reuse, and the button inside that built row is
        // clicked. Because the match uses contains, a name that is part of another product's name
        // matches whichever of the two rows comes first.
        for (int i = 0; i < products.getAdapter().getCount(); i++) {
            View row = products.getAdapter().getView(i, null, products);
            if (text(row).contains(name)) {
                click(row.findViewById(button));
                return;
            }
        }
        // Reached only when no row's text contains the name.
        throw new AssertionError("no product " + name);
    }

    private static String cartCount(Activity store) {
        // The badge counts units, not distinct products, as the 3 and then 2 in the first test
        // show.
        return ((TextView) store.findViewById(R.id.xTvCartCount)).getText().toString();
    }

    // Two breads in the cart of a signed-in user, through to the delivery details
    private CheckOutDetailScreen deliveryDetails() throws Exception {
        HomeScreen home = signedInHome();
        OneTimeServiceBusinessProductScreen store = store(home, "Daily Bread Bakery");
        // Two taps of + on the same product give two units, so the cart total is 2 × 45 = 90. The
        // payment screen shows 110 once the delivery charge of 20 is added.
        tap(products(store), "Whole Wheat Bread", R.id.xIvIncrement);
        tap(products(store), "Whole Wheat Bread", R.id.xIvIncrement);
        click(store.findViewById(R.id.xRelLayCart));
        CheckOutScreen cart = next(store, CheckOutScreen.class);
        click(cart.findViewById(R.id.xLinLayCheckOut));
        return whenStarted(cart, CheckOutDetailScreen.class);
    }

    private PaymentModeScreen paymentMode() throws Exception {
        CheckOutDetailScreen details = deliveryDetails();
        // Proceeding without choosing a slot or a coupon is enough to reach PaymentModeScreen.
        click(details.findViewById(R.id.xTvProceed));
        return whenStarted(details, PaymentModeScreen.class);
    }

    private static String value(String html, String field) {
        // The pattern needs name before value, both in double quotes, and takes the first match. A
        // field that is absent gives null, which the wallet test relies on for pg.
        Matcher matcher = Pattern.compile("name=\"" + field + "\" value=\"([^\"]*)\"").matcher(html);
        return matcher.find() ? matcher.group(1) : null;
    }

    // The PayU form NativePaymentScreen opens, once the server has signed it
    private String payUForm(NativePaymentScreen payU) {
        WebView web = (WebView) payU.findViewById(R.id.xWebView);
        // The form counts as ready only once the WebView has had data loaded with a base URL.
        waitUntil("the PayU form is signed", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        String form = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(form.contains("action=\"" + PayUConstant.PAYU_ACTION + "\""));
        // 128 lowercase hex digits make 512 bits; an empty or missing hash fails here.
        assertTrue(value(form, "hash").matches("[0-9a-f]{128}"));
        return form;
    }

    // PayU sends the user back to one of the URLs of the form
    private static void gatewayRedirect(NativePaymentScreen payU, String form, String urlField, String query) {
        WebView web = (WebView) payU.findViewById(R.id.xWebView);
        // The URL is the form's own surl or furl with the query appended. A true result means the
        // client handled the redirect itself.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, value(form, urlField) + "?" + query));
    }

    private String confirmation(Activity from) {
        OrderConfirmationScreen confirmation = whenStarted(from, OrderConfirmationScreen.class);
        // The done button shows once the result is in. The whole window's text is returned so
        // callers can check either the placed wording or the refused wording.
        waitUntil("the order is confirmed", () -> confirmation.findViewById(R.id.xTvDone).isShown());
        return text(confirmation.getWindow().getDecorView());
    }

    @Test
    public void productsGoIntoTheCartAndACashOnDeliveryOrderIsPlaced() throws Exception {
        HomeScreen home = signedInHome();
        OneTimeServiceBusinessProductScreen store = store(home, "Daily Bread Bakery");
        String shown = rowsText(products(store));
        // 45 is the bread's unit price, shown in its row next to the 400 g weight.
        assertTrue(shown, shown.contains("Whole Wheat Bread") && shown.contains("400 g") && shown.contains("45"));
        tap(products(store), "Whole Wheat Bread", R.id.xIvIncrement);
        tap(products(store), "Whole Wheat Bread", R.id.xIvIncrement);
        tap(products(store), "Pav", R.id.xIvIncrement);
        // Two breads and one pav make three units; removing the pav leaves 2.
        waitUntil("the cart badge counts the units", () -> cartCount(store).equals("3"));
        tap(products(store), "Pav", R.id.xIvDecrement);
        waitUntil("the cart badge follows", () -> cartCount(store).equals("2"));

        click(store.findViewById(R.id.xRelLayCart));
        CheckOutScreen cart = next(store, CheckOutScreen.class);
        // Non-digits such as the currency sign are stripped before comparing: 2 × 45 = 90.
        assertEquals("90", ((TextView) cart.findViewById(R.id.xTvGrandTotal)).getText().toString().replaceAll("\\D", ""));
        click(cart.findViewById(R.id.xLinLayCheckOut));
        CheckOutDetailScreen details = whenStarted(cart, CheckOutDetailScreen.class);
        click(details.findViewById(R.id.xTvProceed));
        PaymentModeScreen payment = whenStarted(details, PaymentModeScreen.class);
        String amounts = text(payment.findViewById(R.id.xLinLayDeductionDetail));
        // 90 for the goods plus a delivery charge of 20 gives 110. Each label and its amount sit
        // on consecutive lines.
        assertTrue(amounts, amounts.contains("90") && amounts.contains("Delivery charges\n20") && amounts.contains("110"));
        click(payment.findViewById(R.id.xTvCOD));
        assertTrue(dialogSays(StaticUtils.COD));
        // xLinLaySettings is the confirming button of the cash-on-delivery dialog; the
        // confirmation screen follows it directly.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.xLinLaySettings));
        String placed = confirmation(payment);
        // (?s) lets .* span lines. The id must start on the line after the label, as TZ followed
        // by digits.
        assertTrue(placed, placed.contains("Your order has been placed") && placed.matches("(?s).*Order ID\\(s\\):\nTZ\\d+.*"));
    }

    @Test
    public void anEmptyCartIsNotCheckedOut() throws Exception {
        HomeScreen home = signedInHome();
        OneTimeServiceBusinessProductScreen store = store(home, "Daily Bread Bakery");
        tap(products(store), "Pav", R.id.xIvIncrement);
        click(store.findViewById(R.id.xRelLayCart));
        CheckOutScreen cart = next(store, CheckOutScreen.class);
        // Pav sits at position 1 of this list, and one tap of - takes it from one unit to zero,
        // which leaves the cart empty.
        ListView lines = (ListView) cart.findViewById(R.id.xHeaderListView);
        assertTrue(rowsText(lines).contains("Pav"));
        click(lines.getAdapter().getView(1, null, lines).findViewById(R.id.xIvDecrement));
        click(cart.findViewById(R.id.xLinLayCheckOut));
        // Checking out with nothing left is refused with a dialog instead of opening the delivery
        // details.
        assertTrue(dialogSays(StaticUtils.CART_IS_EMPTY));
    }

    @Test
    public void deliveryNeedsThreeHoursAndACouponLowersThePrice() throws Exception {
        CheckOutDetailScreen details = deliveryDetails();
        // Saved addresses are offered, and can be removed; a row reused as a list scrolls shows its own address
        saveAddress("Lake View, 4B");
        saveAddress("Tech Park, B2");
        comeBack(details);
        ListView offered = details.getListView();
        waitUntil("the addresses are offered", () -> offered.getAdapter() != null && offered.getAdapter().getCount() == 2);
        // Row 0's view is passed as the view to reuse for row 1, and the result must show the
        // second address, not what row 0 left in it.
        assertTrue(text(offered.getAdapter().getView(1, offered.getAdapter().getView(0, null, offered), offered)).contains("Tech Park, B2"));
        click(details.findViewById(R.id.xTvRemoveAddress));
        RemoveAddressActivity removal = next(details, RemoveAddressActivity.class);
        ListView saved = (ListView) removal.findViewById(R.id.list_remove_address);
        // The same reuse check is made on the removal list before the second address is removed.
        View row = saved.getAdapter().getView(1, saved.getAdapter().getView(0, null, saved), saved);
        assertTrue(text(row).contains("Tech Park, B2"));
        click(row.findViewById(R.id.img_remove_address));
        // Confirms the removal dialog; the list is then expected to shrink to the one remaining
        // address.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_pop_remove_address_ok));
        waitUntil("the address is removed", () -> saved.getAdapter().getCount() == 1);
        assertTrue(rowsText(saved).contains("Lake View, 4B"));

        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.HOUR_OF_DAY, 1);
        // A slot one hour ahead is refused with DELIVERY_TIME_TODAY. Adding three more hours makes
        // the slot four hours ahead, and that one is accepted.
        chooseDeliverySlot(details, soon);
        click(details.findViewById(R.id.xTvProceed));
        assertTrue(dialogSays(StaticUtils.DELIVERY_TIME_TODAY));
        ok();
        soon.add(Calendar.HOUR_OF_DAY, 3);
        chooseDeliverySlot(details, soon);

        EditText coupon = (EditText) details.findViewById(R.id.xEtCouponCode);
        // An empty code is refused first. Each refused code then shows its own reason, and ok()
        // clears it before the next code is tried.
        click(details.findViewById(R.id.xTvApplyCoupon));
        assertTrue(dialogSays(StaticUtils.ENTER_COUPON_CODE));
        ok();
        for (String[] refused : new String[][]{{"NOSUCH", "Invalid coupon code"}, {"FRESH5", "not valid for this order"},
                {"DIWALI20", "expired"}}) {
            coupon.setText(refused[0]);
            click(details.findViewById(R.id.xTvApplyCoupon));
            waitUntil("coupon " + refused[0] + " is refused", () -> dialogSays(refused[1]));
            ok();
        }
        coupon.setText("TEZZ10");
        click(details.findViewById(R.id.xTvApplyCoupon));
        // The accepted code saves 9 on this order. Taking 9 off 110 leaves 101, which the payment
        // screen must show as payable.
        waitUntil("the coupon is applied", () -> dialogSays("you save \u20B99"));
        ok();
        click(details.findViewById(R.id.xTvProceed));
        PaymentModeScreen payment = whenStarted(details, PaymentModeScreen.class);
        String amounts = text(payment.findViewById(R.id.xLinLayDeductionDetail));
        assertTrue(amounts, amounts.contains("Coupon discount\n9") && amounts.contains("Amount payable\n101"));
    }

    private static void chooseDeliverySlot(CheckOutDetailScreen details, Calendar slot) {
        pickDate(details.findViewById(R.id.xTvDeliveryDate), slot);
        click(details.findViewById(R.id.xTvDeliveryTime));
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime sets the picker, and the positive button fires the time-set listener with
        // that hour and minute.
        time.updateTime(slot.get(Calendar.HOUR_OF_DAY), slot.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private void chooseSpinnerItem(Activity screen, int spinner, int position) {
        ((Spinner) screen.findViewById(spinner)).setSelection(position);
        // Spinner selection is reported through a posted callback, so the looper is idled before
        // the screen reads the choice.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private void fillCard(Activity screen, int number, String... values) {
        // values must come in this order: number, name, month, year, code. Only the number field's
        // id differs between the card screens.
        int[] fields = {number, R.id.card_name_edit_box, R.id.xEtMm, R.id.xEtYy, R.id.xETCvv};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) screen.findViewById(fields[i])).setText(values[i]);
        }
        // Proceed is clicked after every fill, so each call is one attempt.
        click(screen.findViewById(R.id.proceed_securely_btn));
    }

    @Test
    public void aCreditCardPaymentGoesToPayUAndStaysUnpaidUntilTheGatewaySaysSo() throws Exception {
        PaymentModeScreen payment = paymentMode();
        click(payment.findViewById(R.id.xTvCreditCard));
        CreditCardScreen card = next(payment, CreditCardScreen.class);
        click(card.findViewById(R.id.proceed_securely_btn));
        // With no card type chosen, proceeding is refused before any field is checked.
        assertTrue(dialogSays(StaticUtils.SELECT_CARD_TYPE));
        ok();
        chooseSpinnerItem(card, R.id.bank_type_spinner, 1);
        // A two-digit year two years ahead; for example, a year ending in 25 gives 27.
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) % 100 + 2);
        // Position 1 is the type these messages call Visa. A number from another scheme gets the
        // Visa message, while a number that differs from the accepted one only in its last digit
        // gets the general message.
        String[][] refused = {{"5500000000000004", "Wrong Visa credit card number"}, {"4111111111111112", "Wrong credit card number"}};
        for (String[] wrong : refused) {
            fillCard(card, R.id.credit_card_edit_box, wrong[0], "Asha Rao", "12", year, "123");
            assertTrue(dialogSays(wrong[1]));
            ok();
        }
        fillCard(card, R.id.credit_card_edit_box, "4111111111111111", "Asha Rao", "13", year, "123");
        // Month 13 lies outside 1 to 12.
        assertTrue(dialogSays("Invalid Month"));
        ok();
        fillCard(card, R.id.credit_card_edit_box, "4111111111111111", "Asha Rao", "12", "01", "123");
        assertTrue(dialogSays("Invalid Year"));
        ok();
        fillCard(card, R.id.credit_card_edit_box, "4111111111111111", "Asha Rao", "12", year, "12");
        // With position 1 chosen, a two-digit code is refused. Below, position 3 takes a
        // four-digit code.
        assertTrue(dialogSays("Invalid CVV"));
        ok();
        // An American Express code has four digits; a card that can't be saved says so and waits
        chooseSpinnerItem(card, R.id.bank_type_spinner, 3);
        CheckBox saveCard = (CheckBox) card.findViewById(R.id.check_cc_save_details);
        saveCard.setChecked(true);
        // The wait sits inside whileFailing, so the save fails and its error dialog appears while
        // the save endpoint is still failing.
        whileFailing("SAVE_CARD_DETAILS", () -> {
            fillCard(card, R.id.credit_card_edit_box, "378282246310005", "Asha Rao", "12", year, "1234");
            waitUntil("the failure is shown", () -> dialogSays(StaticUtils.ERROR_OCCURED));
        });
        ok();
        saveCard.setChecked(false);
        chooseSpinnerItem(card, R.id.bank_type_spinner, 1);
        fillCard(card, R.id.credit_card_edit_box, "4111111111111111", "Asha Rao", "12", year, "123");
        NativePaymentScreen payU = next(card, NativePaymentScreen.class);
        String form = payUForm(payU);
        // pg CC marks a credit card, and amount 110 is the total carried over from the cart.
        assertEquals("CC", value(form, "pg"));
        assertEquals("VISA", value(form, "bankcode"));
        assertEquals("4111111111111111", value(form, "ccnum"));
        assertEquals("110", value(form, "amount"));

        // Nothing answers PayU here: the payment stays unpaid
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // peekNextStartedActivity leaves the intent in place. Null means nothing was started after
        // NativePaymentScreen, and that screen is still open.
        assertNull(shadowOf(app).peekNextStartedActivity());
        assertFalse(payU.isFinishing());

        // The confirmation is expected only after this success redirect.
        gatewayRedirect(payU, form, "surl", "mihpayid=403993715521&status=success");
        String placed = confirmation(payU);
        assertTrue(placed, placed.contains("Your order has been placed"));
    }

    @Test
    public void aPaymentThePayUGatewayRefusesIsNotPlaced() throws Exception {
        PaymentModeScreen payment = paymentMode();
        click(payment.findViewById(R.id.xTvPayUMoney));
        NativePaymentScreen payU = next(payment, NativePaymentScreen.class);
        String form = payUForm(payU);
        // The wallet form has no pg field at all, so value returns null, and service_provider
        // appears instead.
        assertEquals(null, value(form, "pg"));
        assertEquals("payu_paisa", value(form, "service_provider"));
        // The failure URL leads to the same confirmation screen. That screen shows the URL-decoded
        // message and a note about the transaction id instead of the placed text.
        gatewayRedirect(payU, form, "furl", "error=E308&error_Message=Bank%20denied");
        String refused = confirmation(payU);
        assertTrue(refused, refused.contains("Bank denied") && refused.contains("Please note your Transaction ID"));
        assertFalse(refused.contains("Your order has been placed"));
    }

    @Test
    public void debitCardsNetBankingAndSavedCardsEachOpenTheSignedPayUForm() throws Exception {
        PaymentModeScreen payment = paymentMode();
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) % 100 + 2);

        click(payment.findViewById(R.id.xTvDebitCard));
        DebitCardScreen debit = next(payment, DebitCardScreen.class);
        chooseSpinnerItem(debit, R.id.bank_type_spinner, 1);
        ((android.widget.CheckBox) debit.findViewById(R.id.check_dc_save_details)).setChecked(true);
        // The save box was ticked just before this, so this debit card is saved while paying and
        // is listed again below.
        fillCard(debit, R.id.debit_card_edit_box, "4111111111111111", "Asha Rao", "12", year, "123");
        NativePaymentScreen payU = whenStarted(debit, NativePaymentScreen.class);
        // pg DC marks a debit card.
        assertEquals("DC", value(payUForm(payU), "pg"));

        click(payment.findViewById(R.id.xTvNetBanking));
        NetBankingScreen bank = next(payment, NetBankingScreen.class);
        // Proceeding with no bank chosen is refused with SELECT_BANK.
        click(bank.findViewById(R.id.proceed_securely_btn));
        assertTrue(dialogSays(StaticUtils.SELECT_BANK));
        ok();
        // Position 14 of the bank list gives the bankcode checked below.
        chooseSpinnerItem(bank, R.id.bank_spinner, 14);
        click(bank.findViewById(R.id.proceed_securely_btn));
        String form = payUForm(next(bank, NativePaymentScreen.class));
        assertEquals("NB", value(form, "pg"));
        assertEquals("ICIB", value(form, "bankcode"));

        // The card saved while paying is offered again, beside an American Express card saved earlier
        post(StaticUtils.SAVE_CARD_DETAILS, new JSONObject().put("userId", userId()).put("cardType", "AMEX").put("type", "CC")
                .put("cardNumber", "378282246310005").put("cardName", "Asha Rao").put("expireMonth", "12").put("expireYear", year));
        // The AMEX card was posted straight to the server. The payment screen is rebuilt from the
        // same intent so that it loads both saved cards.
        PaymentModeScreen again = start(org.robolectric.Robolectric.buildActivity(PaymentModeScreen.class, payment.getIntent()));
        ListView saved = (ListView) again.findViewById(R.id.list_pm_saved_card_details);
        // Row 0 is expected to be the debit card saved while paying, and row 1 the AMEX card.
        waitUntil("the saved cards are listed", () -> saved.getAdapter() != null && saved.getAdapter().getCount() == 2);
        saved.performItemClick(null, 0, 0);
        Dialog cvv = ShadowDialog.getLatestDialog();
        // The CVV dialog shows the saved number with its middle eight digits masked.
        assertTrue(text(cvv.getWindow().getDecorView()).contains("4111-XXXX-XXXX-1111"));
        ((EditText) cvv.findViewById(R.id.edit_cvv_cvv)).setText("12");
        click(cvv.findViewById(R.id.txt_cvv_make_payment));
        // A two-digit code is refused for this saved card.
        assertTrue(dialogSays("Please Enter Valid CVV"));
        ok();
        ((EditText) cvv.findViewById(R.id.edit_cvv_cvv)).setText("123");
        click(cvv.findViewById(R.id.txt_cvv_make_payment));
        NativePaymentScreen savedPayU = next(again, NativePaymentScreen.class);
        form = payUForm(savedPayU);
        // The code typed in the dialog goes into the form's ccvv field.
        assertEquals("123", value(form, "ccvv"));
        // A debit card saved while paying pays again as a debit card
        assertEquals("DC", savedPayU.getIntent().getStringExtra("keyPayUPaidMode"));
        assertEquals("DC", value(form, "pg"));
        assertEquals("DC", value(form, "ccardtype"));
        // Row 1, the AMEX card, accepts a four-digit code in its dialog.
        saved.performItemClick(null, 1, 1);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_cvv_cvv)).setText("1234");
        click(ShadowDialog.getLatestDialog().findViewById(R.id.txt_cvv_make_payment));
        assertEquals("1234", value(payUForm(next(again, NativePaymentScreen.class)), "ccvv"));
    }

    @Test
    public void leavingThePaymentAsksFirstThenGoesHome() throws Exception {
        PaymentModeScreen payment = paymentMode();
        // Back on the payment screen asks before leaving; confirming with xLinLaySettings then
        // starts HomeScreen.
        payment.onBackPressed();
        assertTrue(dialogSays(StaticUtils.STOP_TRANSACTION));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.xLinLaySettings));
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeScreen.class.getName(), home.getComponent().getClassName());
        // CLEAR_TOP is tested as a single bit, so other flags may be set alongside it.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void theStoreCanBeCalledOnceTheUserAllows() throws Exception {
        OneTimeServiceBusinessProductScreen store = store(home(), "Daily Bread Bakery");
        click(store.findViewById(R.id.xIvInfo));
        Dialog info = ShadowDialog.getLatestDialog();
        // The store's info dialog shows its phone number with the country code.
        TextView phone = (TextView) info.findViewById(R.id.xTvPhoneNumber);
        assertEquals("+91 5555550222", phone.getText().toString());
        // As with the merchant call in OrderTest, the first click asks for CALL_PHONE and the
        // second click dials.
        click(phone);
        assertEquals(Manifest.permission.CALL_PHONE, answerPermission(store, true));
        click(phone);
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
    }

    @Test
    public void aStoreWithSubCategoriesShowsThemFirstThenTheirProductsByTab() {
        // This store has sub-categories, so tapping it starts the category screen instead of the
        // product screen.
        OneTimeServiceBusinessCategoryScreen categories = whenStarted(tapStore(home(), "Green Basket Grocers"),
                OneTimeServiceBusinessCategoryScreen.class);
        ListView list = (ListView) categories.findViewById(R.id.xLvSubCategoryLst);
        String shown = rowsText(list);
        // Each category row lists its sub-categories, joined by a comma.
        assertTrue(shown, shown.contains("Vegetables") && shown.contains("Leafy Greens, Roots") && shown.contains("Fruits"));
        // Unlike the other item clicks, this one passes a built row view.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        OneTimeServiceBusinessProductScreen products = whenStarted(categories, OneTimeServiceBusinessProductScreen.class);
        waitUntil("the products show", () -> products.findViewById(R.id.xParentRelLay).getVisibility() == View.VISIBLE);
        String tabs = text(products.findViewById(R.id.xTabs));
        // There is one tab per sub-category of the chosen category, with the titles in capitals.
        assertTrue(tabs, tabs.contains("LEAFY GREENS") && tabs.contains("ROOTS"));
        assertTrue(rowsText(products(products)).contains("Spinach"));
    }
}
