package pl.allelin.p24lib.bank;

import android.content.DialogInterface;

import pl.allelin.p24lib.helper.ChoiceHelper;

/**
 * Stores the answer to the SMS-password question (yes = 1, no = 2) and tells the listener when the
 * dialog is gone.
 */
class SmsChoiceListener implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener {

    final BankPageController controller;

    SmsChoiceListener(BankPageController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ChoiceHelper.setSmsPasswordChoice(controller.context, which == DialogInterface.BUTTON_POSITIVE ? 1 : 2);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (controller.getListener() != null)
            controller.getListener().onSmsDialogDismiss();
    }
}
