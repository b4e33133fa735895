package pl.allelin.p24lib.helper;

import pl.allelin.p24lib.util.CryptoUtils;

/**
 * Nazwy plików z danymi banków.
 */
public class CipherHelper {

    /**
     * Zwraca nazwę pliku (same cyfry szesnastkowe) dla identyfikatora banku.
     */
    public static String encode(String id) {
        return CryptoUtils.md5(id);
    }
}
