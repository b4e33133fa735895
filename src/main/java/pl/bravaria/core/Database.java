/*
 * Keeps a local SQLite copy of merchants, their menus, drink options, facilities, opening hours
 * and favourites, plus single-row user and settings values, opened from a bundled asset through
 * SQLiteAssetHelper. One shared instance comes from getInstance, and most methods reassign the db
 * field from getReadableDatabase before they use it. JSON arrays are written by the insert
 * methods, one transaction per call, and the clear methods delete whole tables. Query methods
 * either return a Cursor already moved to its first row or read a single value and close the
 * cursor. Merchant distance starts at -1 and is filled in later by setMerchantDistance, and the
 * merchant lists sort on it.
 */
package pl.bravaria.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.location.Location;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.bravaria.ActivityMain;

/**
 * Singleton helper; the private constructor means every caller goes through getInstance and shares
 * the one db handle held below.
 */
public class Database extends SQLiteAssetHelper {

    private static final String DATABASE_NAME    = "db.db"; //same as you db name
    /**
     * Given to the helper as the schema version of the asset database.
     */
    private static final int    DATABASE_VERSION = 1;

    /**
     * Shared handle. The constructor sets it first, and most methods refresh it. clearDistance,
     * setEmail, setToken, setFirstLaunch, setLastModify and getOpenMerchants' callers rely on
     * whatever handle the last call left here.
     */
    private SQLiteDatabase db = null;

    /**
     * Built on the first getInstance call, then returned unchanged to every later caller.
     */
    private static Database mInstance = null;

    /**
     * Opens the readable database right away, so db is non-null as soon as construction ends. The
     * null argument selects the default cursor factory.
     */
    private Database(Context context, String name, int version) {
        super(context, name, null, version);
        this.db = getReadableDatabase();
    }

    /**
     * Uses the application context, so the long-lived instance holds no Activity. Once the
     * instance exists, later ctx arguments are ignored.
     */
    public static Database getInstance(Context ctx) {

        if (mInstance == null) {
            mInstance = new Database(ctx.getApplicationContext(), DATABASE_NAME, DATABASE_VERSION);
        }
        return mInstance;
    }


    /**
     * Closes only the held handle. mInstance stays set, so getInstance keeps returning this same
     * object afterwards.
     */
    @Override
    public synchronized void close() {

        if(mInstance != null) {
            this.db.close();
        }

    }

    /**
     * Deletes every row of KUFacilities with no WHERE clause. The clear methods that follow do the
     * same, each for its own table.
     */
    public void clearFacilities() {
        db = getReadableDatabase();

        String q = "DELETE from KUFacilities";
        db.execSQL(q);
    }

    public void clearFavs() {
        db = getReadableDatabase();

        String q = "DELETE from KUFavs";
        db.execSQL(q);
    }

    public void clearDrink() {
        db = getReadableDatabase();

        String q = "DELETE from KUDrink";
        db.execSQL(q);
    }

    public void clearDrinkOption() {
        db = getReadableDatabase();

        String q = "DELETE from KUDrinkOption";
        db.execSQL(q);
    }

    public void clearMenu() {
        db = getReadableDatabase();

        String q = "DELETE from KUMenuEntry";
        db.execSQL(q);
    }

    /**
     * Puts every merchant's distance back to the -1 value that insertMerchant writes, and skips
     * rows that already hold -1. It uses the held db field without refreshing it.
     */
    public void clearDistance() {

        ContentValues args = new ContentValues();
        args.put("distance", -1.0d);

        db.update("KUMerchant", args, "distance != -1.0 ", null);
    }

    public void clearHours() {

        db = getReadableDatabase();

        String q = "DELETE from KUHours";
        db.execSQL(q);
    }

    public void clearMerchants() {

        db = getReadableDatabase();

        String q = "DELETE from KUMerchant";
        db.execSQL(q);
    }

