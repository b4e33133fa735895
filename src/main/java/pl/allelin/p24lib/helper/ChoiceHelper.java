package pl.allelin.p24lib.helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Zapamiętane wybory użytkownika: 0 - nie pytano, 1 - tak, 2 - nigdy.
 */
public class ChoiceHelper {

    private static final String PREFS_NAME = "p24lib_choices";
    private static final String KEY_STORE_LOGIN_DATA = "store_login_data";
    private static final String KEY_SMS_PASSWORD = "sms_password";

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Wybór dotyczący zapamiętywania danych logowania do banku.
     */
    public static int getStoreLoginDataChoice(Context context) {
        return prefs(context).getInt(KEY_STORE_LOGIN_DATA, 0);
    }

    /**
     * Zapisuje odpowiedź na pytanie o zapamiętanie danych logowania.
     */
    public static void setStoreLoginDataChoice(Context context, int choice) {
        prefs(context).edit().putInt(KEY_STORE_LOGIN_DATA, choice).commit();
    }

    /**
     * Wybór dotyczący wpisywania haseł z SMS-ów.
     */
    public static int getSmsPasswordChoice(Context context) {
        return prefs(context).getInt(KEY_SMS_PASSWORD, 0);
    }

    public static void setSmsPasswordChoice(Context context, int choice) {
        prefs(context).edit().putInt(KEY_SMS_PASSWORD, choice).commit();
    }
}
