package pl.bravaria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import pl.bravaria.api.ApiServer;

/**
 * The start: runs the app in its host, Robolectric, as a phone starts it. The stand-in API server
 * listens on loopback (port from -Dport, else any free one) and API_URL points at it; the launcher
 * activity named in the manifest is created and shown, and what the screen shows is printed.
 * Run: mvn -q test -Dtest=StartApp [-Dport=8080]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApiServer server = ApiServer.start(Integer.getInteger("port", 0), new File("stubs/pl/bravaria/api/seed.json"));
        ActivityMain.API_URL = "http://127.0.0.1:" + server.getPort() + "/";
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== " + launcher.getSimpleName() + " (API " + ActivityMain.API_URL + ")");
        System.out.print(AppTest.texts(screen.getWindow().getDecorView()));
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                System.out.println("== dialog");
                System.out.print(AppTest.texts(d.getWindow().getDecorView()));
            }
        }
        server.stop();
    }
}
