/*
 * Receives a pipe-separated string of parsed payment form values. When the string is non-empty, it
 * shows the back controls on the UI thread and stores a plugin URL built from those values in
 * activity.pendingUrl.
 */
package pl.allelin.p24lib;

import android.text.TextUtils;

import pl.allelin.p24lib.bank.jshelpers.PaymentFormListener;
import pl.allelin.p24lib.helper.Logger;

class PluginParamsCallback implements PaymentFormListener {

    final TransferActivity activity;

    PluginParamsCallback(TransferActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPaymentFormParsed(String str) {
        Logger.debug(TransferActivity.TAG, "parsed: " + str);
        if (TextUtils.isEmpty(str)) {
            Logger.debug(TransferActivity.TAG, "plugin params empty");
            return;
        }
        // Indexes used below: 0 is the title, 2 the recipient number, 3 and 4 the two amount
        // parts, and 5 to 7 the recipient lines.
        String[] parts = str.split("\\|");
        if (parts.length == 0) {
            Logger.debug(TransferActivity.TAG, "too few plugin params");
            return;
        }
        activity.runOnUiThread(new ShowFormRunnable(this));

        try {
            // With fewer than eight fields an index throws, the catch logs it, and pendingUrl
            // keeps its previous value. The last argument is a literal "%s", so the stored URL
            // keeps one placeholder for a later format call.
            activity.pendingUrl = String.format("https://secure.przelewy24.pl/plugin/srv/chrome/operacja" +
                            "[|-|]all" +
                            "[|-|]title[|-|]%s" +
                            "[|-|]amountZl[|-|]%s" +
                            "[|-|]amountGr[|-|]%s" +
                            "[|-|]recipientP1[|-|]%s" +
                            "[|-|]recipientP2[|-|]%s" +
                            "[|-|]recipientP3[|-|]%s" +
                            "[|-|]mobile[|-|]1" +
                            "[|-|]recipientNumber[|-|]%s" +
                            "[|-|]tro[|-|]0" +
                            "[|-|]url[|-|]https:[|2|]%s[|3|]formRefresh=.p24", parts[0], parts[3], parts[4],
                    parts[5], parts[6], parts[7], parts[2], "%s");
            Logger.debug(TransferActivity.TAG, "currentPluginUrl=" + activity.pendingUrl);
        } catch (Exception t) {
            Logger.error(TransferActivity.TAG, t);
        }
    }

}
