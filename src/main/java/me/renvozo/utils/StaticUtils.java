/*
 * Holds the app's shared static data: server endpoint URLs built from one base, fixed web page
 * links, user-facing dialog titles and messages, and event name strings. It also holds helpers for
 * fonts, list sizing and word capitalisation. Every field is set once during class initialisation,
 * in textual order, so the endpoint strings take whatever server value the system property held at
 * that moment. Most message strings pass through makeFirstLetterOfWordCapital while the class
 * loads, so an exception in that method would fail initialisation of the whole class. The font
 * helpers prefer a font file at the root of external storage and fall back to bundled assets.
 */
package me.renvozo.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;

/**
 * Contains all applications Static Data
 */
public class StaticUtils {
    public final static String OTP_DELIMITER = ":";
    public static final String SMS_ORIGIN = "TEZZME";

    /**
     * Read once at class load from the tezz.server system property, falling back to the built-in
     * default. The default ends in a slash, so appending the services path yields a well-formed
     * URL. Private, so other classes see only the derived endpoint strings.
     */
    private static String BASE_URL = System.getProperty("tezz.server", "https://app.example/live/") + "web/index.php/services/";
    /**
     * Same server value without the services path. Reassigning it later changes neither BASE_URL
     * nor any endpoint field, since those were already concatenated.
     */
    public static String FONT_BASE_URL = System.getProperty("tezz.server", "https://app.example/live/");

    /**
     * Endpoint fields must stay below BASE_URL: static initialisers run top to bottom, and a field
     * placed above would read a null BASE_URL and start with the text null. Each is base plus
     * path, e.g. LOGIN_URL is the server value + web/index.php/services/ + userlogin?. The
     * trailing ? lets callers append a query string directly; GET_MERCHANTS_URL has none.
     */
    public static String GET_MERCHANT_TRANSACTION_URL = BASE_URL + "transactionmerchant?";
    public static String GET_MERCHANTS_URL = BASE_URL + "getmerchants";
    public static String GET_TRANSACTION_ID_URL = BASE_URL + "initiatewalletorder?";
    public static String TEZZ_ADD_MONEY_URL = BASE_URL + "confirmwalletorder?";
    public static String TEZZ_REGISTRATION_URL = BASE_URL + "registration?";
    public static String LOGIN_URL = BASE_URL + "userlogin?";
    public static String FAVOURITES_LIST_URL = BASE_URL + "favouritelist?";
    public static String SERVICE_BG_IMAGE_URL = BASE_URL + "backgroundimages?";
    public static String SERVICES_NEAR_USER_URL = BASE_URL + "servicetype?";
    public static String BUSINESS_SERVICES_DETAIL_URL = BASE_URL + "businessdetails?";
    public static String UPDATE_FAVOURITE_URL = BASE_URL + "addtofavourite?";
    public static String CHANGE_PASSWORD_URL = BASE_URL + "changepassword?";
    public static String FORGOT_PASSWORD_URL = BASE_URL + "forgotpassword?";
    public static String UPDATE_USER_PROFILE_URL = BASE_URL + "updateprofile?";
    public static String TRANSACTION_URL = BASE_URL + "transaction?";
    public static String TRANSACTION_DS_URL = BASE_URL + "transactionds?";
    public static String COUPON_URL = BASE_URL + "redeemcoupon?";
    public static String WALLET_AND_DELIVERY_DETAIL_URL = BASE_URL + "applywalletsavedeliverydetails?";
    public static String GENERATE_HASH_URL = BASE_URL + "hashcalculation?";
    public static String CONFIRM_ORDER = BASE_URL + "confirmorder?";
    public static String MY_ORDERS_URL = BASE_URL + "myorders?";
    public static String MY_ORDER_DETAIL_URL = BASE_URL + "myorderdetail?";
    public static String CANCEL_ORDERS_URL = BASE_URL + "cancelorder?";
    public static String MY_WALLET_URL = BASE_URL + "retrivewalletamount?";
    public static String CONTACT_US_URL = BASE_URL + "contactus?";
    public static String DAILY_SERVICES_NEAR_YOU = BASE_URL + "dailyservicedetail?";
    public static String MY_SUBSCRIPTION = BASE_URL + "mysubscription?";
    public static String EDIT_SUBSCRIPTION = BASE_URL + "editsubscription?";
    public static String GENERATE_OTP = BASE_URL + "generateotp?";
    public static String VERIFY_OTP = BASE_URL + "otpverification?";
    public static String CHECK_MOBILE_VERIFICATION = BASE_URL + "mobileverification?";
    public static String RATINGS_URL = BASE_URL + "ratings?";
    public static String ONETIME_SUB_CATEGORIES = BASE_URL + "subcategories?";
    public static String ONE_TIME_PRODUCTS_URL = BASE_URL + "onetimeproducts?";
    public static String NO_SUBCATEGORY_AT_ALL = BASE_URL + "categorydata?";
    public static String SAVE_ADDRESS = BASE_URL + "saveaddress?";
    public static String GET_SAVE_ADDRESS = BASE_URL + "getsavedaddresses?";
    public static String REMOVE_ADDRESS = BASE_URL + "deleteaddress?";
    public static String SAVE_CARD_DETAILS = BASE_URL + "savecard?";
    public static String GET_SAVE_CARD_DETAILS = BASE_URL + "getsavedcards?";
    public static String DELETE_SAVED_CARD_DETAILS = BASE_URL + "deletecard?";
    public static String LOGOUT_URL = BASE_URL + "customerlogout?";


