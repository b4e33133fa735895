package pl.allelin.p24lib.bank;

import android.content.Context;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pl.allelin.p24lib.P24Config;
import pl.allelin.p24lib.helper.Logger;

/**
 * The bank configs of one payment, built from the data BankLoader has loaded. Each lookup gives the
 * same instance for the same bank.
 */
public class BankConfigStore {

    private static final String TAG = BankConfigStore.class.getSimpleName();

    private final List<BankPageController> configs = new ArrayList<BankPageController>();

    public static BankConfigStore create(WebView webView, Context context, P24Config p24config) {
        BankConfigStore store = new BankConfigStore();
        for (JSONObject data : BankLoader.getInstance(context).getBanks()) {
            try {
                store.configs.add(new BankPageController(context, webView, p24config, data));
            } catch (JSONException e) {
                Logger.error(TAG, "Invalid bank description: " + data, e);
            }
        }
        return store;
    }

    public List<BankPageController> getConfigs() {
        return configs;
    }

    /**
     * The bank one of whose page addresses starts the URL, or null.
     */
    public IBankConfig findBankConfig(String url) {
        if (url == null)
            return null;
        for (BankPageController config : configs) {
            if (config.matches(url))
                return config;
        }
        return null;
    }

    /**
     * The bank with this id or name (case ignored), or null.
     */
    public IBankConfig findConfig(String name) {
        for (BankPageController config : configs) {
            if (config.getId().equalsIgnoreCase(name) || config.getName().equalsIgnoreCase(name))
                return config;
        }
        return null;
    }
}
