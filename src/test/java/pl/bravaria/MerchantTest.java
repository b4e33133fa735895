/*
 * Robolectric tests for the merchant screen's drink wheel, the checkout PIN pad and the receipt,
 * plus the error dialogs built from server error codes. Each test sets the seed user's plan on the
 * test server, builds ActivityMain and opens a merchant through it. Helpers flick the wheel with
 * synthetic touches, type PINs on the pad, and read and close dialogs. Every edit or read of the
 * server's state happens under synchronized(server). checkoutErrorsFromTheServer saves the state
 * as a JSON string and restores it between PINs, so each answer comes from one set of edits only.
 */
package pl.bravaria;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

import kankan.wheel.widget.WheelView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import pl.bravaria.core.Database;

/** The merchant screen and the checkout, then the plan rules and the error messages they rest on. */
public class MerchantTest extends AppTest {

    /**
     * The current drink's name is drawn in GREEN when the user's plan allows it and in GREY when
     * it does not.
     */
    private static final int GREEN = Color.parseColor("#26ba86");
    private static final int GREY = Color.parseColor("#cccccc");
    /**
     * pin maps digit d to KEYS[d - '1'], so a code may use only the digits 1 to 6; for example '4'
     * gives index 3, which is R.id.pin_4.
     */
    private static final int[] KEYS = {R.id.pin_1, R.id.pin_2, R.id.pin_3, R.id.pin_4, R.id.pin_5, R.id.pin_6};

    private ActivityMain main;

