/*
 * End-to-end account tests that drive the real screens under Robolectric against the test backend.
 * They cover email login, password reset, registration with OTP verification by SMS, profile and
 * password edits, and logout. Each test taps views and fills fields, then waits for dialogs or
 * finishing screens. It checks the outcome in the preferences, the local database tables and the
 * drawer's visible text. Dialogs are closed with ok() before the next step, so dialogSays always
 * reads the newest message.
 */
package me.renvozo;

import android.content.Intent;
import android.database.Cursor;
import android.provider.Telephony;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import me.renvozo.activities.HomeScreen;
import me.renvozo.activities.LoginScreenOne;
import me.renvozo.activities.LoginScreenTwo;
import me.renvozo.activities.MobileVerificationScreen;
import me.renvozo.activities.RegistrationScreen;
import me.renvozo.activities.UserProfileEditSecreen;
import me.renvozo.storage.TezzDatabase;
import me.renvozo.storage.TezzPreferences;
import me.renvozo.utils.StaticUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTestBase {

    /**
     * Fills a field by id without a tap. Whatever validation the screen runs happens only on the
     * next click.
     */
    private static void type(android.app.Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * text() returns "" for views that are not visible, so only the section currently shown
     * contributes. That is what lets a test check for "Sign in" being absent or present.
     */
    private String drawerText(HomeScreen home) {
        return text(home.findViewById(R.id.xLinLayProfileBg)) + text(home.findViewById(R.id.xLinLaySignIn));
    }

    /**
     * Counts the rows of a table through a fresh cursor and closes it, so a later count sees the
     * current contents.
     */
    private int rows(String table) {
        TezzDatabase db = TezzDatabase.GET_INSTANCE(app);
        Cursor cursor = db.getAllDataFromTable(table);
        int rows = cursor.getCount();
        cursor.close();
        return rows;
    }

    @Test
    public void logInWithEmailAndPasswordFillsTheDrawer() throws Exception {
        HomeScreen home = home();
        String email = account();
        LoginScreenTwo login = openLogin(home);
        // The empty email is rejected on the device, so the dialog is checked at once. The wrong
        // password below needs the server's answer and is waited for.
        typeAndLogin(login, "", "secret1");
        assertTrue(dialogSays(StaticUtils.ENTER_ALL_FIELDS));
        ok();
        typeAndLogin(login, email, "wrong");
        waitUntil("the server refuses", () -> dialogSays("Invalid email or password"));
        ok();

        typeAndLogin(login, email, "secret1");
        // The welcome text carries the name that account() registers.
        waitUntil("the login is done", () -> dialogSays("Welcome Asha Rao"));
        ok();
        assertTrue(login.isFinishing());
        assertTrue(TezzPreferences.GET_INSTANCE(app).mGetLoginStatus());
        // A successful login stores one wallet row for the user.
        assertEquals(1, rows(TezzDatabase.GET_INSTANCE(app).mUserWalletTable));
        assertTrue(drawerText(home).contains("Asha Rao"));
        assertTrue(drawerText(home).contains(email));
        assertFalse(drawerText(home).contains("Sign in"));
    }

    @Test
    public void forgottenPasswordIsResetByEmail() throws Exception {
        String email = account();
        LoginScreenTwo login = openLogin(home());
        click(login.findViewById(R.id.xTvForgotPassword));
        android.app.Dialog popup = ShadowDialog.getLatestDialog();
        EditText field = (EditText) popup.findViewById(R.id.xEditText);
        // A malformed address is refused locally; the popup stays open, so the same field is
        // reused for the valid email.
        field.setText("not-an-email");
        click(popup.findViewById(R.id.xLinLayOk));
        assertTrue(dialogSays(StaticUtils.ENTER_VALID_EMAIL));
        ok();
        field.setText(email);
        click(popup.findViewById(R.id.xLinLayOk));
        waitUntil("the reset mail is sent", () -> dialogSays("reset your password"));
        // Once the reset mail is sent, the forgotten-password popup is dismissed.
        assertFalse(popup.isShowing());
    }

    // The SMS network delivers Tezz's message to the device
    private void deliverSms(String text) {
        // The PDU is sized as four header bytes, the packed sender, nine bytes, one length byte
        // and the packed body. Its length always matches what the steps below write.
        byte[] sender = pack("TEZZME"), body = pack(text);
        byte[] pdu = new byte[4 + sender.length + 9 + 1 + body.length];
        int i = 0;
        pdu[i++] = 0;
        pdu[i++] = 4;
        // Computed from the sender's length: (6 × 7 + 3) / 4 = 45 / 4 = 11.
        pdu[i++] = (byte) (("TEZZME".length() * 7 + 3) / 4);
        pdu[i++] = (byte) 0xD0;
        System.arraycopy(sender, 0, pdu, i, sender.length);
        // Steps past the sender and two bytes left at zero, landing on where the seven timestamp
        // bytes go.
        i += sender.length + 2;
        byte[] timestamp = {0x62, 0x21, 0x01, 0, 0, 0, 0};
        System.arraycopy(timestamp, 0, pdu, i, timestamp.length);
        i += timestamp.length;
        // The length byte counts characters (septets), not packed bytes.
        pdu[i++] = (byte) text.length();
        System.arraycopy(body, 0, pdu, i, body.length);
        // Broadcast as the system would deliver an incoming message, with the PDU array and its
        // format as extras, so the app's SMS receiver picks it up.
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{pdu}).putExtra("format", "3gpp"));
    }

    // GSM 7-bit packing; letters, digits, space and ':' have their ASCII codes
    private static byte[] pack(String text) {
        // Seven bits per character rounded up to whole bytes; six characters take (42 + 7) / 8 = 6
        // bytes.
        byte[] packed = new byte[(text.length() * 7 + 7) / 8];
        for (int i = 0; i < text.length(); i++) {
            int bit = i * 7, septet = text.charAt(i);
            packed[bit / 8] |= (byte) (septet << (bit % 8));
            // When the septet starts at bit offset 2 to 7 it spills into the next byte. For
            // example, the character at index 1 starts at bit 7: its low bit goes to byte 0 and
            // its other six bits go to byte 1. At offsets 0 and 1 all seven bits fit.
            if (bit % 8 > 1) {
                packed[bit / 8 + 1] |= (byte) (septet >> (8 - bit % 8));
            }
        }
        return packed;
    }

    @Test
    public void registerThenVerifyTheMobileNumberByTheOtpSms() {
        HomeScreen home = home();
        click(home.findViewById(R.id.xTvSignIn));
        LoginScreenOne one = next(home, LoginScreenOne.class);
        click(one.findViewById(R.id.xTvRegister));
        RegistrationScreen registration = next(one, RegistrationScreen.class);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        click(registration.findViewById(R.id.xTvRegister));
        // Submitting the empty form shows the local all-fields message.
        assertTrue(dialogSays(StaticUtils.ENTER_ALL_FIELDS));
        ok();
        // A ten-digit number between 8000000000 and 8999999998 that differs between runs.
        String mobileNo = String.valueOf(8000000000L + System.nanoTime() % 999999999L);
        // fields and values are paired by index, so both arrays must keep the same length and
        // order.
        int[] fields = {R.id.xEtFullName, R.id.xEtEmail, R.id.xEtPassword, R.id.xEtPhoneNumber, R.id.xEtFlatNumber,
                R.id.xEtBuildingName, R.id.xEtStreet, R.id.xEtArea, R.id.xEtCity, R.id.xEtPostalCode, R.id.xEtState, R.id.xEtCountry};
        String[] values = {"Ravi Kumar", "ravi." + System.nanoTime() + "@tezz.example", "pass1", mobileNo, "12", "Sky Tower",
                "1 Brigade Road", "Ashok Nagar", "Bengaluru", "560025", "Karnataka", "India"};
        for (int i = 0; i < fields.length; i++) {
            type(registration, fields[i], values[i]);
        }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        click(registration.findViewById(R.id.xTvRegister));
        // The screen finishing marks a successful registration; only then is the verification
        // screen it asked for started.
        waitUntil("the account is made", registration::isFinishing);

        MobileVerificationScreen verification = next(registration, MobileVerificationScreen.class);
        // The number typed at registration is carried into the verification screen.
        assertEquals(mobileNo, ((EditText) verification.findViewById(R.id.xEtPhoneNumber)).getText().toString());
        click(verification.findViewById(R.id.xTvSend));
        waitUntil("the OTP is sent", () -> verification.findViewById(R.id.xTvVerify).isShown());
        // A code the server did not send, to see it refused.
        type(verification, R.id.xEtOTP, "99999");
        click(verification.findViewById(R.id.xTvVerify));
        waitUntil("a wrong code is refused", () -> dialogSays("The OTP you entered is wrong"));
        ok();

        // The last message the backend sent to this number holds the OTP. Delivering it to the
        // device lets the app fill and verify the code itself.
        List<String> sms = server.smsSentTo(mobileNo);
        deliverSms(sms.get(sms.size() - 1));
        waitUntil("the OTP from the SMS logs the user in", verification::isFinishing);
        assertTrue(TezzPreferences.GET_INSTANCE(app).mGetLoginStatus());
        assertTrue(drawerText(home).contains("Ravi Kumar"));
    }

    @Test
    public void editTheProfileAndChangeThePassword() throws Exception {
        HomeScreen home = signedInHome();
        click(home.findViewById(R.id.xIvEditProfile));
        UserProfileEditSecreen profile = next(home, UserProfileEditSecreen.class);
        assertEquals("Asha Rao", ((EditText) profile.findViewById(R.id.xEtFullName)).getText().toString());

        // Setting only one secondary-address field is refused by the local check, so the field is
        // emptied again before the real update.
        type(profile, R.id.xEtSecCity, "Mysuru");
        click(profile.findViewById(R.id.xTvUpdate));
        assertTrue(dialogSays(StaticUtils.ENTER_SECONDARY_FIELDS));
        ok();
        type(profile, R.id.xEtSecCity, "");
        type(profile, R.id.xEtFullName, "Asha R Rao");
        click(profile.findViewById(R.id.xTvUpdate));
        waitUntil("the profile is saved", () -> dialogSays("Your profile has been updated"));
        // The drawer already shows the new name while the confirmation dialog is still open.
        assertTrue(drawerText(home).contains("Asha R Rao"));
        ok();

        click(profile.findViewById(R.id.xTvChangePassword));
        android.app.Dialog popup = ShadowDialog.getLatestDialog();
        ((EditText) popup.findViewById(R.id.xEtOldPassword)).setText("secret1");
        ((EditText) popup.findViewById(R.id.xEtNewPassword)).setText("secret2");
        ((EditText) popup.findViewById(R.id.xEtConfirmNewPassword)).setText("secret3");
        click(popup.findViewById(R.id.xTvChangePassword));
        // The new and confirmation passwords differ, so the local check refuses before anything is
        // sent.
        assertTrue(dialogSays(StaticUtils.PASSWORDS_NOT_MATCHING));
        ok();
        ((EditText) popup.findViewById(R.id.xEtConfirmNewPassword)).setText("secret2");
        click(popup.findViewById(R.id.xTvChangePassword));
        waitUntil("the password is changed", () -> dialogSays("Your password has been changed"));
        // A successful change closes the popup.
        assertFalse(popup.isShowing());

        // A new mobile number is verified by OTP; a check that fails keeps the signed-in account
        type(profile, R.id.xEtPhoneNumber, String.valueOf(7000000000L + System.nanoTime() % 999999999L));
        click(profile.findViewById(R.id.xTvUpdate));
        // Changing the mobile number sends the user to OTP verification once the update request
        // answers.
        MobileVerificationScreen verification = whenStarted(profile, MobileVerificationScreen.class);
        click(verification.findViewById(R.id.xTvSend));
        waitUntil("the OTP is sent", () -> verification.findViewById(R.id.xTvVerify).isShown());
        type(verification, R.id.xEtOTP, "1234");
        // The VERIFY_OTP URL points at a missing page inside this block and is restored
        // afterwards, so the verification request fails.
        whileFailing("VERIFY_OTP", () -> {
            click(verification.findViewById(R.id.xTvVerify));
            waitUntil("the failure is shown", () -> dialogSays(StaticUtils.ERROR_OCCURED));
        });
        // After the failed verification the user and wallet rows are still one each, so the
        // account stays signed in.
        assertEquals(1, rows(TezzDatabase.GET_INSTANCE(app).mUserTable));
        assertEquals(1, rows(TezzDatabase.GET_INSTANCE(app).mUserWalletTable));
    }

    @Test
    public void logOutClearsTheAccountAndShowsSignInAgain() throws Exception {
        HomeScreen home = signedInHome();
        click(home.findViewById(R.id.xLinLayLogout));
        assertTrue(dialogSays(StaticUtils.LOGOUT_MESSAGE));
        // The logout confirmation dialog uses this view as its confirm button.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.xLinLaySettings));
        waitUntil("the logout is done", () -> !TezzPreferences.GET_INSTANCE(app).mGetLoginStatus());
        // Logging out empties the user table and flips the login status the wait above polls.
        assertEquals(0, rows(TezzDatabase.GET_INSTANCE(app).mUserTable));
        assertTrue(drawerText(home).contains("Sign in"));
        assertFalse(home.findViewById(R.id.xLinLayLogout).isShown());
    }
}
