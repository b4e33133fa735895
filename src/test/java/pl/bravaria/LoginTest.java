/*
 * Robolectric tests that drive ActivityLogin through its user paths: the first-launch how-to
 * pager, e-mail registration with an avatar from camera or gallery, login links delivered as VIEW
 * intents, error codes from the session request, Facebook login, the terms and storage-permission
 * dialogs, and the account-free start. Each test builds the activity with Robolectric, clicks
 * views, runs the main looper and waits on asynchronous replies from the server field inherited
 * from AppTest, whose JSON state it reads while holding that object's lock. State carried between
 * starts lives in the Database singleton and in the static ActivityMain.TOKEN, so the order of
 * starts inside a test matters: a second start reads what the first one stored. The nested Gallery
 * provider answers the activity's image queries with one JPEG the test writes to disk.
 */
package pl.bravaria;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import pl.bravaria.core.Database;

/** The login jobs, started from the launcher activity ActivityLogin. */
public class LoginTest extends AppTest {

    /**
     * On the very first start no first-launch flag is stored, so the how-to dialog opens over a
     * hidden splash menu. This checks its four pages and the skip label, which becomes the go
     * label only on the last page. Closing the dialog must store the flag, so that a second start
     * opens no dialog.
     */
    @Test
    public void firstLaunchShowsHowToUsePagerThenSplashMenuAndOnlyOnce() {
        ActivityLogin a = start(null);
        // Right after start the how-to dialog is the most recent one Robolectric has seen, and its
        // pager and skip label are looked up inside that dialog, not inside the activity.
        Dialog how = ShadowDialog.getLatestDialog();
        ViewPager pager = (ViewPager) how.findViewById(R.id.how_pager);
        TextView skip = (TextView) how.findViewById(R.id.how_to_use_skip);
        assertTrue(how.isShowing());
        assertEquals(View.GONE, a.findViewById(R.id.login_splash_menu).getVisibility());
        assertEquals(4, pager.getAdapter().getCount());
        assertTrue(texts(how.getWindow().getDecorView()).contains(str(R.string.how_screen_1_title)));
        assertEquals(str(R.string.how_to_skip), skip.getText().toString());

        // Index 3 is the last of the four pages, where the skip label reads as the go label;
        // moving back to index 2 restores it, so the label follows the current page in both
        // directions.
        pager.setCurrentItem(3);
        idle();
        assertTrue(texts(how.getWindow().getDecorView()).contains(str(R.string.how_screen_4_desc)));
        assertEquals(str(R.string.how_to_go), skip.getText().toString());
        pager.setCurrentItem(2);
        assertEquals(str(R.string.how_to_skip), skip.getText().toString());
        // From any page the skip label closes the dialog and reveals the splash menu.
        skip.performClick();
        idle();
        assertFalse(how.isShowing());
        assertTrue(a.findViewById(R.id.login_splash_menu).isShown());
        // The flag is stored as the string "false", not as a boolean.
        assertEquals("false", Database.getInstance(app).getFirstLaunch());

        ActivityLogin second = start(null);
        // No new dialog was shown, so the latest one is still the first start's, now closed.
        assertSame(how, ShadowDialog.getLatestDialog());
        assertTrue(second.findViewById(R.id.login_splash_menu).isShown());
    }

