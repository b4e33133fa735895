/*
 * Click handler that closes the secondary web view. If the activity's loaded flag is set, it
 * closes the view at once and clears the flag. Otherwise it first asks for confirmation, and only
 * the yes button is wired to the close.
 */
package pl.allelin.p24lib;

import android.content.DialogInterface;
import android.view.View;

import pl.allelin.p24lib.helper.DialogHelper;
import pl.allelin.p24lib.res.StringRes;

class PayClickListener implements View.OnClickListener {

    final TransferActivity activity;

    PayClickListener(TransferActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {

        DialogInterface.OnClickListener cancelClickListener = new CloseWebViewListener(this);
        if (activity.loaded) {
            // CloseWebViewListener reads neither argument, so passing a null dialog is fine.
            cancelClickListener.onClick(null, 0);
            activity.loaded = false;
            activity.hideErrorView();
        } else {
            DialogHelper.showDialog(activity, StringRes.closeWindowMessage, StringRes.confirmTitle,
                    StringRes.yesButton, cancelClickListener,
                    StringRes.noButton, null);
        }
    }

}
