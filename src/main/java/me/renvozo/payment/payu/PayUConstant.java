/*
 * Holds PayU gateway settings as public static strings: the payment endpoint URL, a merchant key
 * value, default values for optional request fields, and the request parameter names. Numbered
 * prefixes pair each name constant with its _VAL value; for example, PAYU_19_UDF1 ("udf1") goes
 * with PAYU_19_UDF1_VAL ("a"). None of the fields are final, so any code can reassign them at
 * runtime.
 */
package me.renvozo.payment.payu;

public class PayUConstant {

    public static String PAYU_BASE_URL = "https://secure.payu.in";
    public static String PAYU_ACTION = PAYU_BASE_URL.concat("/_payment");

    /**
     * Merchant key value, sent under the PAYU_01_KEY parameter name.
     */
    public static String PAYU_KEY_VAL = "YOUR_PAYU_MERCHANT_KEY";

    /**
     * Value sent under PAYU_11_SERVICE_PROVIDER ("service_provider").
     */
    public static String PAYU_11_SERVICE_PROVIDER_VAL = "payu_paisa";
    public static String PAYU_12_LAST_NAME_VAL = "";
    public static String PAYU_13_ADD1_VAL = "";
    public static String PAYU_14_ADD2_VAL = "";
    public static String PAYU_15_CITY_VAL = "";
    public static String PAYU_16_STATE_VAL = "";
    public static String PAYU_17_COUNTRY_VAL = "";
    public static String PAYU_18_ZIP_VAL = "";

    /**
     * Values for the udf1 to udf5 fields, paired with PAYU_19_UDF1 through PAYU_23_UDF5.
     */
    public static String PAYU_19_UDF1_VAL = "a";
    public static String PAYU_20_UDF2_VAL = "b";
    public static String PAYU_21_UDF3_VAL = "c";
    public static String PAYU_22_UDF4_VAL = "d";
    public static String PAYU_23_UDF5_VAL = "e";

    // Params List
    public static String PAYU_01_KEY = "key";
    /**
     * Exact field names for the gateway request. Changing any of these strings changes the key
     * under which that value is sent.
     */
    public static String PAYU_02_TXNID = "txnid";
    public static String PAYU_03_HASH = "hash";
    public static String PAYU_04_AMOUNT = "amount";
    public static String PAYU_05_FIRST_NAME = "firstname";
    public static String PAYU_06_EMAIL = "email";
    public static String PAYU_07_PHONE = "phone";
    public static String PAYU_08_PROD_INFO = "productinfo";
    public static String PAYU_09_SURL = "surl";
    public static String PAYU_10_FURL = "furl";

    public static String PAYU_11_SERVICE_PROVIDER = "service_provider";
    public static String PAYU_12_LAST_NAME = "lastname";
    public static String PAYU_13_ADD1 = "address1";
    public static String PAYU_14_ADD2 = "address2";
    public static String PAYU_15_CITY = "city";
    public static String PAYU_16_STATE = "state";
    public static String PAYU_17_COUNTRY = "country";
    public static String PAYU_18_ZIP = "zipcode";

    public static String PAYU_19_UDF1 = "udf1";
    public static String PAYU_20_UDF2 = "udf2";
    public static String PAYU_21_UDF3 = "udf3";
    public static String PAYU_22_UDF4 = "udf4";
    public static String PAYU_23_UDF5 = "udf5";

    /**
     * Payment-option field names: pg and bankcode select the payment mode and bank, and the
     * cc-prefixed names carry card details.
     */
    public static String PAYU_24_PG = "pg";
    public static String PAYU_25_BANK_CODE = "bankcode";
    public static String PAYU_26_CARD_TYPE = "ccardtype";
    public static String PAYU_27_CARD_NO = "ccnum";
    public static String PAYU_28_CARD_NAME = "ccname";
    public static String PAYU_29_CARD_CVV = "ccvv";
    public static String PAYU_30_CARD_EXP_MONTH = "ccexpmon";
    public static String PAYU_31_CARD_EXP_YEAR = "ccexpyr";

}