    /**
     * Writes one row per merchant, drink and option, all in one transaction. A drink with an empty
     * drink_options array writes no row, so getMenu, which joins through KUMenuEntry, does not
     * list it. A missing key makes the get call throw JSONException, and the transaction is rolled
     * back.
     */
    public void insertMenuEntry(JSONArray merchants) throws JSONException {

        // The insert runs through the readable handle. SQLiteOpenHelper normally returns a
        // writable connection from it unless opening for write fails.
        db = getReadableDatabase();
        String sql = "insert into KUMenuEntry (id_merchant, drink_id, drink_options) values (?, ?, ?);";

        // The transaction starts before the statement is compiled. The finally block closes the
        // statement and ends the transaction, so if setTransactionSuccessful is never reached, all
        // rows from this call are rolled back.
        db.beginTransaction();

        SQLiteStatement stmt = db.compileStatement(sql);
        try {

            for(int i=0; i<merchants.length(); i++) {

                JSONObject o = merchants.getJSONObject(i);

                String id = o.getString("id");

                JSONArray aMenu = o.getJSONArray("menu");

                // Example: a merchant with two drinks, one having three options and the other one
                // option, produces four rows that all share its id.
                for(int j=0; j<aMenu.length(); j++) {

                    JSONObject oo = aMenu.getJSONObject(j);

                    String drink_id = oo.getString("drink_id");

                    JSONArray drink_options = oo.getJSONArray("drink_options");

                    // one row per drink option
                    for(int k=0; k<drink_options.length(); k++) {

                        stmt.bindString(1, id);
                        stmt.bindString(2, drink_id);
                        stmt.bindString(3, drink_options.getString(k));

                        stmt.executeInsert();
                        // The same compiled statement is reused for every row, so clearBindings
                        // gives each insert a clean set of parameters.
                        stmt.clearBindings();
                    }
                }

            }

            db.setTransactionSuccessful();
        } finally {
            stmt.close();
            db.endTransaction();
        }
    }

    /**
     * Writes one row per merchant with the eight facility flags. Each flag is read with getString,
     * which turns JSON booleans or numbers into text such as "true". A missing facilities object
     * or key throws JSONException, and the whole batch rolls back.
     */
    public void insertFacilities(JSONArray merchants) throws JSONException {

        db = getReadableDatabase();
        String sql = "insert into KUFacilities (id_merchant, wifi, ac, pet_friendly, tea_garden, subway_nearby, children_friendly, cycle_stand, food) values (?, ?, ?, ?, ?, ?, ?, ?, ?);";

        db.beginTransaction();

        SQLiteStatement stmt = db.compileStatement(sql);
        try {

            for(int i=0; i<merchants.length(); i++) {

                JSONObject o = merchants.getJSONObject(i);

                String id = o.getString("id");

                JSONObject facilities = o.getJSONObject("facilities");

                String wifi = facilities.getString("wifi");
                String ac = facilities.getString("ac");
                String pet_friendly = facilities.getString("pet_friendly");
                String tea_garden = facilities.getString("tea_garden");
                String subway_nearby = facilities.getString("subway_nearby");
                String children_friendly = facilities.getString("children_friendly");
                String cycle_stand = facilities.getString("cycle_stand");
                String food = facilities.getString("food");

                stmt.bindString(1, id);
                stmt.bindString(2, wifi);
                stmt.bindString(3, ac);
                stmt.bindString(4, pet_friendly);
                stmt.bindString(5, tea_garden);
                stmt.bindString(6, subway_nearby);
                stmt.bindString(7, children_friendly);
                stmt.bindString(8, cycle_stand);
                stmt.bindString(9, food);

                stmt.executeInsert();
                stmt.clearBindings();
            }

            db.setTransactionSuccessful();
        } finally {
            stmt.close();
            db.endTransaction();
        }
    }

    /**
     * Writes one row per drink. name_pl comes from the "default" key. name_en is the empty string
     * when "en" is absent, so getDrinkName returns "" for that drink outside Polish mode.
     */
    public void insertDrink(JSONArray drink) throws JSONException {

        db = getReadableDatabase();
        String sql = "insert into KUDrink (id, name_pl, name_en, plan_id) values (?, ?, ?, ?);";

        db.beginTransaction();

        SQLiteStatement stmt = db.compileStatement(sql);
        try {

            for(int i=0; i<drink.length(); i++) {

                JSONObject o = drink.getJSONObject(i);

                JSONObject name = o.getJSONObject("name");

                String id = o.getString("id");
                String plan_id = o.getString("plan_id");
                String name_pl = name.getString("default");
                String name_en = "";

                if(name.has("en")) {
                    name_en = name.getString("en");
                }

                stmt.bindString(1, id);
                stmt.bindString(2, name_pl);
                stmt.bindString(3, name_en);
                stmt.bindString(4, plan_id);

                stmt.executeInsert();
                stmt.clearBindings();
            }

            db.setTransactionSuccessful();
        } finally {
            stmt.close();
            db.endTransaction();
        }
    }

    /**
     * Same shape as insertDrink, plus a priority value that getMenuOptions uses as its sort key.
     */
    public void insertDrinkOption(JSONArray drinkOption) throws JSONException {

        db = getReadableDatabase();
        String sql = "insert into KUDrinkOption (id, name_pl, name_en, priority) values (?, ?, ?, ?);";

        db.beginTransaction();

        SQLiteStatement stmt = db.compileStatement(sql);
        try {

            for(int i=0; i<drinkOption.length(); i++) {

                JSONObject o = drinkOption.getJSONObject(i);

                JSONObject name = o.getJSONObject("name");

                String id = o.getString("id");
                String name_pl = name.getString("default");
                String name_en = "";
                String priority = o.getString("priority");

                if(name.has("en")) {
                    name_en = name.getString("en");
                }

                stmt.bindString(1, id);
                stmt.bindString(2, name_pl);
                stmt.bindString(3, name_en);
                stmt.bindString(4, priority);

                stmt.executeInsert();
                stmt.clearBindings();
            }

            db.setTransactionSuccessful();
        } finally {
            stmt.close();
            db.endTransaction();
        }
    }

