package pl.allelin.p24lib.bank;

import java.util.HashMap;
import java.util.Map;

/**
 * Page scripts by key, filled by BankLoader from the "scripts" object of the bank data. A key it
 * lacks gives null.
 */
public class ScriptRepository {

    private static ScriptRepository instance;

    private final Map<String, String> scripts = new HashMap<String, String>();

    public static synchronized ScriptRepository getInstance() {
        if (instance == null)
            instance = new ScriptRepository();
        return instance;
    }

    public synchronized String getScript(String key) {
        return scripts.get(key);
    }

    synchronized void putScript(String key, String script) {
        scripts.put(key, script);
    }
}
