/*
 * Robolectric tests for the merchant details screen, which is reached the way a user reaches it:
 * the main screen loads its data from the test server, a merchant is opened there, and its info
 * button is clicked. openDetails builds the details activity from the intent that click started.
 * The first test checks the name, brand, distance, grouped opening hours, facility icons, the map
 * pin and camera, and a phone call that waits for CALL_PHONE. It then removes Play services to
 * check the dialog and a venue open past midnight. The second test checks that liking needs a
 * login, then adds and removes the favourite both locally and in the server's state.
 */
package pl.bravaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import pl.bravaria.core.Database;

public class MerchantDetailsTest extends AppTest {

    /**
     * Kept between openDetails calls in one test, so a second opening reuses the already loaded
     * main screen instead of building and syncing it again.
     */
    private ActivityMain main;

    /**
     * Registers a Play services package with the given version code in the shadow package manager,
     * so the details screen finds it installed until removePackage drops it.
     */
    private void installPlayServices(int versionCode) {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.versionCode = versionCode;
        gms.applicationInfo = new ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        shadowOf(app.getPackageManager()).installPackage(gms);
    }

    /** The main screen filled from the API, then the merchant screen's info button for merchant id. */
    private ActivityMerchantDetails openDetails(String id) {
        // Only the first call builds the main screen, and it waits for data loading to end because
        // openMerchant needs the merchants already stored.
        if (main == null) {
            main = Robolectric.buildActivity(ActivityMain.class).setup().get();
            waitFor(() -> !main.isDataLoading());
        }
        main.openMerchant(id);
        // Runs the work openMerchant posted, so the merchant screen and its info button exist
        // before the click.
        shadowOf(main.getMainLooper()).idle();
        main.findViewById(R.id.merchants_info).performClick();
        // Robolectric records the started intent instead of launching it; it must carry the
        // merchant id as "id_merchant", and is then used to build the details activity by hand.
        Intent start = shadowOf(main).getNextStartedActivity();
        assertEquals(id, start.getStringExtra("id_merchant"));
        ActivityMerchantDetails details = Robolectric.buildActivity(ActivityMerchantDetails.class, start).setup().get();
        // Runs the screen's posted work so its fields are filled before callers read them.
        shadowOf(details.getMainLooper()).idle();
        return details;
    }

