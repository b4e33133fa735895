package pl.allelin.p24lib.bank;

import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import pl.allelin.p24lib.P24Config;

/**
 * Every script is posted to the WebView, so loadUrl runs on the view's thread whichever thread
 * calls in.
 */
public class BankWebScripts {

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
    private void injectScript(String scm) {
        if (scm != null) {
            webView.post(new InjectScriptTask(this, scm));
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

        String secureScriptName = ScriptRepository.getInstance().getScript(secureKey);
        injectScript(secureScriptName);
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

}
