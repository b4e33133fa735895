/*
 * Robolectric tests that drive a whole payment through TransferActivity and then check what it
 * posted, loaded, showed and returned. setUp resets the library's bank singletons, runs AsyncTask
 * work inline and sets the log level. start() configures a payment and brings the activity to
 * resumed. After each step that posts work, the tests idle the main looper before asserting. The
 * helpers mData, endPage and data build an end page the way the payment service would send it,
 * signed with KEYS, so verification can be checked both with and without a matching key.
 */
package pl.allelin.p24lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowJsResult;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import pl.allelin.p24lib.res.StringRes;
import pl.allelin.p24lib.util.CryptoUtils;

/**
 * The payment jobs of the library, each started as the app starts it: P24.getPaymentIntent, then
 * TransferActivity. The WebView loads nothing here, so the pages' callbacks are called as the
 * WebView would call them. A payment is made paid only here: by a key pair of the tests' own that
 * replaces P24's public key in a test subclass of P24Config.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PaymentTest.PostShadow.class)
public class PaymentTest {

    /**
     * Generated once when the class loads as a 1024-bit RSA pair. The private half encrypts m_data
     * in mData, and TestKeyConfig serves the public half for verification.
     */
    static final KeyPair KEYS = keys();
    /**
     * The base URL used in the assertions; trnDirect, trnRequest/<token> and the end-page URLs are
     * all built on it.
     */
    static final String P24 = "https://secure.przelewy24.pl/";
    /**
     * The session id of every payment started here. The end page shows it with the suffix "|2",
     * which data() matches with session_id_postfix=2.
     */
    static final String SID = "sesja-2026-plan-premium-0123456789";

    /** P24Config with the tests' key in place of P24's. */
    public static class TestKeyConfig extends P24Config {
        /**
         * Only the key is replaced, so start() still sets the merchant id and CRC on this config
         * exactly as it does for a plain P24Config.
         */
        @Override
        public PublicKey getP24PublicKey() {
            return KEYS.getPublic();
        }
    }

    /** Records WebView.postUrl, which the framework's shadow drops. */
    @Implements(WebView.class)
    public static class PostShadow extends ShadowWebView {
        /**
         * The URL and body of the last post. The posts counter lets the tests tell a restarted
         * payment, which posts again, from a plain reload.
         */
        String url;
        String body;
        int posts;

        /**
         * The body is turned into a String with the platform's default charset; the test then
         * URL-decodes each value itself.
         */
        @Implementation
        protected void postUrl(String url, byte[] data) {
            this.url = url;
            this.body = new String(data);
            posts++;
        }
    }

    @Before
    public void setUp() throws Exception {
        // AsyncTask background work runs on the calling thread, so only work posted to the main
        // looper is left for idle() to run.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Clears each class's static instance field, so every test loads its banks and scripts
        // afresh instead of reusing another test's singleton. A missing class or field throws here
        // and fails setUp.
        for (String c : new String[] {"pl.allelin.p24lib.bank.BankLoader", "pl.allelin.p24lib.bank.ScriptRepository"}) {
            java.lang.reflect.Field f = Class.forName(c).getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        P24Config.setLogLevel(pl.allelin.p24lib.helper.Logger.INFO);
    }

    /**
     * Sets merchant 12345 and CRC abc on the given config, which is modified in place. It then
     * builds a 1999 PLN payment with SID and launches the intent that P24.getPaymentIntent
     * returns. Both an empty token and a null token lead to a post to trnDirect, as the tests
     * show.
     */
    static TransferActivity start(P24Config config, String token) {
        config.setMerchantId("12345");
        config.setCrc("abc");
        P24Payment p = new P24Payment();
        p.setSessionId(SID);
        p.setAmount(1999);
        p.setCurrency("PLN");
        p.setClientEmail("jan.kowalski@example.com");
        p.setDesc("Plan premium");
        p.setToken(token);
        Intent intent = new P24(config).getPaymentIntent(RuntimeEnvironment.getApplication(), p);
        // setup() takes the activity through create, start, postCreate, resume and visible; idle()
        // then runs whatever those steps posted.
        TransferActivity a = Robolectric.buildActivity(TransferActivity.class, intent).setup().get();
        idle();
        return a;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static PostShadow post(TransferActivity a) {
        return Shadow.extract(a.webView);
    }

    /**
     * Returns the dialog shown last anywhere, so after a click that opens a follow-up dialog it
     * returns the new dialog.
     */
    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Joins title and message with " / ", matching the "title / message" strings the assertions
     * build from StringRes.
     */
    static String text(AlertDialog d) {
        return shadowOf(d).getTitle() + " / " + shadowOf(d).getMessage();
    }

    /**
     * Idles after the click, so any dialog, reload, post or finish the click triggers has already
     * run before the next assertion.
     */
    static void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        idle();
    }

    /**
     * Produces lower-case hex with two digits per byte, so the byte 0x0a becomes "0a". The input
     * is hashed as UTF-8 bytes, the form that p24_sign is compared against.
     */
    static String md5(String s) throws Exception {
        StringBuilder b = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")))
            b.append(String.format("%02x", x));
        return b.toString();
    }

    /**
     * Checked exceptions are wrapped so the static initializer of KEYS can call this. Tests also
     * call it inline to get a second, unrelated pair for the wrong-key cases.
     */
    static KeyPair keys() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(1024);
            return g.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** m_data as P24 sends it: the query string in 117-byte chunks, each RSA-encrypted with the private key. */
    static String mData(KeyPair keys, String plain) throws Exception {
        byte[] in = plain.getBytes("UTF-8");
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.ENCRYPT_MODE, keys.getPrivate());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 1024-bit key has 128-byte blocks, and PKCS#1 v1.5 padding takes 11 bytes, so 117 is
        // the most plaintext one block can hold. A 244-byte string therefore splits into 117, 117
        // and 10 bytes, giving 384 bytes of ciphertext.
        for (int i = 0; i < in.length; i += 117)
            out.write(c.doFinal(in, i, Math.min(117, in.length - i)));
        // The encrypted blocks are concatenated in order and encoded with the standard Base64
        // alphabet with padding.
        return java.util.Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /**
     * The value is inserted without HTML escaping, so it must not contain a double quote.
     */
    static String input(String name, String value) {
        return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + value + "\">";
    }

    /** The end page: form flang with the shown values (session, order, amount, currency, status) and m_data. */
    static String endPage(String action, String session, String amount, String currency, String status, String mData) {
        // Order numbers 777 and 777000123 are fixed both here and in data(). Only session, amount,
        // currency and status can therefore differ between the shown form and m_data.
        return "<head><title>Koniec</title></head><body><form id=\"flang\" method=\"post\">" + input("m_action", action)
                + input("m_data", mData) + input("p24_session_id", session) + input("p24_order_id", "777")
                + input("p24_order_id_full", "777000123") + input("p24_kwota", amount) + input("p24_waluta", currency)
                + input("p24_status", status) + "</form></body>";
    }

    /**
     * This is the plain query string that m_data carries. Its status, amount and currency are
     * passed in separately from the form's, so verificationRules can make them disagree.
     */
    static String data(String status, String amount, String currency) {
        return "session_id=" + SID + "&session_id_postfix=2&order_id=777&order_id_full=777000123&amount=" + amount
                + "&currency=" + currency + "&status=" + status;
    }

    /**
     * Returns null when the activity set no result intent. Otherwise the result is read the way an
     * app reads it, through P24.getPaymentResult.
     */
    static P24PaymentResult result(Activity a) {
        Intent res = shadowOf(a).getResultIntent();
        return res == null ? null : new P24(new P24Config()).getPaymentResult(res);
    }

    /** The signed parameters posted to trnDirect; a token opens trnRequest/<token> instead. */
    @Test
    public void startPostsSignedPaymentOrOpensToken() throws Exception {
        // With an empty token the payment is posted rather than loaded, so the WebView has no
        // loaded URL and exactly one post.
        TransferActivity a = start(new P24Config(), "");
        PostShadow web = post(a);
        assertEquals(1, web.posts);
        assertEquals(P24 + "trnDirect", web.url);
        // Each pair is split only on its first "=", then URL-decoded, so encoded spaces and the
        // "@" in the e-mail compare as they were set.
        Map<String, String> sent = new HashMap<>();
        for (String pair : web.body.split("&")) {
            String[] kv = pair.split("=", 2);
            sent.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
        }
        assertEquals(SID, sent.get("p24_session_id"));
        assertEquals("1999", sent.get("p24_amount"));
        assertEquals("PLN", sent.get("p24_currency"));
        assertEquals("12345", sent.get("p24_merchant_id"));
        assertEquals("jan.kowalski@example.com", sent.get("p24_email"));
        assertEquals("Plan premium", sent.get("p24_description"));
        // The signature is the MD5 of session|merchant|amount|currency|crc, here the session id
        // followed by "|12345|1999|PLN|abc".
        assertEquals(md5(SID + "|12345|1999|PLN|abc"), sent.get("p24_sign"));
        // currentUrl is the base URL even though nothing was loaded, only posted.
        assertEquals(P24, a.currentUrl);
        assertNull(shadowOf(a.webView).getLastLoadedUrl());

        // A non-empty token loads trnRequest/TOKEN-42 with a GET and posts nothing.
        TransferActivity t = start(new P24Config(), "TOKEN-42");
        assertEquals(P24 + "trnRequest/TOKEN-42", shadowOf(t.webView).getLastLoadedUrl());
        assertEquals(0, post(t).posts);
    }

    /** The end page's HTML through processHtml and PaymentVerifyTask into the result P24 reads. */
    @Test
    public void endPageVerifiedIntoResult() throws Exception {
        // The shown form and m_data agree on session (with postfix 2), amount, currency and
        // status, and m_data is encrypted with the tests' private key.
        String page = endPage("verify", SID + "|2", "1999", "PLN", "ok", mData(KEYS, data("ok", "1999", "PLN")));
        TransferActivity a = start(new TestKeyConfig(), null);
        // A finished load of a URL containing platnosc=koniec makes the client inject a
        // javascript: call to Android_Main.processHtml. The test then calls processHtml with the
        // built page, as the page's script would.
        a.webViewClient.onPageFinished(a.webView, P24 + "trnDirect?platnosc=koniec");
        assertTrue(shadowOf(a.webView).getLastLoadedUrl().startsWith("javascript:Android_Main.processHtml("));
        ((JavaScriptInterface) shadowOf(a.webView).getJavascriptInterface("Android_Main")).processHtml(page);
        // Verification finishes through the main looper, so the result code and intent exist only
        // after idle().
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        P24PaymentResult r = result(a);
        assertTrue(r.isOk());
        assertEquals(777, r.getOrderId());
        assertEquals(777000123L, r.getOrderIdFull());
        assertEquals(SID, r.getSessionId());
        assertEquals(1999, r.getAmount());
        // Once a result is set, the back button is hidden, and selecting the menu item with id 3
        // finishes the activity.
        assertEquals(View.GONE, a.backButton.getVisibility());
        a.onOptionsItemSelected(new RoboMenuItem(3));
        assertTrue(a.isFinishing());

        // P24's real key does not open the tests' m_data: no result at all
        TransferActivity real = start(new P24Config(), null);
        // Under the plain config the same m_data cannot be opened. No result intent is set, the
        // code stays CANCELED, and the error dialog's OK button finishes the activity.
        real.processHtml(page);
        idle();
        assertNull(shadowOf(real).getResultIntent());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(real).getResultCode());
        assertEquals("Error / " + StringRes.VERIFICATION_FAILED, text(dialog()));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(real.isFinishing());

        // test mode: the end page finishes with OK, nothing verified
        P24Config test = new P24Config();
        test.enableTestMode(true);
        TransferActivity t = start(test, null);
        // In test mode, the sandbox end URL sets an OK result straight from onPageFinished. The
        // order id stays -1 because no form was read.
        t.webViewClient.onPageFinished(t.webView, "https://sandbox.przelewy24.pl/mobile_ok.php?platnosc=koniec");
        assertTrue(result(t).isOk());
        assertEquals(-1, result(t).getOrderId());
        // Idles before the last check, so work posted by onPageFinished has run and processHtml
        // has still not been injected.
        idle();
        assertFalse(shadowOf(t.webView).getLastLoadedUrl().contains("processHtml"));
    }

    /** Retry, abort, SSL, exit, cancel and close-window dialogs; a popup window and closing it. */
    @Test
    public void dialogsAndPopupWindow() {
        TransferActivity a = start(new P24Config(), null);
        TransferWebViewClient client = (TransferWebViewClient) a.webViewClient;
        PostShadow web = post(a);

        // Error code -2 is WebViewClient.ERROR_HOST_LOOKUP. It opens the retry dialog and blanks
        // the page with empty data, and the positive button reloads the failing URL, not the
        // payment.
        client.onReceivedError(a.webView, -2, "host lookup", "https://online.bank.example/login");
        assertEquals(StringRes.PAGE_DIALOG_TITLE + " / " + StringRes.PAGE_DIALOG_MESSAGE, text(dialog()));
        assertEquals("", shadowOf(a.webView).getLastLoadData().data);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://online.bank.example/login", shadowOf(a.webView).getLastLoadedUrl());
        // The same error answered with the negative button leads to the exit question. That dialog
        // is dismissed without an answer.
        client.onReceivedError(a.webView, -2, "host lookup", "https://online.bank.example/login");
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(StringRes.EXIT_TITLE + " / " + StringRes.EXIT_MESSAGE, text(dialog()));
        dialog().dismiss();

        boolean[] cancelled = {false};
        // Records only cancel; the GONE check below shows that the dialog offers no button to
        // proceed.
        SslErrorHandler ssl = new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        };
        // The SslError argument is null because the dialog text comes from StringRes. Cancelling
        // restarts the payment, taking the post count from 1 to 2.
        client.onReceivedSslError(a.webView, ssl, null);
        assertEquals(StringRes.sslErrorTitle + " / " + StringRes.sslErrorMessage, text(dialog()));
        assertEquals(View.GONE, dialog().getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(cancelled[0]);
        assertEquals(2, web.posts);
        // closed by back, it cancels and starts again as its button does
        cancelled[0] = false;
        client.onReceivedSslError(a.webView, ssl, null);
        // Back on the SSL dialog does what its negative button does: it cancels again and causes a
        // third post.
        dialog().onBackPressed();
        idle();
        assertTrue(cancelled[0]);
        assertEquals(3, web.posts);

        // a page's alert and confirm closed by back are answered (cancelled), so the page's script goes on
        WebChromeClient chrome = shadowOf(a.webView).getWebChromeClient();
        // Built with a null receiver; the check reads the shadow's record of whether cancel was
        // called.
        JsResult alert = new JsResult(null);
        JsResult confirm = new JsResult(null);
        chrome.onJsAlert(a.webView, P24, "Uwaga", alert);
        dialog().onBackPressed();
        chrome.onJsConfirm(a.webView, P24, "Na pewno?", confirm);
        // The confirm dialog takes its title from alertTitle and its message from the page's text.
        assertEquals(StringRes.alertTitle + " / Na pewno?", text(dialog()));
        dialog().onBackPressed();
        idle();
        assertTrue(((ShadowJsResult) Shadow.extract(alert)).wasCancelled());
        assertTrue(((ShadowJsResult) Shadow.extract(confirm)).wasCancelled());

        // back on the end page asks to exit; Cancel stays
        client.onPageFinished(a.webView, P24 + "trnDirect?platnosc=koniec");
        a.onBackPressed();
        assertEquals(StringRes.EXIT_TITLE + " / " + StringRes.EXIT_CONFIRM_MESSAGE, text(dialog()));
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(a.isFinishing());

        // a bank page shows Back; its cancel returns to the payment after a warning
        client.onPageFinished(a.webView, "https://online.bank.example/konto");
        assertEquals(View.VISIBLE, a.backButton.getVisibility());
        a.backButton.performClick();
        assertEquals(StringRes.confirmTitle + " / " + StringRes.cancelPaymentMessage, text(dialog()));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(StringRes.EXIT_TITLE + " / " + StringRes.EXIT_PAID_MESSAGE, text(dialog()));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(4, web.posts);
        assertFalse(a.isFinishing());

        // a popup window opens a second WebView; back asks to close it (No keeps it)
        Message msg = Message.obtain(new Handler(Looper.getMainLooper()));
        WebView.WebViewTransport transport = a.webView.new WebViewTransport();
        msg.obj = transport;
        assertTrue(shadowOf(a.webView).getWebChromeClient().onCreateWindow(a.webView, false, true, msg));
        idle();
        WebView popup = a.secondWebView;
        assertSame(popup, transport.getWebView());
        // The popup becomes the third child of rootLayout and hides the main WebView. Closing it
        // restores two children and a visible main view.
        assertSame(popup, a.rootLayout.getChildAt(2));
        assertEquals(View.GONE, a.webView.getVisibility());
        assertEquals(View.VISIBLE, a.reloadButton.getVisibility());
        // A bank login URL started in the popup adds the Android_Bank interface to the popup
        // itself, not to the main WebView.
        a.webViewClient.onPageStarted(popup, "https://online.bank-przykladowy.example/logowanie", null);
        assertNotNull(shadowOf(popup).getJavascriptInterface("Android_Bank"));
        a.onBackPressed();
        assertEquals(StringRes.confirmTitle + " / " + StringRes.closeWindowMessage, text(dialog()));
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertSame(popup, a.secondWebView);
        a.onBackPressed();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertNull(a.secondWebView);
        // Confirming the close removes the popup, destroys it and clears secondWebView; answering
        // No before this kept the same instance.
        assertTrue(shadowOf(popup).wasDestroyCalled());
        assertEquals(View.VISIBLE, a.webView.getVisibility());
        assertEquals(2, a.rootLayout.getChildCount());

        // back on P24's page cancels the payment: the activity ends without a result
        shadowOf(a.webView).pushEntryToHistory(P24 + "trnDirect");
        a.onBackPressed();
        assertEquals(StringRes.EXIT_TITLE + " / " + StringRes.EXIT_MESSAGE, text(dialog()));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        assertNull(shadowOf(a).getResultIntent());
    }

    /**
     * PaymentVerifyTask's form reading, isPaymentValid and the status codes: a mismatch of amount,
     * session or currency is not OK; errNN gives its status; a page without the verify form gives none.
     */
    @Test
    public void verificationRules() throws Exception {
        // One activity serves every case. setResult(CANCELED, null) before each case clears the
        // previous result, so result() reads only the current case.
        TransferActivity a = start(new TestKeyConfig(), null);
        // Row by row: the shown amount 2999 differs from the data's 1999; the session lacks "|2";
        // the postfix is 3; EUR in both still gives OK; PLN is shown against EUR in the data;
        // "err54" and "ERR161" give their codes in either case; err999 has no status.
        String[][] cases = {
                // shown session, shown amount, shown currency, shown status, data's status/amount/currency, expected
                {SID + "|2", "2999", "PLN", "ok", "ok", "1999", "PLN", "UNKNOWN"},
                {SID, "1999", "PLN", "ok", "ok", "1999", "PLN", "UNKNOWN"},
                {SID + "|3", "1999", "PLN", "ok", "ok", "1999", "PLN", "UNKNOWN"},
                {SID + "|2", "1999", "EUR", "ok", "ok", "1999", "EUR", "OK"},
                {SID + "|2", "1999", "PLN", "ok", "ok", "1999", "EUR", "UNKNOWN"},
                {SID + "|2", "1999", "PLN", "err54", "err54", "1999", "PLN", "ERR54"},
                {SID + "|2", "1999", "PLN", "ERR161", "ERR161", "1999", "PLN", "ERR161"},
                {SID + "|2", "1999", "PLN", "err999", "err999", "1999", "PLN", "UNKNOWN"},
        };
        for (String[] c : cases) {
            a.setResult(Activity.RESULT_CANCELED, null);
            a.processHtml(endPage("verify", c[0], c[1], c[2], c[3], mData(KEYS, data(c[4], c[5], c[6]))));
            idle();
            // The assertion message is the row joined by commas, so a failure names its case. The
            // status is compared by name, so "err54" must give ERR54.
            assertEquals(String.join(",", c), c[7], result(a).getStatus().name());
        }
        // Mismatches are reported as a toast, while a failed decryption shows the error dialog.
        assertEquals(StringRes.VERIFICATION_FAILED, ShadowToast.getTextOfLatestToast());
        // Code 54 maps to the amount-mismatch description, and 200 maps to OK.
        assertEquals("Niezgodność kwoty transakcji!", P24PaymentResultStatus.getStatusByCode(54).getDescription());
        assertEquals(P24PaymentResultStatus.OK, P24PaymentResultStatus.getStatusByCode(200));

        String good = mData(KEYS, data("ok", "1999", "PLN"));
        // Each page differs from a valid one in one way: action back instead of verify, form id
        // form1 instead of flang, m_data from a fresh key pair, or m_data cut to 100 Base64
        // characters, which is 75 bytes and less than one 128-byte block.
        String[] noResult = {
                endPage("back", SID + "|2", "1999", "PLN", "ok", good),
                endPage("verify", SID + "|2", "1999", "PLN", "ok", good).replace("flang", "form1"),
                endPage("verify", SID + "|2", "1999", "PLN", "ok", mData(keys(), data("ok", "1999", "PLN"))),
                endPage("verify", SID + "|2", "1999", "PLN", "ok", good.substring(0, 100)),
        };
        for (String page : noResult) {
            a.setResult(Activity.RESULT_CANCELED, null);
            a.processHtml(page);
            idle();
            assertNull(page, shadowOf(a).getResultIntent());
        }
    }

    /** CryptoUtils: p24_sign is the MD5 of the documented string; m_data decrypts block by block into the map. */
    @Test
    public void cryptoRules() throws Exception {
        // The non-ASCII session checks that sign hashes UTF-8 bytes, the same bytes md5() hashes.
        assertEquals(md5("zamówienie-ż|12345|100|PLN|crc"), CryptoUtils.sign("zamówienie-ż", "12345", "100", "PLN", "crc"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", md5(""));
        // The payment service's public key is 1024-bit, the same size as KEYS, so its blocks are
        // also 128 bytes.
        assertEquals(1024, ((RSAPublicKey) new P24Config().getP24PublicKey()).getModulus().bitLength());

        // The plaintext is 244 bytes, so mData makes three blocks and the description crosses
        // block borders. "s%C4%85+1" decodes to "są 1", which shows the values are URL-decoded
        // after the blocks are joined.
        String plain = "session_id=s%C4%85+1&order_id=5&description=" + "x".repeat(200);
        Map<String, String> map = CryptoUtils.decryptResponse(mData(KEYS, plain), KEYS.getPublic());
        assertEquals("są 1", map.get("session_id"));
        assertEquals("5", map.get("order_id"));
        assertEquals(200, map.get("description").length());
        try {
            // Data from another key pair must throw a GeneralSecurityException or one of its
            // subclasses rather than return a map.
            CryptoUtils.decryptResponse(mData(keys(), plain), KEYS.getPublic());
            fail("another key's data decrypted");
        } catch (java.security.GeneralSecurityException expected) {
        }
    }
}