    /**
     * Writes one row per merchant. distance starts at -1 until setMerchantDistance replaces it, so
     * un-located merchants sort first in distance-ordered lists.
     */
    public void insertMerchant(JSONArray merchants) throws JSONException {

        db = getReadableDatabase();

        String sql = "insert into KUMerchant (distance, address, location, logo, image, phone, name, id, brand, s_name, s_address) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";

        db.beginTransaction();

        SQLiteStatement stmt = db.compileStatement(sql);
        try {

            for(int i=0; i<merchants.length(); i++) {

                JSONObject o = merchants.getJSONObject(i);

                String id = o.getString("id");
                String name = o.getString("name");
                String address = o.getString("address");
                String logo = o.getString("logo");
                String image = o.getString("image");
                String phone = o.getString("phone");
                String brand = o.getString("coffe_brand");

                // Search copies: search() matches its filter against these normalized columns, not
                // against name and address.
                String s_name = prepareString(name);
                String s_address = prepareString(address);

                JSONObject location = o.getJSONObject("location");

                double lat = location.getDouble("latitude");
                double lng = location.getDouble("longitude");
                // Packs the coordinates into one text column that setMerchantDistance later
                // splits. For example, latitude 52.23 and longitude 21.01 become "52.23|21.01".
                String loc = ""+lat+"|"+lng;

                stmt.bindDouble(1, -1d);
                stmt.bindString(2, address);
                stmt.bindString(3, loc);
                stmt.bindString(4, logo);
                stmt.bindString(5, image);
                stmt.bindString(6, phone);
                stmt.bindString(7, name);
                stmt.bindString(8, id);
                stmt.bindString(9, brand);
                stmt.bindString(10, s_name);
                stmt.bindString(11, s_address);

                stmt.executeInsert();
                stmt.clearBindings();
            }

            db.setTransactionSuccessful();
        } finally {
            stmt.close();
            db.endTransaction();
        }
    }

