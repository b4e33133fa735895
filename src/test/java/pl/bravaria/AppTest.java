package pl.bravaria;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.bravaria.api.ApiServer;
import pl.bravaria.core.Database;

/**
 * The host's part for the app's tests: the stand-in API server on loopback with API_URL pointed at
 * it, a device id and granted permissions as on a phone, and the app's static state as at a fresh
 * start (Robolectric keeps static fields from one test to the next).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static final String TOKEN = "seed-token-jan";

    protected Application app;
    protected ApiServer server;

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Field db = Database.class.getDeclaredField("mInstance");
        db.setAccessible(true);
        db.set(null, null);
        ActivityLogin.register_token = "";
        ActivityMain.TOKEN = "";
        ActivityMain.USERNAME = "";
        ActivityMain.PLAN = "0";
        ActivityMain.PLAN_TYPE = "";
        ActivityMain.REFILLS = "0";
        ActivityMain.REFERER_CODE = "";
        ActivityMain.GIFT_NAME = "";
        ActivityMain.GIFT_EMAIL = "";
        ActivityMain.GIFT_MESSAGE = "";
        ActivityMain.SHOWDISTANCE = false;
        ActivityMain.CURRENT_TAB = -1;
        ActivityMain.firstStart = true;
        ActivityMain.LIST_NEARBY_CACHE = null;
        ActivityMain.LIST_FAVS_CACHE = null;
        ActivityMain.LIST_OPEN_CACHE = null;
        ActivityMain.LIST_CACHE_HISTORY = null;

        server = ApiServer.start(0, new File("stubs/pl/bravaria/api/seed.json"));
        ActivityMain.API_URL = "http://127.0.0.1:" + server.getPort() + "/";
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void stopHost() {
        server.stop();
    }

    /** Logs the seed account in, as a stored token does at the app's start. */
    protected void loggedIn() {
        Database.getInstance(app).setToken(TOKEN);
        Database.getInstance(app).setEmail("jan.kowalski@example.com");
        ActivityMain.TOKEN = TOKEN;
    }

    /** Runs the main looper until the condition holds, as answers from the server arrive. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The texts of the shown views under root, one per line. */
    protected static String texts(View root) {
        StringBuilder b = new StringBuilder();
        collect(root, b);
        return b.toString();
    }

    private static void collect(View v, StringBuilder b) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            b.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), b);
            }
        }
    }
}