    public static String ABOUT_US = "http://www.site.example/";
    public static String TERMS_CONDITIONS = "http://www.site.example/terms-and-conditions";
    public static String PRIVACY_POLICY = "http://www.site.example/privacy-policy";

    /**
     * Evaluated once at class load. The File from getExternalStorageDirectory becomes its path
     * through string concatenation, and the result ends in a slash, ready for a file name.
     */
    public static String IMAGES_PATH_ON_DEVICE = Environment.getExternalStorageDirectory() + "/Tezz_Customer/Images/";

    // Dialog titles
    public static String NO_INTERNET_TITLE = makeFirstLetterOfWordCapital("Internet connection lost.");

    /**
     * GPS_ENABLE_TITLE goes through makeFirstLetterOfWordCapital, so it becomes Location Settings
     * with a trailing space, whereas LOGOUT_TITLE and EXIT_TITLE below are stored raw and have
     * none.
     */
    public static String GPS_ENABLE_TITLE = makeFirstLetterOfWordCapital("Location Settings");

    public static String LOGOUT_TITLE = "Logout";
    public static String EXIT_TITLE = "Exit";

    // Dialog messages
    public static String NO_INTERNET_MESSAGE = makeFirstLetterOfWordCapital("Please check your Wi-Fi or Cellular data settings.");
    /**
     * Every message from here down to APP_PERMISSIONS is capitalised word by word at load, so
     * Please enter all the fields becomes Please Enter All The Fields followed by a space. Compare
     * or concatenate these with that trailing space in mind.
     */
    public static String ENTER_ALL_FIELDS = makeFirstLetterOfWordCapital("Please enter all the fields");
    public static String ENTER_VALID_EMAIL = makeFirstLetterOfWordCapital("Please enter valid Email");
    public static String ENTER_YOUR_EMAIL = makeFirstLetterOfWordCapital("Please enter your Email");
    public static String ENTER_AMOUNT = makeFirstLetterOfWordCapital("Please enter Amount");
    public static String SELECT_MERCHANT = makeFirstLetterOfWordCapital("Please select Merchant");
    public static String PASSWORDS_NOT_MATCHING = makeFirstLetterOfWordCapital("New and Confirm passwords are not matching");
    public static String ERROR_OCCURED = makeFirstLetterOfWordCapital("Error occured when connecting to server, please try again");
    public static String ENTER_ALL_MANDATORY_FIELDS = makeFirstLetterOfWordCapital("Please enter all the mandatory fields");
    public static String ENTER_SECONDARY_FIELDS = makeFirstLetterOfWordCapital("Some fields in secondary address empty");
    public static String GPS_ENABLE_MESSAGE = makeFirstLetterOfWordCapital("Please turn on location services or enter location manually.");
    public static String CALL_NOT_SUPPORTED = makeFirstLetterOfWordCapital("Call feature is not supported in your device");
    public static String DEVICE_NOT_SUPPORTED = makeFirstLetterOfWordCapital("This device is not supported.");
    public static String GCM_REGISTRATION_PROBLEM = makeFirstLetterOfWordCapital("There was an error while registering your device");
    public static String CART_IS_EMPTY = makeFirstLetterOfWordCapital("Cart is empty, please add a product to checkout");
    public static String USER_EMAIL_IS_NULL = makeFirstLetterOfWordCapital("User email is null");
    public static String PERSON_INFORMATION_IS_NULL = makeFirstLetterOfWordCapital("Person information is null");
    public static String ADDED_TO_CART = makeFirstLetterOfWordCapital("Added to cart");
    public static String LOGOUT_MESSAGE = makeFirstLetterOfWordCapital("Do you want to Logout?");
    public static String EXIT_MESSAGE = makeFirstLetterOfWordCapital("Do you want to exit the App?");