    @Test
    public void merchantWheelFollowsPlanOneAndOpensCheckout() throws Exception {
        FragmentMerchant f = openMerchant("1", "1");
        String shown = texts(f.getView());
        // The shown text is passed as the assertion message, so a failure prints what the screen
        // actually held.
        assertTrue(shown, shown.contains("Ziarno Dworcowe") && shown.contains("Small\n") && shown.contains("Large\n"));
        assertEquals("Black coffee", current(f).getText().toString());
        assertEquals(GREEN, current(f).getCurrentTextColor());

        turn(f, 3); // Black coffee, Cappuccino, Espresso (plan "1"), then Caffe latte (plan "2")
        shown = texts(f.getView());
        assertEquals("Caffe latte", current(f).getText().toString());
        assertEquals(GREY, current(f).getCurrentTextColor());
        // For a drink outside the plan, the size options disappear and the screen offers more info
        // instead of a checkout.
        assertTrue(shown, shown.contains(s(R.string.merchant_menu_unavailable)) && shown.contains(s(R.string.merchant_button_more_info)));
        assertFalse(shown, shown.contains("Small"));
        // On an unavailable drink, checkout opens a change-plan dialog rather than the checkout
        // screen.
        f.getView().findViewById(R.id.merchant_checkout).performClick();
        Dialog change = ShadowDialog.getLatestDialog();
        assertTrue(texts(change.getWindow().getDecorView()).contains(s(R.string.dialog_change_text)));
        // Confirming closes the dialog and starts a chooser; the mail intent itself travels inside
        // EXTRA_INTENT.
        change.findViewById(R.id.dialog_logout_y).performClick();
        assertFalse(change.isShowing());
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(s(R.string.contact_change_plan_email), mail.getData().getSchemeSpecificPart());
        // The subject gets the synced user name appended after " - ".
        assertEquals(s(R.string.contact_change_plan_subject) + " - Jan Kowalski", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        turn(f, -1);
        shown = texts(f.getView());
        assertEquals("Espresso", current(f).getText().toString());
        assertFalse(shown, shown.contains(s(R.string.merchant_menu_unavailable)));
        assertTrue(shown, shown.contains(s(R.string.merchant_checkout)) && shown.contains("Large\n"));
        ((ViewPager) f.getView().findViewById(R.id.merchant_view_pager)).setCurrentItem(1);
        f.getView().findViewById(R.id.merchant_checkout).performClick();
        waitFor(() -> screen() instanceof FragmentCheckout);
        shown = texts(screen().getView());
        assertTrue(shown, shown.contains("Ziarno Dworcowe\n") && shown.contains("Espresso\n") && shown.contains("Large\n"));
        // (?s) lets .* cross line breaks; the receipt must hold a dd.MM.yyyy, HH:mm:ss line.
        assertTrue(shown, shown.matches("(?s).*\\d\\d\\.\\d\\d\\.\\d{4}, \\d\\d:\\d\\d:\\d\\d\n.*"));
    }

    @Test
    public void checkoutPinStoresTransactionAndShowsReceipt() throws Exception {
        FragmentCheckout c = openCheckout("1", 0);
        // A wrong PIN gives the invalid merchant code message and stores nothing, so the seed's 2
        // transactions remain.
        assertEquals("invalid_merchant_code", s(R.string.error_invalid_merchant_code), pin(c, "4321"));
        synchronized (server) {
            assertEquals(2, server.state().getJSONArray("transactions").length());
        }

        // Null from pin means the receipt screen came up instead of an error dialog.
        assertEquals(null, pin(c, "1234"));
        String shown = texts(screen().getView());
        assertTrue(shown, shown.contains("Black coffee Small\n") && shown.contains("Ziarno Dworcowe\n") && shown.contains("\n3\n"));
        assertTrue(shown, shown.matches("(?s).*\\d\\d\\.\\d\\d\\.\\d{4}, \\d\\d:\\d\\d:\\d\\d\n.*"));
        synchronized (server) {
            JSONArray all = server.state().getJSONArray("transactions");
            assertEquals(3, all.length());
            JSONObject t = all.getJSONObject(2);
            // The new transaction is stored last, at index 2, after the seed's two.
            assertEquals("1/2/1", t.get("merchant_id") + "/" + t.get("drink_id") + "/" + t.get("option_id"));
            // The seed user's 8 refills go down to 7 with this checkout.
            assertEquals("7", user().getString("refills"));
        }
        // The app's static REFILLS is updated later, from its own refresh, so the test waits for
        // it.
        waitFor(() -> ActivityMain.REFILLS.equals("7"));

        screen().getView().findViewById(R.id.receipt_close).performClick();
        // Runs the posted fragment change so closing the receipt has taken effect before the
        // screen is checked.
        shadowOf(getMainLooper()).idle();
        assertTrue(screen() instanceof FragmentMerchant);
    }

    /** Plan "2" takes any drink, a plan-"2" one with its options; plan "0" takes any drink too and the server answers no_valid_plan. */
    @Test
    public void wheelRulesForPlansTwoAndZero() throws Exception {
        // Under plan "2" the first drink is already available, with no unavailable text.
        FragmentMerchant f = openMerchant("2", "1");
        assertFalse(texts(f.getView()).contains(s(R.string.merchant_menu_unavailable)));
        turn(f, 3);
        String shown = texts(f.getView());
        assertEquals("Caffe latte", current(f).getText().toString());
        assertEquals(GREEN, current(f).getCurrentTextColor());
        assertFalse(shown, shown.contains(s(R.string.merchant_menu_unavailable)));
        // Caffe latte's options are its own, oat milk and lactose-free, not the sizes.
        assertTrue(shown, shown.contains(s(R.string.merchant_checkout)) && shown.contains("With oat milk\n") && shown.contains("Lactose-free\n"));
        turn(f, -1);
        assertEquals("Espresso", current(f).getText().toString());
        assertTrue(texts(f.getView()).contains(s(R.string.merchant_checkout) + "\n"));

        synchronized (server) {
            // Plan "0" is set only on the server; opening the main menu makes the app sync, and
            // ActivityMain.PLAN shows when it has read it.
            user().put("plan", "0");
        }
        main.findViewById(R.id.menu_main).performClick();
        waitFor(() -> ActivityMain.PLAN.equals("0"));
        main.openMerchant("1");
        shadowOf(getMainLooper()).idle();
        f = (FragmentMerchant) screen();
        assertFalse(texts(f.getView()).contains(s(R.string.merchant_menu_unavailable)));
        turn(f, 3);
        assertEquals("Caffe latte", current(f).getText().toString());
        assertEquals(GREEN, current(f).getCurrentTextColor());
        assertFalse(texts(f.getView()).contains(s(R.string.merchant_menu_unavailable)));
        f.getView().findViewById(R.id.merchant_checkout).performClick();
        // The app lets plan "0" reach checkout for any drink, and the server's no_valid_plan
        // answer shows as an error dialog while the merchant screen stays.
        assertEquals(s(R.string.error_c_no_valid_plan) + "\n", dialog());
        assertTrue(screen() instanceof FragmentMerchant);
    }

    /** The marketable check's messages, joined in the server's order, with the break in minutes. */
    @Test
    public void marketableErrorsFromTheServer() throws Exception {
        FragmentMerchant f = openMerchant("1", "1");
        // Three failures are set up at once: no refills left, café 1 closed every day, and a
        // coffee taken 630 s ago.
        synchronized (server) {
            user().put("refills", "0");
            closeAll();
            recentTransaction();
        }
        f.getView().findViewById(R.id.merchant_checkout).performClick();
        // The dialog joins the server's messages with line breaks, in the server's order, and the
        // break message comes last.
        assertEquals(s(R.string.error_no_cups_title) + "\n" + s(R.string.error_buy_merchant_closed_title) + "\n"
                + breakMessage(), dialog());
        assertTrue(screen() instanceof FragmentMerchant);
    }

    /** Every code the checkout maps, produced by the server from edits to its state between two PINs. */
    @Test
    public void checkoutErrorsFromTheServer() throws Exception {
        // Index 3 is Caffe latte, a plan "2" drink, with the pager left on its first option.
        FragmentCheckout c = openCheckout("2", 3); // Caffe latte (plan "2"), Small
        String seed;
        synchronized (server) {
            // This JSON snapshot is what restore puts back before each new set of edits.
            seed = server.state().toString();
            remove(server.state().getJSONArray("drinks"), "4");
            user().put("refills", "0");
            closeAll();
        }
        // The wrong PIN 6543 together with the edits yields four codes in one dialog; the texts
        // are joined exactly as shown, some without a line break.
        assertEquals(s(R.string.error_invalid_merchant_code) + s(R.string.error_c_invalid_drink) + s(R.string.error_no_cups_title) + "\n"
                + s(R.string.error_buy_merchant_closed_title) + "\n", pin(c, "6543"));
        synchronized (server) {
            // Without this restore, the drink removal, refills and closed hours from the last step
            // would add their codes to this answer too.
            restore(seed);
            remove(server.state().getJSONArray("drink_options"), "1");
            user().put("plan", "0");
            recentTransaction();
        }
        assertEquals(s(R.string.error_c_invalid_option) + s(R.string.error_c_no_valid_plan) + breakMessage(), pin(c, "1234"));
        synchronized (server) {
            restore(seed);
            // Removes the first entry from the drink options listed in the fourth entry of
            // merchant 1's menu, so only the option link is broken.
            JSONArray options = server.state().getJSONArray("merchants").getJSONObject(0).getJSONArray("menu").getJSONObject(3).getJSONArray("drink_options");
            options.remove(0);
        }
        assertEquals(s(R.string.error_c_invalid_drink_option), pin(c, "1234"));
        synchronized (server) {
            restore(seed);
            user().put("plan", "1");
        }
        // The seed state with plan "1" and a plan "2" drink gives invalid_plan alone.
        assertEquals(s(R.string.error_c_invalid_plan), pin(c, "1234"));
        synchronized (server) {
            restore(seed);
            remove(server.state().getJSONArray("merchants"), "1");
        }
        assertEquals(s(R.string.error_c_invalid_merchant), pin(c, "1234"));
        // None of the failed PINs stored a transaction, and the checkout screen is still showing.
        synchronized (server) {
            assertEquals(2, server.state().getJSONArray("transactions").length());
        }
        assertTrue(screen() instanceof FragmentCheckout);
    }

    // The path: the server's plan for the seed user, the main screen synced, then the merchant from ActivityMain.

    private FragmentMerchant openMerchant(String plan, String id) throws Exception {
        // The plan is set before login and before the main screen is built, so the first sync
        // already reads it.
        synchronized (server) {
            user().put("plan", plan);
        }
        loggedIn();
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // The username check ensures the account sync has finished, not only the merchant list.
        waitFor(() -> !main.isDataLoading() && ActivityMain.USERNAME.equals("Jan Kowalski"));
        // The seed has 4 merchants; the assertion fails early if the sync stored a different set.
        assertEquals(4, Database.getInstance(app).getMerchantsCount());
        main.openMerchant(id);
        shadowOf(getMainLooper()).idle();
        return (FragmentMerchant) screen();
    }

    private FragmentCheckout openCheckout(String plan, int drink) throws Exception {
        FragmentMerchant f = openMerchant(plan, "1");
        turn(f, drink);
        f.getView().findViewById(R.id.merchant_checkout).performClick();
        waitFor(() -> screen() instanceof FragmentCheckout);
        return (FragmentCheckout) screen();
    }

    /**
     * The fragment shown in the main content area, so it reflects every screen change the app has
     * made.
     */
    private Fragment screen() {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    /** Flicks the wheel one row per step, upwards (next drink) for positive steps. */
    private static void turn(FragmentMerchant f, int steps) {
        // Each step is a 40 ms drag from y 100 to y 40, which moves to the next drink, or to y
        // 160, which moves to the previous one; 0 steps send nothing, and only the sign of steps
        // sets the direction.
        WheelView wheel = (WheelView) f.getView().findViewById(R.id.merchant_wheel);
        for (int i = 0; i < Math.abs(steps); i++) {
            long t = SystemClock.uptimeMillis();
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 10, steps > 0 ? 40 : 160, 0));
        }
        // Runs the wheel's posted scrolling and its listeners, so the checked row and the options
        // match the new drink.
        shadowOf(getMainLooper()).idle();
    }

