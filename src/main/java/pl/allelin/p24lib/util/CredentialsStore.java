/*
 * Saves and loads one bank's login and password as a JSON object in a private app file named
 * CipherHelper.encode of the bank id. save() writes a new random 16-byte IV followed by the
 * AES/CBC output, and load() splits the file at byte 16 back into IV and ciphertext. Both take the
 * key from getKey(), which creates and stores a 128-bit key on first use, so saved files can be
 * read only while that preference entry exists.
 */
package pl.allelin.p24lib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

import pl.allelin.p24lib.bank.IBankConfig;
import pl.allelin.p24lib.helper.CipherHelper;
import pl.allelin.p24lib.helper.Logger;

/**
 * Zapisane dane logowania do banków. Każdy bank ma własny prywatny plik aplikacji o nazwie
 * CipherHelper.encode(id banku), zaszyfrowany AES-em (16 bajtów IV, potem szyfrogram) kluczem
 * trzymanym w prywatnych ustawieniach aplikacji.
 */
public class CredentialsStore {

    private static final String TAG = CredentialsStore.class.getSimpleName();
    private static final String PREFS_NAME = "p24lib_store";
    private static final String KEY_SECRET = "secret";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    /**
     * Zwraca zapisane dane banku albo null, jeśli ich nie ma.
     */
    public Credentials load(IBankConfig config, Context context) {
        // A null config gives null, just as a bank with nothing saved does.
        if (config == null)
            return null;
        try {
            // Opening throws FileNotFoundException when nothing was saved for this bank; it is
            // caught below and returns null without logging.
            byte[] data = CryptoUtils.readAll(context.openFileInput(CipherHelper.encode(config.getId())));
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, getKey(context), new IvParameterSpec(Arrays.copyOfRange(data, 0, 16)));
            // A file shorter than 16 bytes, or one written under a different key, throws here and
            // ends in the logging branch, returning null.
            JSONObject json = new JSONObject(new String(cipher.doFinal(data, 16, data.length - 16), "UTF-8"));
            // optString gives "" for a missing field, so a login saved as null comes back as "".
            return new Credentials(json.optString("login"), json.optString("password"));
        } catch (FileNotFoundException e) {
            return null;
        } catch (Exception e) {
            Logger.error(TAG, "Nie udało się odczytać danych banku", e);
            return null;
        }
    }

    /**
     * Zapisuje dane banku, zastępując poprzednie.
     */
    public void save(IBankConfig config, Credentials credentials, Context context) {
        if (config == null || credentials == null)
            return;
        try {
            JSONObject json = new JSONObject();
            // JSONObject.put with a null value removes the key, so a null login or password is
            // simply left out.
            json.put("login", credentials.login);
            json.put("password", credentials.password);
            byte[] iv = new byte[16];
            // A fresh IV on each save gives different file bytes even when the same data is saved
            // twice.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getKey(context), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(json.toString().getBytes("UTF-8"));
            // MODE_PRIVATE replaces the bank's previous file instead of appending to it.
            FileOutputStream out = context.openFileOutput(CipherHelper.encode(config.getId()), Context.MODE_PRIVATE);
            try {
                out.write(iv);
                out.write(encrypted);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            // Failures are only logged; the caller is not told whether the save worked.
            Logger.error(TAG, "Nie udało się zapisać danych banku", e);
        }
    }

    /**
     * Synchronized so that two first callers cannot each generate and store a different key.
     */
    private static synchronized SecretKey getKey(Context context) throws Exception {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String stored = prefs.getString(KEY_SECRET, null);
        if (stored == null) {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(128);
            stored = Base64.encodeToString(generator.generateKey().getEncoded(), Base64.NO_WRAP);
            // commit() writes the new key synchronously before it is used for any file.
            prefs.edit().putString(KEY_SECRET, stored).commit();
        }
        // The key is kept as Base64 without line breaks and decoded back into its 16 bytes here.
        return new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
    }
}
