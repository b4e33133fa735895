/*
 * Maps numeric result codes to statuses with Polish descriptions. OK carries 200, each error
 * constant carries its own code, and UNKNOWN (-1) is the fallback for any code not listed.
 */
package pl.allelin.p24lib;

public enum P24PaymentResultStatus {

	OK(200, "OK"), 
	
	ERR00(0, "Nieprawidłowe wywołanie skryptu."),
	ERR01(1, "Nie uzyskano od sklepu potwierdzenia odebrania odpowiedzi autoryzacyjnej."),
	ERR02(2, "Nie uzyskano odpowiedzi autoryzacyjnej."),
	ERR03(3, "To zapytanie było już przetwarzane."),
	ERR04(4, "Zapytanie autoryzacyjne niekompletne lub niepoprawne."),
	ERR05(5, "Nie udało się odczytać konfiguracji sklepu internetowego."),
	ERR06(6, "Nieudany zapis zapytania autoryzacyjnego."),
	ERR07(7, "Inna osoba dokonuje płatności."),
	ERR08(8, "Nieustalony status połączenia ze sklepem."),
	ERR09(9, "Przekroczono dozwoloną liczbę poprawek danych."),
	ERR10(10, "Nieprawidłowa kwota transakcji!"),

	ERR49(49, "Zbyt wysoki wynik oceny ryzyka transakcji."),

	ERR51(51, "Nieprawidłowe wywołanie strony."),
	ERR52(52, "Błędna informacja zwrotna o sesji!"),
	ERR53(53, "Błąd transakcji !"),
	ERR54(54, "Niezgodność kwoty transakcji!"),
	ERR55(55, "Nieprawidłowy kod odpowiedzi!"),
	ERR56(56, "Nieprawidłowa karta."),
	ERR57(57, "Niezgodność flagi TEST!"),
	ERR58(58, "Nieprawidłowy numer sekwencji!"),
	ERR59(59, "Nieprawidłowa waluta transakcji!"),

	ERR101(101, "Błąd wywołania strony."),
	ERR102(102, "Minął czas na dokonanie transakcji"),
	ERR103(103, "Nieprawidłowa kwota przelewu."),
	ERR104(104, "Transakcja oczekuje na potwierdzenie."),
	ERR105(105, "Transakcja dokonana po dopuszczalnym czasie."),

	ERR161(161, "Żądanie transakcji przerwane przez użytkownika."),
	ERR162(162, "Żądanie transakcji przerwane przez użytkownika"),
	
	UNKNOWN(-1, "Nieznany błąd");

	/**
	 * Linear search over values() in declaration order, where the first match wins; the listed
	 * codes are distinct. For example, 104 returns ERR104, while an unlisted 11 falls through to
	 * UNKNOWN. Passing -1 also returns UNKNOWN, through its own code.
	 */
	public static P24PaymentResultStatus getStatusByCode(int code) {
		for (P24PaymentResultStatus status : P24PaymentResultStatus.values()) {
			if (status.code == code)
				return status;
		}

		return UNKNOWN;
	}

	/**
	 * Public final fields that mirror the getters; P24PaymentResult.getStatusMessage reads
	 * description directly.
	 */
	public final int code;
	public final String description;

	private P24PaymentResultStatus(int code, String description) {
		this.code = code;
		this.description = description;
	}

	public int getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}

}