    /** The drink in the wheel's middle row. */
    private static TextView current(FragmentMerchant f) {
        ViewGroup wheel = (ViewGroup) f.getView().findViewById(R.id.merchant_wheel);
        // Child 1 of the wheel is taken as the middle row.
        return (TextView) wheel.getChildAt(1).findViewById(R.id.item_menu_drink_name);
    }

    /** Types the code on the pad; returns the error dialog's text (closing it), or null once the receipt shows. */
    private String pin(FragmentCheckout c, String code) {
        for (char d : code.toCharArray()) {
            c.getView().findViewById(KEYS[d - '1']).performClick();
        }
        // Either outcome ends the wait: the receipt for a good PIN, or an error dialog.
        waitFor(() -> screen() instanceof FragmentReceipt || showing());
        return showing() ? closeDialog(ShadowDialog.getLatestDialog()) : null;
    }

    private static boolean showing() {
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
    }

    private String dialog() {
        waitFor(MerchantTest::showing);
        return closeDialog(ShadowDialog.getLatestDialog());
    }

    /**
     * The text is read before OK is clicked, because clicking OK closes the dialog.
     */
    private static String closeDialog(Dialog d) {
        String text = ((TextView) d.findViewById(R.id.dialog_text)).getText().toString();
        d.findViewById(R.id.dialog_ok).performClick();
        return text;
    }

