/*
 * Keeps the app's local SQLite copy of the user profile, wallet, service background images, cart,
 * favourite businesses with their service images, offers and subscription schedules, all behind
 * one shared SQLiteOpenHelper. GET_INSTANCE hands every caller the same helper, and the first
 * getWritableDatabase call creates the nine tables through onCreate when no database file exists
 * yet. Writes build ContentValues keyed by column names that must match the CREATE statements.
 * Reads return open Cursors that the caller has to close. Subscription data lives in a service
 * list table plus a per-date table joined on business id and service id, and
 * insertOrUpdateSubscriptionData rewrites both inside one transaction.
 */
package me.renvozo.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

import me.renvozo.models.FavouriteBusiness;
import me.renvozo.models.FavouriteBusinessService;
import me.renvozo.models.MySubscriptionServiceItem;
import me.renvozo.models.MySubscriptionServiceItemDate;
import me.renvozo.models.Offer;

/**
 * One helper instance owns the open database; every method below calls getWritableDatabase, which
 * returns the same cached connection once the database is open.
 */
public class TezzDatabase extends SQLiteOpenHelper
{
    /**
     * Filled lazily by GET_INSTANCE and then kept for the life of the process.
     */
    private static TezzDatabase mTezzDatabase = null;
    private static String mDATABASE_NAME = "TezzDB.sqlite";
    /**
     * Passed to SQLiteOpenHelper; onUpgrade runs on an existing file only when this value is
     * higher than the version stored in it.
     */
    private static int mDATABASE_VERSION = 1;


    /**
     * These table names are public so callers can pass them to deleteTable and
     * getAllDataFromTable, which place the name directly into the SQL text.
     */
    public String mUserTable = "_tbl_user";
    public String mUserWalletTable = "_tbl_wallet";
    public String mServicesBgImageTable = "_tbl_services_bg_images";
    public String mCartTable = "_tbl_cart";
    public String mFavouriteTable = "_tbl_favourites";
    public String mDsFavouriteBusinessServicesTable = "_tbl_ds_favourite_business_services";
    public String mOffersTable = "_tbl_offers";
    public String mMySubscriptionServiceListTable = "_tbl_mysubscription_service_list";
    public String mMySubscriptionDateListTable = "_tbl_mysubscription_date_list";

    /**
     * The postal code columns have INTEGER affinity while the insert and update methods pass
     * strings, so SQLite stores a numeric-looking string such as "560001" as the integer 560001.
     */
    private String mCreateUserTable = "CREATE TABLE " + mUserTable +
            " (_id INTEGER PRIMARY KEY, _login_type TEXT, _full_name TEXT, _email TEXT, _gender TEXT, " +
            "_age TEXT, _phone_number TEXT, " +
            "_flat_number TEXT, _building_name TEXT, _street_number_name TEXT, _area TEXT, _city TEXT, _state TEXT," +
            " _country TEXT, _postal_code INTEGER, _profile_image TEXT, _sec_flat_number TEXT, _sec_building_name TEXT, _sec_street_number_name TEXT," +
            " _sec_area TEXT, _sec_city TEXT, _sec_state TEXT, _sec_country TEXT, _sec_postal_code INTEGER)";

    private String mCreateUserWalletTable = "CREATE TABLE " + mUserWalletTable +
            " (_id INTEGER PRIMARY KEY, _user_id INTEGER, _wallet_amount INTEGER)";

    private String mCreateServicesBgImagesTable = "CREATE TABLE " + mServicesBgImageTable +
            " (_id INTEGER PRIMARY KEY, _image_url TEXT, _image_name TEXT)";

    /**
     * The composite key allows an item id once per business. Inserting an (item, business) pair
     * that is already stored fails, so an item already in the cart has to be checked with
     * checkItemExistsInCart and then changed with updateItemInCart.
     */
    private String mCreateCartTable = "CREATE TABLE " + mCartTable +
            " (_id INTEGER, _business_id INTEGER, _business_name TEXT,_avg_delivery_time TEXT, "  +
            "_item_name TEXT, _item_volume TEXT, _item_logo_url TEXT, _item_price INTEGER, _order_quantity INTEGER, " +
            "PRIMARY KEY (_id, _business_id))";

