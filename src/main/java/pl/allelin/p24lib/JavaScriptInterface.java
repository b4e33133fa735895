/*
 * Receives calls from page JavaScript in the main WebView, where TransferActivity registers it as
 * Android_Main, and passes them on to that activity. Page HTML is stored in the html field and
 * then handled by posting JsHtmlRunnable to the thread that built this object. Window opening and
 * the close-bank-page notice go through runOnUiThread. Flags and the bank config are written
 * straight into activity fields from the calling thread.
 */
package pl.allelin.p24lib;

import android.os.Handler;
import android.webkit.JavascriptInterface;

/**
 * Klasa obslugujaca wywolania java scriptu
 */
class JavaScriptInterface
{

    /**
     * html strony
     */
    String html;
    private Handler handler;
    final TransferActivity activity;
    private Runnable onHtmlLoaded;

    JavaScriptInterface(TransferActivity a)
    {
        activity = a;
        handler = new Handler();
        onHtmlLoaded = new JsHtmlRunnable(this);
    }

    @JavascriptInterface
    public void loadJsExternally(String javascriptURL){
        new ScriptEvalTask(activity).execute(javascriptURL);
    }

    @JavascriptInterface
    public void processHtml(String html)
    {
        this.html = html;
        handler.post(onHtmlLoaded);
    }

    @JavascriptInterface
    public void backFunctionExists(String exists)
    {
        try
        {
            activity.hasBackFunction = Boolean.parseBoolean(exists);
        }
        catch (Exception ex)
        {

        }
    }

    @JavascriptInterface
    public void paymentFormsListIsShown(String shown)
    {
        // Oznaczamy że używamy wszystkich metod
        try
        {
            if (Boolean.parseBoolean(shown))
                activity.payment.setMethod(null);
        }
        catch (Exception ex)
        {

        }
    }

    @JavascriptInterface
    public void openingBankPage(String bankName)
    {
        activity.bankConfig = activity.bankConfigStore.findConfig(bankName);
    }

    /**
     * Wywoływane przy otwieraniu nowego okna
     */
    @JavascriptInterface
    public void windowOpen(String url)
    {
        // Example: javascript:window.open('A','_blank') split on single quotes gives index 1 = A,
        // the bare URL. Any other string passes through unchanged.
        if (url.startsWith("javascript:window.open("))
        {
            String[] array = url.split("'");
            if (array.length >= 2)
            {
                url = array[1];
            }
        }

        activity.runOnUiThread(new PluginLoader(this, url));
    }

    @JavascriptInterface
    public void showCloseBankPageInfo()
    {
        activity.runOnUiThread(new JsCallbackRunnable(this));
    }
}