    public static String SERVER_ERROR = makeFirstLetterOfWordCapital("There was an error connecting to Server");
    public static String SELECT_CANCEL_REASON = makeFirstLetterOfWordCapital("Please select the reason for cancellation");
    public static String ENTER_COUPON_CODE = makeFirstLetterOfWordCapital("Please enter coupon code");
    public static String ENTER_DELIVERY_NAME = makeFirstLetterOfWordCapital("Please enter your name");
    public static String MY_ORDERS_IS_EMPTY = makeFirstLetterOfWordCapital("You currently have no orders. Please Continue Shopping.");
    public static String ENTER_DELIVERY_PHONE = makeFirstLetterOfWordCapital("Please enter your phone number");
    public static String ENTER_DELIVERY_ADDRESS = makeFirstLetterOfWordCapital("Please enter your delivery address");
    public static String DAYS_IS_ZERO = makeFirstLetterOfWordCapital("Please enter number of days");
    public static String DAILY_QUANTITY_ZERO = makeFirstLetterOfWordCapital("Please enter quantity required per day");
    public static String ENTER_DAYS = makeFirstLetterOfWordCapital("Please enter number of days");
    public static String SPECIFY_SUBSCRIPTION_START_DATE = makeFirstLetterOfWordCapital("Please Select Subscription start date");
    public static String FRM_BEFORE_TO = makeFirstLetterOfWordCapital("To Date Should be equal or after From Date");
    public static String INSUFFICIENT_CREDITS = makeFirstLetterOfWordCapital("Please reduce the number of days, you don't have enough credits");
    public static String PURCHASE_MORE_CREDITS = makeFirstLetterOfWordCapital("Do you want to add more credits?");
    public static String MARKET_NOT_FOUND = makeFirstLetterOfWordCapital("Unable to find market application");
    /**
     * Punctuation attached to a word is kept as is: soon.... stays soon...., since only the first
     * character of each space-separated token is upper-cased.
     */
    public static String ONE_SERVICE_UNAVAILABLE = makeFirstLetterOfWordCapital("Please bear with us! We are currently unavailable in this area. We are trying to provide you with our services everywhere. Please try again soon....");
    public static String DAILY_SERVICE_UNAVAILABLE = makeFirstLetterOfWordCapital("Sorry for the inconvenience, service will resume shortly. Please try our Shopping Nearby services for temporary needs.");
    public static String SEARCH_NO_RESULT_BUSINESS = makeFirstLetterOfWordCapital("There is no category or business found with this name");
    public static String SEARCH_NO_RESULT_PRODUCT = makeFirstLetterOfWordCapital("There is no category or product found with this name");
    public static String EMPTY_TOMORROW_DELIVERY = makeFirstLetterOfWordCapital("You currently have no deliveries scheduled for tomorrow. Please subscribe.");
    public static String DELIVERY_TIME_TODAY = makeFirstLetterOfWordCapital("Minimum delivery duration for today is 3 hours");
    public static String APP_LOCATION_PERMISSION_DISABLED_MSG = makeFirstLetterOfWordCapital("GPS permission allows us to access Location data. Please allow in App Settings for additional functionality.");
    public static String APP_PHONE_CALL_PERMISSION_DISABLED_MSG = makeFirstLetterOfWordCapital("Phone call permission allows us to verify your number. Please allow in App Settings for additional functionality.");
    public static String APP_STORAGE_PERMISSION_DISABLED_MSG = makeFirstLetterOfWordCapital("Storage permission allows us to store data in your device. Please allow in App Settings for additional functionality.");
    public static String APP_LOCATION_PERMISSION_DISABLED_SMS = makeFirstLetterOfWordCapital("SMS permission enables us to send receive messages. Please allow in App Settings for additional functionality.");
    public static String APP_PERMISSIONS = makeFirstLetterOfWordCapital("App permissions are disabled. Please allow in App Settings for additional functionality.");
    /**
     * From here on, messages are stored exactly as written, with no capitalisation pass and no
     * added trailing space.
     */
    public static String ENTER_PHONE_NUMBER = "Please enter your phone number";
    public static String ENTER_OTP = "Please enter OTP sent to your number";
    public static String CURRENT_LOCATION_NOT_AVAILABLE = "Please turn on location services";
    public static String ENTER_DELIVERY_BUILDING_NAME_FLAT_NUMBER = "Please enter Building Name and Flat Number under delivery address";
    public static String STOP_TRANSACTION = "Do you want to cancel this Order?";
    public static String TRANSACTION_REF_NO = "";
    public static String SELECT_CARD_TYPE = "Please select card type";
    public static String SELECT_BANK = "Please select a bank";
    public static String RATING = "Please choose a rating";

