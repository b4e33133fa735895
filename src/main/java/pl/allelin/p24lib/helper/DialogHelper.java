/*
 * Builds and shows the library's AlertDialogs. Each public method shows its dialog at once through
 * Builder.show() and returns it, so callers can add more, as BankPageController adds a dismiss
 * listener. All of them take title and message from the private builder and differ only in the
 * buttons they add. Since show() runs here, the context must be one a dialog can appear in, such
 * as a running Activity.
 */
package pl.allelin.p24lib.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import pl.allelin.p24lib.res.StringRes;

/**
 * Okienka dialogowe biblioteki. Każda metoda pokazuje okienko i je zwraca.
 */
public class DialogHelper {

    /**
     * Pytanie z dwoma przyciskami: tytuł, potem treść.
     */
    public static AlertDialog showQuestion(Context context, String title, String message,
                                           String positiveText, DialogInterface.OnClickListener positiveListener,
                                           String negativeText, DialogInterface.OnClickListener negativeListener) {
        AlertDialog.Builder builder = builder(context, title, message);
        // A null listener still gives a button that only closes the dialog.
        builder.setPositiveButton(positiveText, positiveListener);
        builder.setNegativeButton(negativeText, negativeListener);
        return builder.show();
    }

    /**
     * Okienko z dwoma przyciskami: treść, potem tytuł.
     */
    public static AlertDialog showDialog(Context context, String message, String title,
                                         String positiveText, DialogInterface.OnClickListener positiveListener,
                                         String negativeText, DialogInterface.OnClickListener negativeListener) {
        // Only the order of title and message differs from showQuestion, so mixing the two methods
        // up swaps the title and the message on screen.
        return showQuestion(context, title, message, positiveText, positiveListener, negativeText, negativeListener);
    }

    /**
     * Komunikat z jednym przyciskiem OK: tytuł, potem treść.
     */
    public static AlertDialog showMessage(Context context, String title, String message,
                                          DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = builder(context, title, message);
        // The button text is fixed to StringRes.BUTTON_OK; only the listener is up to the caller.
        builder.setPositiveButton(StringRes.BUTTON_OK, listener);
        return builder.show();
    }

    /**
     * Wybór z trzech opcji: pierwsza jako przycisk pozytywny, druga neutralny, trzecia negatywny.
     */
    public static AlertDialog showChoice(Context context, String title, String message,
                                         String firstText, DialogInterface.OnClickListener firstListener,
                                         String secondText, DialogInterface.OnClickListener secondListener,
                                         String thirdText, DialogInterface.OnClickListener thirdListener) {
        AlertDialog.Builder builder = builder(context, title, message);
        builder.setPositiveButton(firstText, firstListener);
        // Where the neutral button appears is decided by the platform's dialog layout, not by the
        // order of these calls.
        builder.setNeutralButton(secondText, secondListener);
        builder.setNegativeButton(thirdText, thirdListener);
        return builder.show();
    }

    private static AlertDialog.Builder builder(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        return builder;
    }
}
