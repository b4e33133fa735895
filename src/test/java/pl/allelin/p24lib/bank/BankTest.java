/*
 * Robolectric tests drive TransferActivity through page loads, SMS broadcasts, dialog clicks and
 * menu items. They then read each script the library injects from the WebView's last loaded URL.
 * setUp resets the bank singletons, runs AsyncTask work inline and reports telephony as present.
 * start() launches a payment and reads the private WebView by reflection; page() plays a load as
 * started and then finished. Stored choices and saved logins persist across start() calls within a
 * test, so later starts see what earlier ones stored.
 */
package pl.allelin.p24lib.bank;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import pl.allelin.p24lib.P24;
import pl.allelin.p24lib.P24Config;
import pl.allelin.p24lib.P24Payment;
import pl.allelin.p24lib.TransferActivity;
import pl.allelin.p24lib.bank.jshelpers.JavaScriptInterface;
import pl.allelin.p24lib.bank.sms.SmsPasswordParser;
import pl.allelin.p24lib.bank.sms.SmsReceiver;
import pl.allelin.p24lib.helper.ChoiceHelper;
import pl.allelin.p24lib.helper.CipherHelper;
import pl.allelin.p24lib.helper.Logger;
import pl.allelin.p24lib.res.StringRes;
import pl.allelin.p24lib.util.Credentials;
import pl.allelin.p24lib.util.CredentialsStore;

/**
 * The library's bank jobs (bank pages, SMS passwords, saved banks) with the example banks of
 * assets/p24lib/banks.json, started as the app starts a payment. Page scripts are not run here: the
 * page's calls to Android_Bank are made on the interface the library added to the WebView.
 */
@RunWith(RobolectricTestRunner.class)
public class BankTest {

    /**
     * Start URLs of two example banks from banks.json; a query string appended to the first still
     * matches it.
     */
    static final String PRZYKLADOWY = "https://online.bank-przykladowy.example/logowanie";
    static final String WZORCOWY = "https://e.bankwzorcowy.example/login.html";