    // COD
    public static String COD_TITLE = "Cash On Delivery";
    /**
     * The trailing space here is part of the literal, not added by the capitalisation helper.
     */
    public static String COD = "Are you sure you want to choose to pay with cash on delivery? ";

    // Callback event names
    public static String CART_UPDATED = "CART_UPDATED";
    /**
     * Each event name equals its own field name, so a value received by a listener can be matched
     * by string equality against these fields.
     */
    public static String FAVOURITE_UPDATED = "FAVOURITE_UPDATED";
    public static String SERVICES_FETCHED = "SERVICES_FETCHED";
    public static String LOGIN_COMPLETED = "LOGIN_COMPLETED";
    public static String LOGOUT_COMPLETED = "LOGOUT_COMPLETED";
    public static String GCM_REGISTRATION_COMPLETED = "GCM_REGISTRATION_COMPLETED";
    public static String OTP_RECEIVED = "OTP_RECEIVED";
    public static String ORDER_CANCELLED = "ORDER_CANCELLED";
    public static String TODAY_DATE = "TODAY_DATE";
    public static String SUBSCRIPTION_EDITED = "SUBSCRIPTION_EDITED";

    /**
     * The leading slash lets the name be appended directly to the external storage path in the
     * font helpers.
     */
    public static String FONT_REGULAR_FILE_NAME = "/Custom-Font.ttf";
    public static String FONT_BOLD_FILE_NAME = "/Custom-Font-Bold.ttf";

    /**
     * Loads the Dekar face from bundled assets with no fallback, unlike the helpers below; nothing
     * here catches a failure, so it reaches the caller.
     */
    public static Typeface SetDekarFont(Context mCnxt) {
        return Typeface.createFromAsset(mCnxt.getAssets(), "fonts/Dekar.otf");
    }

    // Loads the font from external storage, falling back to the bundled Roboto font
    public static Typeface setAppCustomFont(Context mCnxt) {
        Typeface mtypeface = null;
        File folder = Environment.getExternalStorageDirectory();
        // Creates the storage root only if it is absent. The result of mkdir is not checked; if it
        // fails, the file load below fails too and takes the asset fallback.
        if (!folder.exists()) {
            folder.mkdir();
        }
        try {
            String fontPath = Environment.getExternalStorageDirectory().toString() + FONT_REGULAR_FILE_NAME;
            // Any exception while reading the external file, such as a missing or unreadable font,
            // is caught so the bundled Roboto regular face is returned instead.
            mtypeface = Typeface.createFromFile(fontPath);

        } catch (Exception e) {
            e.printStackTrace();
            mtypeface = Typeface.createFromAsset(mCnxt.getAssets(), "fonts/Roboto-Regular.ttf");

        }
        return mtypeface;
    }