    private String s(int id) {
        return app.getString(id);
    }

    private String breakMessage() {
        // 20 is the minutes left from recentTransaction, and the break message follows after a
        // blank line.
        return String.format(s(R.string.error_break_title), 20) + "\n\n" + s(R.string.error_break_message);
    }

    // Server state, under the server's lock.

    private JSONObject user() throws Exception {
        // Index 0 is the seed user the tests log in as; callers hold the server's lock.
        return server.state().getJSONArray("users").getJSONObject(0);
    }

    /** Café 1 closed every day. */
    private void closeAll() throws Exception {
        // Index 0 of merchants is café 1; null opening and closing times mark each day as closed.
        JSONObject hours = server.state().getJSONArray("merchants").getJSONObject(0).getJSONObject("business_hours");
        for (String day : new String[]{"mon", "tue", "wed", "thu", "fri", "sat", "sun"}) {
            hours.put(day, new JSONObject().put("open_at", JSONObject.NULL).put("closed_at", JSONObject.NULL));
        }
    }

    /** A coffee taken 10.5 minutes ago: 1170 s of the 1800 s break left, shown as 19 + 1 = 20 minutes. */
    private void recentTransaction() throws Exception {
        // The timestamp has milliseconds and a UTC offset, and is 630 s old, so 1170 s of the 1800
        // s break remain.
        String date = OffsetDateTime.now().minusSeconds(630).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX"));
        // The transaction belongs to user 1 and is placed at merchant 2, not the merchant being
        // tested.
        server.state().getJSONArray("transactions").put(new JSONObject().put("id", 9).put("user_id", 1).put("merchant_id", 2)
                .put("drink_id", 1).put("option_id", 1).put("date", date));
    }

    /**
     * Walks backwards so that removing an element does not skip the one after it; every entry with
     * that id is removed.
     */
    private static void remove(JSONArray list, String id) throws Exception {
        for (int i = list.length() - 1; i >= 0; i--) {
            if (list.getJSONObject(i).getString("id").equals(id)) {
                list.remove(i);
            }
        }
    }

    /**
     * Parsing the string again gives fresh arrays, so the next edits cannot change the snapshot;
     * only these five keys are replaced.
     */
    private void restore(String seed) throws Exception {
        JSONObject saved = new JSONObject(seed);
        for (String key : new String[]{"merchants", "drinks", "drink_options", "users", "transactions"}) {
            server.state().put(key, saved.get(key));
        }
    }
}
