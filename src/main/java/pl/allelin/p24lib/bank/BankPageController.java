package pl.allelin.p24lib.bank;

import android.app.AlertDialog;
import android.content.Context;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.allelin.p24lib.P24Config;
import pl.allelin.p24lib.bank.jshelpers.JavaScriptInterface;
import pl.allelin.p24lib.bank.sms.SmsHandler;
import pl.allelin.p24lib.bank.sms.SmsPasswordParser;
import pl.allelin.p24lib.helper.ChoiceHelper;
import pl.allelin.p24lib.helper.DialogHelper;
import pl.allelin.p24lib.helper.Logger;
import pl.allelin.p24lib.res.StringRes;

/**
 * A bank described by data (see BankLoader): its page URLs, the names of its login and password
 * fields, its SMS passwords (sender, regex, group and the field they go into) and whether it needs a desktop user agent. It hooks the bank's login
 * form so the page reports the login data to the JavaScriptInterface, and writes saved data and SMS
 * passwords back into the page. The view, context and listeners are transient, so it can travel in
 * an Intent.
 */
public class BankPageController extends BankWebScripts implements IBankConfig {

    static final String JS_INTERFACE_NAME = "Android_Bank";

    /**
     * Reports the form's fields to Android_Bank when it is submitted: both fields, or the one the page
     * has. %1$s and %2$s are the field names, %3$s runs after a login sent alone.
     */
    private static final String CAPTURE_SCRIPT = "(function() { var l = document.getElementsByName(%1$s)[0]; "
            + "var p = document.getElementsByName(%2$s)[0]; var f = l ? l.form : (p ? p.form : null); "
            + "if (!f || f.p24Hooked || !window.Android_Bank) return; f.p24Hooked = true; "
            + "f.addEventListener('submit', function() { if (l && p) Android_Bank.setCredentials(l.value, p.value); "
            + "else if (l) { Android_Bank.setLogin(l.value); %3$s } else Android_Bank.setPassword(p.value); }); })()";

    private static final String FILL_SCRIPT = "(function() { var l = document.getElementsByName(%s)[0]; if (l) l.value = %s; "
            + "var p = document.getElementsByName(%s)[0]; if (p) p.value = %s; })()";

    private static final String PASSWORD_SCRIPT = "(function() { var p = document.getElementsByName(%s)[0]; if (p) p.value = %s; })()";

    private final String id;
    private final String name;
    private final String[] urls;
    private final String loginField;
    private final String passwordField;
    private final boolean desktopUserAgent;
    private final SmsPasswordConfig smsConfig;
    private final String smsField;

    private transient IBankConfig.BankConfigListener listener;
    private transient JavaScriptInterface jsInterface;
    private transient SmsPasswordParser smsReader;
    private transient boolean smsChoiceAsked;

    public BankPageController(Context context, WebView webView, P24Config p24config, JSONObject data) throws JSONException {
        super(context, webView, p24config);
        id = data.getString("id");
        name = data.optString("name", id);
        JSONArray urlArray = data.getJSONArray("urls");
        urls = new String[urlArray.length()];
        for (int i = 0; i < urls.length; i++)
            urls[i] = urlArray.getString(i);
        loginField = data.optString("loginField");
        passwordField = data.optString("passwordField");
        desktopUserAgent = data.optBoolean("desktopUserAgent");
        JSONObject sms = data.optJSONObject("sms");
        smsConfig = sms != null ? new SmsPasswordConfig(sms.getString("sender"), sms.getString("pattern"), sms.optInt("group", 1)) : null;
        smsField = sms != null ? sms.optString("field", passwordField) : passwordField;
    }

    boolean matches(String url) {
        for (String bankUrl : urls) {
            if (url.startsWith(bankUrl))
                return true;
        }
        return false;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean useDesktopUserAgent() {
        return desktopUserAgent;
    }

    @Override
    public void setListener(IBankConfig.BankConfigListener listener) {
        this.listener = listener;
        getJsInterface().setListener(listener);
        if (smsReader != null)
            smsReader.setListener(listener);
    }

    @Override
    public JavaScriptInterface getJsInterface() {
        if (jsInterface == null)
            jsInterface = new JavaScriptInterface(context, webView, this, p24config);
        return jsInterface;
    }

    @Override
    public String getJsInterfaceName() {
        return JS_INTERFACE_NAME;
    }

    /**
     * Hooks the login form of the loaded page. The interface added here reaches the page from its
     * next load on; a second WebView gets it when the page starts.
     */
    @Override
    public void doInitActions() {
        webView.addJavascriptInterface(getJsInterface(), JS_INTERFACE_NAME);
        // Without a password field the bank asks for single characters of the password, so the
        // full password is asked for after the login.
        String afterLogin = passwordField.length() == 0 ? "Android_Bank.promptForFullPassword();" : "";
        runScript(String.format(CAPTURE_SCRIPT, JSONObject.quote(loginField), JSONObject.quote(passwordField), afterLogin));
    }

    /**
     * Asks once whether SMS passwords may be filled in, when reading them is on and the user has not
     * answered yet.
     */
    @Override
    public void onBankUrlLoaded(String url) {
        Logger.debug(tag, "Bank page " + name + ": " + url);
        if (smsConfig != null && p24config.getReadSmsPasswords() && !smsChoiceAsked
                && ChoiceHelper.getSmsPasswordChoice(context) == 0) {
            smsChoiceAsked = true;
            SmsChoiceListener choiceListener = new SmsChoiceListener(this);
            AlertDialog dialog = DialogHelper.showQuestion(context, StringRes.SMS_PASSWORD_TITLE, StringRes.SMS_PASSWORD_MESSAGE,
                    StringRes.yesButton, choiceListener, StringRes.noButton, choiceListener);
            dialog.setOnDismissListener(choiceListener);
            if (listener != null)
                listener.onSmsDialogShown();
        }
    }

    @Override
    public void writeCredentials(String login, String password) {
        runScript(String.format(FILL_SCRIPT, JSONObject.quote(loginField), JSONObject.quote(login),
                JSONObject.quote(passwordField), JSONObject.quote(password)));
    }

    @Override
    public SmsHandler getBankSmsReader() {
        if (smsConfig == null)
            return null;
        if (smsReader == null) {
            smsReader = new SmsPasswordParser(context, this, smsConfig);
            smsReader.setListener(listener);
        }
        return smsReader;
    }

    /**
     * Puts an SMS password into the bank page's SMS field (the password field when none is given).
     */
    public void insertPassword(String password) {
        runScript(String.format(PASSWORD_SCRIPT, JSONObject.quote(smsField), JSONObject.quote(password)));
    }

    IBankConfig.BankConfigListener getListener() {
        return listener;
    }

    private void runScript(String script) {
        webView.post(new ScriptRunTask(this, script));
    }
}