    private static String text(ActivityMerchantDetails d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /**
     * Yields null when there is no dialog, the latest one is no longer showing, or it has no view
     * with that id; the like test relies on null to mean "not shown yet" while it waits.
     */
    private static String latestDialogText(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView text = d != null && d.isShowing() ? (TextView) d.findViewById(id) : null;
        return text != null ? text.getText().toString() : null;
    }

    /**
     * Only VISIBLE counts, so both INVISIBLE and GONE read as not shown.
     */
    private static boolean shown(ActivityMerchantDetails d, int id) {
        return d.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void detailsShowPinHoursFacilitiesAndCall() {
        loggedIn();
        installPlayServices(7895000);
        // The location is a few tens of metres from the pin checked below, which is why the
        // distance must read as two digits and "m".
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, MainScreenTest.location(50.0610, 19.9380));
        ActivityMerchantDetails d = openDetails("2");

        assertEquals("Kawiarnia Pod Arkadami", text(d, R.id.merchants_details_name));
        assertEquals("Dobre Ziarno", text(d, R.id.merchant_details_brand));
        assertTrue(text(d, R.id.merchants_details_distance).matches("\\d{2}m"));
        // Days with the same hours are grouped, so Monday to Friday share one line, and the closed
        // Sunday shows the merchant_closed text in the hours column.
        assertEquals("Pon - Pt\nSob\nNd", text(d, R.id.merchants_details_day));
        assertEquals("07:30 - 20:00\n09:00 - 21:00\n" + app.getString(R.string.merchant_closed), text(d, R.id.merchants_details_hour));
        assertTrue(shown(d, R.id.merchants_details_ic_wifi) && shown(d, R.id.merchants_details_ic_animals)
                && shown(d, R.id.merchants_details_ic_garden) && shown(d, R.id.merchants_details_ic_food));
        assertFalse(shown(d, R.id.merchants_details_ic_ac) || shown(d, R.id.merchants_details_ic_metro)
                || shown(d, R.id.merchants_details_ic_baby) || shown(d, R.id.merchants_details_ic_bike));
        assertEquals(1, d.map.getMarkers().size());
        Marker pin = d.map.getMarkers().get(0);
        assertEquals("Kawiarnia Pod Arkadami", pin.getTitle());
        // Merchant 2 is already among the seed user's likes, as the like test's "[2,1]" shows, and
        // its pin uses the liked icon.
        assertEquals(R.drawable.ic_mappin_like, pin.getIcon().getResourceId());
        // The camera is centred on the merchant itself, not on the user's location set above.
        assertEquals(50.0617, d.map.getLastCameraUpdate().getTarget().latitude, 1e-9);
        assertEquals(19.9373, d.map.getLastCameraUpdate().getTarget().longitude, 1e-9);

        // Without CALL_PHONE the call waits for the permission; granted, it dials.
        d.findViewById(R.id.merchants_details_phone).performClick();
        // Without the permission, the first click only requests CALL_PHONE; Robolectric records
        // that request as a started activity with ACTION_REQUEST_PERMISSIONS, and no call intent
        // is started yet.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(d).getNextStartedActivity().getAction());
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(d).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // Robolectric does not deliver the permission result, so the test grants the permission
        // and calls the callback itself with the recorded request code.
        d.onRequestPermissionsResult(shadowOf(d).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+48 12 345 67 02", call.getData().toString());
        // Once the permission is held, a second click dials at once with the same number.
        d.findViewById(R.id.merchants_details_phone).performClick();
        assertEquals("tel:+48 12 345 67 02", shadowOf(d).getNextStartedActivity().getData().toString());

        // Hours past midnight, no brand, and no Play services: no map, a dialog instead.
        shadowOf(app.getPackageManager()).removePackage("com.google.android.gms");
        ActivityMerchantDetails night = openDetails("3");
        assertEquals("Zainstaluj Google Play Services", latestDialogText(R.id.dialog_text));
        assertNull(night.map);
        // Merchant 3 has no brand, so the brand row is hidden.
        assertFalse(shown(night, R.id.merchant_details_layout_coffee));
        // The separator may be a comma or a dot, depending on the locale's number format.
        assertTrue(text(night, R.id.merchants_details_distance).matches("1[.,]\\d\\dkm"));
        assertEquals("Pon - Czw\nPt - Sob\nNd", text(night, R.id.merchants_details_day));
        // A closing time past midnight stays on the day it opened, as 10:00 - 02:00.
        assertEquals("10:00 - 22:00\n10:00 - 02:00\n12:00 - 22:00", text(night, R.id.merchants_details_hour));
    }

    @Test
    public void likeAndUnlikeOnTheDetailsScreen() throws Exception {
        // No loggedIn call yet, so the first like attempt must be refused.
        installPlayServices(7895000);
        ActivityMerchantDetails d = openDetails("1");
        d.findViewById(R.id.merchants_details_favs_back).performClick();
        // The refusal shows the login dialog and leaves the local favourites unchanged.
        assertEquals("Zaloguj sie", latestDialogText(R.id.dialog_text));
        assertFalse(Database.getInstance(app).isFav("1"));

        loggedIn();
        d.findViewById(R.id.merchants_details_favs_back).performClick();
        // The like goes through the server, so the test waits for the favourites dialog.
        waitFor(() -> latestDialogText(R.id.dialog_favs_text) != null);
        assertEquals(app.getString(R.string.favs_add), latestDialogText(R.id.dialog_favs_text));
        assertEquals(R.drawable.ic_like, shadowOf(((ImageView) d.findViewById(R.id.merchants_details_favs)).getDrawable()).getCreatedFromResId());
        assertTrue(Database.getInstance(app).isFav("1"));
        // The lock is held while reading, because the server can change its state at the same
        // time; merchant 1 is appended after the seed's 2.
        synchronized (server) {
            assertEquals("[2,1]", server.state().getJSONArray("users").getJSONObject(0).getJSONArray("likes").toString());
        }

        // Dismissing the first dialog keeps the next wait from ending on it at once, since
        // latestDialogText gives null for a dialog that is no longer showing.
        ShadowDialog.getLatestDialog().dismiss();
        d.findViewById(R.id.merchants_details_favs_back).performClick();
        waitFor(() -> latestDialogText(R.id.dialog_favs_text) != null);
        assertEquals(app.getString(R.string.favs_delete), latestDialogText(R.id.dialog_favs_text));
        // After removal the icon is ic_liked, and the server's likes drop back to the seed's [2].
        assertEquals(R.drawable.ic_liked, shadowOf(((ImageView) d.findViewById(R.id.merchants_details_favs)).getDrawable()).getCreatedFromResId());
        assertFalse(Database.getInstance(app).isFav("1"));
        synchronized (server) {
            assertEquals("[2]", server.state().getJSONArray("users").getJSONObject(0).getJSONArray("likes").toString());
        }
    }
}