    /**
     * Writes every merchant's hours twice. The details 0 rows split any overnight day so that
     * getOpenMerchants can compare against a single day. The details 1 rows keep one row per day
     * exactly as given. Days are numbered 1 for Monday through 7 for Sunday.
     */
    public void insertHours(JSONArray merchants) throws JSONException {

        db = getReadableDatabase();

        String sql = "insert into KUHours (id_merchant, day, open, closed, details, open_int, closed_int) values (?, ?, ?, ?, ?, ?, ?);";

        db.beginTransaction();

        SQLiteStatement stmt = db.compileStatement(sql);
        try {

            for(int i=0; i<merchants.length(); i++) {

                JSONObject o = merchants.getJSONObject(i);

                String id = o.getString("id");

                JSONObject hours = o.getJSONObject("business_hours");

                // Each of the seven day objects must exist with open_at and closed_at keys, or
                // getJSONObject/getString throws and the transaction rolls back.
                JSONObject mon = hours.getJSONObject("mon");
                JSONObject tue = hours.getJSONObject("tue");
                JSONObject wed = hours.getJSONObject("wed");
                JSONObject thu = hours.getJSONObject("thu");
                JSONObject fri = hours.getJSONObject("fri");
                JSONObject sat = hours.getJSONObject("sat");
                JSONObject sun = hours.getJSONObject("sun");

                // details = 0: hours past midnight are split into two rows on consecutive days
                if(getHour(mon.getString("closed_at")) < getHour(mon.getString("open_at"))) {

                    // Example: Monday 18:00 to 02:00 gives 200 < 1800, so two rows are written:
                    // day 1 from 1800 to 2359 and day 2 from 0 to 200. Equal times do not count as
                    // overnight and are not split.
                    insertHoursHelper(stmt, id, "1", mon.getString("open_at"), "23:59", 0);
                    insertHoursHelper(stmt, id, "2", "00:00", mon.getString("closed_at"), 0);
                } else {

                    // A day whose times are both "null" ends up here, since getHour gives 0 for
                    // each side. It becomes one row with both integer columns set to 0.
                    insertHoursHelper(stmt, id, "1", mon.getString("open_at"), mon.getString("closed_at"), 0);
                }

                if(getHour(tue.getString("closed_at")) < getHour(tue.getString("open_at"))) {

                    insertHoursHelper(stmt, id, "2", tue.getString("open_at"), "23:59", 0);
                    insertHoursHelper(stmt, id, "3", "00:00", tue.getString("closed_at"), 0);
                } else {

                    insertHoursHelper(stmt, id, "2", tue.getString("open_at"), tue.getString("closed_at"), 0);
                }

                if(getHour(wed.getString("closed_at")) < getHour(wed.getString("open_at"))) {

                    insertHoursHelper(stmt, id, "3", wed.getString("open_at"), "23:59", 0);
                    insertHoursHelper(stmt, id, "4", "00:00", wed.getString("closed_at"), 0);
                } else {

                    insertHoursHelper(stmt, id, "3", wed.getString("open_at"), wed.getString("closed_at"), 0);
                }

                if(getHour(thu.getString("closed_at")) < getHour(thu.getString("open_at"))) {

                    insertHoursHelper(stmt, id, "4", thu.getString("open_at"), "23:59", 0);
                    insertHoursHelper(stmt, id, "5", "00:00", thu.getString("closed_at"), 0);
                } else {

                    insertHoursHelper(stmt, id, "4", thu.getString("open_at"), thu.getString("closed_at"), 0);
                }

                if(getHour(fri.getString("closed_at")) < getHour(fri.getString("open_at"))) {

                    insertHoursHelper(stmt, id, "5", fri.getString("open_at"), "23:59", 0);
                    insertHoursHelper(stmt, id, "6", "00:00", fri.getString("closed_at"), 0);
                } else {

                    insertHoursHelper(stmt, id, "5", fri.getString("open_at"), fri.getString("closed_at"), 0);
                }

                if(getHour(sat.getString("closed_at")) < getHour(sat.getString("open_at"))) {

                    insertHoursHelper(stmt, id, "6", sat.getString("open_at"), "23:59", 0);
                    insertHoursHelper(stmt, id, "7", "00:00", sat.getString("closed_at"), 0);
                } else {

                    insertHoursHelper(stmt, id, "6", sat.getString("open_at"), sat.getString("closed_at"), 0);
                }

                if(getHour(sun.getString("closed_at")) < getHour(sun.getString("open_at"))) {

                    insertHoursHelper(stmt, id, "7", sun.getString("open_at"), "23:59", 0);
                    // Sunday's spill wraps around to day 1, Monday, instead of a day 8.
                    insertHoursHelper(stmt, id, "1", "00:00", sun.getString("closed_at"), 0);
                } else {

                    insertHoursHelper(stmt, id, "7", sun.getString("open_at"), sun.getString("closed_at"), 0);
                }

                // details = 1: hours as given, for display
                insertHoursHelper(stmt, id, "1", mon.getString("open_at"), mon.getString("closed_at"), 1);
                insertHoursHelper(stmt, id, "2", tue.getString("open_at"), tue.getString("closed_at"), 1);
                insertHoursHelper(stmt, id, "3", wed.getString("open_at"), wed.getString("closed_at"), 1);
                insertHoursHelper(stmt, id, "4", thu.getString("open_at"), thu.getString("closed_at"), 1);
                insertHoursHelper(stmt, id, "5", fri.getString("open_at"), fri.getString("closed_at"), 1);
                insertHoursHelper(stmt, id, "6", sat.getString("open_at"), sat.getString("closed_at"), 1);
                insertHoursHelper(stmt, id, "7", sun.getString("open_at"), sun.getString("closed_at"), 1);

            }

            db.setTransactionSuccessful();
        } finally {
            stmt.close();
            db.endTransaction();
        }
    }

    /**
     * Binds one KUHours row and runs it on the caller's statement and transaction. Open and closed
     * are kept as text and also as HHMM integers.
     */
    public void insertHoursHelper(SQLiteStatement stmt, String id_merchant, String day, String open, String closed, int details) {

        stmt.bindString(1, id_merchant);
        stmt.bindString(2, day);
        stmt.bindString(3, open);
        stmt.bindString(4, closed);
        stmt.bindLong(5, details);

        // "HH:MM" stored as HHMM integer for range comparisons
        String openI = open.replace(":", "");
        String closedI = closed.replace(":", "");

        // The literal text "null" stores 0. Any other text that is not digits once the colons are
        // removed makes parseInt throw NumberFormatException, which in insertHours ends the
        // transaction without success.
        if(open.equals("null")) {
            stmt.bindLong(6, 0);
        } else {
            // Example: "09:30" becomes "0930", and parseInt gives 930.
            stmt.bindLong(6, Integer.parseInt(openI));
        }

        if(closed.equals("null")) {
            stmt.bindLong(7, 0);
        } else {
            stmt.bindLong(7, Integer.parseInt(closedI));
        }

        stmt.executeInsert();
        stmt.clearBindings();
    }

    //database get