    /**
     * Same lookup as setAppCustomFont, but it reads FONT_BOLD_FILE_NAME and falls back to
     * Roboto-Bold.
     */
    public static Typeface setAppBoldFont(Context mCnxt) {
        Typeface mtypeface = null;
        File folder = Environment.getExternalStorageDirectory();
        if (!folder.exists()) {
            folder.mkdir();
        }
        try {
            String fontPath = Environment.getExternalStorageDirectory().toString() + FONT_BOLD_FILE_NAME;
            mtypeface = Typeface.createFromFile(fontPath);
        } catch (Exception e) {
            e.printStackTrace();
            mtypeface = Typeface.createFromAsset(mCnxt.getAssets(), "fonts/Roboto-Bold.ttf");
        }
        return mtypeface;
    }

    /**
     * Same steps and result as setAppCustomFont: the external regular font first, then bundled
     * Roboto regular on failure.
     */
    public static Typeface SetTabsFont(Context mCnxt) {
        Typeface mtypeface = null;
        File folder = Environment.getExternalStorageDirectory();
        if (!folder.exists()) {
            folder.mkdir();
        }
        try {
            String fontPath = Environment.getExternalStorageDirectory().toString() + FONT_REGULAR_FILE_NAME;
            mtypeface = Typeface.createFromFile(fontPath);
        } catch (Exception e) {
            e.printStackTrace();
            mtypeface = Typeface.createFromAsset(mCnxt.getAssets(), "fonts/Roboto-Regular.ttf");
        }
        return mtypeface;
    }

    /**
     * Same steps and result as setAppCustomFont: the external regular font first, then bundled
     * Roboto regular on failure.
     */
    public static Typeface GET_LST_VW_TF(Context mCnxt) {
        Typeface mtypeface = null;
        File folder = Environment.getExternalStorageDirectory();
        if (!folder.exists()) {
            folder.mkdir();
        }
        try {
            String fontPath = Environment.getExternalStorageDirectory().toString() + FONT_REGULAR_FILE_NAME;
            mtypeface = Typeface.createFromFile(fontPath);
        } catch (Exception e) {
            e.printStackTrace();
            mtypeface = Typeface.createFromAsset(mCnxt.getAssets(), "fonts/Roboto-Regular.ttf");
        }
        return mtypeface;
    }

    /**
     * Makes a ListView tall enough to show every row at once by measuring each adapter row and
     * summing their heights; it does nothing when no adapter is set. The list must already have
     * layout params, because they are fetched and edited rather than created.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {

            // The width spec uses the list's current width in UNSPECIFIED mode, so rows are
            // measured without a width limit. Before the list has been laid out, getWidth returns
            // 0.
            int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
            int totalHeight = 0;
            View view = null;
            for (int i = 0; i < listAdapter.getCount(); i++) {
                // The previous row is passed back as convertView. An adapter that recycles views
                // can then reuse one instance for every measurement instead of inflating a new row
                // each time.
                view = listAdapter.getView(i, view, listView);
                // Only the first row gets explicit params with WRAP_CONTENT height; a recycled
                // view carries them over to later rows.
                if (i == 0)
                    view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

                view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
                totalHeight += view.getMeasuredHeight();
            }

            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // Adds one divider between each pair of rows: three rows of 100 px with 2 px dividers
            // give 300 + 2 × 2 = 304.
            params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
            listView.setLayoutParams(params);
            // Schedules a new layout pass so the changed height takes effect.
            listView.requestLayout();
        }
    }

    /**
     * Splits on single spaces, upper-cases the first character of each token and appends a space
     * after every token, so Added to cart becomes Added To Cart with a trailing space. Trailing
     * spaces in the input vanish because split drops trailing empty tokens. A leading or doubled
     * space yields an empty token, on which substring(0, 1) throws, and null input throws as well.
     * Because static fields call this during class load, such a throw would fail initialisation.
     */
    public static String makeFirstLetterOfWordCapital(String allWords) {

        String[] words = allWords.split(" ");
        StringBuilder sb = new StringBuilder();
        for (String w : words) {
            String first = w.substring(0, 1);
            String afterfirst = w.substring(1);
            // Only the first character of each word changes and the rest is kept unchanged, so
            // Wi-Fi stays Wi-Fi and an already capitalised Email is untouched.
            sb.append(first.toUpperCase() + afterfirst + " ");
        }

        return sb.toString();
    }
}
