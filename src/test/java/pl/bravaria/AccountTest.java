/*
 * Drives the main activity's side menu under Robolectric with the Polish locale, logged in as the
 * seed account from the loopback API server that AppTest starts before each test. Most tests call
 * start(), open a menu entry with open(), and then check views, the intents that clicks launch
 * through clicked(), the latest dialog through dialog(), and the server's stored user through
 * user(). Clicks and server replies both go through waitFor, which idles the main looper, so
 * assertions see the state after pending callbacks have run.
 */
package pl.bravaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Share, help, the card and the account in the menu. */
@Config(qualifiers = "pl-rPL")
public class AccountTest extends AppTest {

    /**
     * The activity under test, set by start() or directly by a test; every helper reads it, so no
     * helper works before it is set.
     */
    private ActivityMain a;

    /**
     * Logs in before building the activity so its start finds the stored token, then waits until
     * the account reply has set the static referral code (JANK2026 for the seed account); without
     * the wait the menu texts would still be empty.
     */
    private void start() {
        loggedIn();
        a = Robolectric.buildActivity(ActivityMain.class).setup().get();
        waitFor(() -> ActivityMain.REFERER_CODE.equals("JANK2026"));
    }

    /**
     * Clicks a side-menu entry and returns the root view of the fragment that now fills the main
     * content area, after pending looper work has run.
     */
    private View open(int menuEntry) {
        click(a.findViewById(menuEntry));
        return screen().getView();
    }

