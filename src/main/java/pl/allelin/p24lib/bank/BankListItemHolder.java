/*
 * Keeps one bank list row's title and delete button views, along with the owning activity.
 */
package pl.allelin.p24lib.bank;

import android.widget.Button;
import android.widget.TextView;

class BankListItemHolder {
    TextView titleView;
    Button deleteButton;
    final BankListActivity activity;
    BankListItemHolder(BankListActivity bankListActivity) {
        activity = bankListActivity;
    }

}