    public Cursor getMerchants() {

        db = getReadableDatabase();

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        String sqlTables = "KUMerchant";

        qb.setTables(sqlTables);

        String sortOrder = "distance ASC";

        Cursor c = qb.query(db, null, null, null, null, null, sortOrder);

        c.moveToFirst();

        return c;
    }

    /**
     * Runs the full merchant query only to read its row count. An empty table gives 0.
     */
    public int getMerchantsCount() {

        db = getReadableDatabase();

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        String sqlTables = "KUMerchant";

        qb.setTables(sqlTables);

        String sortOrder = "distance ASC";

        Cursor c = qb.query(db, null, null, null, null, null, sortOrder);

        int count = 0;

        if (c != null && c.getCount() > 0) {
            count = c.getCount();
            c.close();
        } else {
            c.close();
        }

        return count;
    }

    public Cursor getFavsMerchants() {

        db = getReadableDatabase();

        // The inner join drops merchants that have no KUFavs row. A merchant with two KUFavs rows
        // appears twice.
        String sql = "select * from KUMerchant INNER JOIN KUFavs ON KUMerchant.id = KUFavs.id_merchant ORDER BY KUMerchant.distance ASC";

        Cursor c = db.rawQuery(sql, null);

        c.moveToFirst();

        return c;
    }

    /**
     * ActivityMain.LANG decides which name column is selected. "pl" gives name_pl, and any other
     * value gives name_en.
     */
    public Cursor getMenu(String id_merchant) {

        db = getReadableDatabase();

        if(ActivityMain.LANG.equals("pl")) {

            // DISTINCT turns the one-row-per-option entries into one row per drink. The third
            // column's name depends on the branch, so readers must match the branch they took.
            String sql = "select distinct KUMenuEntry.id_merchant, KUDrink.id, KUDrink.name_pl, KUDrink.plan_id from KUMenuEntry INNER JOIN KUDrink ON KUMenuEntry.drink_id = KUDrink.id WHERE KUMenuEntry.id_merchant = ? ORDER BY KUDrink.plan_id, KUDrink.name_pl";

            Cursor c = db.rawQuery(sql, new String[]{id_merchant});
            c.moveToFirst();

            return c;
        } else {

            String sql = "select distinct KUMenuEntry.id_merchant, KUDrink.id, KUDrink.name_en , KUDrink.plan_id from KUMenuEntry INNER JOIN KUDrink ON KUMenuEntry.drink_id = KUDrink.id WHERE KUMenuEntry.id_merchant = ? ORDER BY KUDrink.plan_id, KUDrink.name_en";
            Cursor c = db.rawQuery(sql, new String[]{id_merchant});
            c.moveToFirst();

            return c;
        }
    }

    /**
     * Lists one merchant's options for one drink by joining each stored drink_options value to
     * KUDrinkOption.id. Both name columns come back whatever the language.
     */
    public Cursor getMenuOptions(String id_merchant, String drink_id) {

        db = getReadableDatabase();

        String sql = "select KUMenuEntry.id_merchant, KUDrinkOption.id, KUDrinkOption.name_pl, KUDrinkOption.name_en from KUMenuEntry INNER JOIN KUDrinkOption ON KUMenuEntry.drink_options = KUDrinkOption.id WHERE KUMenuEntry.id_merchant = ? AND KUMenuEntry.drink_id = ? ORDER BY KUDrinkOption.priority";
        Cursor c = db.rawQuery(sql, new String[]{id_merchant, drink_id});

        c.moveToFirst();

        return c;
    }

    /**
     * Reads only the display rows (details 1), so an overnight day shows up once, with closed
     * earlier than open.
     */
    public Cursor getHoursByMerchant(String id_merchant) {

        db = getReadableDatabase();

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        String sqlTables = "KUHours";

        qb.setTables(sqlTables);

        Cursor c = qb.query(db, null, "id_merchant=? and details = 1", new String[]{id_merchant}, null, null, null);

        c.moveToFirst();

        return c;
    }

    /**
     * Compares the open and closed text exactly against the display rows. "9:00" does not match a
     * stored "09:00".
     */
    public Cursor getDayByHours(String id_merchant, String open, String closed) {

        db = getReadableDatabase();

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        String sqlTables = "KUHours";

        qb.setTables(sqlTables);

        Cursor c = qb.query(db, null, "id_merchant=? and details = 1 and open = ? and closed = ?", new String[]{id_merchant, open, closed}, null, null, null);

        c.moveToFirst();

        return c;
    }