    /**
     * Replaced by each call to start(), so after a second start the helpers act on the new
     * activity.
     */
    Context app;
    TransferActivity a;
    WebView web;
    WebViewClient client;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Reports the telephony feature so the device counts as able to receive SMS.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // Clears each class's static instance field, so every test loads banks and scripts afresh
        // instead of reusing another test's singleton.
        for (Class<?> c : new Class<?>[] {BankLoader.class, ScriptRepository.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        P24Config.setLogLevel(Logger.INFO);
    }

    /**
     * The two flags go straight into the config. Each call builds a new activity, but choices and
     * credentials stored by earlier calls stay.
     */
    void start(boolean storeLogins, boolean readSms) throws Exception {
        P24Config config = new P24Config();
        config.setStoreLoginData(storeLogins);
        config.setReadSmsPasswords(readSms);
        config.setMerchantId("12345");
        P24Payment p = new P24Payment();
        p.setSessionId("sesja-1");
        p.setAmount(1999);
        p.setCurrency("PLN");
        a = Robolectric.buildActivity(TransferActivity.class, new P24(config).getPaymentIntent(app, p)).setup().get();
        idle();
        java.lang.reflect.Field f = TransferActivity.class.getDeclaredField("webView");
        f.setAccessible(true);
        web = (WebView) f.get(a);
        client = shadowOf(web).getWebViewClient();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Calls both callbacks in the order a WebView reports them, then idles, so scripts and dialogs
     * triggered by either callback have run.
     */
    void page(String url) {
        client.onPageStarted(web, url, null);
        client.onPageFinished(web, url);
        idle();
    }

    /**
     * Each injected script is loaded as a javascript: URL, so the last loaded URL is the last
     * script.
     */
    String lastScript() {
        return shadowOf(web).getLastLoadedUrl();
    }

    JavaScriptInterface bankJs() {
        return (JavaScriptInterface) shadowOf(web).getJavascriptInterface("Android_Bank");
    }

    /**
     * Builds a fresh store from a default config and looks up by bank id; the same config keys
     * CredentialsStore in the assertions.
     */
    IBankConfig bank(String id) {
        return BankConfigStore.create(web, app, new P24Config()).findConfig(id);
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String title(AlertDialog d) {
        return String.valueOf(shadowOf(d).getTitle());
    }

    /**
     * Counts every shown AlertDialog with this title, not only the latest, so a second payment can
     * prove the question was asked only once.
     */
    static int shown(String title) {
        int n = 0;
        for (android.app.Dialog d : ShadowAlertDialog.getShownDialogs())
            if (d instanceof AlertDialog && title.equals(title((AlertDialog) d)))
                n++;
        return n;
    }

    static void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        idle();
    }

    /** An SMS-DELIVER PDU (3GPP 23.040) from a numeric or alphanumeric sender, text in UCS-2. */
    static byte[] pdu(String sender, String text) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // An empty service-centre field comes first, then the first octet of an SMS-DELIVER
        // message.
        o.write(0x00);
        o.write(0x04);
        if (sender.matches("\\d+")) {
            o.write(sender.length());
            o.write(0x81);
            // Digits are packed two per byte with the nibbles swapped, and an odd count gets an F
            // filler, so "4455" becomes 0x44 0x55 and "79624" becomes 0x97 0x26 0xF4.
            String s = sender.length() % 2 == 1 ? sender + "F" : sender;
            for (int i = 0; i < s.length(); i += 2)
                o.write(Integer.parseInt("" + s.charAt(i + 1) + s.charAt(i), 16));
        } else {
            // alphanumeric: GSM 7-bit packed, length in semi-octets
            byte[] packed = new byte[(sender.length() * 7 + 7) / 8];
            for (int i = 0; i < sender.length(); i++)
                for (int b = 0; b < 7; b++)
                    if ((sender.charAt(i) >> b & 1) != 0)
                        packed[(i * 7 + b) / 8] |= 1 << ((i * 7 + b) % 8);
            o.write(packed.length * 2);
            o.write(0xD0);
            o.write(packed);
        }
        // Protocol identifier 0, then data coding 0x08 for UCS-2, which matches the UTF-16BE text
        // below.
        o.write(0x00);
        o.write(0x08);
        // The seven-byte timestamp field the format requires.
        o.write(new byte[] {0x62, 0x10, 0x21, 0x31, 0x42, 0x00, 0x00});
        byte[] ud = text.getBytes("UTF-16BE");
        // For UCS-2 the length counts bytes, so "Kod SMS: 111111", which has 15 characters, is
        // written as 30.
        o.write(ud.length);
        o.write(ud);
        return o.toByteArray();
    }

    /**
     * Each part becomes its own PDU from the same sender in the pdus extra, and the receiver joins
     * them in order.
     */
    static Intent sms(String sender, String... parts) throws Exception {
        Object[] pdus = new Object[parts.length];
        for (int i = 0; i < parts.length; i++)
            pdus[i] = pdu(sender, parts[i]);
        return new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", pdus);
    }

    /** A bank page found by its URL; login data captured, stored, written back; the prompts. */
    @Test
    public void bankPageLoginStoredAndWrittenBack() throws Exception {
        start(true, false);
        // P24's page gets the secure script as it is, quotes, lines and % included
        String secure = "var s = 'P24'; // \"bank\"\nif (location.search.indexOf('%20') < 0) s += '\\\\';";
        // The stored script holds quotes, a line break, a % sign and backslashes. It must come
        // back unchanged after Uri.decode and JSON parsing of the text between the markers.
        ScriptRepository.getInstance().putScript("p24secure", secure);
        page("https://secure.przelewy24.pl/trnDirect");
        String js = Uri.decode(lastScript());
        // The +15 skips the 15 characters of "createTextNode(", and the end marker closes the
        // argument.
        assertEquals(secure, new JSONTokener(js.substring(js.indexOf("createTextNode(") + 15, js.indexOf("); \n script.appendChild"))).nextValue());

        // An unknown host gets no bank script and no save-login question.
        page("https://www.example.com/logowanie");
        assertEquals(0, shown(StringRes.SAVE_LOGIN_TITLE));

        // The first bank's script reads the fields named login and haslo and passes both to
        // setCredentials. With storeLogins on and no stored choice, the save question appears, and
        // Yes stores choice 1.
        page(PRZYKLADOWY + "?krok=1");
        assertTrue(lastScript().contains("getElementsByName(\"login\")"));
        assertTrue(lastScript().contains("getElementsByName(\"haslo\")"));
        assertTrue(lastScript().contains("Android_Bank.setCredentials(l.value, p.value)"));
        assertEquals(StringRes.SAVE_LOGIN_TITLE, title(dialog()));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, ChoiceHelper.getStoreLoginDataChoice(a));
        // Called as the page's script would call it; with choice 1 the credentials are saved at
        // once.
        bankJs().setCredentials("jan", "tajne");
        Credentials saved = new CredentialsStore().load(bank("bank_przykladowy"), a);
        assertEquals("jan", saved.login);
        assertEquals("tajne", saved.password);

        // the next payment writes them back into the bank's form, without asking again
        start(true, false);
        page(PRZYKLADOWY);
        assertEquals(1, shown(StringRes.SAVE_LOGIN_TITLE));
        assertTrue(lastScript(), lastScript().contains("document.getElementsByName(\"login\")[0]; if (l) l.value = \"jan\""));
        assertTrue(lastScript().contains("if (p) p.value = \"tajne\""));

        // a bank without a password field asks for the full password after the login
        page(WZORCOWY);
        assertTrue(lastScript().contains("Android_Bank.setLogin(l.value); Android_Bank.promptForFullPassword();"));
        bankJs().setLogin("ola");
        bankJs().promptForFullPassword();
        assertEquals(StringRes.FULL_PASSWORD_TITLE, title(dialog()));
        ((EditText) ((ViewGroup) shadowOf(dialog()).getView()).getChildAt(0)).setText("sekret-123");
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        saved = new CredentialsStore().load(bank("bank_wzorcowy"), a);
        assertEquals("ola", saved.login);
        assertEquals("sekret-123", saved.password);
        assertTrue(lastScript().contains("l.value = \"ola\""));
        assertTrue(lastScript().contains("p.value = \"sekret-123\""));
    }

