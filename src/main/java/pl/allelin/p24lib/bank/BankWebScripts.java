package pl.allelin.p24lib.bank;

import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import java.io.Serializable;

import pl.allelin.p24lib.P24Config;

/**
 * Every script is posted to the WebView, so loadUrl runs on the view's thread whichever thread
 * calls in.
 */
public class BankWebScripts implements Serializable {

    protected String tag = BankPageController.class.getSimpleName();
    protected transient P24Config p24config;
    protected transient Context context;
    protected transient WebView webView;
    protected String secureKey = "p24secure";

    public BankWebScripts(final Context context, final WebView webView, final P24Config p24config) {
        this.context = context;
        this.webView = webView;
        this.p24config = p24config;
    }

    /**
     * A null script is skipped, so a missing repository entry injects nothing.
     */
    private void injectScript(String script) {
        if (script != null) {
            webView.post(new InjectScriptTask(this, script));
        }
    }

    private void overrideWindowOpen() {
        webView.post(new WindowOpenOverrideTask(this));
    }

    /**
     * The window.open override is posted before the secure script, so it runs first.
     */
    public void injectPageScript() {
        // On KitKat window.open is redirected to the native bridge
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            overrideWindowOpen();
        }

        String secureScript = ScriptRepository.getInstance().getScript(secureKey);
        injectScript(secureScript);
    }


    /**
     * Tasks that are already posted still use the new view, since each task reads the webView
     * field only when it runs.
     */
    public void setWebView(WebView webView) {
        this.webView = webView;
    }


    /*
        Loads an external script into the page
     */
    public void loadExternalJs(String srcText) {
        webView.post(new LoadExternalJsTask(this, srcText));
    }

    public void checkBackFunctionExists() {
        webView.post(new BackFunctionCheckTask(this));
    }

    public void checkPaymentFormsListShown() {
        webView.post(new PaymentFormsCheckTask(this));
    }

    public void callBackFunction() {
        webView.post(new CallBackTask(this));
    }

    public void confirmCheck() {
        webView.post(new ConfirmCheckTask(this));
    }

    public void attachWebView(WebView webView) {
        setWebView(webView);
    }

    /**
     * A new page: reads again whether it has m_back and whether it shows the payment forms list.
     */
    public void reset() {
        checkBackFunctionExists();
        checkPaymentFormsListShown();
    }

    /**
     * The same page shown again: reads again whether it has m_back.
     */
    public void refresh() {
        checkBackFunctionExists();
    }

    public void onMainPageLoaded() {
        injectPageScript();
    }

    /**
     * The payment method is chosen in advance, so the page's confirmation is checked.
     */
    public void onMethodPage() {
        confirmCheck();
    }

    /**
     * Loads the plugin script; its URL's %s becomes the current page's host and path.
     */
    public void handlePendingUrl(String url) {
        loadExternalJs(url);
    }

    /**
     * Calls the page's m_back.
     */
    public void goBack() {
        callBackFunction();
    }

}
