/*
 * Robolectric tests, run with the Polish locale, for buying a refill package and giving one as a
 * gift, and for the rules behind them. Buying creates an order on the test server and starts the
 * payment activity for a result. The test then feeds back a payment result and checks how the
 * account refreshes or which error dialog appears. AdapterPlan is driven directly to check price
 * and per-cup formatting and the Polish plural of months. Server-side account edits followed by
 * getAccount, menuRefill or openRefillPlan check which switch note the refill screens show.
 */
package pl.bravaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import pl.allelin.p24lib.P24Config;
import pl.allelin.p24lib.P24Payment;
import pl.allelin.p24lib.P24PaymentResult;
import pl.allelin.p24lib.P24PaymentResultStatus;
import pl.allelin.p24lib.TransferActivity;
import pl.bravaria.adapters.AdapterPlan;

/** Buying a plan and giving one, and the rules they rest on: plan prices, plurals, switch notes. */
@Config(qualifiers = "pl-rPL")
public class PlanTest extends AppTest {

    /**
     * The seed account has 8 refills, so REFILLS reading "8" shows that the login sync has
     * finished.
     */
    private ActivityMain start() throws Exception {
        loggedIn();
        ActivityMain a = Robolectric.buildActivity(ActivityMain.class).setup().get();
        waitFor(() -> ActivityMain.REFILLS.equals("8"));
        return a;
    }

    private static Fragment screen(ActivityMain a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        waitFor(() -> true);
    }

    /** The refill plan screen once its packages are shown. */
    private static View plans(ActivityMain a) {
        // The pager's adapter is set only once the packages are shown, so waiting for the fragment
        // alone is not enough.
        waitFor(() -> screen(a) instanceof FragmentRefillPlan
                && ((ViewPager) screen(a).getView().findViewById(R.id.reffil_plan_view_pager)).getAdapter() != null);
        return screen(a).getView();
    }

    /** Presses Buy on package id and returns the intent that starts the payment. */
    private static Intent buy(ActivityMain a, String id) {
        ViewPager pager = (ViewPager) plans(a).findViewById(R.id.reffil_plan_view_pager);
        // Only the pager's existing child pages are searched; each Buy button carries its package
        // id as a tag under R.string.id.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View b = pager.getChildAt(i).findViewById(R.id.item_refill_buy);
            if (id.equals(b.getTag(R.string.id))) {
                b.performClick();
            }
        }
        // Peeking waits without using up the recorded start, and the next call then takes it.
        waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    private static Intent result(P24PaymentResultStatus status) {
        P24PaymentResult r = new P24PaymentResult();
        r.setStatus(status);
        // The result is carried under the same extra key the payment activity uses, so
        // receiveResult looks like a real payment outcome.
        return new Intent().putExtra("custom_p24_payment_result", r);
    }

