/*
 * Serializable payment request put into the payment Intent next to the config. It holds the
 * session, method, client details, description, language, status URL, transfer label, token,
 * amount and currency. Only the language has a default, and only the status URL is validated;
 * every other setter stores what it gets, null included.
 */
package pl.allelin.p24lib;

import java.io.Serializable;

public class P24Payment implements Serializable {

	private String sessionId;
	private String method;
	private String clientName;
	private String clientAddress;
	private String clientCity;
	private String clientZipCode;
	private String clientCountry;
	private String clientPhone;
	private String clientEmail;
	private String desc;
	private String language;
	private String p24UrlStatus;
	private String transferLabel;
	private String token;
	private int amount;
	private String currency;

	public P24Payment() {
		super();
		// Default ISO 639-1 code; setLanguage may replace it with any string, null included.
		language = "pl";
	}

	public int getAmount() {
		return amount;
	}

	public String getClientAddress() {
		return clientAddress;
	}

	public String getClientCity() {
		return clientCity;
	}

	public String getClientCountry() {
		return clientCountry;
	}

	public String getClientEmail() {
		return clientEmail;
	}

	public String getClientName() {
		return clientName;
	}

	public String getClientPhone() {
		return clientPhone;
	}

	public String getClientZipCode() {
		return clientZipCode;
	}

	public String getCurrency() {
		return currency;
	}

	public String getDesc() {
		return desc;
	}

	public String getLanguage() {
		return language;
	}

	public String getMethod() {
		return method;
	}

	public String getP24UrlStatus() {
		return p24UrlStatus;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getToken() {
		return token;
	}

	public String getTransferLabel() {
		return transferLabel;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public void setClientAddress(String clientAddress) {
		this.clientAddress = clientAddress;
	}

	public void setClientCity(String clientCity) {
		this.clientCity = clientCity;
	}

	public void setClientCountry(String clientCountry) {
		this.clientCountry = clientCountry;
	}

	public void setClientEmail(String clientEmail) {
		this.clientEmail = clientEmail;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

	public void setClientPhone(String clientPhone) {
		this.clientPhone = clientPhone;
	}

	public void setClientZipCode(String clientZipCode) {
		this.clientZipCode = clientZipCode;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	/**
	 * Kod ISO 639-1 języka, na który chcemy przełączyć stronę przekierowującą.
	 */
	public void setLanguage(String language) {
		this.language = language;
	}

	/**
	 * Metoda płatności jako identyfikator specyficzny dla P24.
	 */
	public void setMethod(String method) {
		// A non-empty method makes TransferWebViewClient hide back navigation and clear history
		// after each page load. On the main WebView it also calls bankHelper.onMethodPage.
		this.method = method;
	}
	
	/**
	 * Adres URL statusu transakcji; musi zaczynać się od http:// lub https://.
	 */
	public void setP24UrlStatus(String p24UrlStatus) throws IllegalArgumentException {
		if (p24UrlStatus == null || !p24UrlStatus.startsWith("http://") && !p24UrlStatus.startsWith("https://"))
			throw new IllegalArgumentException("P24UrlStatus must start with http:// or https://");

		// Assigned only after the check passes, so a rejected value leaves the previous URL in
		// place.
		this.p24UrlStatus = p24UrlStatus;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setTransferLabel(String transferLabel) {
		this.transferLabel = transferLabel;
	}

}
