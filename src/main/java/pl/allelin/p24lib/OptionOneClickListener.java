/*
 * Dialog button handler that records the value 1 as the store-login-data choice through
 * ChoiceHelper, passing the activity along.
 */
package pl.allelin.p24lib;

import android.content.DialogInterface;

import pl.allelin.p24lib.helper.ChoiceHelper;

class OptionOneClickListener implements DialogInterface.OnClickListener {

    final TransferActivity activity;

    OptionOneClickListener(TransferActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ChoiceHelper.setStoreLoginDataChoice(activity, 1);
    }

}
