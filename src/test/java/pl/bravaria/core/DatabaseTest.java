/*
 * Checks the Database singleton against the merchants in seed.json. Each test starts from
 * seedMerchants, which stores the seed's merchants array. Tests then call the hours, distance,
 * favourite and search methods and read results back through returned cursors or raw queries on
 * KUHours and KUMenuEntry. The helpers build business hours in the seed's JSON shape and flatten a
 * cursor column into a list, so one assertEquals can compare a whole result.
 */
package pl.bravaria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import pl.bravaria.AppTest;

public class DatabaseTest extends AppTest {

    private Database db;
    /**
     * The seed's merchants array; tests copy and edit its entries instead of writing merchants
     * from scratch.
     */
    private JSONArray seed;

    @Before
    public void seedMerchants() throws Exception {
        db = Database.getInstance(app);
        seed = new JSONObject(new String(Files.readAllBytes(new File("stubs/pl/bravaria/api/seed.json").toPath()),
                StandardCharsets.UTF_8)).getJSONArray("merchants");
        // Only merchants are stored here; hours and menu entries are inserted by the tests that
        // need them.
        db.insertMerchant(seed);
    }

    /**
     * Collects one column of every row, walking from moveToFirst until moveToNext returns false.
     * It closes the cursor, so callers must not reuse it; an empty cursor gives an empty list.
     */
    private static List<String> column(Cursor c, String name) {
        List<String> out = new ArrayList<String>();
        for (boolean row = c.moveToFirst(); row; row = c.moveToNext()) {
            out.add(c.getString(c.getColumnIndex(name)));
        }
        c.close();
        return out;
    }

    /**
     * Gives all seven day keys, mon through sun, the same open_at and closed_at.
     */
    private static JSONObject everyDay(String from, String to) throws Exception {
        JSONObject h = new JSONObject();
        for (String d : new String[]{"mon", "tue", "wed", "thu", "fri", "sat", "sun"}) {
            h.put(d, new JSONObject().put("open_at", from).put("closed_at", to));
        }
        return h;
    }

    /**
     * Copies the first seed merchant through its JSON text, so the puts that replace id, name and
     * hours leave the seed entry unchanged.
     */
    private JSONObject cafe(int id, String name, JSONObject hours) throws Exception {
        return new JSONObject(seed.getJSONObject(0).toString()).put("id", id).put("name", name).put("business_hours", hours);
    }

    /**
     * Each row reads "day open-closed open_int-closed_int" for one merchant and details flag, for
     * example "5 10:00-23:59 1000-2359".
     */
    private List<String> hours(String id, int details) {
        return column(db.getReadableDatabase().rawQuery("select day || ' ' || open || '-' || closed || ' ' || open_int || '-' || closed_int as h"
                + " from KUHours where id_merchant = ? and details = ?", new String[]{id, "" + details}), "h");
    }

    @Test
    public void hoursPastMidnightAreSplitAndOpenNowFollowsTheClock() throws Exception {
        // Merchant 7 opens 08:00-16:00, except Sunday, when it opens 20:00 and closes 01:00 the
        // next day.
        JSONObject sunday = cafe(7, "Niedzielna", everyDay("08:00", "16:00"));
        sunday.getJSONObject("business_hours").put("sun", new JSONObject().put("open_at", "20:00").put("closed_at", "01:00"));
        db.insertHours(new JSONArray().put(seed.getJSONObject(2)).put(sunday).put(seed.getJSONObject(1)));

        // With details 0, hours past midnight are split: Friday's 10:00-02:00 becomes 10:00-23:59
        // on day 5 plus 00:00-02:00 on day 6. The integer columns drop the colon, so 02:00 is 200.
        assertEquals(List.of("1 10:00-22:00 1000-2200", "2 10:00-22:00 1000-2200", "3 10:00-22:00 1000-2200",
                "4 10:00-22:00 1000-2200", "5 10:00-23:59 1000-2359", "6 00:00-02:00 0-200", "6 10:00-23:59 1000-2359",
                "7 00:00-02:00 0-200", "7 12:00-22:00 1200-2200"), hours("3", 0));
        assertEquals("5 10:00-02:00 1000-200", hours("3", 1).get(4));
        assertEquals(7, hours("3", 1).size());
        List<String> sun = hours("7", 0);
        // Sunday's late part wraps to day 1 and follows the seven day rows.
        assertEquals(List.of("7 20:00-23:59 2000-2359", "1 00:00-01:00 0-100"), sun.subList(6, 8));
        // The expected Sunday row for merchant 2 keeps null times with 0-0 integers.
        assertEquals("7 null-null 0-0", hours("2", 0).get(6));

        // Open now: the all-day café 1, one open across midnight (from an hour ago to two hours
        // before now), not one that opens in two hours.
        LocalTime now = LocalTime.now();
        // Emptying both tables keeps the seed merchants' hours out of the open-now result.
        db.clearMerchants();
        db.clearHours();
        JSONArray cafes = new JSONArray().put(seed.getJSONObject(0))
                .put(cafe(8, "Nocna", everyDay(String.format("%tR", now.minusHours(1)), String.format("%tR", now.minusHours(2)))))
                .put(cafe(9, "Poranna", everyDay(String.format("%tR", now.plusHours(2)), String.format("%tR", now.plusHours(3)))));
        db.insertMerchant(cafes);
        db.insertHours(cafes);
        List<String> open = column(db.getOpenMerchants(), "name");
        assertEquals(2, open.size());
        assertTrue(open.containsAll(List.of("Ziarno Dworcowe", "Nocna")));
    }

