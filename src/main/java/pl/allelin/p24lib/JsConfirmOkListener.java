/*
 * Positive-button handler for a page confirm dialog; confirming the JsResult makes the page's
 * confirm() call return true.
 */
package pl.allelin.p24lib;

import android.content.DialogInterface;
import android.webkit.JsResult;

class JsConfirmOkListener implements DialogInterface.OnClickListener {
    final PopupChromeClient parent;

    final JsResult result;

    JsConfirmOkListener(PopupChromeClient parent, JsResult result) {
        this.parent = parent;
        this.result = result;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        result.confirm();
    }

}