    /** The SMS question, then an SMS from the bank's sender fills its field; another sender does not. */
    @Test
    public void smsPasswordFilledIntoBankPage() throws Exception {
        // Logins are not stored but SMS reading is on, so the bank page asks the SMS question; Yes
        // stores 1 and No stores 2.
        start(false, true);
        page(WZORCOWY);
        assertEquals(StringRes.SMS_PASSWORD_TITLE, title(dialog()));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, ChoiceHelper.getSmsPasswordChoice(a));

        // 4455 is one of the second bank's senders. The 8-digit password goes into the haslo_sms
        // field and a toast announces it.
        a.sendBroadcast(sms("4455", "Haslo nr 3: 12345678"));
        idle();
        assertTrue(lastScript(), lastScript().contains("getElementsByName(\"haslo_sms\")[0]; if (p) p.value = \"12345678\""));
        assertEquals(StringRes.PASSWORD_FILLED_FROM_SMS, ShadowToast.getTextOfLatestToast());

        // A number the bank does not list is ignored.
        a.sendBroadcast(sms("600100200", "Haslo nr 4: 87654321"));
        idle();
        assertFalse(lastScript().contains("87654321"));

        // leaving the bank's pages stops the SMS reading
        page("https://www.example.com/");
        a.sendBroadcast(sms("4455", "Haslo nr 5: 11112222"));
        idle();
        assertFalse(lastScript().contains("11112222"));

