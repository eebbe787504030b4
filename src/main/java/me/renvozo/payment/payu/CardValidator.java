/*
 * Static checks for payment card input: it sorts a card number into a scheme label by prefix and
 * length, runs a Luhn checksum, and checks name, CVV, expiry and free-text address fields. Each
 * method is stateless and independent, so callers combine them, for example confirming the scheme
 * before the checksum. The type lookups strip non-digits first, so spaced or dashed numbers are
 * accepted, and they return a fallback label instead of throwing.
 */
package me.renvozo.payment.payu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class CardValidator {

    /** all months of year */
    private static final String[] months = { "01", "02", "03", "04", "05", "06",
            "07", "08", "09", "10", "11", "12" };

    public static String VISA_CARD = "VISA";
    public static String MASTER_CARD = "MASTER";
    public static String AMEX_CARD = "AMEX";
    public static String DINER_CARD = "DINER";
    public static String DISCOVER_CARD = "DISCOVER";
    public static String JCB_CARD = "JCB";
    public static String CITI_DEBIT_CARD = "CITI_DEBIT";
    public static String VISA_DEBIT_CARD = "VISA_DEBIT";
    public static String MASTER_DEBIT_CARD = "MASTER_DEBIT";
    public static String SBI_MAESTRO_CARD = "SBI_MAESTRO";
    public static String RUPAY_CARD = "RUPAY";
    public static String OTHER_MAESTRO_CARD = "OTHER_MAESTRO";

    /**
     * Tests patterns in order and returns the first label that fits: Visa 13 or 16 digits starting
     * 4, Master 16 digits starting 51 to 55, Amex 15 digits starting 34 or 37, Diners 14 digits
     * starting 300 to 305, 36 or 38, Discover 16 digits starting 6011 or 65, JCB 15 digits
     * starting 2131 or 1800 or 16 starting 35. Anything else, including a null input whose
     * exception is caught, gives NoMatch.
     */
    public static String getCCType(String number) {
        try {
            String cc = number.replaceAll("\\D", "");


            if (cc.matches("^4[0-9]{12}(?:[0-9]{3})?$")) {
                return VISA_CARD;
            } else if (cc.matches("^5[1-5][0-9]{14}$")) {
                return MASTER_CARD;
            } else if (cc.matches("^3[47][0-9]{13}$")) {
                return AMEX_CARD;
            } else if (cc.matches("^3(?:0[0-5]|[68][0-9])[0-9]{11}$")) {
                return DINER_CARD;
            } else if (cc.matches("^6(?:011|5[0-9]{2})[0-9]{12}$")) {
                return DISCOVER_CARD;
            } else if (cc.matches("^(?:2131|1800|35\\d{3})\\d{11}$")) {
                return JCB_CARD;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return "NoMatch";
    }

    /**
     * Reuses the getCCType patterns under debit labels, with a Maestro prefix range of any length
     * tried before the Discover-style pattern; that order settles overlaps, so a 16-digit number
     * starting 6522 returns OTHER_MAESTRO, not CITI_DEBIT.
     */
    public static String getDCType(String number) {
        try {
            String cc = number.replaceAll("\\D", "");

            if (cc.matches("^4[0-9]{12}(?:[0-9]{3})?$")) {
                return VISA_DEBIT_CARD;
            } else if (cc.matches("^5[1-5][0-9]{14}$")) {
                return MASTER_DEBIT_CARD;
            } else if (cc.matches("^3[47][0-9]{13}$")) {
                return SBI_MAESTRO_CARD;
            } else if (cc.matches("^3(?:0[0-5]|[68][0-9])[0-9]{11}$")) {
                return RUPAY_CARD;
            } else if (cc.matches("^(508[5-9]|60698[5-9]|60699|607[0-8]|6079[0-7]|60798[0-4]|608[0-5]|6521[5-9]|652[2-9]|6530|6531[0-4])[0-9]*$")) {
                return OTHER_MAESTRO_CARD;
            } else if (cc.matches("^6(?:011|5[0-9]{2})[0-9]{12}$")) {
                return CITI_DEBIT_CARD;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return "NoMatch";
    }

    /**
     * Same first-match approach with Maestro tried before Diners; an unmatched number returns CC,
     * and null comes back only when an exception is caught, such as for null input.
     */
    public static String getGenralCardType(String number) {
        try {
            String cc = number.replaceAll("\\D", "");

            if (cc.matches("^4[0-9]{12}(?:[0-9]{3})?$")) {
                return VISA_CARD;
            } else if (cc.matches("^5[1-5][0-9]{14}$")) {
                return MASTER_CARD;
            } else if (cc.matches("^3[47][0-9]{13}$")) {
                return AMEX_CARD;
            } else if (cc.matches("^(508[5-9]|60698[5-9]|60699|607[0-8]|6079[0-7]|60798[0-4]|608[0-5]|6521[5-9]|652[2-9]|6530|6531[0-4])[0-9]*$")) {
                return OTHER_MAESTRO_CARD;

            }
            else if (cc.matches("^3(?:0[0-5]|[68][0-9])[0-9]{11}$")) {
                return DINER_CARD;
            } else
                return "CC";
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Validates the address field entered by user
     *
     * @param address
     *
     * @return boolean returns true if valid else false
     */
    public static boolean isValidAddress(String address) {
        // Needs 1 to 100 characters from letters, digits, a few punctuation marks and spaces, so
        // an empty string fails.
        String expression = "^[a-zA-Z0-9-_@/.  ]{1,100}$";
        return address.matches(expression);
    }

    /**
     * Validates the CVV entered by user
     *
     * @param cvvNumber
     *
     * @return boolean returns true if valid else false
     */

    public static boolean isValidCVV(String cvvNumber) {
        boolean isValid = false;
        // Only length is checked, 3 or 4 digits after trimming, whatever the card type.
        if (cvvNumber.trim().matches("[0-9]{3,4}")) { // four digits on AMEX cards
            isValid = true;
        }
        return isValid;
    }
    public static boolean isValidCardName(String name) {
        boolean isValid = false;
        // Only emptiness is checked, so whitespace passes unless the caller trims first.
        if (name.length()!=0) {
            isValid = true;
        }
        return isValid;
    }


    /**
     * Validates the credit card number entered by user. Uses Luhn algorithm of
     * validation.
     *
     * @param creditCardNumber
     *
     * @return boolean returns true if valid else false
     */

    public static boolean isValidCardNumber(String creditCardNumber) {
        try
        {
            creditCardNumber= creditCardNumber.replaceAll("\\D","");
            char [] creditCardNumberArr = creditCardNumber.toCharArray();
            int checkSum = 0;
            // Walks from the rightmost digit; (length - i) is the position from the right starting
            // at 1, so every second digit from the right is doubled. Example 18: 8 at position 1
            // adds 8, 1 at position 2 doubles to 2, sum 10, valid.
            for (int i = (creditCardNumberArr.length - 1); i >= 0; i--) {
                char ccDigit = creditCardNumberArr[i];
                int doubledDigit = 0;


                if (((creditCardNumberArr.length - i) % 2) == 0) {
                    doubledDigit = Character.getNumericValue(ccDigit) * 2;
                    // Gives the digit sum of the doubled value: 12 % 9 = 3, the same as 1 + 2,
                    // while 18 % 9 is 0, so multiples of 9 become 9; a doubled 0 stays 0.
                    checkSum += doubledDigit % 9 == 0 && doubledDigit != 0 ? 9
                            : doubledDigit % 9;
                    continue;
                }
                checkSum += Character.getNumericValue(ccDigit);
            }
            boolean isValid = false;
            // A zero sum is rejected so an empty string or all zeros, which pass the modulo test,
            // fails.
            if (checkSum != 0 && (checkSum % 10) == 0) {
                isValid = true;
            }
            return isValid;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Validates the city field entered by user
     *
     * @param city
     *
     * @return boolean returns true if valid else false
     */
    public static boolean isValidCity(String city) {
        // Same character set as the address check, capped at 50 characters.
        String expression = "^[a-zA-Z0-9-_@/.  ]{1,50}$";
        return city.matches(expression);
    }

    /**
     * Validates the country filed entered by user
     *
     * @param country
     *
     * @return boolean returns true if valid else false
     */

    public static boolean isValidCountry(String country) {
        String expression = "^[a-zA-Z0-9-_@/.  ]{1,50}$";
        return country.matches(expression);
    }

    /**
     * Validates the month entered by user
     *
     * @param month
     *
     * @return boolean true if valid else false
     */

    public static boolean isValidDigitMonth(String month) {
        boolean isValid = false;
        if (month.trim().length() >= 2) {
            ArrayList<String> mMonths = new ArrayList<String>(
                    Arrays.asList(months));
            // List membership is what rejects values such as 00 or 13.
            if (mMonths.contains(month)) {
                isValid = true;
            }
        }
        return isValid;
    }

    public static boolean isValidExpiryYear(String year) {
        boolean isValid = false;
        if (year.trim().length() >= 2) {
            Calendar calender = Calendar.getInstance();
            int mCurYear = calender.get(Calendar.YEAR);
            // A two-character year is read as 20xx, so 27 becomes 2027; only the year is compared,
            // not the month.
            if (Integer.parseInt(year.trim().length() == 2 ? "20" + year : year) >= mCurYear) {
                isValid = true;
            }
        }
        return isValid;
    }

}