    /**
     * _id holds the business id and is the row key, so a business has at most one favourite row;
     * _service_type is matched by substring in getFavouriteBusinessIdLstBasedOnServiceType.
     */
    private String mCreateFavouriteTable = "CREATE TABLE " + mFavouriteTable +
            " (_id INTEGER PRIMARY KEY,one_time_category_id TEXT, daily_category_id TEXT ,_service_type TEXT, _business_name TEXT, " +
            "_image_url TEXT, _latitude TEXT, " +
            "_longitude TEXT, _average_delivery_time TEXT, _average_rating TEXT)";

    /**
     * This table has no key, so a business may have many service image rows, all found and removed
     * by its _id.
     */
    private String mCreateFavBusinessServicesTable = "CREATE TABLE " + mDsFavouriteBusinessServicesTable +
            " (_id INTEGER, _service_image_url TEXT)";

    /**
     * Holds one row per (business, service) subscription; the _id and _service_id pair is also how
     * date list rows point back to it in the joins below.
     */
    private String mCreateMySubscriptionServiceListTable = "CREATE TABLE " + mMySubscriptionServiceListTable +
            "(_id INTEGER, _business_name TEXT, " +
            "_service_id INTEGER, " +
            "_service_name TEXT, " +
            "_service_image TEXT, " +
            "_service_qty INTEGER, " +
            "_service_unit TEXT, " +
            "_service_price INTEGER, " +
            "_service_editable TEXT, " +
            "_subscribed_date TEXT , " +
            "_subscribed_qty INTEGER, " +
            "_total_qty INTEGER, "+
            "_daily_qty INTEGER, " +
            "_remaining_qty INTEGER, " +
            "PRIMARY KEY (_id, _service_id))";

    /**
     * Holds one row per delivery date of a subscribed service. _date is TEXT, so the < in
     * deleteDateBeforeTwoWeeks and the = in the joins compare strings.
     */
    private String mCreateMySubscriptionDateListTable = "CREATE TABLE " + mMySubscriptionDateListTable +
            "(_id INTEGER, _service_id INTEGER, _date TEXT, _qty INTEGER, _edit_flg TEXT, _delivery_flag TEXT, " +
            "PRIMARY KEY(_id, _service_id, _date))";

    /**
     * _id is generated by AUTOINCREMENT, so insertOffers supplies no id and repeated calls add new
     * rows instead of replacing old ones.
     */
    private String mCreateOffersTable = "CREATE TABLE " + mOffersTable +
            "(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, _rate TEXT, _coupon_code TEXT, " +
            "_description TEXT, _service_type TEXT, _expiry_date TEXT, _terms_and_conditions TEXT)";


    //constructor for creating database
    private TezzDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
    {
        super(context, name, factory, version);
    }