        // a user who answers "no" gets nothing filled
        ChoiceHelper.setSmsPasswordChoice(a, 0);
        start(false, true);
        page(WZORCOWY);
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, ChoiceHelper.getSmsPasswordChoice(a));
        a.sendBroadcast(sms("4455", "Haslo nr 6: 33334444"));
        idle();
        assertFalse(lastScript().contains("33334444"));
    }

    /** The saved-bank list from the menu shows the banks with logins; delete asks first. */
    @Test
    public void savedBanksListedAndDeleted() throws Exception {
        // Logs in to the first bank with a login and password and to the second with a login only;
        // both then count as saved banks.
        start(true, false);
        ChoiceHelper.setStoreLoginDataChoice(a, 1);
        page(PRZYKLADOWY);
        bankJs().setCredentials("jan", "tajne");
        page(WZORCOWY);
        bankJs().setLogin("ola");
        page(PRZYKLADOWY);

        // Menu item 1 starts BankListActivity. Robolectric only records the start, so the test
        // builds the activity from the recorded intent.
        a.onOptionsItemSelected(new RoboMenuItem(1));
        Intent started = shadowOf(a).getNextStartedActivity();
        BankListActivity list = Robolectric.buildActivity(BankListActivity.class, started).setup().get();
        // The list is the first child of the content view. Its rows follow the banks' order, each
        // with the bank name and then a delete button.
        ListView rows = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, rows.getAdapter().getCount());
        ViewGroup row = (ViewGroup) rows.getAdapter().getView(0, null, rows);
        assertEquals("Bank Przykładowy", ((TextView) row.getChildAt(0)).getText().toString());
        assertEquals("Bank Wzorcowy", ((TextView) ((ViewGroup) rows.getAdapter().getView(1, null, rows)).getChildAt(0)).getText().toString());

        Button delete = (Button) row.getChildAt(1);
        assertEquals(StringRes.DELETE, delete.getText().toString());
        delete.performClick();
        assertEquals(StringRes.DELETE_BANK_TITLE, title(dialog()));
        // No keeps both rows. Yes removes the first bank's row and its stored credentials and
        // leaves the second bank's.
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, rows.getAdapter().getCount());
        delete.performClick();
        assertEquals(StringRes.DELETE_BANK_MESSAGE, shadowOf(dialog()).getMessage().toString());
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, rows.getAdapter().getCount());
        assertNull(new CredentialsStore().load(bank("bank_przykladowy"), a));
        assertEquals("ola", new CredentialsStore().load(bank("bank_wzorcowy"), a).login);
        list.finish();
        // The list finishes with code 120. Passing that back to the payment reloads the WebView
        // once and injects a script that empties the form.
        assertEquals(120, shadowOf(list).getResultCode());

        // back in the payment: the bank page is reloaded and its form emptied
        shadowOf(a).receiveResult(started, 120, shadowOf(list).getResultIntent());
        idle();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertTrue(lastScript().contains("l.value = \"\""));
    }

    /** SmsPasswordParser's patterns and groups; SmsReceiver's sender rules, parts joined, line breaks dropped. */
    @Test
    public void smsRules() throws Exception {
        start(false, false);
        WebView view = web;
        BankConfigStore store = BankConfigStore.create(view, app, new P24Config());
        // The second bank is found by URL and the first by its display name; the demo cooperative
        // bank has no SMS reader.
        SmsPasswordParser wzor = (SmsPasswordParser) store.findBankConfig(WZORCOWY).getBankSmsReader();
        SmsPasswordParser przy = (SmsPasswordParser) store.findConfig("Bank Przykładowy").getBankSmsReader();
        assertNull(store.findConfig("bank_spoldzielczy_demo").getBankSmsReader());
        // The second bank's pattern needs eight digits after "haslo nr N:", so seven digits give
        // null.
        assertEquals("12345678", wzor.extractPassword("Twoje haslo nr 12: 12345678. Nie podawaj go nikomu"));
        assertNull(wzor.extractPassword("Haslo nr 12: 1234567"));
        // The first bank's pattern matches both "Kod SMS: " and "kod:", with or without the space.
        assertEquals("123456", przy.extractPassword("Kod SMS: 123456 do przelewu"));
        assertEquals("654321", przy.extractPassword("kod:654321"));
        assertNull(przy.extractPassword("Witamy w banku"));
        assertEquals("BankPrzykl", przy.getSender());
        assertArrayEquals(new String[] {"BankWzor", "4455"}, wzor.getSenders());

        // With choice 1 stored, the receiver fills passwords without asking.
        ChoiceHelper.setSmsPasswordChoice(app, 1);
        SmsReceiver receiver = new SmsReceiver();
        // The first bank's sender, "Przelewy24" and the number 79624 are accepted; the other
        // bank's sender and an unlisted number are not. The last row joins to "Kod SMS: 6666\r\n66
        // dla przelewu", and dropping the line break gives 666666.
        String[][] cases = {
                // sender, parts..., expected password or ""
                {"BankPrzykl", "Kod SMS: 111111", "111111"},
                {"Przelewy24", "Kod SMS: 222222", "222222"},
                {"79624", "Kod: 333333", "333333"},
                {"BankWzor", "Kod SMS: 444444", ""},
                {"48500600700", "Kod SMS: 555555", ""},
                {"BankPrzykl", "Kod SMS: 66", "66\r\n66 dla przelewu", "666666"},
        };
        receiver.setHandler(przy);
        for (String[] c : cases) {
            // Resets to about:blank, so a case that fills nothing leaves about:blank as the last
            // URL.
            view.loadUrl("about:blank");
            // copyOfRange takes only the parts between the sender and the expected value.
            receiver.onReceive(app, sms(c[0], java.util.Arrays.copyOfRange(c, 1, c.length - 1)));
            idle();
            String expected = c[c.length - 1];
            // The assertion message is the sender. An expected "" means no quoted password may
            // appear.
            assertEquals(c[0], !expected.isEmpty(), shadowOf(view).getLastLoadedUrl().contains("\"" + expected + "\""));
        }
        // With the second bank's reader, its number 4455 fills the haslo_sms field.
        receiver.setHandler(wzor);
        receiver.onReceive(app, sms("4455", "Haslo nr 1: 12121212"));
        idle();
        assertTrue(shadowOf(view).getLastLoadedUrl().contains("haslo_sms"));

        view.loadUrl("about:blank");
        // An intent without a pdus extra changes nothing.
        receiver.onReceive(app, new Intent("android.provider.Telephony.SMS_RECEIVED"));
        idle();
        assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
    }

    /**
     * The stored choices ("never" stores nothing, "don't ask" stores without a prompt) and the
     * credentials store: encrypted on disk under the encoded bank id, loaded back, per bank.
     */
    @Test
    public void choicesAndCredentialsStore() throws Exception {
        start(true, false);
        // A fresh state: choice 0 means the question has not been asked yet.
        assertEquals(0, ChoiceHelper.getStoreLoginDataChoice(a));
        page(PRZYKLADOWY);
        assertEquals(StringRes.SAVE_LOGIN_TITLE, title(dialog()));
        // No stores choice 2, after which setCredentials writes no file under the encoded bank id.
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, ChoiceHelper.getStoreLoginDataChoice(a));
        assertEquals(0, ChoiceHelper.getSmsPasswordChoice(a));
        bankJs().setCredentials("jan", "tajne");
        File file = a.getFileStreamPath(CipherHelper.encode("bank_przykladowy"));
        assertFalse(file.exists());

        // Choice 0 again, but with the don't-ask config credentials are stored with no question.
        ChoiceHelper.setStoreLoginDataChoice(a, 0);
        P24Config dontAsk = new P24Config();
        dontAsk.setStoreLoginData(true);
        dontAsk.setDontAskForSaveLoginData(true);
        IBankConfig przy = BankConfigStore.create(web, a, dontAsk).findBankConfig(PRZYKLADOWY);
        przy.setListener(a);
        // a submit before any field was read stores nothing
        przy.getJsInterface().onFormSubmit();
        assertFalse(file.exists());
        // Only when both fields arrive is the file written.
        przy.getJsInterface().setCredentials("jan.kowalski", "Tajne-Hasło-1");
        assertTrue(file.exists());
        // Read as ISO-8859-1 so each byte maps to one character; neither the login nor the
        // password appears in plain text.
        String raw = new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
        assertFalse(raw.contains("Tajne"));
        assertFalse(raw.contains("kowalski"));

        CredentialsStore store = new CredentialsStore();
        Credentials back = store.load(przy, a);
        assertEquals("jan.kowalski", back.login);
        assertEquals("Tajne-Hasło-1", back.password);
        // Credentials are kept per bank, so the second bank has none.
        assertNull(store.load(bank("bank_wzorcowy"), a));
        // Saving again for the same bank replaces the password.
        store.save(przy, new Credentials("jan.kowalski", "nowe"), a);
        assertEquals("nowe", store.load(bank("bank_przykladowy"), a).password);
        // A file overwritten with three bytes makes load return null.
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        assertNull(store.load(przy, a));
    }
}
