package pl.allelin.p24lib.bank;

import android.webkit.WebView;

import java.io.Serializable;

import pl.allelin.p24lib.bank.jshelpers.JavaScriptInterface;
import pl.allelin.p24lib.bank.sms.SmsHandler;

/**
 * A bank whose pages the library helps with: it is found by its page URL, captures and writes back
 * login data and reads SMS passwords. It travels in an Intent to the saved-bank list.
 */
public interface IBankConfig extends Serializable {

    String getId();

    String getName();

    boolean useDesktopUserAgent();

    void setWebView(WebView webView);

    void setListener(BankConfigListener listener);

    /**
     * Called each time one of the bank's pages has loaded, before onBankUrlLoaded.
     */
    void doInitActions();

    void onBankUrlLoaded(String url);

    /**
     * Puts the login data into the bank page's form.
     */
    void writeCredentials(String login, String password);

    /**
     * The handler of the bank's SMS passwords, or null when the bank sends none.
     */
    SmsHandler getBankSmsReader();

    JavaScriptInterface getJsInterface();

    String getJsInterfaceName();

    /**
     * Callbacks of the bank pages, implemented by TransferActivity.
     */
    interface BankConfigListener {

        void onCredentialsDialogShown();

        void onCredentialsDialogDismiss();

        void onSmsDialogShown();

        void onSmsDialogDismiss();

        void onCredentialsRead(IBankConfig config, String login, String password);

        void onLoginRead(IBankConfig config, String login);

        void onPasswordRead(IBankConfig config, String password);

        void promptForFullPassword();
    }
}