    /**
     * Returns the stored distance in metres as rounded by setMerchantDistance. The result is -1 if
     * the distance was never set and 0.0 if no merchant has this id. The value is read as a float
     * and then widened.
     */
    public Double getMerchantDistance(String id_merchant) {

        Double distance = 0.0d;
        db = getReadableDatabase();

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        String sqlTables = "KUMerchant";

        qb.setTables(sqlTables);

        Cursor c = qb.query(db, null, "id=?", new String[]{id_merchant}, null, null, null);

        c.moveToFirst();

        if (c != null && c.getCount() > 0) {
            distance = (double)c.getFloat(c.getColumnIndex("distance"));
            c.close();
        } else {
            c.close();
        }

        return distance;
    }

    /**
     * Returns the logo column of the matching merchant, or "" when no row matches.
     */
    public String getMerchantLogo(String id_merchant) {

        String logo = "";
        db = getReadableDatabase();

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        String sqlTables = "KUMerchant";

        qb.setTables(sqlTables);

        Cursor c = qb.query(db, null, "id=?", new String[]{id_merchant}, null, null, null);

        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            logo = c.getString(c.getColumnIndex("logo"));

            c.close();
        } else {
            c.close();
        }

        return logo;
    }

    /**
     * Returns the name column of the matching merchant, or "" when no row matches.
     */
    public String getMerchantName(String id_merchant) {

        String name = "";
        db = getReadableDatabase();

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        String sqlTables = "KUMerchant";

        qb.setTables(sqlTables);

        Cursor c = qb.query(db, null, "id=?", new String[]{id_merchant}, null, null, null);

        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            name = c.getString(c.getColumnIndex("name"));

            c.close();
        } else {
            c.close();
        }

        return name;
    }

    /**
     * Picks name_pl or name_en by ActivityMain.LANG, as getMenu does. Returns "" when no drink has
     * this id.
     */
    public String getDrinkName(String drink_id) {

        String name = "";
        db = getReadableDatabase();

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        String sqlTables = "KUDrink";

        qb.setTables(sqlTables);

        Cursor c = qb.query(db, null, "id=?", new String[]{drink_id}, null, null, null);

        if (c != null && c.getCount() > 0) {

            c.moveToFirst();

            if(ActivityMain.LANG.equals("pl")) {

                name = c.getString(c.getColumnIndex("name_pl"));
                c.close();
            } else {

                name = c.getString(c.getColumnIndex("name_en"));
                c.close();
            }
        } else {
            c.close();
        }

        return name;
    }

    /**
     * Same language choice as getDrinkName, but for KUDrinkOption. Returns "" when no option has
     * this id.
     */
    public String getOptionName(String option_id) {

        String name = "";
        db = getReadableDatabase();

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        String sqlTables = "KUDrinkOption";

        qb.setTables(sqlTables);

        Cursor c = qb.query(db, null, "id=?", new String[]{option_id}, null, null, null);

        if (c != null && c.getCount() > 0) {

            c.moveToFirst();

            if(ActivityMain.LANG.equals("pl")) {

                name = c.getString(c.getColumnIndex("name_pl"));
                c.close();
            } else {

                name = c.getString(c.getColumnIndex("name_en"));
                c.close();
            }
        } else {
            c.close();
        }

        return name;
    }

    /**
     * Returns the address column of the matching merchant, or "" when no row matches.
     */
    public String getMerchantAddress(String id_merchant) {

        String address = "";
        db = getReadableDatabase();

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        String sqlTables = "KUMerchant";

        qb.setTables(sqlTables);

        Cursor c = qb.query(db, null, "id=?", new String[]{id_merchant}, null, null, null);

        if (c != null && c.getCount() > 0) {

            c.moveToFirst();

            address = c.getString(c.getColumnIndex("address"));

            c.close();
        } else {
            c.close();
        }

        return address;
    }

    /**
     * Requires a merchant with exactly this name. If there are several, the first row returned is
     * used. If there are none, getString on the empty cursor throws.
     */
    public String getMerchantIdByName(String name) {

        db = getReadableDatabase();

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        String sqlTables = "KUMerchant";

        qb.setTables(sqlTables);

        Cursor c = qb.query(db, null, "name=?", new String[]{name}, null, null, null);

        c.moveToFirst();

        String id = c.getString(c.getColumnIndex("id"));

        c.close();

        return id;
    }

    /**
     * Returns the single KUFacilities row written for this merchant by insertFacilities, or an
     * empty cursor.
     */
    public Cursor getMerchantFacilities(String id_merchant) {

        db = getReadableDatabase();

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        String sqlTables = "KUFacilities";

        qb.setTables(sqlTables);

        Cursor c = qb.query(db, null, "id_merchant=?", new String[]{id_merchant}, null, null, null);

        c.moveToFirst();

        return c;
    }

    /**
     * Returns the full KUMerchant row for one id, already positioned on it, or an empty cursor.
     */
    public Cursor getMerchant(String id_merchant) {

        db = getReadableDatabase();

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        String sqlTables = "KUMerchant";

        qb.setTables(sqlTables);

        Cursor c = qb.query(db, null, "id=?", new String[]{id_merchant}, null, null, null);

        c.moveToFirst();

        return c;
    }

    /**
     * Returns the merchants whose split hours (details 0) cover the current local day and minute,
     * nearest first.
     */
    public Cursor getOpenMerchants() {

        Calendar cal = Calendar.getInstance();
        Date date = new Date();
        cal.setTime(date);

        // Calendar counts Sunday as 1 through Saturday as 7, which is why 1 is subtracted before
        // the remap below.
        int d = cal.get(Calendar.DAY_OF_WEEK)-1; //Monday = 1 ... Saturday = 6

        if(d == 0) {
            d = 7; //change because sunday is 0
        }

        String dayOfWeek = ""+d;

        int h = cal.get(Calendar.HOUR_OF_DAY);
        int m = cal.get(Calendar.MINUTE);

        // current time as HHMM integer
        String t = "";
        // Single-digit minutes are padded, but hours are not. For example, 9:05 gives "9" + "0" +
        // "5" = 905 and 14:30 gives 1430, which matches the HHMM integers from insertHoursHelper.
        if((""+m).length() == 1) {
            t = h+"0"+m;
        } else {
            t = ""+h+m;
        }

        int hour = Integer.parseInt(t);

        db = getReadableDatabase();

        // Both bounds are inclusive, and only details 0 rows are searched, so overnight hours
        // match on both days. Example: with Monday 18:00 to 02:00, Tuesday at 01:30 (130) matches
        // the day 2 row from 0 to 200.
        String sql = "select * from KUMerchant INNER JOIN KUHours ON KUMerchant.id = KUHours.id_merchant WHERE KUHours.details = 0 and KUHours.day = "+dayOfWeek+" AND KUHours.closed_int >= "+hour+" AND KUHours.open_int <= "+hour+" ORDER BY KUMerchant.distance ASC";

        Cursor c = db.rawQuery(sql, null);

        c.moveToFirst();

        return c;
    }

    //database update

    public void addFavs(String id_merchant) {

        db = getReadableDatabase();

        ContentValues args = new ContentValues();
        args.put("id_merchant", id_merchant);

        db.insert("KUFavs", null, args);
    }

    public void deleteFavs(String id_merchant) {

        db = getReadableDatabase();

        String q = "DELETE FROM KUFavs WHERE id_merchant = ?";

        db.execSQL(q, new Object[]{id_merchant});
    }

    /**
     * Updates only the KUUser row with id 1 and creates nothing, so the row must already exist in
     * the asset database. Uses the held db field.
     */
    public void setEmail(String email) {

        ContentValues args = new ContentValues();
        args.put("email", email);

        db.update("KUUser", args, "id=1", null);
    }

    /**
     * Writes the token into the same single KUUser row that getToken reads.
     */
    public void setToken(String token) {

        ContentValues args = new ContentValues();
        args.put("token", token);

        db.update("KUUser", args, "id=1", null);
    }

    public void setFirstLaunch() {

        ContentValues args = new ContentValues();
        // Stored as the text "false", which getFirstLaunch returns as is.
        args.put("first_launch", "false");

        db.update("KUSettings", args, "id=1", null);
    }

    /**
     * Stores the value as given in KUSettings row 1; getLastModify returns it unchanged.
     */
    public void setLastModify(String last_modify) {

        ContentValues args = new ContentValues();
        args.put("merchants_last_modify", last_modify);

        db.update("KUSettings", args, "id=1", null);
    }

    /**
     * Works through the cursor from its current row, because the loop reads before it moves. The
     * caller must therefore pass a cursor on its first row, as getMerchants returns it, with id
     * and location columns. The updates to all rows go into one transaction.
     */
    public void setMerchantDistance(Cursor c, Double lat, Double lng) {

        if(c != null && c.getCount() > 0) {

            db = getReadableDatabase();

            String sql = "update KUMerchant SET distance = (?) where id = (?);";

            db.beginTransaction();

            SQLiteStatement stmt = db.compileStatement(sql);
            try {

                int d = 0;

                do {
                    boolean good = true;
                    String id = c.getString(c.getColumnIndex("id"));
                    String location = c.getString(c.getColumnIndex("location"));

                    // location is stored as "lat|lng"
                    String[] l = location.split("\\|");
                    // split takes a regular expression, so the pipe is escaped. A location without
                    // a pipe leaves a single element, and l[1] throws outside the inner try, which
                    // ends the transaction without success.
                    String lat1 = l[0];
                    String lng1 = l[1];

                    try {

                        float[] results = new float[3];
                        Location.distanceBetween(Double.parseDouble(lat1), Double.parseDouble(lng1), lat, lng, results);

                        if (results != null && results.length > 0) {
                            // distanceBetween writes metres into results[0], which are rounded
                            // here. For example, 1234.6 is stored as 1235.
                            d = Math.round(results[0]);
                        }

                    } catch (IllegalArgumentException e) {
                        // Coordinates that fail to parse or are rejected skip only this row, which
                        // keeps its previous distance.
                        good = false;
                    } catch(Exception e){
                        good = false;
                    }

                    if(good) {
                        stmt.bindDouble(1, d);
                        stmt.bindString(2, id);
                        stmt.executeInsert();
                        stmt.clearBindings();
                    }

                } while (c.moveToNext());

                db.setTransactionSuccessful();
            } finally {
                stmt.close();
                db.endTransaction();
            }
        }
    }

    /**
     * Reads the token from KUUser row 1. The row must exist, otherwise getString on the empty
     * cursor throws.
     */
    public String getToken() {

        db = getReadableDatabase();

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        String sqlTables = "KUUser";

        qb.setTables(sqlTables);

        Cursor c = qb.query(db, null, "id=1", null, null, null, null);

        c.moveToFirst();

        String last = c.getString(c.getColumnIndex("token"));
        c.close();

        return last;
    }

    /**
     * Reads the email from KUUser row 1 under the same precondition as getToken.
     */
    public String getEmail() {

        db = getReadableDatabase();

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        String sqlTables = "KUUser";

        qb.setTables(sqlTables);

        Cursor c = qb.query(db, null, "id=1", null, null, null, null);

        c.moveToFirst();

        String last = c.getString(c.getColumnIndex("email"));
        c.close();

        return last;
    }

    /**
     * Returns the raw text of first_launch, so callers compare strings, for example against the
     * "false" that setFirstLaunch writes.
     */
    public String getFirstLaunch() {

        db = getReadableDatabase();

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        String sqlTables = "KUSettings";

        qb.setTables(sqlTables);

        Cursor c = qb.query(db, null, "id=1", null, null, null, null);

        c.moveToFirst();

        String last = c.getString(c.getColumnIndex("first_launch"));
        c.close();

        return last;
    }

    /**
     * Reads merchants_last_modify from KUSettings row 1 and returns it exactly as setLastModify
     * stored it.
     */
    public String getLastModify() {

        db = getReadableDatabase();

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        String sqlTables = "KUSettings";

        qb.setTables(sqlTables);

        Cursor c = qb.query(db, null, "id=1", null, null, null, null);

        c.moveToFirst();

        String last = c.getString(c.getColumnIndex("merchants_last_modify"));
        c.close();

        return last;
    }

    /**
     * True when at least one KUFavs row exists for the merchant, so duplicates left by addFavs
     * still count as one favourite.
     */
    public boolean isFav(String id_merchant) {

        db = getReadableDatabase();

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        String sqlTables = "KUFavs";

        qb.setTables(sqlTables);

        Cursor c = qb.query(db, null, "id_merchant=?", new String[]{id_merchant}, null, null, null);

        c.moveToFirst();

        if (c != null && c.getCount() > 0) {
            c.close();
            return true;
        } else {
            c.close();
            return false;
        }
    }

    // lowercases, strips Polish diacritics and spaces for searching
    public String prepareString(String input) {

        String s = input.toLowerCase();

        String sourceCharacters = "ąćęłńóśźż";
        String targetCharacters = "acelnoszz";

        // The two strings line up by index, so each letter maps to the letter at the same
        // position; ź and ż both become z. Example: "Łódź Kawa" lowercases to "łódź kawa", becomes
        // "lodz kawa", and after the space removal below "lodzkawa".
        for(int i=0; i<sourceCharacters.length(); i++) {
            s = s.replace(sourceCharacters.charAt(i), targetCharacters.charAt(i));
        }

        s = s.replace(" ", "");

        return s;
    }

    /**
     * The filter is wrapped in % on both sides but is not normalized here. A filter that contains
     * a space or one of the listed Polish letters can only match if the caller runs it through
     * prepareString first. Results are sorted by display name.
     */
    public Cursor search(String filtr) {

        db = getReadableDatabase();

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        String sqlTables = "KUMerchant";

        qb.setTables(sqlTables);

        Cursor c = qb.query(db, null, "s_name LIKE ? or s_address LIKE ?", new String[]{"%" + filtr + "%", "%" + filtr + "%"}, null, null, "name ASC");

        c.moveToFirst();

        return c;
    }

    /**
     * Turns "HH:MM" into an HHMM integer, so "18:00" gives 1800, and maps the text "null" to 0.
     * insertHours uses it to tell whether a day runs past midnight.
     */
    public int getHour(String hour) {

        if(hour.equals("null")) {
            return 0;
        } else {
            return Integer.parseInt(hour.replace(":", ""));
        }
    }

}