    /**
     * Takes the e-mail form through its own validation, a server rejection, both avatar sources
     * and a successful registration, then asks for the link again and logs in with the new one.
     */
    @Test
    public void registerByEmailChecksTheFormSendsTheAvatarAndShowsCheckEmail() throws Exception {
        ActivityLogin a = started();
        click(a.findViewById(R.id.login_b_email));
        assertTrue(a.findViewById(R.id.login_register_form).isShown());
        EditText name = (EditText) a.findViewById(R.id.login_name);
        EditText email = (EditText) a.findViewById(R.id.login_email);

        // With both fields empty, each field gets the required-field error and nothing is sent.
        click(a.findViewById(R.id.login_register));
        assertEquals("To pole nie może być puste", String.valueOf(name.getError()));
        assertEquals("To pole nie może być puste", String.valueOf(email.getError()));
        name.setText("Anna Nowak");
        // The form rejects this address itself: the e-mail field gets the invalid-email error, and
        // the loader staying gone shows that no request went out.
        email.setText("anna.nowak@example");
        click(a.findViewById(R.id.login_register));
        assertEquals(str(R.string.error_invalid_email_title), String.valueOf(email.getError()));
        assertEquals(View.GONE, a.findViewById(R.id.loader).getVisibility());

        // a blank name passes the form but not the server: the generic error shows
        name.setText("   ");
        email.setText("anna.nowak@example.com");
        // The reply arrives on another thread, so the test keeps the previous dialog and waits
        // until a different one appears instead of idling once.
        Dialog before = ShadowDialog.getLatestDialog();
        click(a.findViewById(R.id.login_register));
        waitFor(() -> ShadowDialog.getLatestDialog() != before);
        assertEquals(str(R.string.error_generic_title) + "\n" + str(R.string.error_generic_message), dialogText());
        // Closing the error dialog and restoring a real name leave the form ready for the avatar
        // steps.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        name.setText("Anna Nowak");

        // the avatar chooser: the camera gets a file to write to, then a picture comes from the gallery
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ImageView avatar = (ImageView) a.findViewById(R.id.login_avatar);
        // The placeholder drawable is kept so that a later check can prove the picked picture
        // replaced it.
        Drawable placeholder = avatar.getDrawable();
        click(avatar);
        ShadowDialog.getLatestDialog().findViewById(R.id.avatar_photo).performClick();
        ShadowActivity.IntentForResult camera = nextForResult(a);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(ActivityLogin.TAKE_PHOTO, camera.requestCode);
        // The capture intent carries an output URI inside a BravaRia folder, for the camera to
        // write its photo into.
        assertTrue(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath().contains("/BravaRia/"));
        // The cancelled camera result is delivered with no data, and the flow goes on to the
        // gallery.
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);

        click(avatar);
        ShadowDialog.getLatestDialog().findViewById(R.id.avatar_gallery).performClick();
        ShadowActivity.IntentForResult pick = nextForResult(a);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/jpeg", pick.intent.getType());
        // One 1000 x 1000 JPEG on disk is both the file path Gallery reports and the bytes it
        // streams; it has to exist before the pick result is delivered.
        Gallery.file = new File(app.getFilesDir(), "picked.jpg");
        ImageIO.write(new BufferedImage(1000, 1000, BufferedImage.TYPE_INT_RGB), "jpg", Gallery.file);
        // Registers Gallery under the test.gallery authority, so that the content URI in the pick
        // result resolves to it.
        Robolectric.setupContentProvider(Gallery.class, "test.gallery");
        // The images path segment makes Gallery report the real file path, unlike the document URI
        // used in the avatar edge-case test.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://test.gallery/images/7")));
        assertNotSame(placeholder, avatar.getDrawable());
        assertEquals(ImageView.ScaleType.CENTER_CROP, avatar.getScaleType());
        // The preview bitmap is 250 px wide, a quarter of the 1000 px source, and it is
        // center-cropped into the avatar view.
        assertEquals(250, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());

