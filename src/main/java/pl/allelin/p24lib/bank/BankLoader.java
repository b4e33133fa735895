/*
 * Reads the bundled bank asset once per process, keeps each bank's JSON object for BankConfigStore
 * and copies every entry of the asset's "scripts" object into ScriptRepository. The loader is a
 * singleton holding the application context, so the context first passed in is not kept. init()
 * and getBanks() synchronize on the one instance, so concurrent callers wait and the file is read
 * once.
 */
package pl.allelin.p24lib.bank;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.allelin.p24lib.helper.Logger;
import pl.allelin.p24lib.util.CryptoUtils;

/**
 * Loads the bank data shipped with the library (the asset p24lib/banks.json) once. init() reads a
 * file, so it runs off the main thread.
 */
public class BankLoader {

    private static final String TAG = BankLoader.class.getSimpleName();
    static final String BANKS_ASSET = "p24lib/banks.json";

    private static BankLoader instance;

    private final Context context;
    /**
     * Null until init() has finished; after that it is never null, though it may be empty.
     */
    private List<JSONObject> banks;

    private BankLoader(Context context) {
        this.context = context;
    }

    public static synchronized BankLoader getInstance(Context context) {
        if (instance == null)
            instance = new BankLoader(context.getApplicationContext());
        return instance;
    }

    public synchronized void init() {
        if (banks != null)
            return;
        // Banks are gathered in a local list, so after an error part way through, the list still
        // holds every bank read before it.
        List<JSONObject> loaded = new ArrayList<JSONObject>();
        try {
            JSONObject root = new JSONObject(new String(CryptoUtils.readAll(context.getAssets().open(BANKS_ASSET)), "UTF-8"));
            JSONArray array = root.getJSONArray("banks");
            for (int i = 0; i < array.length(); i++)
                loaded.add(array.getJSONObject(i));
            JSONObject scripts = root.optJSONObject("scripts");
            if (scripts != null) {
                for (Iterator<String> keys = scripts.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // A key that appears again replaces the script stored earlier under it.
                    ScriptRepository.getInstance().putScript(key, scripts.getString(key));
                }
            }
            Logger.debug(TAG, "Loaded " + loaded.size() + " banks");
        } catch (Exception e) {
            Logger.error(TAG, "Cannot load the bank data", e);
        }
        // Assigned even after a failure, so a failed load is not retried in this process and
        // getBanks() returns an empty or partial list.
        banks = loaded;
    }

    /**
     * The description of each bank; loads them first if init() has not run.
     */
    synchronized List<JSONObject> getBanks() {
        init();
        return banks;
    }
}
