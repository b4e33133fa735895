/*
 * Bridges parsed payment form data from the page to a PaymentFormListener. The page calls
 * paymentFormParsed with a JSON string, which is passed on only when a listener exists and the
 * string is non-empty.
 */
package pl.allelin.p24lib.bank.jshelpers;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import pl.allelin.p24lib.P24Config;

public class P24SecureJavaScriptInterface {
    private PaymentFormListener mListener;
    public static final long serialVersionUID = 29787896506479433L;
    private static final String TAG = P24SecureJavaScriptInterface.class.getSimpleName();

    public P24SecureJavaScriptInterface(Context context, WebView webView, PaymentFormListener paymentFormListener, P24Config p24Config) {
        this.mListener = paymentFormListener;
    }

    @JavascriptInterface
    public void paymentFormParsed(String jsonString){
        // TextUtils.isEmpty treats null and "" alike, so both are dropped.
        if (mListener != null && !TextUtils.isEmpty(jsonString)) {
            mListener.onPaymentFormParsed(jsonString);
        }
    }
}