    @Test
    public void aBulkInsertThatFailsKeepsNothingAndEndsItsTransaction() throws Exception {
        try {
            // The second entry has only an id, so reading its menu throws JSONException. The
            // asserts expect no rows from the first entry and no transaction left open.
            db.insertMenuEntry(new JSONArray().put(seed.getJSONObject(0)).put(new JSONObject().put("id", 8)));
            fail("a merchant without a menu was stored");
        } catch (JSONException expected) {
        }
        assertFalse(db.getReadableDatabase().inTransaction());
        assertEquals(List.of(), column(db.getReadableDatabase().rawQuery("select drink_id from KUMenuEntry", null), "drink_id"));

        try {
            // "9.00" has no colon and throws NumberFormatException, and merchant 1's hours from
            // the same call must not remain.
            db.insertHours(new JSONArray().put(seed.getJSONObject(1)).put(cafe(9, "Późna", everyDay("9.00", "17:00"))));
            fail("9.00 was stored as an hour");
        } catch (NumberFormatException expected) {
        }
        assertFalse(db.getReadableDatabase().inTransaction());
        assertEquals(List.of(), hours(seed.getJSONObject(1).getString("id"), 1));
    }

    @Test
    public void distancesAreStoredPerMerchantAndSkipUnparsableLocations() {
        // A stored merchant reads -1 before any distance is set.
        assertEquals(-1.0, db.getMerchantDistance("2"), 0);
        db.setMerchantDistance(db.getMerchants(), 50.0610, 19.9380);
        float[] d = new float[1];
        Location.distanceBetween(50.0617, 19.9373, 50.0610, 19.9380, d);
        // The stored distance is expected to be the rounded metres from Location.distanceBetween
        // between 50.0617, 19.9373 and the given point.
        assertEquals(Math.round(d[0]), db.getMerchantDistance("2"), 0);
        assertTrue(db.getMerchantDistance("4") > 200000);
        // Once distances are set, getMerchants is expected to list the nearest first.
        assertEquals(List.of("2", "1", "3", "4"), column(db.getMerchants(), "id"));
        // An unknown id reads 0, unlike the -1 of a stored merchant without a distance.
        assertEquals(0.0, db.getMerchantDistance("99"), 0);

        // Locations are "lat|lng" strings. The row with "abc" is expected to be skipped, which
        // leaves merchant 3's distance unchanged while merchant 1 gets 0.
        MatrixCursor c = new MatrixCursor(new String[]{"id", "location"});
        c.addRow(new Object[]{"1", "52.2235|21.0183"});
        c.addRow(new Object[]{"3", "abc|21.0"});
        c.moveToFirst();
        double before = db.getMerchantDistance("3");
        db.setMerchantDistance(c, 52.2235, 21.0183);
        assertEquals(0.0, db.getMerchantDistance("1"), 0);
        assertEquals(before, db.getMerchantDistance("3"), 0);
    }

    @Test
    public void favouritesAreAddedListedAndDeleted() {
        // The expected favourites, café 1 before 3, follow the distance order 2, 1, 3, 4 rather
        // than the order they were added.
        db.setMerchantDistance(db.getMerchants(), 50.0610, 19.9380);
        db.addFavs("3");
        db.addFavs("1");
        assertTrue(db.isFav("1") && db.isFav("3"));
        assertFalse(db.isFav("2"));
        assertEquals(List.of("Ziarno Dworcowe", "Nocna Filiżanka"), column(db.getFavsMerchants(), "name"));
        db.deleteFavs("1");
        assertFalse(db.isFav("1"));
        assertEquals(List.of("Nocna Filiżanka"), column(db.getFavsMerchants(), "name"));
        // Deleting an id that is not a favourite leaves the others in place.
        db.deleteFavs("7");
        assertTrue(db.isFav("3"));
    }

    @Test
    public void searchIgnoresCasePolishLettersAndSpaces() {
        // prepareString lowercases, drops spaces and maps Polish letters to plain ones, so
        // "Zielona Łąka 5" becomes "zielonalaka5".
        assertEquals("zielonalaka5", db.prepareString("Zielona Łąka 5"));
        assertEquals(List.of("Nocna Filiżanka"), column(db.search(db.prepareString("FILIŻANKA")), "name"));
        // Search matches text beyond the name: "rynek główny" finds one café, and "Kraków" finds
        // three.
        assertEquals(List.of("Kawiarnia Pod Arkadami"), column(db.search(db.prepareString("rynek główny")), "name"));
        assertEquals(List.of("Kawiarnia Pod Arkadami", "Nocna Filiżanka", "Ziarno Dworcowe"), column(db.search(db.prepareString("Kraków")), "name"));
        assertEquals(List.of("Palarnia Mokotowska"), column(db.search(db.prepareString("Warszawa")), "name"));
        assertEquals(0, db.search(db.prepareString("Łąka")).getCount());
    }
}