    /**
     * The fragment now in the main content container; tests check its type to tell where a menu
     * click or a back press led.
     */
    private Fragment screen() {
        return a.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    /**
     * waitFor with an always-true condition runs exactly one idle pass of the main looper and
     * returns, so fragment transactions and posted work started by the click have finished.
     */
    private static void click(View v) {
        v.performClick();
        waitFor(() -> true);
    }

    /**
     * Clearing the shadow's queue first makes the result the activity this click launched, or null
     * when the click launched none.
     */
    private Intent clicked(View v) {
        shadowOf(a).clearNextStartedActivities();
        click(v);
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Returns a menu TextView's text as a String, so an unset line compares equal to the empty
     * string.
     */
    private String menu(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Empty when there is no dialog or the latest one is dismissed, so a wait on its text stays
     * false until a dialog is actually showing.
     */
    private static String dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? texts(d.getWindow().getDecorView()) : "";
    }

    /**
     * The seed account is the first record in the server's users array; reads take the server's
     * lock, as every state access in these tests does.
     */
    private JSONObject user() throws Exception {
        synchronized (server) {
            return server.state().getJSONArray("users").getJSONObject(0);
        }
    }

    @Test
    public void shareSendsTheReferralCodeThroughEachChannel() {
        start();
        View s = open(R.id.menu_share);
        assertEquals("JANK2026", ((TextView) s.findViewById(R.id.share_code)).getText().toString());
        // The share message holds the placeholder AAAA, so the expected text is built by the same
        // replacement with the referral code.
        String text = a.getString(R.string.share_message).replace("AAAA", "JANK2026");

        Intent fb = clicked(s.findViewById(R.id.share_fb));
        assertEquals(Intent.ACTION_SEND, fb.getAction());
        // This channel sends only an invite link built from the code, not the message text.
        assertEquals("http://beanpass.example/invite/JANK2026", fb.getStringExtra(Intent.EXTRA_TEXT));
        Intent tw = clicked(s.findViewById(R.id.share_tw));
        assertEquals(Intent.ACTION_VIEW, tw.getAction());
        assertEquals(text, tw.getData().getQueryParameter("text"));
        // The mail share wraps its intent in a chooser, so the mail intent itself is read from
        // EXTRA_INTENT.
        Intent mail = clicked(s.findViewById(R.id.share_mail)).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:", mail.getDataString());
        assertEquals(text, mail.getStringExtra(Intent.EXTRA_TEXT));
        Intent sms = clicked(s.findViewById(R.id.share_txt));
        assertEquals("sms", sms.getData().getScheme());
        assertEquals(text, sms.getStringExtra("sms_body"));

        // With no package of that name installed the click starts no activity and shows a dialog;
        // the OK button's line is removed so only the message line is compared.
        assertNull(clicked(s.findViewById(R.id.share_what)));
        assertEquals("Brak Whatsapp\n", dialog().replace(a.getString(R.string.ok) + "\n", ""));
        // Registering a package with this name in the shadow package manager makes the app see it
        // as installed, after which the same click starts an intent aimed at that package.
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        whatsapp.applicationInfo = new ApplicationInfo();
        whatsapp.applicationInfo.packageName = "com.whatsapp";
        shadowOf(a.getPackageManager()).installPackage(whatsapp);
        Intent wa = clicked(s.findViewById(R.id.share_what));
        assertEquals("com.whatsapp", wa.getPackage());
        assertEquals(text, wa.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void helpShowsHowToFaqTermsContactRateAndVersion() {
        start();
        View h = open(R.id.menu_help);
        // The version line is the version label, a space and the app's version name.
        assertTrue(texts(h).contains(a.getString(R.string.help_version) + " 1.0\n"));

        click(h.findViewById(R.id.help_how));
        Dialog how = ShadowDialog.getLatestDialog();
        ViewPager pager = (ViewPager) how.findViewById(R.id.how_pager);
        // The how-to dialog's pager has four pages; on the last one, index 3, the skip button
        // reads the go text and pressing it closes the dialog.
        assertEquals(4, pager.getAdapter().getCount());
        pager.setCurrentItem(3);
        assertEquals(a.getString(R.string.how_to_go), ((TextView) how.findViewById(R.id.how_to_use_skip)).getText().toString());
        click(how.findViewById(R.id.how_to_use_skip));
        assertFalse(how.isShowing());

        // FAQ and terms load into the screen's own WebView and hide the help menu; a back press
        // restores the menu while the help fragment stays shown.
        WebView web = (WebView) h.findViewById(R.id.help_web);
        click(h.findViewById(R.id.help_faq));
        assertEquals("http://app.example/faq/mobile", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, h.findViewById(R.id.help_menu).getVisibility());
        a.onBackPressed();
        waitFor(() -> true);
        assertTrue(screen() instanceof FragmentHelp);
        assertEquals(View.VISIBLE, h.findViewById(R.id.help_menu).getVisibility());
        click(h.findViewById(R.id.help_terms));
        assertEquals("http://app.example/regulamin-i-polityka-prywatnosci/mobile", shadowOf(web).getLastLoadedUrl());
        a.onBackPressed();

        // The contact mail also comes wrapped in a chooser; it is addressed to the change-plan
        // address, with the seed user's name in the subject.
        Intent mail = clicked(h.findViewById(R.id.help_contact)).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(a.getString(R.string.contact_change_plan_email), mail.getData().getSchemeSpecificPart());
        assertEquals("Bean App Jan Kowalski", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // Rating opens the store page for the app's package through a market URI.
        assertEquals("market://details?id=pl.bravaria", clicked(h.findViewById(R.id.help_rate)).getDataString());
    }

    @Test
    public void cardAutoRefillAndDeleteWithConfirmation() throws Exception {
        start();
        View c = open(R.id.menu_card);
        // texts() puts each line on its own row: holder, number label, masked number with only the
        // last four digits, expiry label and expiry.
        assertTrue(texts(c).contains("Jan Kowalski\n" + a.getString(R.string.card_number_label) + "\n**** **** **** 4242\n"
                + a.getString(R.string.card_exp_label) + "\n09/28\n"));
        CheckBox refill = (CheckBox) c.findViewById(R.id.card_refill);
        assertFalse(refill.isChecked());
        // Each toggle sends the new auto-refill value to the server and shows a confirmation;
        // waiting for that dialog means the reply has arrived, so the server's record can be read
        // right after.
        click(refill);
        waitFor(() -> dialog().contains(a.getString(R.string.card_auto_refill_on)));
        assertTrue(user().getJSONObject("credit_card").getBoolean("auto_refill"));
        click(refill);
        waitFor(() -> dialog().contains(a.getString(R.string.card_auto_refill_off)));
        assertFalse(user().getJSONObject("credit_card").getBoolean("auto_refill"));

        // Answering no closes the confirmation and keeps the card screen; answering yes deletes
        // the card on the server, returns to the main screen and in the end hides the card menu
        // entry.
        click(c.findViewById(R.id.card_delete));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_logout_n));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(screen() instanceof FragmentCard);
        click(c.findViewById(R.id.card_delete));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_logout_y));
        waitFor(() -> screen() instanceof FragmentMain);
        assertTrue(user().isNull("credit_card"));
        waitFor(() -> a.findViewById(R.id.menu_card).getVisibility() == View.GONE);
    }

    @Test
    public void accountFromTheApiIsShownInTheMenu() throws Exception {
        start();
        // The seed account's plan code shows as a plan name, and the refill count and referral
        // code are each set into a sentence.
        assertEquals("Jan Kowalski", menu(R.id.menu_username));
        assertEquals("Basic", menu(R.id.menu_plan));
        assertEquals("Pozostało kaw: 8", menu(R.id.menu_refills));
        assertEquals("Twój kod polecający: JANK2026", menu(R.id.menu_referer_code));
        assertEquals(View.VISIBLE, a.findViewById(R.id.menu_card).getVisibility());

        synchronized (server) {
            // The edit gives the next account load plan 2, the unlimited type, no refills and no
            // card.
            user().put("plan", "2").put("plan_type", "unlimited").put("refills", "0").put("credit_card", JSONObject.NULL);
        }
        // Leaving for another screen and coming back to main is followed by a wait until the
        // static plan type shows the edited account.
        open(R.id.menu_help);
        open(R.id.menu_main);
        waitFor(() -> ActivityMain.PLAN_TYPE.equals("unlimited"));
        // An unlimited plan adds the type to the plan name and leaves the refill line empty; with
        // no card the card entry is hidden.
        assertEquals("Premium (Bez limitu)", menu(R.id.menu_plan));
        assertEquals("", menu(R.id.menu_refills));
        assertEquals(View.GONE, a.findViewById(R.id.menu_card).getVisibility());
    }

    @Test
    public void nothingIsAskedWhileLoggedOut() {
        // No loggedIn() call, so no token is stored; once loading stops there is no account object
        // and every account line in the menu stays empty.
        a = Robolectric.buildActivity(ActivityMain.class).setup().get();
        waitFor(() -> !a.isDataLoading());
        assertNull(a.arAccount);
        for (int id : new int[]{R.id.menu_username, R.id.menu_plan, R.id.menu_refills, R.id.menu_referer_code}) {
            assertEquals("", menu(id));
        }
        assertEquals(View.GONE, a.findViewById(R.id.menu_card).getVisibility());
    }
}
