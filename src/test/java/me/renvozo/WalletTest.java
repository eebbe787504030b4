/*
 * Robolectric tests for the wallet page: adding money through the payment gateway, paying a
 * merchant from the wallet with the rest by card, and saving, listing and deleting cards. The
 * helpers open the page from the home menu and wait for its balance, bring the user back to it
 * after another screen and wait for the reload, read the balance as bare digits, and credit the
 * wallet by posting to the server URLs directly. Gateway success is played by passing the signed
 * form's success URL to the payment web view's client, so the balance can be checked before and
 * after payment. Merchants are picked on their own screen, whose result is handed back to home and
 * shown on the wallet page.
 */
package me.renvozo;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.renvozo.activities.HomeScreen;
import me.renvozo.activities.MerchantsCategoryScreen;
import me.renvozo.activities.MyOrderDetailScreen;
import me.renvozo.activities.OrderConfirmationScreen;
import me.renvozo.activities.SaveCardDetailsActivity;
import me.renvozo.fragments.menu_fragments.Fragment_tezz_money;
import me.renvozo.fragments.menu_fragments.MyOrdersFragment;
import me.renvozo.payment.payu.NativePaymentScreen;
import me.renvozo.payment.payu.PaymentModeScreen;
import me.renvozo.utils.StaticUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WalletTest extends AppTestBase {

    private View tezzMoney(HomeScreen home) {
        // The two waits run in order: the fragment must be attached before its view exists, and
        // the balance text gets its rupee sign only once the amount has arrived.
        click(home.findViewById(R.id.xLinLayMyMoney));
        waitUntil("Tezz Money opens", () -> home.getSupportFragmentManager().findFragmentById(R.id.xLinLayFragmentContent)
                instanceof Fragment_tezz_money);
        View money = home.getSupportFragmentManager().findFragmentById(R.id.xLinLayFragmentContent).getView();
        waitUntil("the balance is shown", () -> ((TextView) money.findViewById(R.id.txt_tw_wallet_amount)).getText().toString().startsWith("\u20B9"));
        return money;
    }

    // The user comes back to Tezz Money from another screen, which refreshes it
    private View backTo(HomeScreen home) {
        comeBack(home);
        // The page is looked up before waiting because it is the same fragment in the container;
        // the wait stops callers from reading the balance halfway through the reload.
        View money = home.getSupportFragmentManager().findFragmentById(R.id.xLinLayFragmentContent).getView();
        waitUntil("the balance is refreshed", () -> !((Fragment_tezz_money) home.getSupportFragmentManager()
                .findFragmentById(R.id.xLinLayFragmentContent)).mProgressDialog.isShowing());
        return money;
    }

    private static String balance(View money) {
        // Every character that is not a digit is dropped, so "₹ 300" reads as "300".
        return ((TextView) money.findViewById(R.id.txt_tw_wallet_amount)).getText().toString().replaceAll("[^0-9]", "");
    }

    // The gateway plays a paid top-up of the user's wallet, as a test's own call
    private void topUp(String amount) throws Exception {
        // One request object serves both calls: the transaction id from the first call is added to
        // it, so the add-money call carries userId, amount and that id.
        JSONObject request = new JSONObject().put("userId", userId()).put("amount", amount);
        String transactionId = post(StaticUtils.GET_TRANSACTION_ID_URL, request).getString("transactionId");
        post(StaticUtils.TEZZ_ADD_MONEY_URL, request.put("transactionId", transactionId));
    }

    @Test
    public void moneyIsAddedToTheWalletOnlyOnceTheGatewaySaysItIsPaid() throws Exception {
        HomeScreen home = signedInHome();
        View money = tezzMoney(home);
        assertEquals("0", balance(money));
        EditText amount = (EditText) money.findViewById(R.id.edit_tw_amount);
        // An empty amount is rejected with ENTER_AMOUNT before any payment starts.
        amount.setText("");
        click(money.findViewById(R.id.btn_tw_add_money));
        assertTrue(dialogSays(StaticUtils.ENTER_AMOUNT));
        ok();
        click(money.findViewById(R.id.txt_tw_amount_two));
        click(money.findViewById(R.id.txt_tw_amount_one));
        // After the two preset taps the field holds 300, the amount then sent to the gateway.
        assertEquals("300", amount.getText().toString());
        click(money.findViewById(R.id.btn_tw_add_money));
        PaymentModeScreen payment = whenStarted(home, PaymentModeScreen.class);
        // Cash on delivery is hidden when the payment is a wallet top-up.
        assertFalse(payment.findViewById(R.id.xTvCOD).isShown());
        click(payment.findViewById(R.id.xTvPayUMoney));
        NativePaymentScreen payU = next(payment, NativePaymentScreen.class);
        WebView web = (WebView) payU.findViewById(R.id.xWebView);
        // The gateway form is loaded into the web view as data, so the test waits for it and then
        // reads the success URL (surl) out of the form's HTML.
        waitUntil("the PayU form is signed", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        String form = shadowOf(web).getLastLoadDataWithBaseURL().data;
        Matcher surl = Pattern.compile("name=\"surl\" value=\"([^\"]*)\"").matcher(form);
        assertTrue(surl.find());
        assertTrue(form.contains("name=\"amount\" value=\"300\""));
        // Returning to the wallet before the gateway answers must still show 0.
        assertEquals("0", balance(backTo(home)));

        // Passing the success URL with a payment id to the web view's client plays the gateway's
        // redirect, and true means the app handled it itself instead of loading it; the
        // confirmation then shows 300 paid and the new balance.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, surl.group(1) + "?mihpayid=4039937"));
        OrderConfirmationScreen confirmation = whenStarted(payU, OrderConfirmationScreen.class);
        String shown = text(confirmation.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Amount paid\n\u20B9 300") && shown.contains("Updated wallet balance\n\u20B9 300"));
        assertEquals("300", balance(backTo(home)));
    }

    // Searches the merchants screen for a merchant and picks it; the screen returns it to Tezz Money
    private void chooseMerchant(HomeScreen home, View money, String name) {
        click(money.findViewById(R.id.txt_tw_select_merchant));
        // The merchants screen is started from home, which also receives its result.
        MerchantsCategoryScreen merchants = next(home, MerchantsCategoryScreen.class);
        ListView list = (ListView) merchants.findViewById(R.id.xLvSub_Merchant_CategoryLst);
        // The list must be loaded before searching; otherwise the search would filter an empty
        // list.
        waitUntil("the merchants are loaded", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        click(merchants.findViewById(R.id.xIv_Merchant_Search));
        ((EditText) merchants.findViewById(R.id.xEt_Merchant_Search)).setText(name.substring(0, 4));
        // Only the first four letters are typed, and the wait requires exactly one match, so that
        // prefix must pick out a single merchant.
        waitUntil("the merchant is found", () -> list.isShown() && list.getAdapter().getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Picking the row finishes the merchants screen; comeBackWithResult then delivers its
        // result, and the label check proves it reached the wallet page.
        assertTrue(merchants.isFinishing());
        comeBackWithResult(home, merchants);
        assertEquals(name, ((TextView) money.findViewById(R.id.txt_tw_select_merchant)).getText().toString());
    }

    @Test
    public void aMerchantIsPaidFromTheWalletAndTheRestByCard() throws Exception {
        HomeScreen home = signedInHome();
        topUp("200");
        View money = tezzMoney(home);
        click(money.findViewById(R.id.btn_tw_merchant_pay));
        // Paying before a merchant is chosen raises SELECT_MERCHANT.
        assertTrue(dialogSays(StaticUtils.SELECT_MERCHANT));
        ok();
        chooseMerchant(home, money, "Corner Cafe");
        ((EditText) money.findViewById(R.id.edit_tw_enter_merchant_amount)).setText("150");
        click(money.findViewById(R.id.btn_tw_merchant_pay));
        waitUntil("the payment is shown", () -> ShadowDialog.getLatestDialog().findViewById(R.id.btn_pop_pay_with_merchant) != null
                && ShadowDialog.getLatestDialog().isShowing());
        // Closing the popup with Back must not stop Pay from opening it again.
        ShadowDialog.getLatestDialog().onBackPressed();
        click(money.findViewById(R.id.btn_tw_merchant_pay));
        waitUntil("closed with Back, the payment is shown again", () -> dialogSays("Amount to pay"));
        String split = dialogText();
        // 150 is no more than the 200 balance, so all of it comes from the wallet and 0 is left to
        // pay.
        assertTrue(split, split.contains("\u20B9 150\nFrom wallet\n\u20B9 150\nAmount to pay\n\u20B9 0"));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_pop_pay_with_merchant));
        OrderConfirmationScreen confirmation = next(home, OrderConfirmationScreen.class);
        waitUntil("the merchant is paid", () -> confirmation.findViewById(R.id.xTvDone).isShown());
        assertTrue(text(confirmation.getWindow().getDecorView()).contains("Order ID(s):\nTM"));

        money = backTo(home);
        // 200 − 150 leaves 50.
        assertEquals("50", balance(money));
        chooseMerchant(home, money, "QuickFix Electronics");
        ((EditText) money.findViewById(R.id.edit_tw_enter_merchant_amount)).setText("120");
        // Details that can't be fetched are not replaced by the last payment's
        View pay = money.findViewById(R.id.btn_tw_merchant_pay);
        // The fragment is captured first so the lambda below can watch its progress dialog.
        Fragment_tezz_money page = (Fragment_tezz_money) home.getSupportFragmentManager().findFragmentById(R.id.xLinLayFragmentContent);
        // The delivery-detail request fails only while the click runs; once the progress dialog
        // closes, no payment popup may be showing.
        whileFailing("WALLET_AND_DELIVERY_DETAIL_URL", () -> {
            click(pay);
            waitUntil("the request is over", () -> !page.mProgressDialog.isShowing());
        });
        assertFalse(dialogText(), dialogSays("Amount to pay"));
        click(pay);
        // With the request working again, 120 − 50 = 70 is left to pay by card.
        waitUntil("the payment is shown", () -> dialogText().contains("Amount to pay\n\u20B9 70"));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_pop_pay_with_merchant));
        PaymentModeScreen payment = next(home, PaymentModeScreen.class);
        click(payment.findViewById(R.id.xTvPayUMoney));
        // Only the next activity to start is checked, so the gateway screen is never run.
        assertTrue(shadowOf(app).peekNextStartedActivity().getComponent().getClassName().equals(NativePaymentScreen.class.getName()));

        // My Orders marks the payment made from the wallet as one, with nothing to rate, and its details open
        ListView orders = (ListView) page(home, R.id.xLinLayMyOrders, MyOrdersFragment.class).findViewById(R.id.xListView);
        // The list is read only once its adapter is set.
        waitUntil("the orders are loaded", () -> orders.getAdapter() != null);
        // Row 0 holds the completed payment to the first merchant, the one paid wholly from the
        // wallet.
        View row = orders.getAdapter().getView(0, null, orders);
        assertTrue(text(row), text(row).contains("Corner Cafe") && text(row).contains("Merchant Payment"));
        // That order has no rating action, so its Rate view is GONE.
        assertEquals(View.GONE, row.findViewById(R.id.xTvRate).getVisibility());
        orders.performItemClick(null, 0, 0);
        MyOrderDetailScreen detail = whenStarted(home, MyOrderDetailScreen.class);
        waitUntil("the details are loaded", () -> detail.findViewById(R.id.xListView).isShown());
    }

    // Fills the save-card screen with a card of this kind (credit 1, debit 2) and type, and saves it
    private void saveCard(SaveCardDetailsActivity save, int kind, int type, String number) {
        ((Spinner) save.findViewById(R.id.spin_select_cc_dd_card)).setSelection(kind);
        // Spinner selection callbacks are posted to the main looper, so idling after each
        // selection lets the screen act on the kind before the type is set, and on the type before
        // the number is typed.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((Spinner) save.findViewById(R.id.spin_select_card_type)).setSelection(type);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((EditText) save.findViewById(R.id.edit_save_card_number)).setText(number);
        ((EditText) save.findViewById(R.id.edit_save_card_name)).setText("Asha Rao");
        ((EditText) save.findViewById(R.id.edit_save_card_exp_month)).setText("12");
        ((EditText) save.findViewById(R.id.edit_save_card_exp_year)).setText("40");
        click(save.findViewById(R.id.txt_save_card_details));
        // A saved card closes the screen, so its finishing marks the end of the save.
        waitUntil("the card is saved", save::isFinishing);
    }

    @Test
    public void aCardIsSavedListedAndDeleted() throws Exception {
        HomeScreen home = signedInHome();
        View money = tezzMoney(home);
        // A new user starts with the no-saved-cards label.
        waitUntil("no saved card is shown", () -> money.findViewById(R.id.txt_no_saved_cards_found).isShown());
        click(money.findViewById(R.id.txt_tm_add_new_card));
        SaveCardDetailsActivity save = next(home, SaveCardDetailsActivity.class);
        // Saving with no kind chosen is rejected.
        click(save.findViewById(R.id.txt_save_card_details));
        assertTrue(dialogSays("Please Select CC/DC"));
        ok();
        saveCard(save, 1, 1, "4111111111111111");

        ListView cards = (ListView) backTo(home).findViewById(R.id.list_tm_saved_card_details);
        waitUntil("the card is listed", () -> cards.getAdapter() != null && cards.getAdapter().getCount() == 1);
        // The listed number keeps only its first and last four digits.
        assertTrue(rowsText(cards).contains("4111-XXXX-XXXX-1111"));

        // A full-length Maestro debit card is taken; with two cards, a row reused as the list scrolls shows and removes its own
        click(home.findViewById(R.id.txt_tm_add_new_card));
        SaveCardDetailsActivity maestro = next(home, SaveCardDetailsActivity.class);
        // Kind 2 is debit, with type 3 and a sixteen-digit number.
        saveCard(maestro, 2, 3, "5085000000000004");
        backTo(home);
        waitUntil("both cards are listed", () -> cards.getAdapter().getCount() == 2);
        // Row 1 is built on top of row 0's view, the way a scrolling list reuses rows; it must
        // show the second card, and its remove button must delete that card and not the first.
        View row = cards.getAdapter().getView(1, cards.getAdapter().getView(0, null, cards), cards);
        assertTrue(text(row), text(row).contains("5085-XXXX-XXXX-0004"));
        click(row.findViewById(R.id.img_remove_saved_card_number));
        // Removal goes through a confirmation dialog, and this view accepts it.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_pop_remove_address_ok));
        waitUntil("the Maestro card is deleted", () -> cards.getAdapter().getCount() == 1);
        // The card left is the first one, so the reused row removed its own card.
        assertTrue(rowsText(cards).contains("4111-XXXX-XXXX-1111"));
        click(cards.getAdapter().getView(0, null, cards).findViewById(R.id.img_remove_saved_card_number));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_pop_remove_address_ok));
        // Deleting the last card brings back the empty label and leaves the adapter with 0 rows.
        waitUntil("the card is deleted", () -> home.findViewById(R.id.txt_no_saved_cards_found).isShown());
        assertEquals(0, cards.getAdapter().getCount());
    }
}