    //static function for singleton
    public static TezzDatabase GET_INSTANCE(Context mContext)
    {
        // Later calls ignore their Context and return the helper built on the first call.
        if (mTezzDatabase == null)
        {
            mTezzDatabase = new TezzDatabase(mContext, mDATABASE_NAME, null, mDATABASE_VERSION);
        }
        return mTezzDatabase;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {

        // onCreate runs only when the database file is first created, so editing these statements
        // leaves an already installed database unchanged; no table references another, so the
        // order of creation does not matter.
        db.execSQL(mCreateUserTable);
        db.execSQL(mCreateUserWalletTable);
        db.execSQL(mCreateServicesBgImagesTable);
        db.execSQL(mCreateCartTable);
        db.execSQL(mCreateFavouriteTable);
        db.execSQL(mCreateFavBusinessServicesTable);
        db.execSQL(mCreateMySubscriptionServiceListTable);
        db.execSQL(mCreateMySubscriptionDateListTable);
        db.execSQL(mCreateOffersTable);
    }

    /**
     * Called only when mDATABASE_VERSION is higher than the version stored in the file; while it
     * stays at 1 this is not reached.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    // One helper serves every screen and background task; closing it would break another thread's query under way
    @Override
    public synchronized void close() {
    }

    /*
    ------------------------------------------- INSERT TABLES ----------------------------------------------
     */

    public void insertUserDetails(String userId, String loginType, String fullName, String emailId, String gender,
                                  String age, String phoneNumber, String flatNumber,
                                  String buildingName,
                                  String streetNoName, String area, String city, String state, String country,
                                  String postalCode, String profile_image, String secFlatNumber,
                                  String secBuildingName,
                                  String secStreetNoName, String secArea, String secCity, String secState, String secCountry,
                                  String secPostalCode)
    {
        // _id takes the caller's user id and is the INTEGER PRIMARY KEY, so inserting an id that
        // is already stored fails and the old row stays; updateUserDetails changes an existing
        // row.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues mCv = new ContentValues();

        mCv.put("_id", userId);
        mCv.put("_login_type", loginType);
        mCv.put("_full_name", fullName);
        mCv.put("_email", emailId);
        mCv.put("_gender", gender);
        mCv.put("_age", age);
        mCv.put("_phone_number", phoneNumber);
        mCv.put("_flat_number",flatNumber);
        mCv.put("_building_name",buildingName);
        mCv.put("_street_number_name", streetNoName);
        mCv.put("_area", area);
        mCv.put("_city", city);
        mCv.put("_state", state);
        mCv.put("_country", country);
        mCv.put("_postal_code", postalCode);
        mCv.put("_profile_image", profile_image);
        mCv.put("_sec_flat_number", secFlatNumber);
        mCv.put("_sec_building_name", secBuildingName);
        mCv.put("_sec_street_number_name", secStreetNoName);
        mCv.put("_sec_area", secArea);
        mCv.put("_sec_city", secCity);
        mCv.put("_sec_state", secState);
        mCv.put("_sec_country", secCountry);
        mCv.put("_sec_postal_code", secPostalCode);

        db.insert(mUserTable, null, mCv);
    }

    /**
     * updateWalletAmount changes _wallet_amount on every row of this table, not only on the row
     * inserted here.
     */
    public void insertUserWallet(String id, String userId, String walletAmount)
    {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues mCv = new ContentValues();

        mCv.put("_id", id);
        mCv.put("_user_id", userId);
        mCv.put("_wallet_amount", walletAmount) ;

        db.insert(mUserWalletTable, null, mCv);
    }

    public void insertServicesBgImages(String mId, String mImageUrl, String mImageName)
    {
        // _id is the primary key here, so an image id that is already stored has to go through
        // checkServicesBgImageExist and updateServiceImage instead.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues mCv = new ContentValues();

        mCv.put("_id", mId);
        mCv.put("_image_url", mImageUrl) ;
        mCv.put("_image_name", mImageName);

        db.insert(mServicesBgImageTable, null, mCv);
    }

    public void insertItemToCart(String itemId, String businessId, String businessName, String avgDeliveryTime,
                                 String itemName,
                                 String itemVolume, String itemLogoUrl, int itemPrice, int orderQuantity)
    {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues mCv = new ContentValues();

        mCv.put("_id", itemId);
        mCv.put("_business_id", businessId);
        mCv.put("_business_name", businessName);
        mCv.put("_avg_delivery_time", avgDeliveryTime);
        mCv.put("_item_name", itemName);
        mCv.put("_item_volume", itemVolume);
        mCv.put("_item_logo_url", itemLogoUrl);
        // Price and quantity are stored as integers so getSumOfAmountForBusiness can multiply them
        // row by row.
        mCv.put("_item_price", itemPrice);
        mCv.put("_order_quantity", orderQuantity);

        db.insert(mCartTable, null, mCv);
    }

    public void insertOffers(ArrayList<Offer> offersList)
    {
        SQLiteDatabase db = getWritableDatabase();
        // All offer rows become visible together when endTransaction commits after
        // setTransactionSuccessful; an empty list commits nothing.
        db.beginTransaction();
        for (Offer uploadOffers : offersList)
        {
            ContentValues mCv = new ContentValues();
            mCv.put("_rate", uploadOffers.getRate() );
            mCv.put("_coupon_code", uploadOffers.getCouponCode() );
            mCv.put("_description", uploadOffers.getDescription());
            mCv.put("_service_type",uploadOffers.getServiceType());
            mCv.put("_expiry_date",uploadOffers.getExpiryDate());
            mCv.put("_terms_and_conditions",uploadOffers.getTermsAndConditions());

            db.insert(mOffersTable, null, mCv);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public void insertFavourites(ArrayList<FavouriteBusiness> favouriteBusinessLst)
    {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        for (FavouriteBusiness mFavouriteBusiness : favouriteBusinessLst)
        {
            ContentValues mCv = new ContentValues();

            // The business id is the row key, so a business already in favourites is not inserted
            // again and keeps its old values; updateFavourite changes those values.
            mCv.put("_id", mFavouriteBusiness.getBusinessId());
            mCv.put("_service_type", mFavouriteBusiness.getServiceType());
            mCv.put("_business_name", mFavouriteBusiness.getBusinessName());
            mCv.put("_image_url", mFavouriteBusiness.getImageUrl());
            mCv.put("_latitude", mFavouriteBusiness.getLatitude());
            mCv.put("_longitude", mFavouriteBusiness.getLongitude());
            mCv.put("_average_delivery_time", mFavouriteBusiness.getAvgDeliveryTime());
            mCv.put("_average_rating", mFavouriteBusiness.getAvgRating());
            mCv.put("one_time_category_id", mFavouriteBusiness.getmOneTimeCatId());
            mCv.put("daily_category_id", mFavouriteBusiness.getmDailyCatId());

            db.insert(mFavouriteTable, null, mCv);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public void insertDsFavouriteBusinessServices(ArrayList<FavouriteBusinessService> favouriteBusinessServiceLst)
    {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        for (FavouriteBusinessService mFavouriteBusinessService : favouriteBusinessServiceLst)
        {
            ContentValues mCv = new ContentValues();

            // Each image becomes its own row under the business id. The table has no key, so
            // calling this twice with the same list stores every image twice.
            mCv.put("_id", mFavouriteBusinessService.getBusinessId());
            mCv.put("_service_image_url", mFavouriteBusinessService.getServiceImageUrl());

            db.insert(mDsFavouriteBusinessServicesTable, null, mCv);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }


    /*
    ---------------------------------- Update Tables ---------------------------------------------
     */

    public void updateUserDetails(String userId, String fullName, String gender, String age, String phoneNumber,
                                  String flatNumber,
                                  String buildingName,
                                  String streetNoName, String area, String city, String state, String country,
                                  String postalCode, String secFlatNumber, String secBuildingName,
                                  String secStreetNoName, String secArea, String secCity, String secState,
                                  String secCountry, String secPostalCode)
    {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues mCv = new ContentValues();

        // Login type, email and profile image are left out of these values, so they keep what
        // insertUserDetails stored.
        mCv.put("_full_name", fullName);
        mCv.put("_gender", gender);
        mCv.put("_age", age);
        mCv.put("_phone_number", phoneNumber);
        mCv.put("_flat_number",flatNumber);
        mCv.put("_building_name",buildingName);
        mCv.put("_street_number_name", streetNoName);
        mCv.put("_area", area);
        mCv.put("_city", city);
        mCv.put("_state", state);
        mCv.put("_country", country);
        mCv.put("_postal_code", postalCode);
        mCv.put("_sec_flat_number", secFlatNumber);
        mCv.put("_sec_building_name", secBuildingName);
        mCv.put("_sec_street_number_name", secStreetNoName);
        mCv.put("_sec_area", secArea);
        mCv.put("_sec_city", secCity);
        mCv.put("_sec_state", secState);
        mCv.put("_sec_country", secCountry);
        mCv.put("_sec_postal_code", secPostalCode);

        // When userId is not stored this matches no row, and no row is created.
        db.update(mUserTable, mCv, "_id=?", new String[]{String.valueOf(userId)});
    }


    public void updateWalletAmount(String walletAmount)
    {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues mCv = new ContentValues();

        mCv.put("_wallet_amount", walletAmount) ;

        // A null where clause sets the amount on every wallet row.
        db.update(mUserWalletTable, mCv, null, null);
    }

    public void updateItemInCart(String itemId, String businessId, int orderQuantity)
    {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues mCv = new ContentValues();

        mCv.put("_order_quantity", orderQuantity);

        // Only the quantity changes; the name, price and the other columns keep their inserted
        // values.
        db.update(mCartTable, mCv, "_id=? AND _business_id=?",
                new String[]{String.valueOf(itemId), String.valueOf(businessId)});
    }

    public void updateServiceImage(String imageId, String imageUrl, String imageName)
    {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues mCv = new ContentValues();

        mCv.put("_image_url", imageUrl);
        mCv.put("_image_name", imageName);

        db.update(mServicesBgImageTable, mCv, "_id=?", new String[]{String.valueOf(imageId)});
    }

    public void updateFavourite(String businessId, String serviceType, String businessName, String imageUrl,
                                String latitude,
                                String longitude, String avgDelTime, String avgRating,String oneTimeCatId,String dailyCatId )
    {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues mCv = new ContentValues();

        // The business id serves only as the match key, so this method cannot change it.
        mCv.put("_service_type", serviceType);
        mCv.put("_business_name", businessName);
        mCv.put("_image_url", imageUrl);
        mCv.put("_latitude", latitude);
        mCv.put("_longitude", longitude);
        mCv.put("_average_delivery_time", avgDelTime);
        mCv.put("_average_rating", avgRating);
        mCv.put("one_time_category_id", oneTimeCatId);
        mCv.put("daily_category_id", dailyCatId);
        db.update(mFavouriteTable, mCv, "_id=?", new String[]{String.valueOf(businessId)});
    }

    /*
    ---------------------------------- Delete Table ---------------------------------------
     */

    public void deleteTable(String tableName)
    {
        SQLiteDatabase db = getWritableDatabase();
        // A null where clause removes every row but keeps the table and its schema; for the offers
        // table, AUTOINCREMENT does not reuse ids that were handed out before the delete.
        db.delete(tableName, null, null);

        Log.e("","deleted table: "+tableName);
    }

    // it delete one item from cart of selected business

    public void deleteItemFromCart(String itemId, String businessId)
    {
        SQLiteDatabase db = getWritableDatabase();

        db.delete(mCartTable, "_id=? AND _business_id=?",
                new String[]{String.valueOf(itemId), String.valueOf(businessId)});

        Log.e("","deleted item id: "+itemId+" business id "+businessId);
    }

    public void deleteBusinessFromFavourite(String businessId)
    {
        SQLiteDatabase db = getWritableDatabase();
        // Removes the favourite row and also its service image rows, so no images stay behind for
        // a business that is no longer a favourite.
        db.delete(mFavouriteTable, "_id=?", new String[]{String.valueOf(businessId)});
        db.delete(mDsFavouriteBusinessServicesTable, "_id=?", new String[]{String.valueOf(businessId)});
    }

    public void deleteBusinessFromDsFavouriteServices(String businessId)
    {
        SQLiteDatabase db = getWritableDatabase();
        // Clears only the image rows and leaves the favourite row. Calling this before
        // insertDsFavouriteBusinessServices replaces a business's images instead of adding copies.
        db.delete(mDsFavouriteBusinessServicesTable, "_id=?", new String[]{String.valueOf(businessId)});
    }

    /*
    --------------------------------------------------------- QUERY TABLES ---------------------------------------------
     */

    public Cursor getAllDataFromTable(String tableName)
    {
        SQLiteDatabase db = getWritableDatabase();

        String query = "SELECT * FROM " + tableName;

        // Returns an open Cursor over every row. The caller owns it and must close it, as with
        // every Cursor returned below.
        Cursor mCursor = db.rawQuery(query, null);

        return mCursor;

    }

    public Cursor getAllServiceBgImages()
    {
        SQLiteDatabase db = getWritableDatabase();

        // _id is an INTEGER PRIMARY KEY, so the sort is numeric: ids 1, 10 and 2 come back as 1,
        // 2, 10.
        String query = "SELECT * FROM " + mServicesBgImageTable +" order by _id ASC";

        Cursor mCursor = db.rawQuery(query, null);

        return mCursor;

    }

    public Cursor getSumOfAmountForBusiness(String businessId)
    {
        SQLiteDatabase db = getWritableDatabase();

        // Sums price times quantity over the business's cart rows. For example, rows (40, 2) and
        // (15, 3) give 80 + 45 = 125. With no rows the cursor still has one row, and its value is
        // NULL.
        String query = "SELECT Sum(_item_price * _order_quantity) AS businessTotalAmount FROM " + mCartTable +
                " Where _business_id=?";

        Cursor mCursor = db.rawQuery(query, new String[]{String.valueOf(businessId)});

        return mCursor;

    }


    public Cursor getAllBusinessItemsBasedOnBusinessId(String businessId)
    {
        SQLiteDatabase db = getWritableDatabase();

        String query = "SELECT * FROM " + mCartTable +
                " Where _business_id=?";

        Cursor mCursor = db.rawQuery(query, new String[]{String.valueOf(businessId)});

        return mCursor;

    }

    public Cursor getDistinctBusinessIdsFromCart()
    {
        SQLiteDatabase db = getWritableDatabase();


        // The single column string carries all three names into the SELECT list. Grouping by
        // _business_id yields one row per business in the cart, and its name and delivery time
        // come from one of that business's rows.
        Cursor cursor = db.query(true,mCartTable,new String[]{"_business_id, _business_name, _avg_delivery_time"},
                null, null, "_business_id", null, null, null);

        return cursor;

    }


    public Cursor getFavouriteBusinessIdLstBasedOnServiceType(String serviceType)
    {
        SQLiteDatabase db = getWritableDatabase();

        String query = "SELECT * FROM " + mFavouriteTable +" where _service_type LIKE ?";

        // The pattern wraps the argument in %, so it matches anywhere in _service_type; for
        // example, "daily" matches a stored "daily,one_time". A % or _ inside serviceType also
        // acts as a wildcard.
        Cursor mCursor = db.rawQuery(query, new String[]{"%" + serviceType + "%"});

        return mCursor;

    }

    public Cursor getAllFavouriteBusinessServiceImages(String businessId)
    {
        SQLiteDatabase db = getWritableDatabase();

        String query = "SELECT * FROM " + mDsFavouriteBusinessServicesTable +" where _id=?";

        Cursor mCursor = db.rawQuery(query, new String[]{String.valueOf(businessId)});

        return mCursor;

    }

    public Cursor checkItemExistsInCart(String itemId, String businessId)
    {
        SQLiteDatabase db = getWritableDatabase();

        String query = "SELECT * FROM " + mCartTable + " where _id = ? AND _business_id = ?";

        // Callers test getCount() greater than 0 to choose between inserting and updating, the
        // same check insertOrUpdateSubscriptionData makes for its service rows.
        Cursor mCursor = db.rawQuery(query, new String[]{String.valueOf(itemId), String.valueOf(businessId)});
        return mCursor;

    }

    public Cursor checkServicesBgImageExist(String imageId)
    {
        SQLiteDatabase db = getWritableDatabase();

        String query = "SELECT * FROM " + mServicesBgImageTable + " where _id = ?";

        Cursor mCursor = db.rawQuery(query, new String[]{String.valueOf(imageId)});
        return mCursor;

    }

    public Cursor checkBusinessExistInFavourites(String businessId)
    {
        SQLiteDatabase db = getWritableDatabase();

        // Only _id is selected because the row count is all the check needs.
        String query = "SELECT _id FROM " + mFavouriteTable + " where _id = ?";

        Cursor mCursor = db.rawQuery(query, new String[]{String.valueOf(businessId)});
        return mCursor;

    }

    public void insertOrUpdateSubscriptionData(ArrayList<MySubscriptionServiceItem> mySubscriptionServiceItem,
                                               ArrayList<MySubscriptionServiceItemDate> mySubscriptionServiceItemDateList)
    {
        SQLiteDatabase db = getWritableDatabase();
        // One transaction covers both loops, so the service rows and their replacement date rows
        // commit together at endTransaction.
        db.beginTransaction();
        for (MySubscriptionServiceItem mMySubscriptionServiceItem : mySubscriptionServiceItem)
        {
            ContentValues mCv = new ContentValues();

            mCv.put("_business_name", mMySubscriptionServiceItem.getmBusinessName());
            mCv.put("_service_name", mMySubscriptionServiceItem.getmServiceName());
            mCv.put("_service_image", mMySubscriptionServiceItem.getmServiceImage());
            mCv.put("_service_qty", mMySubscriptionServiceItem.getmServiceQty());
            mCv.put("_service_unit", mMySubscriptionServiceItem.getmServiceUnit());
            mCv.put("_service_price", mMySubscriptionServiceItem.getmServicePrice());
            mCv.put("_service_editable", mMySubscriptionServiceItem.getmServiceEditable());
            mCv.put("_subscribed_date", mMySubscriptionServiceItem.getmSubscribedDate());
            mCv.put("_subscribed_qty", mMySubscriptionServiceItem.getmSubscribedQty());
            mCv.put("_total_qty", mMySubscriptionServiceItem.getmTotalQty());
            mCv.put("_daily_qty", mMySubscriptionServiceItem.getmDailyQty());
            mCv.put("_remaining_qty", mMySubscriptionServiceItem.getmRemainingQty());

            // Business id and service id form the service row key, and the same pair selects that
            // service's date rows for deletion.
            String[] keyArgs = new String[]{String.valueOf(mMySubscriptionServiceItem.getmBusinessId()),
                    String.valueOf(mMySubscriptionServiceItem.getmServiceId())};

            // This call reaches getWritableDatabase on the same helper. On this thread it reads
            // inside the open transaction and sees rows inserted by earlier iterations.
            Cursor cursor = checkServiceExistBasedOnBusinessAndServiceId(
                    mMySubscriptionServiceItem.getmBusinessId(),mMySubscriptionServiceItem.getmServiceId());
            // Both branches delete every date row for the pair, so after the second loop a listed
            // service's dates are exactly those in the date list. A service missing from the item
            // list keeps its old dates, and a date entry for it that repeats an existing date is
            // rejected by the date table's key.
            if (cursor.getCount()>0)
            {
                //<------update----->
                db.update(mMySubscriptionServiceListTable, mCv, "_id = ? AND _service_id = ?", keyArgs);

                //<----delete all entries of dates list of that particular business service------>
                db.delete(mMySubscriptionDateListTable, "_id= ? AND _service_id = ?", keyArgs);
            }
            else
            {
                // The key columns are added only for a new row; in the update branch they already
                // match the where clause.
                mCv.put("_id", mMySubscriptionServiceItem.getmBusinessId());
                mCv.put("_service_id", mMySubscriptionServiceItem.getmServiceId());
                //<-----add new entry to the service list table------->
                db.insert(mMySubscriptionServiceListTable, null, mCv);

                //<----delete all entries of dates list of that particular business service------>
                db.delete(mMySubscriptionDateListTable, "_id = ? AND _service_id = ?", keyArgs);
            }
            cursor.close();

        }
        // Date rows are inserted only after all deletions, so entries for services in the item
        // list never collide with stale rows. If the list repeats a (business, service, date)
        // triple, only its first occurrence is stored.
        for (MySubscriptionServiceItemDate mMySubscriptionServiceItemDate :mySubscriptionServiceItemDateList)
        {
            ContentValues cvs = new ContentValues();
            cvs.put("_id", mMySubscriptionServiceItemDate.getmBusinessId());
            cvs.put("_service_id", mMySubscriptionServiceItemDate.getmServiceId());
            cvs.put("_date", mMySubscriptionServiceItemDate.getmDate());
            cvs.put("_qty", mMySubscriptionServiceItemDate.getmQty());
            cvs.put("_edit_flg", mMySubscriptionServiceItemDate.getmEditFlag());
            cvs.put("_delivery_flag", mMySubscriptionServiceItemDate.getmDeliveryFlag());

            db.insert(mMySubscriptionDateListTable, null, cvs);
        }
        db.setTransactionSuccessful();
        db.endTransaction();

    }

    public Cursor getSubscribedBusinessFromDB()
    {
        SQLiteDatabase db = getWritableDatabase();

        // DISTINCT collapses a business that has several subscribed services into one row.
        String query = "SELECT DISTINCT _id FROM " + mMySubscriptionServiceListTable ;

        Cursor mCursor = db.rawQuery(query, null);

        return mCursor;

    }

    public Cursor checkServiceExistBasedOnBusinessAndServiceId(String businessid, String serviceId)
    {
        SQLiteDatabase db = getWritableDatabase();

        String query = "SELECT * FROM " + mMySubscriptionServiceListTable + " where _id = ? AND _service_id = ?";

        Cursor mCursor = db.rawQuery(query, new String[]{String.valueOf(businessid), String.valueOf(serviceId)});
        return mCursor;

    }

    public Cursor getSubscribedEditedDates(String editValue)
    {
        SQLiteDatabase db = getWritableDatabase();

        // DISTINCT returns each date once even when several services share it; for example, two
        // services edited on the same day give one row.
        String query = "SELECT DISTINCT _date FROM " + mMySubscriptionDateListTable + " where _edit_flg =?";

        Cursor mCursor = db.rawQuery(query, new String[]{String.valueOf(editValue)});

        return mCursor;

    }

    public void deleteDateBeforeTwoWeeks(String date)
    {
        SQLiteDatabase db = getWritableDatabase();
        // Deletes every date row, across all businesses, whose _date string sorts before the
        // argument. That order is chronological only when dates are written year first with
        // fixed-width fields, such as yyyy-MM-dd.
        db.delete(mMySubscriptionDateListTable, "_date<?", new String[]{String.valueOf(date)});
    }

    public Cursor getDistinctBusinessBasedOnDate(String clickedDate)
    {
        SQLiteDatabase db = getWritableDatabase();

        // The join keeps only services that have a date row equal to clickedDate. DISTINCT returns
        // each business once even if several of its services fall on that date.
        String query = "SELECT  DISTINCT S._id, S._business_name FROM " + mMySubscriptionServiceListTable + " S INNER JOIN "+
                mMySubscriptionDateListTable + " D ON (D._id = S._id AND D._service_id = S._service_id) WHERE D." +
                        "_date = ?";

        Cursor mCursor = db.rawQuery(query, new String[]{String.valueOf(clickedDate)});

        return mCursor;

    }

    public Cursor getAllServicesBasedOnDateAndBusinessId(String clickedDate, String businessId)
    {
        SQLiteDatabase db = getWritableDatabase();

        // SELECT * returns both tables' columns, so _id and _service_id each appear twice; the
        // join makes each pair equal, so a lookup by either name gives the same value. There is
        // one row per service of that business on the date, and it carries that day's _qty and
        // flags.
        String query = "SELECT * FROM " + mMySubscriptionServiceListTable + " S INNER JOIN "+
                mMySubscriptionDateListTable + " D ON (D._id = S._id AND D._service_id = S._service_id) WHERE D._date = ?" +
                " AND D._id=?";

        Cursor mCursor = db.rawQuery(query, new String[]{String.valueOf(clickedDate), String.valueOf(businessId)});

        return mCursor;
    }

}
