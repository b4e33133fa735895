/*
 * Robolectric tests for the main screen as ActivityLogin launches it. They cover the stored
 * merchant data, the nearby, favourites and open tabs sorted by distance, map markers, the
 * expanding map strip, the location settings, offline and unknown-token errors, and liking a
 * merchant. Each test edits the server's JSON state under its lock, then starts ActivityMain from
 * the intent a real login screen produced. It waits until the data load ends and the map exists.
 * Helpers read list rows, markers and dialog texts back as plain strings for comparison.
 */
package pl.bravaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import java.net.ServerSocket;
import java.time.Duration;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import pl.bravaria.core.Database;

public class MainScreenTest extends AppTest {

    /** ActivityMain as ActivityLogin starts it: with a stored token, or through "try it" (null). */
    private ActivityMain startMain(String token) {
        // A token stored before the login screen starts makes it open the main screen at once;
        // without one, the try-it button is clicked instead.
        if (token != null) {
            Database.getInstance(app).setToken(token);
        }
        ActivityLogin screen = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        if (token == null) {
            screen.findViewById(R.id.login_try).performClick();
        }
        // Either way, the login screen's next started activity must be ActivityMain, and its
        // intent is reused to build the real activity.
        Intent start = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), start.getComponent().getClassName());
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, start).setup().get();
        // Waits for both the data load and the map, since the marker and camera checks need the
        // map object.
        waitFor(() -> !main.isDataLoading() && main.map != null);
        return main;
    }

    /** Opening hours from..to every day (HH:mm), in the shape the API sends. */
    static JSONObject everyDay(String from, String to) throws Exception {
        JSONObject h = new JSONObject();
        for (String d : new String[]{"mon", "tue", "wed", "thu", "fri", "sat", "sun"}) {
            h.put(d, new JSONObject().put("open_at", from).put("closed_at", to));
        }
        return h;
    }

    /** Hours that never include the present minute: from two to three hours ahead. */
    static JSONObject closedNow() throws Exception {
        LocalTime now = LocalTime.now();
        // %tR formats a time as 24-hour HH:mm, so at 10:15 this gives 12:15 to 13:15.
        return everyDay(String.format("%tR", now.plusHours(2)), String.format("%tR", now.plusHours(3)));
    }

    private void setHours(int merchant, JSONObject hours) throws Exception {
        synchronized (server) {
            // Merchant ids start at 1 while the JSON array is zero-based, hence merchant - 1; the
            // lock is the same one every server-state access in these tests takes.
            server.state().getJSONArray("merchants").getJSONObject(merchant - 1).put("business_hours", hours);
        }
    }

    /** The list's rows as shown: "name distance". */
    static List<String> rows(View root) {
        ListView list = (ListView) root.findViewById(R.id.main_merchants_list);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Only enabled positions count, so rows the adapter marks as disabled are left out.
            if (adapter.isEnabled(i)) {
                // Each row is built fresh with no recycled view, so its text comes from the
                // current adapter data even when the list has not been laid out.
                View row = adapter.getView(i, null, list);
                rows.add(((TextView) row.findViewById(R.id.item_merchants_name)).getText() + " "
                        + ((TextView) row.findViewById(R.id.item_merchants_distance)).getText());
            }
        }
        return rows;
    }

    private static String shownText(ActivityMain main, int id) {
        View v = main.findViewById(id);
        // Returns null when the view or any ancestor is hidden, so a test can assert with
        // assertNull that a label is gone.
        return v.isShown() ? ((TextView) v).getText().toString() : null;
    }

    private static String latestDialogText(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null when there is no dialog or when the latest one is closed.
        return d != null && d.isShowing() ? ((TextView) d.findViewById(id)).getText().toString() : null;
    }

    private List<String> markers(ActivityMain main) {
        List<String> out = new ArrayList<String>();
        for (Marker m : main.map.getMarkers()) {
            // Appends " like" when the marker's icon is the liked pin, so a favourite shows in the
            // same string as its title.
            out.add(m.getTitle() + (m.getIcon().getResourceId() == R.drawable.ic_mappin_like ? " like" : ""));
        }
        return out;
    }

    static Location location(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // Both the wall-clock time and the elapsed-realtime stamp are set to now, so the fix
        // carries a current timestamp on each clock.
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /**
     * Gives merchants 2 and 3 hours that exclude now and merchant 4 the hours 00:00 to 23:59.
     * After loading with the test token, the Database must hold all four merchants with their
     * menus, options, facilities, hours and likes. Then the tabs are checked against a simulated
     * position.
     */
    @Test
    public void mainScreenStoresMerchantsAndListsTabsByDistance() throws Exception {
        setHours(2, closedNow());
        setHours(3, closedNow());
        setHours(4, everyDay("00:00", "23:59"));
        ActivityMain main = startMain(TOKEN);

        Database db = Database.getInstance(app);
        assertEquals(4, db.getMerchantsCount());
        assertEquals("Rynek Główny 12, 31-042 Kraków", db.getMerchantAddress("2"));
        assertEquals("Mocha", db.getDrinkName("6"));
        assertEquals("Lactose-free", db.getOptionName("4"));
        assertEquals(3, db.getMenuOptions("1", "3").getCount());
        Cursor facilities = db.getMerchantFacilities("4");
        // Facility flags are stored as text, here "true".
        assertEquals("true", facilities.getString(facilities.getColumnIndex("subway_nearby")));
        facilities.close();
        assertEquals(7, db.getHoursByMerchant("3").getCount());
        assertTrue(db.isFav("2"));
        assertFalse(db.isFav("1"));
        // The last-modified value is an HTTP date, which ends in GMT.
        assertTrue(db.getLastModify().endsWith("GMT"));

        // Located: the label goes and the rows show m / km, nearest first.
        assertEquals(app.getString(R.string.gps_enabled), shownText(main, R.id.main_location_text));
        main.findViewById(R.id.main_location).performClick();
        // With GPS on, the location label starts no activity.
        assertNull(shadowOf(main).getNextStartedActivity());
        // The shadow location manager pushes the fix to listeners, and SHOWDISTANCE turns true
        // once the screen has a position.
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).simulateLocation(location(50.0610, 19.9380));
        waitFor(() -> ActivityMain.SHOWDISTANCE);
        assertNull(shownText(main, R.id.main_location_text));
        // the first fix centres the map strip on the device; later fixes leave the camera
        assertEquals(13f, main.map.getLastCameraUpdate().getZoom(), 0);
        assertEquals(50.0610, main.map.getLastCameraUpdate().getTarget().latitude, 1e-9);
        // A second, different fix leaves the camera's target at the first one.
        main.onLocationChanged(location(50.0700, 19.9500));
        assertEquals(50.0610, main.map.getLastCameraUpdate().getTarget().latitude, 1e-9);
        // Going back to the first position makes the distances below be measured from it.
        main.onLocationChanged(location(50.0610, 19.9380));
        List<String> nearby = rows(main.getWindow().getDecorView());
        assertEquals(4, nearby.size());
        // Distances under a kilometre show as whole metres and larger ones as kilometres with two
        // decimals; the [.,] class accepts either locale's decimal separator. From 50.0610,
        // 19.9380 the last merchant is over 200 km away.
        assertTrue(nearby.get(0), nearby.get(0).matches("Kawiarnia Pod Arkadami \\d{2}m"));
        assertTrue(nearby.get(1), nearby.get(1).matches("Ziarno Dworcowe \\d{3}m"));
        assertTrue(nearby.get(2), nearby.get(2).matches("Nocna Filiżanka 1[.,]\\d\\dkm"));
        assertTrue(nearby.get(3), nearby.get(3).matches("Palarnia Mokotowska 2\\d\\d[.,]\\d\\dkm"));

        // The favourites tab shows only merchant 2's row, and the map keeps only its liked marker.
        main.findViewById(R.id.main_tab_favs).performClick();
        assertEquals(1, rows(main.getWindow().getDecorView()).size());
        assertTrue(rows(main.getWindow().getDecorView()).get(0).startsWith("Kawiarnia Pod Arkadami "));
        assertEquals(List.of("Kawiarnia Pod Arkadami like"), markers(main));

        // With merchants 2 and 3 closed, the open tab keeps the other two, still nearest first,
        // and shows no error.
        main.findViewById(R.id.main_tab_open).performClick();
        List<String> open = rows(main.getWindow().getDecorView());
        assertEquals(2, open.size());
        assertTrue(open.get(0).startsWith("Ziarno Dworcowe ") && open.get(1).startsWith("Palarnia Mokotowska "));
        assertNull(shownText(main, R.id.main_error_text));
    }

    /**
     * A last known location set before start drives the first camera move. The map strip expands
     * on touch and collapses on the arrow, twice, to show the toggle repeats. Clicking a marker
     * opens that merchant's screen.
     */
    @Test
    public void mapMarkersOpenTheirMerchantAndTheMapExpandsAndCollapses() throws Exception {
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location(50.0610, 19.9380));
        ActivityMain main = startMain(TOKEN);
        // Only the first merchant, the one the test token likes, uses the liked pin.
        assertEquals(List.of("Kawiarnia Pod Arkadami like", "Ziarno Dworcowe", "Nocna Filiżanka", "Palarnia Mokotowska"), markers(main));
        // a location known before the map is ready: the strip is centred on it as the map comes
        assertEquals(13f, main.map.getLastCameraUpdate().getZoom(), 0);
        assertEquals(19.9380, main.map.getLastCameraUpdate().getTarget().longitude, 1e-9);

        // A touch on the map strip grows it to full height with the arrow; the arrow shrinks it back.
        View map = main.findViewById(R.id.main_map_container);
        View arrow = main.findViewById(R.id.main_arrow);
        // The strip's starting height is the reference for both the expanded size and the
        // collapse.
        int strip = map.getLayoutParams().height;
        for (int round = 0; round < 2; round++) {
            // Only ACTION_DOWN is sent; a touch down alone expands the strip.
            map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            // A second of looper time lets the resize and the camera animation finish.
            shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(15f, main.map.getLastCameraUpdate().getZoom(), 0);
            assertEquals(50.0610, main.map.getLastCameraUpdate().getTarget().latitude, 1e-9);
            // Expanded means zoom 15 on the device and a height over three strips; collapsed means
            // zoom 13 and exactly the strip height again.
            assertTrue(arrow.isShown() && map.getLayoutParams().height > 3 * strip);
            arrow.performClick();
            shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(13f, main.map.getLastCameraUpdate().getZoom(), 0);
            assertTrue(!arrow.isShown() && map.getLayoutParams().height == strip);
        }

        // Index 2 is Nocna Filiżanka in the marker order asserted above.
        Marker night = main.map.getMarkers().get(2);
        assertTrue(main.map.clickMarker(night));
        // The marker click commits the fragment asynchronously, so the looper is idled before the
        // content fragment is read.
        shadowOf(main.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof FragmentMerchant);
        assertEquals("Nocna Filiżanka", shownText(main, R.id.merchants_name));
    }

    /**
     * With GPS off, the label reads as disabled, rows show 0m because no position exists, and the
     * label opens the system location settings.
     */
    @Test
    public void disabledGpsLabelOpensTheLocationSettings() {
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ActivityMain main = startMain(null);
        assertEquals(app.getString(R.string.gps_disabled), shownText(main, R.id.main_location_text));
        assertTrue(rows(main.getWindow().getDecorView()).get(0).endsWith(" 0m"));
        main.findViewById(R.id.main_location).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    /**
     * All four merchants are closed and there is no account. The nearby tab lists every merchant,
     * and the favourites and open tabs are empty, each with its own error text and no refresh
     * link. Liking asks the user to log in.
     */
    @Test
    public void tryItShowsEmptyTabErrorsAndALikeAsksToLogIn() throws Exception {
        for (int i = 1; i <= 4; i++) {
            setHours(i, closedNow());
        }
        ActivityMain main = startMain(null);
        assertEquals(4, rows(main.getWindow().getDecorView()).size());
        assertNull(shownText(main, R.id.main_error_text));

        main.findViewById(R.id.main_tab_favs).performClick();
        assertEquals(0, rows(main.getWindow().getDecorView()).size());
        assertEquals(app.getString(R.string.error_no_favs), shownText(main, R.id.main_error_text));
        // An empty favourites tab also clears every marker from the map.
        assertTrue(main.map.getMarkers().isEmpty());

        main.findViewById(R.id.main_tab_open).performClick();
        assertEquals(0, rows(main.getWindow().getDecorView()).size());
        assertEquals(app.getString(R.string.error_no_open), shownText(main, R.id.main_error_text));
        assertNull(shownText(main, R.id.main_error_refresh));

        main.openMerchant("1");
        shadowOf(main.getMainLooper()).idle();
        main.findViewById(R.id.merchants_favs_back).performClick();
        // The prompt is compared as literal text, and the like is not stored locally.
        assertEquals("Zaloguj sie", latestDialogText(R.id.dialog_text));
        assertFalse(Database.getInstance(app).isFav("1"));
    }

    /**
     * Points the API at a port with nothing listening, so the load fails; then it restores the
     * real URL and uses the refresh link to load again.
     */
    @Test
    public void lostConnectionShowsOfflineDialogAndRefreshFetchesAgain() throws Exception {
        String api = ActivityMain.API_URL;
        // Port 0 picks a free port, and the socket is closed when the try ends, so connections to
        // that port are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            ActivityMain.API_URL = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        }
        ActivityMain main = startMain(null);
        // The offline dialog appears after the failed request, so the test waits for it.
        waitFor(() -> latestDialogText(R.id.dialog_text) != null);
        assertEquals(app.getString(R.string.main_offline), latestDialogText(R.id.dialog_text));
        assertEquals(app.getString(R.string.error_no_merchants), shownText(main, R.id.main_error_text));
        assertNull(shownText(main, R.id.loader_info));

        // The URL is static, so it is restored before the refresh, and later starts read the real
        // address.
        ActivityMain.API_URL = api;
        main.findViewById(R.id.main_error_refresh).performClick();
        // Loading begins on the click itself, before any idling.
        assertTrue(main.isDataLoading());
        waitFor(() -> !main.isDataLoading());
        assertEquals(4, rows(main.getWindow().getDecorView()).size());
        assertNull(shownText(main, R.id.main_error_text));
        assertNull(shownText(main, R.id.loader_info));
    }

    /**
     * An unknown token ends with no rows and with the no-merchants error and its refresh link, but
     * shows no offline dialog.
     */
    @Test
    public void unknownTokenGivesTheNoMerchantsError() {
        ActivityMain main = startMain("no-such-token");
        assertEquals(0, rows(main.getWindow().getDecorView()).size());
        assertEquals(app.getString(R.string.error_no_merchants), shownText(main, R.id.main_error_text));
        assertEquals(app.getString(R.string.error_no_merchants_refresh), shownText(main, R.id.main_error_refresh));
        assertNull(latestDialogText(R.id.dialog_text));
    }

    /**
     * Liking merchant 1 adds it to the local favourites and, after merchant 2, to the user's likes
     * on the server, with the add confirmation. A second press removes it again. Back on the list,
     * only merchant 2 stays in favourites.
     */
    @Test
    public void likeAndUnlikeOnTheMerchantScreen() throws Exception {
        ActivityMain main = startMain(TOKEN);
        main.openMerchant("1");
        shadowOf(main.getMainLooper()).idle();

        main.findViewById(R.id.merchants_favs_back).performClick();
        waitFor(() -> latestDialogText(R.id.dialog_favs_text) != null);
        assertEquals(app.getString(R.string.favs_add), latestDialogText(R.id.dialog_favs_text));
        // After the like the icon comes from ic_like; after the unlike it comes from ic_liked.
        assertEquals(R.drawable.ic_like, shadowOf(((ImageView) main.findViewById(R.id.merchants_favs)).getDrawable()).getCreatedFromResId());
        assertTrue(Database.getInstance(app).isFav("1"));
        synchronized (server) {
            assertEquals("[2,1]", server.state().getJSONArray("users").getJSONObject(0).getJSONArray("likes").toString());
        }

        // The confirmation is dismissed so that the wait below sees the next dialog, not this one.
        ShadowDialog.getLatestDialog().dismiss();
        main.findViewById(R.id.merchants_favs_back).performClick();
        waitFor(() -> latestDialogText(R.id.dialog_favs_text) != null);
        assertEquals(app.getString(R.string.favs_delete), latestDialogText(R.id.dialog_favs_text));
        assertEquals(R.drawable.ic_liked, shadowOf(((ImageView) main.findViewById(R.id.merchants_favs)).getDrawable()).getCreatedFromResId());
        assertFalse(Database.getInstance(app).isFav("1"));
        synchronized (server) {
            assertEquals("[2]", server.state().getJSONArray("users").getJSONObject(0).getJSONArray("likes").toString());
        }

        // Back returns from the merchant screen to the list.
        main.onBackPressed();
        shadowOf(main.getMainLooper()).idle();
        main.findViewById(R.id.main_tab_favs).performClick();
        assertEquals(1, rows(main.getWindow().getDecorView()).size());
    }
}
