/*
 * Holds every text the library shows as Polish string constants instead of Android resources.
 * Several names share the same text, like BUTTON_OK and okButton, or yesButton and
 * POSITIVE_BUTTON, and callers use either one, so editing one leaves the other unchanged. Each is
 * a static final String with a constant value, so Java copies it into every class that uses it at
 * compile time, and changed text takes effect only after those classes are rebuilt.
 */
package pl.allelin.p24lib.res;

/**
 * Teksty biblioteki.
 */
public class StringRes {

    public static final String defaultTitle = "Płatność";
    public static final String LOADING = "Ładowanie...";
    public static final String verifyingMessage = "Sprawdzanie płatności...";
    public static final String VERIFICATION_FAILED = "Nie udało się potwierdzić wyniku płatności";

    public static final String BACK = "Wstecz";
    public static final String DONE = "Gotowe";
    public static final String RELOAD = "Zamknij okno banku";
    /**
     * Title of BankListActivity.
     */
    public static final String SAVED_BANKS = "Zapisane banki";
    public static final String ERROR_INFO = "Jeśli strona banku nie działa, zamknij jej okno i wróć do płatności.";

    /**
     * Used by DialogHelper.showMessage for its only button.
     */
    public static final String BUTTON_OK = "OK";
    public static final String BUTTON_NO = "Nie";
    public static final String BUTTON_CANCEL = "Anuluj";
    public static final String okButton = "OK";
    public static final String cancelButton = "Anuluj";
    /**
     * yesButton and noButton are the buttons of BankPageController's SMS question;
     * SmsChoiceListener stores 1 for the positive button and 2 for any other.
     */
    public static final String yesButton = "Tak";
    public static final String noButton = "Nie";
    public static final String POSITIVE_BUTTON = "Tak";
    public static final String NEGATIVE_BUTTON = "Nie";

    public static final String alertTitle = "Komunikat";
    public static final String confirmTitle = "Potwierdzenie";
    public static final String errorMessage = "Wystąpił błąd";
    public static final String bankInitError = "Nie udało się przygotować płatności";
    public static final String paymentStartError = "Nie udało się rozpocząć płatności";

    public static final String cancelPaymentMessage = "Czy na pewno chcesz przerwać płatność?";
    public static final String closeWindowMessage = "Czy zamknąć okno banku?";

    public static final String EXIT_TITLE = "Zakończenie płatności";
    public static final String EXIT_MESSAGE = "Płatność zostanie przerwana.";
    public static final String EXIT_PAID_MESSAGE = "Jeśli płatność została już wykonana w banku, nie powtarzaj jej. Wrócisz do wyboru sposobu płatności.";
    public static final String EXIT_CONFIRM_MESSAGE = "Czy na pewno chcesz zakończyć?";

    public static final String PAGE_DIALOG_TITLE = "Błąd połączenia";
    public static final String PAGE_DIALOG_MESSAGE = "Nie udało się wczytać strony. Czy spróbować ponownie?";
    public static final String PAGE_DIALOG_POSITIVE = "Ponów";
    public static final String PAGE_DIALOG_NEGATIVE = "Przerwij";

    public static final String sslErrorTitle = "Błąd certyfikatu";
    public static final String sslErrorMessage = "Certyfikat bezpieczeństwa strony jest nieprawidłowy. Połączenie zostanie przerwane.";
    public static final String sslCancelButton = "Anuluj";

    public static final String SAVE_LOGIN_TITLE = "Dane logowania";
    public static final String SAVE_LOGIN_MESSAGE = "Czy zapamiętać dane logowania do banku na tym urządzeniu?";
    public static final String SAVE_LOGIN_OPTION_TWO = "Nigdy";

    public static final String FULL_PASSWORD_TITLE = "Podaj pełne hasło do banku";
    public static final String SHOW_PASSWORD = "Pokaż hasło";

    public static final String SMS_PASSWORD_TITLE = "Hasła z SMS-ów";
    /**
     * Asks whether passwords from received text messages should be typed into the bank page; shown
     * under SMS_PASSWORD_TITLE.
     */
    public static final String SMS_PASSWORD_MESSAGE = "Czy wpisywać na stronie banku hasła z otrzymanych SMS-ów?";
    public static final String PASSWORD_FILLED_FROM_SMS = "Wpisano hasło z SMS-a";

    /**
     * Label of the delete button on each BankListAdapter row.
     */
    public static final String DELETE = "Usuń";
    public static final String DELETE_BANK_TITLE = "Usuwanie banku";
    public static final String DELETE_BANK_MESSAGE = "Czy usunąć zapisane dane logowania do tego banku?";
}
