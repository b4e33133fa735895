/*
 * Builds the rows of BankListActivity's list straight from the activity's bankConfigs field, which
 * it reads on every call instead of copying, so a bank removed there disappears once the list is
 * redrawn. Each row is a horizontal LinearLayout made in code: a title that stretches and a delete
 * button. The holder kept in the row's tag lets a recycled row skip the building. Every bound
 * button gets a BankDeleteClickListener for its own bank, holding this adapter and its
 * BankFileRemover.
 */
package pl.allelin.p24lib.bank;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import pl.allelin.p24lib.res.StringRes;

/**
 * One row per saved bank: its name and a delete button. The rows are built in code.
 */
class BankListAdapter extends BaseAdapter {

    final BankListActivity activity;
    final BankFileRemover fileRemover;

    BankListAdapter(BankListActivity activity) {
        this.activity = activity;
        this.fileRemover = new BankFileRemover(activity);
    }

    @Override
    public int getCount() {
        return activity.bankConfigs.size();
    }

    @Override
    public Object getItem(int position) {
        return activity.bankConfigs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so the ids of later rows shift when an earlier bank is
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BankListItemHolder holder;
        if (convertView == null) {
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(10, 5, 10, 5);
            holder = new BankListItemHolder(activity);
            holder.titleView = new TextView(activity);
            // Width 0 with weight 1 gives the title all the width the button leaves, which keeps
            // the button at the right edge.
            holder.titleView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            holder.titleView.setTextSize(18);
            holder.deleteButton = new Button(activity);
            holder.deleteButton.setText(StringRes.DELETE);
            row.addView(holder.titleView);
            row.addView(holder.deleteButton);
            row.setTag(holder);
            convertView = row;
        } else {
            // A recycled row was built by the branch above, so its tag is always a
            // BankListItemHolder.
            holder = (BankListItemHolder) convertView.getTag();
        }
        IBankConfig config = activity.bankConfigs.get(position);
        holder.titleView.setText(config.getName());
        // The listener is replaced on every bind because a recycled row's button still holds the
        // listener of the bank it showed before.
        holder.deleteButton.setOnClickListener(new BankDeleteClickListener(this, config));
        return convertView;
    }
}