    private static String dialog() {
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    private JSONObject order(int i) throws Exception {
        synchronized (server) {
            return server.state().getJSONArray("orders").getJSONObject(i);
        }
    }

    @Test
    public void buyPlanPaysThroughP24AndRefreshesTheAccount() throws Exception {
        ActivityMain a = start();
        assertEquals("Pozostało kaw: 8", ((TextView) a.findViewById(R.id.menu_refills)).getText().toString());
        click(a.findViewById(android.R.id.content), R.id.menu_refill);
        click(screen(a).getView(), R.id.refill_basic);
        String shown = texts(plans(a));
        // Prices use the Polish format, with a comma and "zł", and the per-cup price appears only
        // for counted packages.
        assertTrue(shown, shown.contains("45,00 zł") && shown.contains("9,00 zł za kawę") && shown.contains("85,00 zł"));
        assertTrue(shown, shown.contains("160,00 zł") && shown.contains("8,00 zł za kawę") && shown.contains(" 2 miesiące"));

        Intent pay = buy(a, "2");
        assertEquals(TransferActivity.class.getName(), pay.getComponent().getClassName());
        // Pressing Buy created a server order for package 2 before the payment started, without a
        // gift key.
        JSONObject order = order(0);
        assertEquals("2", order.getString("package_id"));
        assertFalse(order.has("gift"));
        P24Payment p = (P24Payment) pay.getSerializableExtra("custom_p24_payment");
        assertEquals(order.getString("session_id"), p.getSessionId());
        // The amount is in grosze: 7900 is 79,00 zł.
        assertEquals(7900, p.getAmount());
        assertEquals("PLN", p.getCurrency());
        assertEquals("jan.kowalski@example.com", p.getClientEmail());
        assertEquals("Basic 10", p.getDesc());
        P24Config c = (P24Config) pay.getSerializableExtra("custom_p24_config");
        assertFalse(c.isTestMode());
        assertEquals(a.getString(R.string.p24_merchant_id), c.getMerchantId());
        assertEquals(a.getString(R.string.p24_crc), c.getCrc());

        synchronized (server) {
            // The order is marked paid before the OK result arrives, so the account refresh that
            // follows reads 8 + 10 = 18 refills.
            server.state().getJSONArray("orders").getJSONObject(0).put("paid", true);
        }
        shadowOf(a).receiveResult(pay, Activity.RESULT_OK, result(P24PaymentResultStatus.OK));
        waitFor(() -> ActivityMain.REFILLS.equals("18"));
        assertEquals("Pozostało kaw: 18", ((TextView) a.findViewById(R.id.menu_refills)).getText().toString());
        assertTrue(dialog().contains(a.getString(R.string.main_payment_ok)));
    }

    @Test
    public void giftSendsTheRecipientWithTheOrder() throws Exception {
        ActivityMain a = start();
        click(a.findViewById(android.R.id.content), R.id.menu_gift);
        View form = screen(a).getView();
        ((EditText) form.findViewById(R.id.gift_name)).setText("Anna Nowak");
        EditText email = (EditText) form.findViewById(R.id.gift_email);
        email.setText("anna.nowak@example");
        ((EditText) form.findViewById(R.id.gift_multi)).setText("Smacznej kawy!");
        click(form, R.id.gift_choose);
        // An address without a top-level domain is rejected on the field itself, and the gift
        // screen stays.
        assertEquals("Nieprawidłowy adres e-mail", String.valueOf(email.getError()));
        assertTrue(screen(a) instanceof FragmentGifts);

        email.setText("anna.nowak@example.com");
        click(form, R.id.gift_choose);
        assertTrue(screen(a) instanceof FragmentRefill);
        click(screen(a).getView(), R.id.refill_premium);
        View plans = plans(a);
        // The seed account still has basic coffees: a plain refill would show the switch note here.
        assertEquals(View.VISIBLE, plans.findViewById(R.id.reffil_plan_view_pager).getVisibility());
        assertEquals(View.GONE, plans.findViewById(R.id.refill_switch_layout).getVisibility());

        Intent pay = buy(a, "6");
        JSONObject gift = order(0).getJSONObject("gift");
        assertEquals("Anna Nowak", gift.getString("name"));
        assertEquals("anna.nowak@example.com", gift.getString("email"));
        assertEquals("Smacznej kawy!", gift.getString("message"));
        P24Payment p = (P24Payment) pay.getSerializableExtra("custom_p24_payment");
        // 24900 grosze is the 249,00 zł of the unlimited premium package.
        assertEquals(24900, p.getAmount());
        assertEquals("Premium Bez limitu", p.getDesc());

        shadowOf(a).receiveResult(pay, Activity.RESULT_OK, result(P24PaymentResultStatus.ERR161));
        waitFor(() -> true);
        // A failed payment shows the status's description and leaves the order unpaid.
        assertTrue(dialog().contains(P24PaymentResultStatus.ERR161.description));
        assertFalse(order(0).getBoolean("paid"));

        // the payment cancelled: the gift stays for the next Buy, and a paid one clears it
        Intent again = buy(a, "6");
        // The second Buy creates a second order that still carries the gift.
        assertEquals("anna.nowak@example.com", order(1).getJSONObject("gift").getString("email"));
        // Clearing USERNAME lets the wait below tell when the account refresh after the OK result
        // has run.
        ActivityMain.USERNAME = "";
        shadowOf(a).receiveResult(again, Activity.RESULT_OK, result(P24PaymentResultStatus.OK));
        waitFor(() -> ActivityMain.USERNAME.equals("Jan Kowalski"));
        // After a successful payment all three static gift fields are empty.
        assertEquals("", ActivityMain.GIFT_NAME + ActivityMain.GIFT_EMAIL + ActivityMain.GIFT_MESSAGE);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Builds one package as the string map AdapterPlan takes; the amount "null" marks an unlimited
     * package.
     */
    private static HashMap<String, String> plan(String amount, String price, String expiration) {
        HashMap<String, String> m = new HashMap<>();
        m.put("id", "1");
        m.put("amount", amount);
        m.put("price", price);
        m.put("expiration", expiration);
        return m;
    }

    @Test
    public void planPricesAndPolishPlurals() throws Exception {
        // No login is needed here; LANG follows the pl-rPL qualifier set on the class.
        ActivityMain a = Robolectric.buildActivity(ActivityMain.class).setup().get();
        assertEquals("pl", ActivityMain.LANG);
        LinkedList<HashMap<String, String>> data = new LinkedList<>();
        data.add(plan("3", "10", "1"));
        data.add(plan("null", "249.00", "5"));
        AdapterPlan adapter = new AdapterPlan(a, a, data, "Basic");
        FrameLayout box = new FrameLayout(a);
        View counted = (View) adapter.instantiateItem(box, 0);
        assertEquals("10,00 zł", text(counted, R.id.item_refill_price));
        // 10 zł over 3 coffees is 3.333..., shown rounded to two places as 3,33 zł.
        assertEquals("3,33 zł za kawę", text(counted, R.id.item_refill_per_cup));
        View unlimited = (View) adapter.instantiateItem(box, 1);
        assertEquals("Bez limitu", text(unlimited, R.id.item_refill_amount));
        assertEquals("249,00 zł", text(unlimited, R.id.item_refill_price));
        assertEquals(a.getString(R.string.refill_info_unlimited), text(unlimited, R.id.item_refill_per_cup));
        // An unlimited package has no per-cup price, so the cup icon is hidden.
        assertEquals(View.GONE, unlimited.findViewById(R.id.item_refill_cup).getVisibility());

        // Polish plurals: 1 month is miesiąc, 2 to 4 take miesiące, and 5 and 6 take miesięcy;
        // each form is prefixed with a space.
        String[] forms = {"miesiąc", "miesiące", "miesiące", "miesiące", "miesięcy", "miesięcy"};
        for (int i = 1; i <= 6; i++) {
            assertEquals(" " + i + " " + forms[i - 1], adapter.getExpiration(String.valueOf(i)));
        }
    }

    /** Changes the account on the server and waits until the app has read it. */
    private void account(ActivityMain a, String plan, String type, String refills) throws Exception {
        synchronized (server) {
            // All three fields change together, so the wait below needs all three static values
            // before it ends.
            server.state().getJSONArray("users").getJSONObject(0).put("plan", plan).put("plan_type", type).put("refills", refills);
        }
        a.getAccount();
        waitFor(() -> ActivityMain.PLAN.equals(plan) && ActivityMain.PLAN_TYPE.equals(type) && ActivityMain.REFILLS.equals(refills));
    }

    private static String note(ActivityMain a, boolean plans) {
        View v = plans ? plans(a) : screen(a).getView();
        // Returns null when the switch layout is not visible, so a hidden note compares equal to
        // null.
        return v.findViewById(R.id.refill_switch_layout).getVisibility() != View.VISIBLE ? null
                : ((TextView) v.findViewById(R.id.refill_switch)).getText().toString();
    }

    @Test
    public void refillSwitchNotesFollowThePlanAndTheGift() throws Exception {
        ActivityMain a = start();
        // An unlimited premium account with no refills shows the premium-unlimited note on the
        // refill screen and hides the refill menu.
        account(a, "2", "unlimited", "0");
        a.menuRefill(false);
        waitFor(() -> screen(a) instanceof FragmentRefill);
        assertEquals(a.getString(R.string.refill_info_switch_premium_unlimited), note(a, false));
        assertEquals(View.GONE, screen(a).getView().findViewById(R.id.refill_menu).getVisibility());
        account(a, "0", "unlimited", "0");
        a.menuRefill(false);
        waitFor(() -> true);
        assertEquals(a.getString(R.string.refill_info_switch_unlimited), note(a, false));
        ActivityMain.GIFT_EMAIL = "anna.nowak@example.com";
        // With a gift email set, menuRefill(true) shows no switch note and shows the menu, because
        // the purchase is for someone else.
        a.menuRefill(true);
        waitFor(() -> true);
        assertEquals(null, note(a, false));
        assertEquals(View.VISIBLE, screen(a).getView().findViewById(R.id.refill_menu).getVisibility());
        // GIFT_EMAIL is static, so it is cleared before the next checks run.
        ActivityMain.GIFT_EMAIL = "";

        account(a, "2", "limited", "3");
        a.openRefillPlan("basic");
        // A premium account with 3 refills left, opening the basic plans, gets the switch-to-basic
        // note, and its packages stay INVISIBLE.
        assertEquals(a.getString(R.string.premium_plan_switch_to_basic_info), note(a, true));
        assertEquals(View.INVISIBLE, plans(a).findViewById(R.id.reffil_plan_view_pager).getVisibility());
        // Choosing premium on the same screen removes the note and shows the premium info text.
        click(plans(a), R.id.refill_plan_premium);
        assertEquals(null, note(a, true));
        assertEquals(a.getString(R.string.refill_info_premium), ((TextView) plans(a).findViewById(R.id.refill_plan_type)).getText().toString());
        account(a, "1", "limited", "0");
        // A basic account with no refills left opens the premium plans with no note.
        a.openRefillPlan("premium");
        waitFor(() -> true);
        assertEquals(null, note(a, true));
    }
}
