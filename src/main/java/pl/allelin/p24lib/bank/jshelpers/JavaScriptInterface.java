/*
 * Receives login data from bank page scripts through @JavascriptInterface methods and forwards it
 * to a BankConfigListener. Each setter acts only when P24Config allows storing login data. It
 * records its values and a CredentialMode in shared fields, then goes through onFormSubmit, which
 * reads the user's stored choice and may call saveCredentials. saveCredentials reports nothing
 * until setListener has supplied a listener.
 */
package pl.allelin.p24lib.bank.jshelpers;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import pl.allelin.p24lib.P24Config;
import pl.allelin.p24lib.bank.IBankConfig;
import pl.allelin.p24lib.helper.ChoiceHelper;
import pl.allelin.p24lib.helper.Logger;

public class JavaScriptInterface {
    private static final String TAG = JavaScriptInterface.class.getSimpleName();

    private IBankConfig bankConfig;
    private IBankConfig.BankConfigListener mListener;

    // pomocnicze pol
    private String mLogin;
    /**
     * mLogin and mPassword persist between calls; each setter overwrites only its own fields, and
     * credMode decides which values get reported.
     */
    private String mPassword;
    private CredentialMode credMode;
    
    private Context mContext;
    private P24Config p24Config;

    public JavaScriptInterface(Context context, WebView webView, IBankConfig bankConfig, P24Config p24Config) {
        mContext = context;
        this.bankConfig = bankConfig;
        this.p24Config = p24Config;
    }

    /**
     * credMode, set by the last setter, picks which callback fires. With no listener, or before any
     * setter ran, nothing is reported.
     */
    private void saveCredentials() {
        if (mListener != null && credMode != null) {
            switch (credMode) {
                case CREDENTIALS:
                    mListener.onCredentialsRead(bankConfig, mLogin, mPassword);
                    break;
                case LOGIN:
                    mListener.onLoginRead(bankConfig, mLogin);
                    break;
                case PASSWORD:
                    mListener.onPasswordRead(bankConfig, mPassword);
                    break;
            }
        }
    }

    @JavascriptInterface
    public void onFormSubmit() {
        Logger.debug(TAG, "onFormSubmit()");
        // Choice 0 saves only when P24Config says not to ask, choice 1 always saves, and any other
        // value saves nothing. A direct call from the page reports the last stored values again.
        switch (ChoiceHelper.getStoreLoginDataChoice(mContext)) {
            case 0:
                if (p24Config.isDontAskForSaveLoginData()) {
                    saveCredentials();
                }
                break;
            case 1:
                saveCredentials();
                break;
            default:
                break;
        }
    }

    @JavascriptInterface
    public void promptForFullPassword() {
        if(p24Config.getStoreLoginData()) {
            int storeLoginDataChoiceValue = ChoiceHelper.getStoreLoginDataChoice(mContext);
            // This uses the same rule as onFormSubmit: choice 1, or choice 0 without asking, lets
            // the listener prompt.
            if(storeLoginDataChoiceValue == 1 || (storeLoginDataChoiceValue == 0 && p24Config.isDontAskForSaveLoginData())) {
                Logger.debug(TAG, "promptForFullPassword called");
                mListener.promptForFullPassword();
            }
        }
    }
    
    @JavascriptInterface
    public void setCredentials(String login, String password) {
        if (p24Config.getStoreLoginData()) {
            mLogin = login;
            mPassword = password;
            credMode = CredentialMode.CREDENTIALS;
            // The password is logged masked, one asterisk per character, so 'abc' appears as
            // '***'.
            Logger.debug(TAG, String.format("setCredentials: '%s' '%s'", login, password.replaceAll("(.)","*")));
            onFormSubmit();
        }
    }
    
    public void setListener(IBankConfig.BankConfigListener mListener) {
        this.mListener = mListener;
    }
    
    @JavascriptInterface
    public void setLogin(String login) {
        if (p24Config.getStoreLoginData()) {
            mLogin = login;
            credMode = CredentialMode.LOGIN;
            onFormSubmit();
        }
    }
    
    @JavascriptInterface
    public void setPassword(String password) {
        if (p24Config.getStoreLoginData()) {
            mPassword = password;
            // After setLogin("a") and then setPassword("b"), this reports only the password
            // through onPasswordRead, even though mLogin still holds "a".
            credMode = CredentialMode.PASSWORD;
            onFormSubmit();
        }
    }
}
