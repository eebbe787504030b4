/*
 * Stand-in for the Tezz backend (https://app.example/live/), which can't be had here: a small working replacement
 * on loopback. It answers every endpoint the app calls under web/index.php/services/, computing each answer from
 * the request and its own state, kept in memory and seeded from catalogue.json beside this file. It serves the
 * fonts and images whose URLs it hands out from uploads/ beside this file (fonts copied from the machine's DejaVu,
 * images of one solid colour each), and prints the SMS and e-mails it would send.
 * The app is pointed at it with the JVM property tezz.server (e.g. http://127.0.0.1:8089/live/).
 */
package tezzserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class TezzServer {
    private static final String SERVICES = "web/index.php/services/";
    private static final String PAYU_SALT = "tezz-payu-salt";
    private static final String[] USER_KEYS = {"userId", "loginType", "fullName", "email", "gender", "age", "contact",
            "flatNumber", "buildingName", "streetnumAndName", "area", "city", "state", "country", "postalCode", "secFlatNo",
            "secBuldingName", "secStreetNoName", "secArea", "secCity", "secState", "secCountry", "secPostalCode", "walletId",
            "walletAmt"};

    private static TezzServer sRunning;

    private final JSONObject mCatalogue;
    private final Map<String, JSONObject> mUsers = new LinkedHashMap<>();
    private final Map<String, JSONObject> mTransactions = new LinkedHashMap<>();
    private final Map<String, JSONObject> mOrders = new LinkedHashMap<>();
    private final List<JSONObject> mRatings = new ArrayList<>();
    private final List<String> mSmsOutbox = new ArrayList<>();
    private final Random mRandom = new Random();
    private int mNextId = 1;
    private String mBaseUrl = "";

    private TezzServer() throws IOException, JSONException {
        InputStream in = TezzServer.class.getResourceAsStream("catalogue.json");
        mCatalogue = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
    }

    /** Starts the server on the port of the tezz.server setting, once per JVM. */
    public static synchronized TezzServer start() throws IOException, JSONException {
        if (sRunning != null) {
            return sRunning;
        }
        URI base = URI.create(System.getProperty("tezz.server"));
        TezzServer server = new TezzServer();
        HttpServer http;
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", base.getPort()), 0);
        } catch (BindException alreadyServing) {
            return null;
        }
        http.createContext(base.getPath(), server::serve);
        http.start();
        System.out.println("Tezz backend replacement listening on " + base);
        sRunning = server;
        return server;
    }

    /** Lets time pass for the orders placed so far, as their stores work on them (e.g. until their delivery slot). */
    public synchronized void passTime(long millis) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        for (JSONObject order : mOrders.values()) {
            order.put("placedAt", order.getLong("placedAt") - millis)
                    .put("deliveryDate", format.format(new Date(format.parse(order.getString("deliveryDate")).getTime() - millis)));
        }
    }

    /** The texts of the SMS sent to a number, oldest first, as the phone network would deliver them. */
    public synchronized List<String> smsSentTo(String mobileNo) {
        List<String> texts = new ArrayList<>();
        for (String sms : mSmsOutbox) {
            if (sms.startsWith(mobileNo + "|")) {
                texts.add(sms.substring(mobileNo.length() + 1));
            }
        }
        return texts;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private void serve(HttpExchange exchange) throws IOException {
        String contextPath = exchange.getHttpContext().getPath();
        String path = exchange.getRequestURI().getPath().substring(contextPath.length());
        byte[] body;
        String type;
        if (path.startsWith(SERVICES)) {
            String raw = exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery();
            String posted = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            if (!posted.isEmpty()) {
                raw = posted;
            }
            String answer;
            synchronized (this) {
                mBaseUrl = "http://" + exchange.getRequestHeaders().getFirst("Host") + contextPath;
                try {
                    answer = answer(path.substring(SERVICES.length()), request(raw)).toString();
                } catch (Exception e) {
                    answer = "{\"errorFlg\":\"1\",\"msg\":" + JSONObject.quote("Bad request: " + e.getMessage()) + "}";
                }
            }
            body = answer.getBytes(StandardCharsets.UTF_8);
            type = "application/json";
        } else if (path.startsWith("uploads/") && TezzServer.class.getResource(path) != null) {
            body = readAll(TezzServer.class.getResourceAsStream(path));
            type = path.endsWith(".png") ? "image/png" : "application/octet-stream";
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    // The app sends "json=<JSON>" without encoding it; a one-element array stands for its object
    private static JSONObject request(String raw) throws Exception {
        if (!raw.startsWith("json=")) {
            return new JSONObject();
        }
        String json = raw.substring("json=".length());
        Object value;
        try {
            value = new org.json.JSONTokener(json).nextValue();
        } catch (JSONException notRaw) {
            value = new org.json.JSONTokener(URLDecoder.decode(json, "UTF-8")).nextValue();
        }
        return value instanceof JSONArray ? ((JSONArray) value).getJSONObject(0) : (JSONObject) value;
    }

    private JSONObject answer(String action, JSONObject req) throws Exception {
        switch (action) {
            case "registration": return registration(req);
            case "userlogin": return userLogin(req);
            case "mobileverification": return mobileVerification(req);
            case "generateotp": return generateOtp(req);
            case "otpverification": return otpVerification(req);
            case "forgotpassword": return forgotPassword(req);
            case "changepassword": return changePassword(req);
            case "updateprofile": return updateProfile(req);
            case "customerlogout": return user(req) == null ? fail("1", "Unknown user") : ok("You have been logged out");
            case "servicetype": return serviceType(req);
            case "backgroundimages": return backgroundImages();
            case "dailyservicedetail": return dailyServiceDetail(req);
            case "categorydata": return categoryData(req);
            case "onetimeproducts": return oneTimeProducts(req);
            case "addtofavourite": return addToFavourite(req);
            case "favouritelist": return favouriteList(req);
            case "ratings": return ratings(req);
            case "transaction": return transaction(req);
            case "transactionds": return subscriptionTransaction(req);
            case "transactionmerchant": return merchantTransaction(req);
            case "redeemcoupon": return redeemCoupon(req);
            case "applywalletsavedeliverydetails": return deliveryDetails(req);
            case "hashcalculation": return hashCalculation(req);
            case "confirmorder": return confirmOrder(req);
            case "myorders": return myOrders(req);
            case "myorderdetail": return myOrderDetail(req);
            case "cancelorder": return cancelOrder(req);
            case "mysubscription": return mySubscription(req);
            case "editsubscription": return editSubscription(req);
            case "retrivewalletamount": return walletAmount(req);
            case "initiatewalletorder": return initiateWalletOrder(req);
            case "confirmwalletorder": return confirmWalletOrder(req);
            case "getmerchants": return ok("Merchants").put("merchants", urls(mCatalogue.getJSONArray("merchants"), "image"));
            case "saveaddress": return saveAddress(req);
            case "getsavedaddresses": return savedAddresses(req);
            case "deleteaddress": return removeFrom(req, "addresses", "Address removed");
            case "savecard": return saveCard(req);
            case "getsavedcards": return savedCards(req);
            case "deletecard": return removeFrom(req, "cards", "Card removed");
            case "contactus": return contactUs(req);
            default: return fail("1", "Unknown service " + action);
        }
    }

    // ------------------------------------------------------------------ helpers

    private static JSONObject ok(String msg) throws JSONException {
        return new JSONObject().put("errorFlg", "0").put("msg", msg);
    }

    private static JSONObject fail(String errorFlg, String msg) throws JSONException {
        return new JSONObject().put("errorFlg", errorFlg).put("msg", msg);
    }

    private String nextId(String prefix) {
        return prefix + (mNextId++);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    private static String day(Calendar calendar) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
    }

    private static Calendar parseDay(String day) throws ParseException {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(day));
        return calendar;
    }

    private static int toInt(Object value) {
        String text = String.valueOf(value).trim();
        return text.matches("-?\\d+(\\.\\d+)?") ? (int) Double.parseDouble(text) : 0;
    }

    private String url(String path) {
        return mBaseUrl + path;
    }

    // A copy of the items with the given keys turned from paths into URLs
    private JSONArray urls(JSONArray items, String... keys) throws JSONException {
        JSONArray copy = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = new JSONObject(items.getJSONObject(i).toString());
            for (String key : keys) {
                item.put(key, url(item.getString(key)));
            }
            copy.put(item);
        }
        return copy;
    }

    private static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    private JSONObject user(JSONObject req) {
        return mUsers.get(req.optString("userId"));
    }

    private JSONObject userByEmail(String email) {
        for (JSONObject user : mUsers.values()) {
            if (user.optString("email").equalsIgnoreCase(email.trim())) {
                return user;
            }
        }
        return null;
    }

    private JSONObject userDetail(JSONObject user) throws JSONException {
        JSONObject detail = new JSONObject();
        for (String key : USER_KEYS) {
            detail.put(key, user.optString(key));
        }
        return detail;
    }

    private JSONObject business(String businessId) throws JSONException {
        for (String kind : new String[]{"dailyBusinesses", "oneTimeBusinesses"}) {
            for (JSONObject business : list(mCatalogue.getJSONArray(kind))) {
                if (business.getString("businessId").equals(businessId)) {
                    return business;
                }
            }
        }
        return null;
    }

    private JSONObject merchant(String businessId) throws JSONException {
        for (JSONObject merchant : list(mCatalogue.getJSONArray("merchants"))) {
            if (merchant.getString("businessId").equals(businessId)) {
                return merchant;
            }
        }
        return null;
    }

    private List<Integer> ratingsOf(JSONObject business) throws JSONException {
        List<Integer> ratings = new ArrayList<>();
        JSONArray seeded = business.getJSONArray("ratings");
        for (int i = 0; i < seeded.length(); i++) {
            ratings.add(seeded.getInt(i));
        }
        for (JSONObject rating : mRatings) {
            if (rating.getString("businessId").equals(business.getString("businessId"))) {
                ratings.add(rating.getInt("rating"));
            }
        }
        return ratings;
    }

    private String averageRating(JSONObject business) throws JSONException {
        List<Integer> ratings = ratingsOf(business);
        double sum = 0;
        for (int rating : ratings) {
            sum += rating;
        }
        return String.format(Locale.US, "%.1f", ratings.isEmpty() ? 0 : sum / ratings.size());
    }

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // The product or service of a business with this id, searched through its sub-categories
    private JSONObject product(JSONObject business, String itemId) throws JSONException {
        JSONArray services = business.optJSONArray("services");
        if (services != null) {
            for (JSONObject service : list(services)) {
                if (service.getString("serviceId").equals(itemId)) {
                    return service;
                }
            }
            return null;
        }
        for (JSONObject subCategory : list(business.getJSONArray("subCategories"))) {
            List<JSONObject> groups = new ArrayList<>();
            groups.add(subCategory);
            if (subCategory.has("subSubCategories")) {
                groups = list(subCategory.getJSONArray("subSubCategories"));
            }
            for (JSONObject group : groups) {
                for (JSONObject product : list(group.getJSONArray("products"))) {
                    if (product.getString("itemId").equals(itemId)) {
                        return product;
                    }
                }
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ accounts

    private JSONObject registration(JSONObject req) throws JSONException {
        String email = req.optString("email").trim();
        if (email.isEmpty() || req.optString("password").isEmpty() || req.optString("contact").isEmpty()) {
            return fail("1", "Please enter all the fields");
        }
        if (userByEmail(email) != null) {
            return fail("1", "An account with this email already exists");
        }
        String userId = String.valueOf(mUsers.size() + 1);
        JSONObject user = new JSONObject().put("userId", userId).put("loginType", req.optString("loginType", "R"))
                .put("fullName", req.optString("userName")).put("email", email).put("password", req.getString("password"))
                .put("walletId", String.valueOf(5000 + mUsers.size() + 1)).put("walletAmt", "0").put("verified", false)
                .put("favourites", new JSONObject()).put("addresses", new JSONArray()).put("cards", new JSONArray())
                .put("subscriptions", new JSONArray());
        for (String key : new String[]{"gender", "age", "contact", "flatNumber", "buildingName", "streetnumAndName", "area",
                "city", "state", "country", "postalCode"}) {
            user.put(key, req.optString(key));
        }
        mUsers.put(userId, user);
        return ok("Registered successfully, please verify your mobile number").put("userId", userId)
                .put("mobileNo", user.getString("contact"));
    }

    private JSONObject loggedIn(JSONObject user, String msg) throws JSONException {
        return ok(msg).put("userDetail", userDetail(user)).put("FavouriteBusinesses", favourites(user));
    }

    private JSONObject userLogin(JSONObject req) throws JSONException {
        JSONObject user = userByEmail(req.optString("email"));
        if (user == null || !user.getString("password").equals(req.optString("password"))) {
            return fail("1", "Invalid email or password");
        }
        if (!user.getBoolean("verified")) {
            return fail("2", "Please verify your mobile number")
                    .put("userDetail", new JSONObject().put("userId", user.getString("userId")).put("contact", user.getString("contact")));
        }
        user.put("deviceId", req.optString("UDID"));
        return loggedIn(user, "Welcome " + user.getString("fullName"));
    }

    private JSONObject mobileVerification(JSONObject req) throws JSONException {
        JSONObject user = user(req);
        if (user == null) {
            return fail("1", "Unknown user");
        }
        return ok(user.getBoolean("verified") ? "Mobile number verified" : "Please verify your mobile number")
                .put("contact", user.getString("contact")).put("isVerified", user.getBoolean("verified") ? "1" : "0");
    }

    private JSONObject generateOtp(JSONObject req) throws JSONException {
        JSONObject user = user(req);
        String mobileNo = req.optString("mobileNo").trim();
        if (user == null || mobileNo.isEmpty()) {
            return fail("1", "Unknown user");
        }
        for (JSONObject other : mUsers.values()) {
            if (other != user && other.getBoolean("verified") && other.getString("contact").equals(mobileNo)) {
                return fail("2", "This mobile number is already registered");
            }
        }
        String otp = String.format(Locale.US, "%04d", mRandom.nextInt(10000));
        user.put("otp", otp).put("otpMobileNo", mobileNo).put("otpTime", System.currentTimeMillis());
        String text = "Your Tezz verification code is:" + otp;
        mSmsOutbox.add(mobileNo + "|" + text);
        System.out.println("SMS from TEZZME to " + mobileNo + ": " + text);
        return ok("OTP sent to " + mobileNo);
    }

    private JSONObject otpVerification(JSONObject req) throws JSONException {
        JSONObject user = user(req);
        if (user == null || !user.has("otp")) {
            return fail("1", "Please send the OTP first");
        }
        if (!user.getString("otp").equals(req.optString("OTP").trim()) || !user.getString("otpMobileNo").equals(req.optString("mobileNo"))) {
            return fail("2", "The OTP you entered is wrong");
        }
        if (System.currentTimeMillis() - user.getLong("otpTime") > 10 * 60 * 1000) {
            return fail("3", "The OTP has expired, please send it again");
        }
        user.remove("otp");
        user.put("contact", req.getString("mobileNo")).put("verified", true);
        return loggedIn(user, "Your mobile number is verified");
    }

    private JSONObject forgotPassword(JSONObject req) throws JSONException {
        JSONObject user = userByEmail(req.optString("email"));
        if (user == null) {
            return fail("1", "There is no account with this email");
        }
        System.out.println("E-mail to " + user.getString("email") + ": follow " + url("reset-password?user=" + user.getString("userId"))
                + " to choose a new Tezz password");
        return ok("We have sent a link to reset your password to " + user.getString("email"));
    }

    private JSONObject changePassword(JSONObject req) throws JSONException {
        JSONObject user = user(req);
        if (user == null || !user.getString("password").equals(req.optString("oldPassword"))) {
            return fail("1", "Your old password is wrong");
        }
        user.put("password", req.getString("newPassword"));
        return ok("Your password has been changed");
    }

    private JSONObject updateProfile(JSONObject req) throws JSONException {
        JSONObject user = user(req);
        if (user == null) {
            return fail("1", "Unknown user");
        }
        String[][] names = {{"fullName", "fullName", "name"}, {"gender", "gender", "gender"}, {"age", "age", "age"},
                {"flatNumber", "flatNumber", "flatNumber"}, {"buildingName", "buildingName", "buildingName"},
                {"streetnumAndName", "streetnumAndName", "streetNumName"}, {"area", "area", "area"}, {"city", "city", "city"},
                {"state", "state", "state"}, {"country", "country", "country"}, {"postalCode", "postalCode", "postalCode"},
                {"secFlatNumber", "secFlatNo", "secFlatNumber"}, {"secBuildingName", "secBuldingName", "secBuildingName"},
                {"secStreetnumAndName", "secStreetNoName", "secStreetnumAndName"}, {"secArea", "secArea", "secArea"},
                {"secCity", "secCity", "secCity"}, {"secState", "secState", "secState"}, {"secCountry", "secCountry", "secCountry"},
                {"secPostalCode", "secPostalCode", "secPostalCode"}};
        JSONObject detail = new JSONObject().put("userId", user.getString("userId"));
        for (String[] name : names) {
            user.put(name[1], req.optString(name[0]));
            detail.put(name[2], user.getString(name[1]));
        }
        boolean newNumber = !user.getString("contact").equals(req.optString("contact").trim());
        if (newNumber) {
            user.put("contact", req.optString("contact").trim()).put("verified", false);
        }
        detail.put("contact", user.getString("contact"));
        return (newNumber ? fail("2", "Your profile is saved, please verify your new mobile number")
                : ok("Your profile has been updated")).put("userDetail", detail);
    }

    // ------------------------------------------------------------------ catalogue

    private JSONObject serviceType(JSONObject req) throws JSONException {
        double lat = toDouble(req.optString("lat")), lon = toDouble(req.optString("lon"));
        JSONObject oneTime = new JSONObject().put("oneTimeServiceCategory", new JSONArray())
                .put("oneTimeServiceBusiness", near(mCatalogue.getJSONArray("oneTimeBusinesses"), lat, lon, true))
                .put("image", url(mCatalogue.getString("oneTimePin")));
        JSONObject daily = new JSONObject().put("dailyServiceCategory", new JSONArray())
                .put("dailyServiceBusiness", near(mCatalogue.getJSONArray("dailyBusinesses"), lat, lon, false));
        addCategoriesInUse(oneTime.getJSONArray("oneTimeServiceBusiness"), mCatalogue.getJSONArray("oneTimeCategories"),
                oneTime.getJSONArray("oneTimeServiceCategory"));
        addCategoriesInUse(daily.getJSONArray("dailyServiceBusiness"), urls(mCatalogue.getJSONArray("dailyCategories"), "icon"),
                daily.getJSONArray("dailyServiceCategory"));
        JSONArray offers = new JSONArray();
        for (JSONObject offer : list(mCatalogue.getJSONArray("offers"))) {
            if (offer.getString("expireDate").compareTo(now()) >= 0) {
                offers.put(offer);
            }
        }
        return ok("Services near you").put("oneTimeService", oneTime).put("dailyService", daily).put("offers", offers);
    }

    private static double toDouble(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // The businesses within reach of a place, nearest first
    private JSONArray near(JSONArray businesses, double lat, double lon, boolean oneTime) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject business : list(businesses)) {
            double distance = distanceKm(lat, lon, business.getDouble("latitude"), business.getDouble("longitude"));
            if (distance <= mCatalogue.getDouble("radiusKm")) {
                JSONObject item = new JSONObject().put("categoryId", business.getString("categoryId"))
                        .put("businessId", business.getString("businessId")).put("businessName", business.getString("businessName"))
                        .put("image", url(business.getString("image"))).put("rating", averageRating(business))
                        .put("latitude", business.getDouble("latitude")).put("longitude", business.getDouble("longitude"))
                        .put("distance", Math.round(distance * 10) / 10.0);
                if (oneTime) {
                    item.put("duration", business.getString("avgDeliveryTime"));
                }
                found.add(item);
            }
        }
        found.sort((a, b) -> Double.compare(a.optDouble("distance"), b.optDouble("distance")));
        return new JSONArray(found);
    }

    private static void addCategoriesInUse(JSONArray businesses, JSONArray categories, JSONArray into) throws JSONException {
        for (JSONObject category : list(categories)) {
            for (JSONObject business : list(businesses)) {
                if (("," + business.getString("categoryId") + ",").contains("," + category.getString("categoryId") + ",")) {
                    into.put(category);
                    break;
                }
            }
        }
    }

    private JSONObject backgroundImages() throws JSONException {
        return ok("Background images").put("BackgroundImages", urls(mCatalogue.getJSONArray("backgroundImages"), "Image"))
                .put("lastSyncTime", now());
    }

    private JSONObject businessInfo(JSONObject business) throws JSONException {
        JSONObject info = new JSONObject();
        for (String key : new String[]{"businessId", "businessName", "address", "contactNumber", "area", "businessOpen",
                "businessClose", "avgDeliveryTime"}) {
            info.put(key, business.getString(key));
        }
        return info.put("image", url(business.getString("image"))).put("latitude", business.getDouble("latitude"))
                .put("longitude", business.getDouble("longitude")).put("averageRating", averageRating(business))
                .put("totalReview", String.valueOf(ratingsOf(business).size()));
    }

    // The icons of the categories a daily business serves
    private JSONArray categoryImages(JSONObject business) throws JSONException {
        JSONArray images = new JSONArray();
        for (JSONObject category : list(mCatalogue.getJSONArray("dailyCategories"))) {
            if (("," + business.getString("categoryId") + ",").contains("," + category.getString("categoryId") + ",")) {
                images.put(url(category.getString("icon")));
            }
        }
        return images;
    }

    private JSONObject dailyServiceDetail(JSONObject req) throws Exception {
        JSONObject business = business(req.optString("businessId"));
        if (business == null || !business.has("services")) {
            return fail("1", "This business is not available");
        }
        JSONObject user = user(req);
        String userRating = "0";
        for (JSONObject rating : mRatings) {
            if (user != null && rating.getString("userId").equals(user.getString("userId"))
                    && rating.getString("businessId").equals(business.getString("businessId")) && rating.getString("orderId").isEmpty()) {
                userRating = rating.getString("rating");
            }
        }
        JSONArray services = new JSONArray();
        for (JSONObject service : list(business.getJSONArray("services"))) {
            JSONObject item = new JSONObject().put("serviceId", service.getString("serviceId"))
                    .put("serviceName", service.getString("serviceName")).put("image", url(service.getString("image")))
                    .put("volume", service.getString("qty") + " " + service.getString("unit")).put("editFlag", service.getString("editFlag"))
                    .put("price", service.getInt("price")).put("subscriptionFlag", "0");
            JSONObject subscription = user == null ? null : subscription(user, business.getString("businessId"), service.getString("serviceId"));
            if (subscription != null) {
                String next = "";
                String tomorrow = tomorrow();
                for (String date : dates(subscription)) {
                    if (date.compareTo(tomorrow) >= 0 && subscription.getJSONObject("dates").getJSONObject(date).getInt("qty") > 0) {
                        next = date;
                        break;
                    }
                }
                item.put("subscriptionFlag", "1").put("dailyQuantity", subscription.getString("dailyQty"))
                        .put("totalSubscribedQty", subscription.getString("totalQty")).put("remainingQty", String.valueOf(remaining(subscription)))
                        .put("subscribedDate", subscription.getString("subscribedDate")).put("nextDeliveryDate", next);
            }
            services.put(item);
        }
        JSONObject details = businessInfo(business).put("userRating", userRating).put("categoryImage", categoryImages(business))
                .put("serviceDetail", services);
        return ok("Business details").put("businessDetails", details);
    }

    private JSONArray products(JSONArray products) throws JSONException {
        JSONArray copy = urls(products, "image");
        for (JSONObject product : list(copy)) {
            product.put("price", String.valueOf(product.getInt("price")));
        }
        return copy;
    }

    private JSONObject categoryData(JSONObject req) throws JSONException {
        JSONObject business = business(req.optString("businessId"));
        if (business == null || !business.has("subCategories")) {
            return fail("1", "This store is not available");
        }
        JSONArray tabs = new JSONArray(), subCategories = new JSONArray();
        for (JSONObject subCategory : list(business.getJSONArray("subCategories"))) {
            JSONObject item = new JSONObject().put("subCategoryId", subCategory.getString("subCategoryId"))
                    .put("subCategoryName", subCategory.getString("subCategoryName"))
                    .put("subCategoryImage", url(subCategory.getString("subCategoryImage")));
            if (business.optBoolean("subCategoriesFirst")) {
                JSONArray names = new JSONArray();
                for (JSONObject group : list(subCategory.optJSONArray("subSubCategories") == null ? new JSONArray()
                        : subCategory.getJSONArray("subSubCategories"))) {
                    names.put(new JSONObject().put("subSubCategoryName", group.getString("subSubCategoryName")));
                }
                subCategories.put(item.put("subSubCategories", names));
            } else {
                tabs.put(item.put("oneTimeProduct", products(subCategory.getJSONArray("products"))));
            }
        }
        return ok("Store details").put("oneTimeProduct", tabs).put("subCategories", subCategories).put("businessInfo", businessInfo(business));
    }

    private JSONObject oneTimeProducts(JSONObject req) throws JSONException {
        JSONObject business = business(req.optString("businessId"));
        if (business != null && business.has("subCategories")) {
            for (JSONObject subCategory : list(business.getJSONArray("subCategories"))) {
                if (!subCategory.getString("subCategoryId").equals(req.optString("subCategoryId"))) {
                    continue;
                }
                JSONObject detail = new JSONObject();
                if (subCategory.has("subSubCategories")) {
                    JSONArray groups = new JSONArray();
                    for (JSONObject group : list(subCategory.getJSONArray("subSubCategories"))) {
                        groups.put(new JSONObject().put("subSubCategoryId", group.getString("subSubCategoryId"))
                                .put("subSubCategoryName", group.getString("subSubCategoryName"))
                                .put("subSubCategoryimage", url(group.getString("subSubCategoryimage")))
                                .put("oneTimeProduct", products(group.getJSONArray("products"))));
                    }
                    detail.put("subSubCategories", groups);
                } else {
                    detail.put("oneTimeProduct", products(subCategory.getJSONArray("products")))
                            .put("subCategoryImage", url(subCategory.getString("subCategoryImage")));
                }
                return ok("Products").put("oneTimeProductDetail", detail);
            }
        }
        return fail("1", "There are no products in this category");
    }

    // ------------------------------------------------------------------ favourites and ratings

    private JSONArray favourites(JSONObject user) throws JSONException {
        JSONArray items = new JSONArray();
        JSONObject favourites = user.getJSONObject("favourites");
        for (Iterator<String> ids = favourites.keys(); ids.hasNext(); ) {
            String businessId = ids.next();
            JSONObject favourite = favourites.getJSONObject(businessId);
            JSONObject business = business(businessId);
            items.put(new JSONObject().put("BusinessId", businessId).put("serviceType", favourite.getString("serviceType"))
                    .put("BusinessName", business.getString("businessName")).put("image", url(business.getString("image")))
                    .put("latitude", business.getString("latitude")).put("longitude", business.getString("longitude"))
                    .put("avgDeliveryTime", business.getString("avgDeliveryTime")).put("avgRating", averageRating(business))
                    .put("oneTimeCategoryId", favourite.optString("oneTimeCategoryId"))
                    .put("dailyCategoryId", favourite.optString("dailyCategoryId"))
                    .put("categoryimage", business.has("services") ? categoryImages(business) : new JSONArray()));
        }
        return items;
    }

    private JSONObject addToFavourite(JSONObject req) throws JSONException {
        JSONObject user = user(req);
        JSONObject business = business(req.optString("businessId"));
        String type = req.optString("serviceType");
        if (user == null || business == null || !(type.equals("D") || type.equals("O"))) {
            return fail("1", "This business can't be added to your favourites");
        }
        JSONObject favourites = user.getJSONObject("favourites");
        JSONObject favourite = favourites.optJSONObject(business.getString("businessId"));
        if (favourite == null) {
            favourite = new JSONObject().put("serviceType", "");
        }
        String types = favourite.getString("serviceType").replace(type, "");
        boolean add = req.optString("flag").equalsIgnoreCase("Y");
        if (add) {
            types += type;
            favourite.put(type.equals("D") ? "dailyCategoryId" : "oneTimeCategoryId", req.optString("categoryId"));
        }
        favourite.put("serviceType", types);
        if (types.isEmpty()) {
            favourites.remove(business.getString("businessId"));
        } else {
            favourites.put(business.getString("businessId"), favourite);
        }
        return ok(add ? "Added to your favourites" : "Removed from your favourites").put("serviceType", types)
                .put("oneTimeCategoryId", favourite.optString("oneTimeCategoryId")).put("dailyCategoryId", favourite.optString("dailyCategoryId"));
    }

    private JSONObject favouriteList(JSONObject req) throws JSONException {
        JSONObject user = user(req);
        return user == null ? fail("2", "Unknown user") : ok("Your favourites").put("business", favourites(user));
    }

    private JSONObject ratings(JSONObject req) throws JSONException {
        JSONObject user = user(req);
        JSONObject business = business(req.optString("businessId"));
        int rating = req.optInt("rating");
        String orderId = req.optString("orderId");
        JSONObject order = mOrders.get(orderId);
        if (user == null || rating < 1 || rating > 5 || (orderId.isEmpty() ? business == null : order == null)) {
            return fail("1", "This rating can't be saved");
        }
        if (order != null) {
            order.put("rating", String.valueOf(rating));
            business = business(order.getString("businessId"));
        }
        mRatings.add(new JSONObject().put("userId", user.getString("userId")).put("businessId", business.getString("businessId"))
                .put("orderId", orderId).put("rating", String.valueOf(rating)));
        return ok("Thank you for rating " + business.getString("businessName")).put("rating", String.valueOf(rating));
    }

    // ------------------------------------------------------------------ transactions and orders

    private JSONObject newTransaction(JSONObject user, String kind, int total) throws JSONException {
        JSONObject transaction = new JSONObject().put("transactionId", nextId("TX")).put("userId", user.getString("userId"))
                .put("kind", kind).put("total", total).put("couponAmt", 0).put("status", "open");
        mTransactions.put(transaction.getString("transactionId"), transaction);
        return transaction;
    }

    private JSONObject transaction(JSONObject req) throws JSONException {
        JSONObject user = user(req);
        JSONArray lines = new JSONArray();
        int total = 0;
        for (JSONObject order : list(req.optJSONArray("business") == null ? new JSONArray() : req.getJSONArray("business"))) {
            JSONObject business = business(order.optString("businessId"));
            for (JSONObject item : list(order.optJSONArray("item") == null ? new JSONArray() : order.getJSONArray("item"))) {
                JSONObject product = business == null ? null : product(business, item.optString("itemId"));
                int qty = toInt(item.optString("qty"));
                if (product == null || qty < 1 || business.has("services")) {
                    return fail("1", "An item in your cart is no longer available");
                }
                lines.put(new JSONObject().put("businessId", business.getString("businessId")).put("itemId", product.getString("itemId"))
                        .put("itemName", product.getString("ItemName")).put("image", product.getString("image"))
                        .put("volume", product.getString("qty")).put("qty", qty).put("price", product.getInt("price") * qty));
                total += product.getInt("price") * qty;
            }
        }
        if (user == null || lines.length() == 0) {
            return fail("1", "Your cart is empty");
        }
        return ok("Order created").put("transactionId", newTransaction(user, "shopping", total).put("lines", lines).getString("transactionId"));
    }

    private JSONObject subscriptionTransaction(JSONObject req) throws Exception {
        JSONObject user = user(req);
        JSONObject business = business(req.optString("businessId"));
        JSONObject service = business == null || !business.has("services") ? null : product(business, req.optString("serviceId"));
        int totalQty = toInt(req.optString("totalQty")), dailyQty = toInt(req.optString("dailyQty"));
        if (user == null || service == null || dailyQty < 1 || totalQty < dailyQty) {
            return fail("1", "This subscription can't be bought");
        }
        if (parseDay(req.optString("startDate")).getTime().before(parseDay(tomorrow()).getTime())) {
            return fail("1", "A subscription can start tomorrow at the earliest");
        }
        JSONObject transaction = newTransaction(user, "subscription", service.getInt("price") * totalQty)
                .put("businessId", business.getString("businessId")).put("serviceId", service.getString("serviceId"))
                .put("totalQty", totalQty).put("dailyQty", dailyQty).put("startDate", req.getString("startDate"));
        return ok("Subscription order created").put("transactionId", transaction.getString("transactionId"));
    }

    private JSONObject merchantTransaction(JSONObject req) throws JSONException {
        JSONObject user = user(req);
        JSONArray business = req.optJSONArray("business");
        JSONObject merchant = business == null || business.length() == 0 ? null : merchant(business.getJSONObject(0).optString("businessId"));
        int amount = toInt(req.optString("amount").replace("+", ""));
        if (user == null || merchant == null || amount < 1) {
            return fail("1", "Please select a merchant and enter an amount");
        }
        JSONObject transaction = newTransaction(user, "merchant", amount).put("businessId", merchant.getString("businessId"));
        return ok("Merchant payment created").put("transaction Id", transaction.getString("transactionId"));
    }

    private JSONObject redeemCoupon(JSONObject req) throws JSONException {
        JSONObject transaction = mTransactions.get(req.optString("transactionId"));
        if (transaction == null || !transaction.getString("status").equals("open")) {
            return fail("1", "Unknown order");
        }
        for (JSONObject offer : list(mCatalogue.getJSONArray("offers"))) {
            if (!offer.getString("couponCode").equalsIgnoreCase(req.optString("couponCode").trim())) {
                continue;
            }
            if (offer.getString("expireDate").compareTo(now()) < 0) {
                return fail("1", "This coupon has expired");
            }
            boolean forShopping = offer.getString("serviceType").equals("1");
            if (forShopping != transaction.getString("kind").equals("shopping") || transaction.getString("kind").equals("merchant")) {
                return fail("1", "This coupon is not valid for this order");
            }
            int couponAmt = transaction.getInt("total") * toInt(offer.getString("percentageRate")) / 100;
            transaction.put("couponAmt", couponAmt).put("couponCode", offer.getString("couponCode"));
            return ok("Coupon applied, you save \u20B9" + couponAmt).put("couponAmt", String.valueOf(couponAmt));
        }
        return fail("1", "Invalid coupon code");
    }

    private JSONObject deliveryDetails(JSONObject req) throws JSONException {
        JSONObject transaction = mTransactions.get(req.optString("transactionId"));
        JSONObject user = user(req);
        if (transaction == null || user == null || !transaction.getString("userId").equals(user.getString("userId"))
                || !transaction.getString("status").equals("open")) {
            return fail("1", "Unknown order");
        }
        JSONObject charges = mCatalogue.getJSONObject("charges");
        int total = transaction.getInt("total");
        int delivery = transaction.getString("kind").equals("shopping") && total < charges.getInt("freeDeliveryFrom")
                ? charges.getInt("deliveryCharge") : 0;
        int extra = transaction.getString("kind").equals("merchant") ? 0 : charges.getInt("extraCharges");
        int due = total + delivery + extra - transaction.getInt("couponAmt");
        int wallet = Math.min(toInt(user.getString("walletAmt")), due);
        transaction.put("deliveryCharges", delivery).put("extraCharges", extra).put("walletAmt", wallet).put("finalAmt", due - wallet)
                .put("address", req.optString("address")).put("addressId", req.optString("addressId")).put("name", req.optString("u_name"))
                .put("phone", req.optString("phoneno")).put("deliveryDate", req.optString("deliveryDate"))
                .put("deliveryTime", req.optString("deliveryTime"));
        return ok("Delivery details saved").put("totalCartAmt", String.valueOf(total)).put("extraCharges", String.valueOf(extra))
                .put("deliveryCharges", String.valueOf(delivery)).put("couponAmt", String.valueOf(transaction.getInt("couponAmt")))
                .put("walletAmt", String.valueOf(wallet)).put("finalAmt", String.valueOf(due - wallet));
    }

    // PayU's request hash: SHA-512 of key|txnid|amount|productinfo|firstname|email|udf1..udf5||||||salt
    private JSONObject hashCalculation(JSONObject req) throws Exception {
        if (req.optString("txnid").isEmpty() || req.optString("amount").isEmpty()) {
            return fail("1", "Unknown order");
        }
        StringBuilder text = new StringBuilder();
        for (String key : new String[]{"key", "txnid", "amount", "productinfo", "firstname", "email", "udf1", "udf2", "udf3",
                "udf4", "udf5"}) {
            text.append(req.optString(key)).append('|');
        }
        text.append("|||||").append(PAYU_SALT);
        StringBuilder hash = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-512").digest(text.toString().getBytes(StandardCharsets.UTF_8))) {
            hash.append(String.format("%02x", b));
        }
        return ok("Hash calculated").put("hash", hash.toString());
    }

    private static String modeOfPayment(String pgid) {
        switch (pgid.isEmpty() ? "" : pgid.substring(pgid.length() - 1)) {
            case "1": return "Net Banking";
            case "2": return "Credit Card";
            case "3": return "Debit Card";
            case "4": return "PayUMoney";
            default: return pgid.startsWith("1") ? "Cash on Delivery" : "Tezz Wallet";
        }
    }

    private JSONObject confirmOrder(JSONObject req) throws Exception {
        JSONObject transaction = mTransactions.get(req.optString("transId"));
        if (transaction == null || !transaction.has("finalAmt")) {
            return fail("1", "Unknown transaction");
        }
        if (transaction.getString("status").equals("paid")) {
            return ok("Your order is already placed").put("POIDdetails", transaction.getJSONArray("orders"));
        }
        if (!req.optString("transStatusFlag").equals("1")) {
            transaction.put("status", "failed");
            return fail("1", "Your payment was not completed. " + req.optString("errorMsg"));
        }
        JSONObject user = mUsers.get(transaction.getString("userId"));
        int wallet = transaction.getInt("walletAmt");
        if (wallet > toInt(user.getString("walletAmt"))) {
            return fail("1", "There is not enough money in your Tezz wallet");
        }
        user.put("walletAmt", String.valueOf(toInt(user.getString("walletAmt")) - wallet));
        String pgid = req.optString("PGID");
        JSONArray orders = new JSONArray();
        String kind = transaction.getString("kind");
        if (kind.equals("subscription")) {
            subscribe(user, transaction);
            orders.put(new JSONObject().put("POID", nextId("SB")));
        } else {
            Map<String, JSONArray> linesByBusiness = new LinkedHashMap<>();
            if (kind.equals("merchant")) {
                linesByBusiness.put(transaction.getString("businessId"), new JSONArray());
            } else {
                for (JSONObject line : list(transaction.getJSONArray("lines"))) {
                    if (!linesByBusiness.containsKey(line.getString("businessId"))) {
                        linesByBusiness.put(line.getString("businessId"), new JSONArray());
                    }
                    linesByBusiness.get(line.getString("businessId")).put(line);
                }
            }
            boolean first = true;
            for (Map.Entry<String, JSONArray> lines : linesByBusiness.entrySet()) {
                JSONObject order = order(transaction, lines.getKey(), lines.getValue(), first, pgid);
                mOrders.put(order.getString("orderId"), order);
                orders.put(new JSONObject().put("POID", order.getString("orderId")));
                first = false;
            }
        }
        transaction.put("status", "paid").put("orders", orders);
        return ok("Your order is placed").put("POIDdetails", orders);
    }

    // One business's part of a paid transaction; the charges, coupon and wallet go with the first part
    private JSONObject order(JSONObject transaction, String businessId, JSONArray lines, boolean first, String pgid) throws JSONException {
        boolean merchant = transaction.getString("kind").equals("merchant");
        JSONObject business = merchant ? merchant(businessId) : business(businessId);
        int total = merchant ? transaction.getInt("total") : 0;
        for (JSONObject line : list(lines)) {
            total += line.getInt("price");
        }
        int extra = first ? transaction.getInt("extraCharges") : 0, delivery = first ? transaction.getInt("deliveryCharges") : 0;
        int coupon = first ? transaction.getInt("couponAmt") : 0, wallet = first ? transaction.getInt("walletAmt") : 0;
        return new JSONObject().put("orderId", nextId(merchant ? "TM" : "TZ")).put("userId", transaction.getString("userId"))
                .put("orderDate", now()).put("orderTotal", String.valueOf(total)).put("orderStatus", merchant ? "2" : "1")
                .put("placedAt", System.currentTimeMillis())
                .put("deliveryDate", merchant ? now().substring(0, 10) : transaction.optString("deliveryDate") + " " + transaction.optString("deliveryTime"))
                .put("numberOfProducts", String.valueOf(lines.length())).put("businessId", businessId)
                .put("businessName", business.getString("businessName")).put("businessImage", url(business.getString("image")))
                .put("businessAddress", business.optString("address", transaction.optString("address")))
                .put("businessContact", business.optString("contactNumber")).put("paymentStatus", pgid.startsWith("1") && pgid.length() == 4 ? "1" : "2")
                .put("extraCharge", String.valueOf(extra)).put("deliveryCharge", String.valueOf(delivery)).put("serviceTaxes", "0")
                .put("walletAmount", String.valueOf(wallet)).put("couponAmount", String.valueOf(coupon))
                .put("finalAmount", String.valueOf(total + extra + delivery - coupon)).put("modeOfPayment", modeOfPayment(pgid))
                .put("rating", "0").put("reduceByMerch", "0").put("lines", lines).put("paid", total + extra + delivery - coupon - wallet)
                .put("walletPaid", wallet);
    }

    // The store works on an order against the clock: accepted within five minutes, packed two hours and shipped one
    // hour before the delivery slot, delivered at the slot; paying on delivery completes the payment. A merchant
    // payment has no slot: it stays accepted, the status the app reads for it
    private static JSONObject progress(JSONObject order) throws Exception {
        if (!order.getString("orderStatus").matches("[1-4]") || order.getString("orderId").startsWith("TM")) {
            return order;
        }
        long now = System.currentTimeMillis(), hour = 3600 * 1000L;
        long slot = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(order.getString("deliveryDate")).getTime();
        String status = now >= slot ? "5" : now >= slot - hour ? "4" : now >= slot - 2 * hour ? "3"
                : now - order.getLong("placedAt") >= 5 * 60 * 1000L ? "2" : "1";
        order.put("orderStatus", status);
        if (status.equals("5")) {
            order.put("paymentStatus", "2");
        }
        return order;
    }

    private JSONObject myOrders(JSONObject req) throws Exception {
        JSONObject user = user(req);
        if (user == null) {
            return fail("1", "Unknown user");
        }
        List<JSONObject> orders = new ArrayList<>();
        for (JSONObject order : mOrders.values()) {
            if (order.getString("userId").equals(user.getString("userId"))) {
                JSONObject item = new JSONObject(progress(order).toString());
                item.remove("lines");
                item.remove("userId");
                item.remove("paid");
                item.remove("walletPaid");
                item.remove("placedAt");
                orders.add(0, item);
            }
        }
        if (req.optString("page").equals("10") && orders.size() > 10) {
            orders = orders.subList(0, 10);
        }
        return ok(orders.isEmpty() ? "You have no orders yet" : "Your orders").put("myOrders", new JSONArray(orders));
    }

    private JSONObject myOrderDetail(JSONObject req) throws JSONException {
        JSONObject order = mOrders.get(req.optString("POID"));
        if (order == null) {
            return fail("1", "Unknown order");
        }
        JSONArray products = new JSONArray();
        for (JSONObject line : list(order.getJSONArray("lines"))) {
            products.put(new JSONObject().put("itemId", line.getString("itemId")).put("itemName", line.getString("itemName"))
                    .put("image", url(line.getString("image"))).put("volume", line.getString("volume"))
                    .put("qty", String.valueOf(line.getInt("qty"))).put("price", String.valueOf(line.getInt("price")))
                    .put("newQty", "0").put("newPrice", "0"));
        }
        return ok("Order details").put("OrderProductDetails", products);
    }

    private JSONObject cancelOrder(JSONObject req) throws Exception {
        JSONObject order = mOrders.get(req.optString("POID"));
        if (order == null) {
            return fail("1", "Unknown order");
        }
        if (!req.optString("cancellationReason").matches("[123]")) {
            return fail("1", "Please select the reason for cancellation");
        }
        if (toInt(progress(order).getString("orderStatus")) > 2 || order.getString("orderId").startsWith("TM")) {
            return fail("1", "This order can no longer be cancelled");
        }
        // What was paid comes back to the Tezz wallet
        JSONObject user = mUsers.get(order.getString("userId"));
        int refund = order.getInt("walletPaid") + (order.getString("paymentStatus").equals("2") ? order.getInt("paid") : 0);
        user.put("walletAmt", String.valueOf(toInt(user.getString("walletAmt")) + refund));
        order.put("orderStatus", "6").put("paymentStatus", "3").put("cancellationReason", req.getString("cancellationReason"))
                .put("comments", req.optString("comments"));
        return ok("Your order has been cancelled" + (refund > 0 ? ", \u20B9" + refund + " is back in your Tezz wallet" : ""));
    }

    // ------------------------------------------------------------------ subscriptions

    private static String tomorrow() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, 1);
        return day(calendar);
    }

    private JSONObject subscription(JSONObject user, String businessId, String serviceId) throws JSONException {
        for (JSONObject subscription : list(user.getJSONArray("subscriptions"))) {
            if (subscription.getString("businessId").equals(businessId) && subscription.getString("serviceId").equals(serviceId)) {
                return subscription;
            }
        }
        return null;
    }

    private static List<String> dates(JSONObject subscription) throws JSONException {
        List<String> dates = new ArrayList<>();
        for (Iterator<String> keys = subscription.getJSONObject("dates").keys(); keys.hasNext(); ) {
            dates.add(keys.next());
        }
        java.util.Collections.sort(dates);
        return dates;
    }

    // The credits left: bought, less what has been delivered up to today
    private static int remaining(JSONObject subscription) throws JSONException {
        int delivered = 0;
        String today = day(Calendar.getInstance());
        for (String date : dates(subscription)) {
            if (date.compareTo(today) <= 0) {
                delivered += subscription.getJSONObject("dates").getJSONObject(date).getInt("qty");
            }
        }
        return subscription.getInt("totalQty") - delivered;
    }

    // Adds a paid subscription's credits and schedules the daily quantity from its start date until they are used
    private void subscribe(JSONObject user, JSONObject transaction) throws Exception {
        JSONObject subscription = subscription(user, transaction.getString("businessId"), transaction.getString("serviceId"));
        if (subscription == null) {
            subscription = new JSONObject().put("businessId", transaction.getString("businessId"))
                    .put("serviceId", transaction.getString("serviceId")).put("subscribedDate", now()).put("totalQty", 0)
                    .put("dates", new JSONObject()).put("createdAt", now());
            user.getJSONArray("subscriptions").put(subscription);
        }
        int dailyQty = transaction.getInt("dailyQty"), toSchedule = transaction.getInt("totalQty");
        subscription.put("totalQty", subscription.getInt("totalQty") + toSchedule).put("dailyQty", String.valueOf(dailyQty))
                .put("subscribedQty", String.valueOf(toSchedule)).put("changedAt", now());
        Calendar date = parseDay(transaction.getString("startDate"));
        JSONObject dates = subscription.getJSONObject("dates");
        while (toSchedule > 0) {
            JSONObject delivery = dates.optJSONObject(day(date));
            if (delivery == null) {
                delivery = new JSONObject().put("qty", 0).put("editFlg", "0");
                dates.put(day(date), delivery);
            }
            int qty = Math.min(dailyQty, toSchedule);
            delivery.put("qty", delivery.getInt("qty") + qty);
            toSchedule -= qty;
            date.add(Calendar.DATE, 1);
        }
    }

    private JSONObject subscriptionItem(JSONObject subscription) throws JSONException {
        JSONObject business = business(subscription.getString("businessId"));
        JSONObject service = product(business, subscription.getString("serviceId"));
        JSONArray dailyDetail = new JSONArray();
        String today = day(Calendar.getInstance());
        for (String date : dates(subscription)) {
            JSONObject delivery = subscription.getJSONObject("dates").getJSONObject(date);
            dailyDetail.put(new JSONObject().put(date, String.valueOf(delivery.getInt("qty"))).put("editFlg", delivery.getString("editFlg"))
                    .put("deliverFlag", date.compareTo(today) <= 0 ? "1" : "0"));
        }
        return new JSONObject().put("serviceId", service.getString("serviceId")).put("serviceName", service.getString("serviceName"))
                .put("serviceImage", url(service.getString("image"))).put("serviceQty", service.getString("qty"))
                .put("serviceUnit", service.getString("unit")).put("servicePrice", String.valueOf(service.getInt("price")))
                .put("serviceEditable", service.getString("editFlag")).put("subscribedDate", subscription.getString("subscribedDate"))
                .put("subscribedQty", subscription.getString("subscribedQty")).put("totalQty", String.valueOf(subscription.getInt("totalQty")))
                .put("dailyQty", subscription.getString("dailyQty")).put("remainingQty", String.valueOf(remaining(subscription)))
                .put("dailydetail", dailyDetail);
    }

    // Subscriptions made since the last sync are "new", those changed since then "update"; each grouped by business
    private JSONObject mySubscription(JSONObject req) throws JSONException {
        JSONObject user = user(req);
        if (user == null) {
            return fail("1", "Unknown user");
        }
        String lastSync = req.optString("lastSyncTime");
        Map<String, JSONObject> created = new LinkedHashMap<>(), updated = new LinkedHashMap<>();
        for (JSONObject subscription : list(user.getJSONArray("subscriptions"))) {
            Map<String, JSONObject> group = subscription.getString("createdAt").compareTo(lastSync) >= 0 ? created
                    : subscription.getString("changedAt").compareTo(lastSync) >= 0 ? updated : null;
            if (group == null) {
                continue;
            }
            String businessId = subscription.getString("businessId");
            if (!group.containsKey(businessId)) {
                group.put(businessId, new JSONObject().put("businessId", businessId)
                        .put("businessName", business(businessId).getString("businessName")).put("service", new JSONArray()));
            }
            group.get(businessId).getJSONArray("service").put(subscriptionItem(subscription));
        }
        return ok("Your subscriptions").put("new", new JSONArray(created.values())).put("update", new JSONArray(updated.values()))
                .put("lastSyncTime", now());
    }

    private JSONObject editSubscription(JSONObject req) throws Exception {
        JSONObject user = user(req);
        String from = req.optString("fromDate"), to = req.optString("toDate");
        if (user == null || from.compareTo(to) > 0) {
            return fail("1", "To Date Should be equal or after From Date");
        }
        if (from.compareTo(tomorrow()) < 0) {
            return fail("1", "Deliveries can be changed from tomorrow on");
        }
        List<JSONObject[]> edits = new ArrayList<>();
        for (JSONObject business : list(req.optJSONArray("business") == null ? new JSONArray() : req.getJSONArray("business"))) {
            for (JSONObject service : list(business.getJSONArray("service"))) {
                JSONObject subscription = subscription(user, business.optString("businessId"), service.optString("serviceId"));
                if (subscription == null) {
                    return fail("1", "You have no such subscription");
                }
                edits.add(new JSONObject[]{subscription, service});
            }
        }
        for (JSONObject[] edit : edits) {
            JSONObject dates = edit[0].getJSONObject("dates");
            int qty = toInt(edit[1].optString("editQty"));
            int scheduled = 0;
            for (String date : dates(edit[0])) {
                if (date.compareTo(day(Calendar.getInstance())) > 0 && (date.compareTo(from) < 0 || date.compareTo(to) > 0)) {
                    scheduled += dates.getJSONObject(date).getInt("qty");
                }
            }
            for (Calendar date = parseDay(from); day(date).compareTo(to) <= 0; date.add(Calendar.DATE, 1)) {
                scheduled += qty;
            }
            if (scheduled > remaining(edit[0])) {
                return fail("1", "You don't have enough credits for these deliveries");
            }
        }
        for (JSONObject[] edit : edits) {
            int qty = toInt(edit[1].optString("editQty"));
            for (Calendar date = parseDay(from); day(date).compareTo(to) <= 0; date.add(Calendar.DATE, 1)) {
                edit[0].getJSONObject("dates").put(day(date), new JSONObject().put("qty", qty).put("editFlg", "1"));
            }
            edit[0].put("changedAt", now());
        }
        return ok("Your deliveries have been changed");
    }

    // ------------------------------------------------------------------ wallet

    private JSONObject walletAmount(JSONObject req) throws JSONException {
        for (JSONObject user : mUsers.values()) {
            if (user.getString("walletId").equals(req.optString("walletid"))) {
                Map<String, JSONObject> byBusiness = new LinkedHashMap<>();
                for (JSONObject subscription : list(user.getJSONArray("subscriptions"))) {
                    String businessId = subscription.getString("businessId");
                    if (!byBusiness.containsKey(businessId)) {
                        byBusiness.put(businessId, new JSONObject().put("businessId", businessId)
                                .put("businessName", business(businessId).getString("businessName")).put("service", new JSONArray()));
                    }
                    JSONObject item = subscriptionItem(subscription);
                    byBusiness.get(businessId).getJSONArray("service").put(new JSONObject().put("serviceId", item.getString("serviceId"))
                            .put("serviceImage", item.getString("serviceImage")).put("serviceName", item.getString("serviceName"))
                            .put("remainingQty", item.getString("remainingQty")).put("subscriptionStartDate", dates(subscription).get(0)));
                }
                return ok("Your wallet").put("amount", user.getString("walletAmt"))
                        .put("subscriptionDetail", new JSONArray(byBusiness.values()));
            }
        }
        return fail("1", "Unknown wallet");
    }

    private JSONObject initiateWalletOrder(JSONObject req) throws JSONException {
        JSONObject user = user(req);
        int amount = toInt(req.optString("amount"));
        if (user == null || amount < 1) {
            return fail("1", "Please enter a valid amount");
        }
        return ok("Add money").put("transactionId", newTransaction(user, "wallet", amount).getString("transactionId"));
    }

    private JSONObject confirmWalletOrder(JSONObject req) throws JSONException {
        JSONObject transaction = mTransactions.get(req.optString("transactionId"));
        JSONObject user = user(req);
        if (transaction == null || user == null || !transaction.getString("kind").equals("wallet")
                || !transaction.getString("userId").equals(user.getString("userId")) || !transaction.getString("status").equals("open")) {
            return fail("1", "Unknown wallet order");
        }
        transaction.put("status", "paid").put("paymentId", req.optString("paymentId"));
        user.put("walletAmt", String.valueOf(toInt(user.getString("walletAmt")) + transaction.getInt("total")));
        return ok("\u20B9" + transaction.getInt("total") + " added to your Tezz wallet").put("amount", user.getString("walletAmt"));
    }

    // ------------------------------------------------------------------ addresses, cards, contact

    private JSONObject saveAddress(JSONObject req) throws JSONException {
        JSONObject user = user(req);
        if (user == null || req.optString("address").trim().isEmpty() || req.optString("buildingName").trim().isEmpty()) {
            return fail("1", "Please enter all the mandatory fields");
        }
        JSONObject address = new JSONObject().put("id", mNextId++);
        for (String key : new String[]{"addressType", "buildingName", "landmark", "address", "latitude", "longitude"}) {
            address.put(key, req.optString(key));
        }
        user.getJSONArray("addresses").put(address);
        return ok("Your address has been saved");
    }

    private JSONObject savedAddresses(JSONObject req) throws JSONException {
        JSONObject user = user(req);
        if (user == null) {
            return fail("1", "Unknown user");
        }
        JSONArray addresses = new JSONArray();
        for (JSONObject address : list(user.getJSONArray("addresses"))) {
            addresses.put(new JSONObject().put("id", address.getInt("id")).put("addressType", address.getString("addressType"))
                    .put("buildingName", address.getString("buildingName")).put("landmark", address.getString("landmark"))
                    .put("address", address.getString("address")));
        }
        return ok("Your addresses").put("savedAddressesDetail", new JSONObject().put("savedAddress", addresses));
    }

    // Removes an address or a card of the user by its id
    private JSONObject removeFrom(JSONObject req, String listName, String msg) throws JSONException {
        JSONObject user = user(req);
        if (user != null) {
            JSONArray items = user.getJSONArray(listName);
            for (int i = 0; i < items.length(); i++) {
                if (String.valueOf(items.getJSONObject(i).get("id")).equals(req.optString("id"))) {
                    items.remove(i);
                    return ok(msg);
                }
            }
        }
        return fail("1", "Nothing to remove");
    }

    private JSONObject saveCard(JSONObject req) throws JSONException {
        JSONObject user = user(req);
        String number = req.optString("cardNumber").replace(" ", "");
        if (user == null || !number.matches("\\d{12,19}")) {
            return fail("1", "Please enter a valid card number");
        }
        for (JSONObject card : list(user.getJSONArray("cards"))) {
            if (card.getString("cardNumber").equals(number)) {
                return fail("1", "This card is already saved");
            }
        }
        JSONObject card = new JSONObject().put("id", String.valueOf(mNextId++)).put("cardNumber", number);
        for (String key : new String[]{"cardName", "expireMonth", "expireYear", "type", "cardType"}) {
            card.put(key, req.optString(key));
        }
        user.getJSONArray("cards").put(card);
        return ok("Your card has been saved");
    }

    private JSONObject savedCards(JSONObject req) throws JSONException {
        JSONObject user = user(req);
        if (user == null) {
            return fail("1", "Unknown user");
        }
        JSONObject answer = ok("Your cards");
        if (user.getJSONArray("cards").length() > 0) {
            answer.put("savedCardsDetail", new JSONObject().put("savedCard", user.getJSONArray("cards")));
        }
        return answer;
    }

    private JSONObject contactUs(JSONObject req) throws JSONException {
        if (req.optString("customerName").trim().isEmpty() || req.optString("query").trim().isEmpty()) {
            return fail("1", "Please enter all the fields");
        }
        System.out.println("Query from " + req.optString("customerName") + " <" + req.optString("customerEmail") + ">, "
                + req.optString("contact") + ": " + req.optString("query"));
        return ok("Thank you, we will get back to you soon");
    }
}
