/*
 * Checks each message in an incoming SMS broadcast against the expected sender and the delimiter.
 * When both match, it forwards the text after the last delimiter as the "otp" extra of an in-app
 * local broadcast.
 */
package me.renvozo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsMessage;

import me.renvozo.utils.StaticUtils;

/**
 * Reads the OTP out of Tezz's verification SMS ("...:<otp>") and hands it to the verification screen.
 */
public class SmsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            String sender = message.getDisplayOriginatingAddress();
            String body = message.getMessageBody();
            // The sender is upper-cased before the check, so it matches only if SMS_ORIGIN is
            // itself upper case.
            if (sender != null && sender.toUpperCase().contains(StaticUtils.SMS_ORIGIN) && body != null
                    && body.contains(StaticUtils.OTP_DELIMITER)) {
                // Skips one character past the last delimiter and trims, so the OTP is whatever
                // text follows it.
                String otp = body.substring(body.lastIndexOf(StaticUtils.OTP_DELIMITER) + 1).trim();
                Intent otpIntent = new Intent(StaticUtils.OTP_RECEIVED);
                otpIntent.putExtra("otp", otp);
                LocalBroadcastManager.getInstance(context).sendBroadcast(otpIntent);
            }
        }
    }
}
