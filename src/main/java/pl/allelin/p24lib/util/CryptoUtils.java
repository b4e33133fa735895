/*
 * Holds the static helpers for talking to the P24 payment service. parsePublicKey turns a PEM text
 * into an RSA PublicKey, which decryptResponse then uses to open m_data into a map. toQueryString
 * turns form maps into URL-encoded bodies, and sign builds the p24_sign value through md5.
 * fetchUrl and readAll download a body as UTF-8 text; readAll closes the stream it is given, and
 * fetchUrl turns any failure into null. The class keeps no state besides the logging tag.
 */
package pl.allelin.p24lib.util;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

import pl.allelin.p24lib.helper.Logger;

/**
 * Kodowanie, podpisy i szyfrowanie używane w komunikacji z P24.
 */
public class CryptoUtils {

    private static final String TAG = CryptoUtils.class.getSimpleName();

    /**
     * Czyta klucz publiczny RSA z tekstu PEM.
     */
    public static PublicKey parsePublicKey(String pem) throws GeneralSecurityException {
        // Only the BEGIN/END PUBLIC KEY armour and all whitespace are removed, so the Base64 body
        // must be an X.509 SubjectPublicKeyInfo, which is what X509EncodedKeySpec expects; line
        // breaks inside the PEM never reach the decoder.
        String body = pem.replace("-----BEGIN PUBLIC KEY-----", "").replace("-----END PUBLIC KEY-----", "").replaceAll("\\s", "");
        byte[] der = Base64.decode(body, Base64.DEFAULT);
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
    }

    /**
     * Zamienia parametry formularza na zakodowany ciąg zapytania (a=1&b=2).
     */
    public static String toQueryString(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // A separator goes before every pair except the first, so an empty map gives an empty
            // string; pair order follows the map's own iteration order.
            if (sb.length() > 0)
                sb.append('&');
            // Keys and values are encoded separately, so '&' and '=' inside them cannot split
            // pairs; URLEncoder writes a space as '+', so {a: "1 2"} gives "a=1+2".
            sb.append(urlEncode(entry.getKey())).append('=').append(urlEncode(entry.getValue()));
        }
        return sb.toString();
    }

    /**
     * Podpis p24_sign: MD5 z identyfikatora sesji, identyfikatora sprzedawcy, kwoty, waluty i CRC
     * połączonych znakiem '|'.
     */
    public static String sign(String sessionId, String merchantId, String amount, String currency, String crc) {
        // The fields are joined without escaping, so sign("s1", "123", "100", "PLN", "c") hashes
        // the text "s1|123|100|PLN|c".
        return md5(sessionId + "|" + merchantId + "|" + amount + "|" + currency + "|" + crc);
    }

    /**
     * Skrót MD5 tekstu (UTF-8) zapisany małymi cyframi szesnastkowymi.
     */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest)
                sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            // The only checked failures are a missing algorithm or charset, which are turned into
            // an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Odszyfrowuje m_data strony końcowej kluczem publicznym P24. m_data to Base64 z kolejnych bloków
     * RSA (PKCS#1, każdy o długości modułu klucza); złączony tekst to ciąg zapytania
     * (session_id=...&order_id=...&amount=...), z którego powstaje mapa.
     */
    public static Map<String, String> decryptResponse(String data, PublicKey key) throws GeneralSecurityException, IOException {
        byte[] encrypted = Base64.decode(data, Base64.DEFAULT);
        // Block length in bytes is the modulus bit length rounded up; a 2048-bit key gives (2048 +
        // 7) / 8 = 256.
        int blockSize = (((RSAPublicKey) key).getModulus().bitLength() + 7) / 8;
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < encrypted.length; i += blockSize) {
            // Each block is decrypted on its own call; 512 input bytes with 256-byte blocks give
            // calls at offsets 0 and 256, with the plaintexts appended in order.
            byte[] part = cipher.doFinal(encrypted, i, Math.min(blockSize, encrypted.length - i));
            out.write(part, 0, part.length);
        }
        Map<String, String> map = new HashMap<String, String>();
        for (String pair : new String(out.toByteArray(), "UTF-8").split("&")) {
            // The limit of 2 keeps any '=' inside the value; pieces without '=' are skipped, and a
            // repeated key keeps its last value.
            String[] kv = pair.split("=", 2);
            if (kv.length == 2)
                map.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        return map;
    }

    /**
     * Pobiera treść spod adresu; przy błędzie zwraca null.
     */
    public static String fetchUrl(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                // HttpURLConnection's getInputStream throws for error status codes, so those land
                // in the catch and give null; disconnect in finally runs whether reading succeeds
                // or not.
                return new String(readAll(connection.getInputStream()), "UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            Logger.error(TAG, "Nie udało się pobrać " + url, e);
            return null;
        }
    }

    public static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // read returns -1 only at end of stream, and just the bytes actually read are copied
            // from the buffer.
            while ((read = in.read(buffer)) != -1)
                out.write(buffer, 0, read);
            return out.toByteArray();
        } finally {
            // The stream is closed even when reading fails, so callers hand over ownership of it.
            in.close();
        }
    }

    private static String urlEncode(String value) {
        try {
            // A null value is encoded as an empty string instead of failing.
            return URLEncoder.encode(value != null ? value : "", "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
