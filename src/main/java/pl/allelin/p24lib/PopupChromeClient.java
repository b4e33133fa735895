/*
 * Chrome client that handles page popups and JavaScript dialogs for the transfer web views. A
 * new-window request gets a new web view set up like the main one. That view is stacked in the
 * root layout, stored as the activity's secondWebView and shown together with the reload controls.
 * alert and confirm calls become native dialogs whose buttons answer the pending JsResult.
 */
package pl.allelin.p24lib;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.os.Message;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;

import pl.allelin.p24lib.helper.Logger;
import pl.allelin.p24lib.res.StringRes;

public class PopupChromeClient extends WebChromeClient
{
    final TransferActivity activity;

    public PopupChromeClient(TransferActivity activity)
    {
        super();
        this.activity = activity;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
    {
        activity.webView.setVisibility(View.GONE);
        // The popup reuses this client and the activity's web view client, so its own popups and
        // page loads go through the same handlers.
        WebView newWebView = new WebView(view.getContext());
        newWebView.setWebChromeClient(this);
        newWebView.setWebViewClient(activity.webViewClient);
        newWebView.getSettings().setJavaScriptEnabled(true);
        newWebView.getSettings().setSavePassword(false);
        newWebView.getSettings().setUseWideViewPort(false);
        if (activity.bankConfig != null && activity.bankConfig.useDesktopUserAgent()) {
            activity.setDesktopUserAgent(newWebView);
        }
        newWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        activity.configureWebView(newWebView);
        newWebView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        activity.rootLayout.addView(newWebView);

        ((WebView.WebViewTransport) resultMsg.obj).setWebView(newWebView);
        resultMsg.sendToTarget();
        activity.secondWebView = newWebView;

        // Failures while showing the reload controls are only logged, since the popup is already
        // attached.
        try {
            activity.reloadButton.setVisibility(View.VISIBLE);
            if (activity.reloadMenuItem != null)
                activity.reloadMenuItem.setVisible(true);
        } catch (Exception e) {
            Logger.error(e);
        }

        activity.secondWebView.addJavascriptInterface(new JavaScriptInterface(activity), "Android_Main");

        return true;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
    {
        // Returning true tells the web view that this dialog handles the alert, so the JsResult is
        // answered from the dialog's button or its cancel listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true);
        builder.setMessage(message);
        builder.setTitle(StringRes.alertTitle);
        builder.setPositiveButton(StringRes.okButton,new JsAlertConfirmListener(this,result));
        builder.setOnCancelListener(new JsResultCancelListener(this,result));
        builder.show();
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true);
        builder.setMessage(message);
        builder.setTitle(StringRes.alertTitle);
        builder.setPositiveButton(StringRes.okButton,new JsConfirmOkListener(this,result));
        // Both the cancel button and a cancelled dialog go to JsResultCancelListener with the same
        // result.
        builder.setNegativeButton(StringRes.cancelButton,new JsResultCancelListener(this,result));
        builder.setOnCancelListener(new JsResultCancelListener(this,result));
        builder.show();
        return true;
    }
}
