package pl.allelin.p24lib.bank;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import pl.allelin.p24lib.res.StringRes;

/**
 * The banks with saved login data (extra CONFIG_LIST), each with a delete button. The result is
 * RESULT_OK, or 120 when a bank was deleted so that TransferActivity reloads the bank page.
 */
public class BankListActivity extends Activity {

    public static final int RESULT_RELOAD = 120;

    List<IBankConfig> bankConfigs;
    BankListAdapter adapter;
    private int initialCount;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(StringRes.SAVED_BANKS);

        bankConfigs = (List<IBankConfig>) getIntent().getSerializableExtra("CONFIG_LIST");
        if (bankConfigs == null)
            bankConfigs = new ArrayList<IBankConfig>();
        initialCount = bankConfigs.size();

        adapter = new BankListAdapter(this);
        ListView listView = new ListView(this);
        listView.setAdapter(adapter);
        setContentView(listView);
        setResult(RESULT_OK);
    }

    @Override
    public void finish() {
        setResult(bankConfigs.size() < initialCount ? RESULT_RELOAD : RESULT_OK);
        super.finish();
    }
}