        email.setText("anna.nowak@example.com");
        click(a.findViewById(R.id.login_register));
        // Registration completes asynchronously, so waiting on the check-email panel avoids racing
        // the reply.
        waitFor(() -> a.findViewById(R.id.login_form_check_email).isShown());
        assertFalse(a.findViewById(R.id.login_register_form).isShown());
        assertTrue(texts(a.getWindow().getDecorView()).contains(str(R.string.login_check_email_title)));
        assertEquals("anna.nowak@example.com", Database.getInstance(app).getEmail());
        synchronized (server) {
            JSONArray users = server.state().getJSONArray("users");
            // The new account follows the user already at index 0, so it is read from index 1.
            assertEquals(2, users.length());
            JSONObject u = users.getJSONObject(1);
            assertEquals("Anna Nowak", u.getString("name"));
            assertEquals("anna.nowak@example.com", u.getString("email"));
            assertTrue(u.getString("avatar").startsWith("data:image/png;base64,"));
            // halved at least once, then until a side is below 600 px (the preview 400 px)
            BufferedImage sent = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(u.getString("avatar").substring(22))));
            // Trace: 1000 px halves to 500 px, which is already below 600, so the upload is 500 x
            // 500 even though the preview is 250.
            assertEquals(500, sent.getWidth());
            assertEquals(500, sent.getHeight());
        }
        // The link is kept so that the resend step can tell a fresh link from this one.
        String first = server.lastLoginLink();
        assertNotNull(first);

        // "send again": a fresh link for the same user, which logs in
        click(a.findViewById(R.id.login_try_again));
        // Resending must produce a different link while the user count stays at two, so the same
        // account is reused and no second one is created.
        waitFor(() -> !first.equals(server.lastLoginLink()));
        waitFor(() -> a.findViewById(R.id.login_form_check_email).isShown());
        synchronized (server) {
            assertEquals(2, server.state().getJSONArray("users").length());
        }
        // Opening the newest link as a VIEW intent on a fresh activity logs in, stores a non-empty
        // token and hands over to the main screen.
        ActivityLogin next = start(new Intent(Intent.ACTION_VIEW, Uri.parse(server.lastLoginLink())));
        waitFor(next::isFinishing);
        assertNotEquals("", Database.getInstance(app).getToken());
        assertMainStarted(next);
    }

    /**
     * A login link for the seeded user finishes the activity and stores the token in both the
     * Database and ActivityMain.TOKEN. The server records that token and the device id. A later
     * plain start then reuses the stored token.
     */
    @Test
    public void registrationLinkLogsInStoresTheTokenAndOpensMain() throws Exception {
        // The stored address has to match the seeded account; the session test shows that a wrong
        // or an empty address makes the link fail.
        Database.getInstance(app).setEmail("jan.kowalski@example.com");
        firstLaunchDone();
        ActivityLogin a = start(link("seed-login-jan"));
        waitFor(a::isFinishing);
        String token = Database.getInstance(app).getToken();
        assertNotEquals("", token);
        assertEquals(token, ActivityMain.TOKEN);
        synchronized (server) {
            JSONObject jan = server.state().getJSONArray("users").getJSONObject(0);
            assertTrue(jan.getJSONArray("tokens").toString().contains(token));
            // The server keeps the device's ANDROID_ID as uuid; the session test clears that
            // setting to get the missing-uuid error.
            assertEquals("test-device", jan.getString("uuid"));
        }
        assertMainStarted(a);

        // the stored token makes the next start go straight to the main screen
        ActivityMain.TOKEN = "";
        // The static token was cleared just before, so its refill proves this start read the
        // stored token and skipped the login screen.
        ActivityLogin next = start(null);
        assertMainStarted(next);
        assertEquals(token, ActivityMain.TOKEN);
    }

    /**
     * Each failing session reply must show its own message, hide the loader and leave the user
     * logged out on the login screen. One controller keeps a single activity, and later links
     * reach it through newIntent.
     */
    @Test
    public void sessionErrorCodesShowTheirMessages() {
        firstLaunchDone();
        Database db = Database.getInstance(app);
        db.setEmail("nikt@example.com");
        // a cold start by a link that fails: the message, then the e-mail form still opens
        Dialog cold = ShadowDialog.getLatestDialog();
        // Started through a controller so that the same activity can receive later links.
        ActivityController<ActivityLogin> c = Robolectric.buildActivity(ActivityLogin.class, link("link-one")).setup();
        ActivityLogin a = c.get();
        waitFor(() -> ShadowDialog.getLatestDialog() != cold);
        assertEquals(str(R.string.error_s_user_not_found) + "\n", dialogText());
        // After the error the e-mail button still opens the form, so a failed cold start leaves
        // the screen usable.
        click(a.findViewById(R.id.login_b_email));
        assertTrue(a.findViewById(R.id.login_register_form).isShown());

        db.setEmail("jan.kowalski@example.com");
        // With the right address, the unknown password now fails as an invalid token rather than
        // as an unknown user.
        assertLinkShows(c, "link-two", R.string.error_s_invalid_token);
        // the same link a second time sends nothing and only shows the menu
        c.newIntent(link("link-two"));
        // Repeating the last link is ignored: the loader never shows and only the splash menu is
        // visible.
        assertEquals(View.GONE, a.findViewById(R.id.loader).getVisibility());
        assertTrue(a.findViewById(R.id.login_splash_menu).isShown());
        // Clearing ANDROID_ID makes even the seeded link fail, with the missing-uuid message.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        assertLinkShows(c, "seed-login-jan", R.string.error_s_uuid_not_present);
        // An empty stored address gives the missing-email message.
        db.setEmail("");
        assertLinkShows(c, "link-three", R.string.error_s_email_not_present);

        // codes this server's answers to the app never carry go the same way
        a.onJsonError(a.arSession, 422, "", "{\"error\":\"login_password_not_present\"}");
        // onJsonError is called directly, with status 422 here and 400 next, and in both cases the
        // message is chosen by the error key in the body.
        assertEquals(str(R.string.error_s_login_password_not_present) + "\n", dialogText());
        a.onJsonError(a.arSession, 400, "", "{\"error\":\"undefined_error\"}");
        assertEquals(str(R.string.error_s_undefined_error) + "\n", dialogText());

        // None of the failures stored a token, started another activity or closed the login
        // screen.
        assertEquals("", db.getToken());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(a.isFinishing());
    }

    /**
     * When the email permission is declined, Facebook login must stop and ask again. Only an
     * answer with nothing declined logs in, and it creates a user that holds the Facebook token.
     */
    @Test
    public void facebookLoginAsksAgainOnDeclinedPermissionThenLogsIn() throws Exception {
        firstLaunchDone();
        ActivityLogin a = start(null);
        click(a.findViewById(R.id.login_b_facebook));
        ShadowActivity.IntentForResult fb = nextForResult(a);
        assertEquals(LoginManager.ACTION_LOGIN, fb.intent.getAction());
        assertEquals(CallbackManager.REQUEST_CODE, fb.requestCode);
        // The login intent asks for public_profile and email, in that order.
        assertEquals(Arrays.asList("public_profile", "email"), fb.intent.getStringArrayListExtra(LoginManager.EXTRA_PERMISSIONS));
        // The first answer carries a token but lists email as declined.
        shadowOf(a).receiveResult(fb.intent, Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_TOKEN, "fb-token-ola")
                .putStringArrayListExtra(LoginManager.EXTRA_DECLINED_PERMISSIONS, new ArrayList<>(Arrays.asList("email"))));
        // The alert is posted, so the looper is idled before it is read; the hidden loader shows
        // the app did not go on to the server.
        idle();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(texts(alert.getWindow().getDecorView()).contains(str(R.string.dialog_facebook_text)));
        assertEquals(View.GONE, a.findViewById(R.id.loader).getVisibility());

        // The retry button closes the alert and starts a new Facebook login.
        click(alert.findViewById(R.id.facebook_popraw));
        assertFalse(alert.isShowing());
        fb = nextForResult(a);
        assertEquals(LoginManager.ACTION_LOGIN, fb.intent.getAction());
        // This answer has no declined list, so login goes ahead and the activity finishes.
        shadowOf(a).receiveResult(fb.intent, Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_TOKEN, "fb-token-ola"));
        waitFor(a::isFinishing);
        String token = Database.getInstance(app).getToken();
        assertEquals(token, ActivityMain.TOKEN);
        synchronized (server) {
            JSONArray users = server.state().getJSONArray("users");
            assertEquals(2, users.length());
            // The Facebook user is the second entry; the server keeps its Facebook token, the
            // device id and the issued session token.
            assertEquals("fb-token-ola", users.getJSONObject(1).getString("fb_token"));
            assertEquals("test-device", users.getJSONObject(1).getString("uuid"));
            assertTrue(users.getJSONObject(1).getJSONArray("tokens").toString().contains(token));
        }
        assertMainStarted(a);
    }

    /**
     * The why-e-mail dialog shows its title and message separated by a blank line. Both terms
     * links, the one on the splash menu and the one in the form, open the same page in a WebView
     * dialog that the close view dismisses.
     */
    @Test
    public void termsFromBothLinksAndWhyEmailDialog() {
        ActivityLogin a = started();
        click(a.findViewById(R.id.login_why));
        assertEquals(str(R.string.login_mail_info_alert_title) + "\n\n" + str(R.string.login_mail_info_alert_message), dialogText());
        click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        click(a.findViewById(R.id.login_terms));
        assertTermsShownThenClosed();
        click(a.findViewById(R.id.login_b_email));
        click(a.findViewById(R.id.login_register_terms));
        assertTermsShownThenClosed();
    }

    @Test
    public void deniedStoragePermissionAtTryItAsksAgainOrClosesTheApp() {
        ActivityLogin a = started();
        // Starting alone makes no permission request.
        assertNull(shadowOf(a).getLastRequestedPermission());
        // With both storage permissions denied, try-it stops at the explanation dialog instead of
        // starting the main screen.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        click(a.findViewById(R.id.login_try));
        assertNull(shadowOf(a).getNextStartedActivity());
        Dialog perm = ShadowDialog.getLatestDialog();
        assertTrue(texts(perm.getWindow().getDecorView()).contains(str(R.string.dialog_perm_text)));

        // The yes button closes the dialog and requests write, then read, storage.
        click(perm.findViewById(R.id.dialog_logout_y));
        assertFalse(perm.isShowing());
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
                Arrays.asList(asked.requestedPermissions));
        // the user refuses again: the dialog comes back, and close ends the app
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // A second denial, delivered by hand, brings the dialog back without closing the activity;
        // the no button then finishes the activity.
        perm = ShadowDialog.getLatestDialog();
        assertTrue(perm.isShowing());
        assertFalse(a.isFinishing());
        click(perm.findViewById(R.id.dialog_logout_n));
        assertFalse(perm.isShowing());
        assertTrue(a.isFinishing());
    }

    /**
     * With an account but no storage permission, the start shows the permission dialog; once both
     * permissions are granted and the result is delivered, the main screen opens.
     */
    @Test
    public void loggedInWithoutStoragePermissionGoesToMainOnceGranted() {
        loggedIn();
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityLogin a = started();
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(str(R.string.dialog_perm_text)));
        assertFalse(a.isFinishing());
        // Activities started so far are dropped, so the check below sees only what the grant
        // started.
        shadowOf(a).clearNextStartedActivities();
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        // Granting in the shadow application and then delivering the result copies the order in
        // which the system acts after a user accepts.
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertMainStarted(a);
    }

    /**
     * Two avatar edge cases. A picked picture whose provider gives no file path still previews. A
     * camera answer of OK with no photo written leaves the upload without an avatar, even though a
     * picture was shown before.
     */
    @Test
    public void avatarWithoutAFilePathShowsAndAPhotoNeverTakenIsLeftOut() throws Exception {
        ActivityLogin a = started();
        click(a.findViewById(R.id.login_b_email));
        ((EditText) a.findViewById(R.id.login_name)).setText("Ola Nowak");
        ((EditText) a.findViewById(R.id.login_email)).setText("ola.nowak@example.com");
        ImageView avatar = (ImageView) a.findViewById(R.id.login_avatar);
        // a document provider's picture has no file path: it still shows
        Gallery.file = new File(app.getFilesDir(), "doc.jpg");
        // Gallery still streams these bytes; only the path column is null for a document URI.
        ImageIO.write(new BufferedImage(1000, 1000, BufferedImage.TYPE_INT_RGB), "jpg", Gallery.file);
        Robolectric.setupContentProvider(Gallery.class, "test.gallery");
        click(avatar);
        ShadowDialog.getLatestDialog().findViewById(R.id.avatar_gallery).performClick();
        shadowOf(a).receiveResult(nextForResult(a).intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://test.gallery/document/3")));
        // The preview is 250 px wide, the same as for a picture with a path, so the bytes were
        // read through the provider.
        assertEquals(250, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
        // then the camera answers OK but saves no picture: the form goes without an avatar
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        click(avatar);
        ShadowDialog.getLatestDialog().findViewById(R.id.avatar_photo).performClick();
        // RESULT_OK with null data, and no file exists at the camera's output URI.
        shadowOf(a).receiveResult(nextForResult(a).intent, Activity.RESULT_OK, null);
        click(a.findViewById(R.id.login_register));
        waitFor(() -> a.findViewById(R.id.login_form_check_email).isShown());
        synchronized (server) {
            JSONObject u = server.state().getJSONArray("users").getJSONObject(1);
            assertEquals("ola.nowak@example.com", u.getString("email"));
            // The avatar field is JSON null on the server, so the earlier preview was not sent.
            assertTrue(u.isNull("avatar"));
        }
    }

    /**
     * Try-it opens the main screen with an empty token everywhere; the main screen then loads,
     * stays open and shows no user name.
     */
    @Test
    public void tryItOpensMainWithoutAnAccount() {
        ActivityLogin a = started();
        click(a.findViewById(R.id.login_try));
        // assertMainStarted returns the started intent, so that it can be used to build the main
        // activity.
        Intent main = assertMainStarted(a);
        assertEquals("", ActivityMain.TOKEN);
        assertEquals("", Database.getInstance(app).getToken());
        ActivityMain m = Robolectric.buildActivity(ActivityMain.class, main).setup().get();
        // Data loads in the background, so the check waits for the load to end.
        waitFor(() -> !m.isDataLoading());
        assertFalse(m.isFinishing());
        assertEquals("", ActivityMain.TOKEN);
        assertEquals("", ((TextView) m.findViewById(R.id.menu_username)).getText().toString());
    }

    /**
     * The gallery's side of a pick: the picture's file path and its bytes, as a media provider gives
     * them; a document (content://test.gallery/document/N) has no path.
     */
    public static class Gallery extends ContentProvider {
        /**
         * Each test sets this before it registers the provider and delivers the pick result. It is
         * static because Robolectric creates the provider instance itself.
         */
        static File file;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // One row with one column, MediaStore's DATA, which is where a media provider gives a
            // file path.
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            // The first path segment decides the answer: document gives a null path and any other
            // segment gives the file's path, so the URI needs at least one segment.
            c.addRow(new Object[]{uri.getPathSegments().get(0).equals("document") ? null : file.getPath()});
            return c;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Every URI opens the same file read-only, whatever mode is requested.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        /**
         * The writing operations do nothing, because a pick only reads.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Robolectric's setup runs create, start, post-create and resume and makes the activity
     * visible, so its views are attached on return; a null intent is a plain launcher start.
     */
    private ActivityLogin start(Intent intent) {
        return Robolectric.buildActivity(ActivityLogin.class, intent).setup().get();
    }

    /** A start after the first one: the how-to dialog was seen, the splash menu shows. */
    private ActivityLogin started() {
        firstLaunchDone();
        return start(null);
    }

    private void firstLaunchDone() {
        Database.getInstance(app).setFirstLaunch();
    }

    private String str(int id) {
        return app.getString(id);
    }

    /**
     * A VIEW intent with the app's login URI, with the given value as the last path segment.
     */
    private static Intent link(String password) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("bravaria://login/" + password));
    }

    /**
     * Runs every task queued on the main looper, such as posted dialogs and listener work.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(View v) {
        // performClick returns true only when a click listener ran, so this also fails on a view
        // that has none; the idle then lets posted UI work finish.
        assertTrue(v.performClick());
        idle();
    }

    /**
     * Reads the dialog_text view of the most recent dialog, whether or not that dialog is still
     * showing.
     */
    private static String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text)).getText().toString();
    }

    private static ShadowActivity.IntentForResult nextForResult(ActivityLogin a) {
        // The one-slot array lets the lambda store the intent it finds, since a lambda cannot
        // assign a local variable.
        ShadowActivity.IntentForResult[] r = new ShadowActivity.IntentForResult[1];
        // The start may come after background work, so this polls until Robolectric records an
        // activity started for result; each call consumes one recorded start.
        waitFor(() -> (r[0] = shadowOf(a).getNextStartedActivityForResult()) != null);
        return r[0];
    }

    private Intent assertMainStarted(ActivityLogin a) {
        // Consumes the next recorded start, so a second call sees the one after it; when nothing
        // was started, the class-name check fails with a null pointer.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), i.getComponent().getClassName());
        assertTrue(a.isFinishing());
        return i;
    }

    private void assertLinkShows(ActivityController<ActivityLogin> c, String password, int message) {
        Dialog before = ShadowDialog.getLatestDialog();
        // newIntent hands the link to the running activity instead of building a new one.
        c.newIntent(link(password));
        // Comparing against the dialog seen before the link makes the wait end on the reply's
        // dialog, not on an older one.
        waitFor(() -> ShadowDialog.getLatestDialog() != before);
        assertEquals(str(message) + "\n", dialogText());
        assertEquals(View.GONE, c.get().findViewById(R.id.loader).getVisibility());
    }

    private void assertTermsShownThenClosed() {
        Dialog terms = ShadowDialog.getLatestDialog();
        assertTrue(terms.isShowing());
        WebView web = (WebView) terms.findViewById(R.id.dialog_terms_web);
        assertEquals("http://www.app.example/regulamin", shadowOf(web).getLastLoadedUrl());
        click(terms.findViewById(R.id.close));
        assertFalse(terms.isShowing());
    }
}
