/*
 * Serializable merchant settings carried to the payment activity in the Intent, next to the
 * payment itself. The constructor fills in defaults, and setters overwrite them without checks.
 * Test mode selects the sandbox or production base URL, from which getP24Url and getFullP24Url
 * build page addresses. The service public key is parsed once in a static initializer and shared
 * by every instance.
 */
package pl.allelin.p24lib;

import java.io.Serializable;
import java.security.PublicKey;

import pl.allelin.p24lib.helper.Logger;
import pl.allelin.p24lib.res.StringRes;
import pl.allelin.p24lib.util.CryptoUtils;

public class P24Config implements Serializable {

	/**
	 * Wersja SDK
	 */
	public final static String P24_SDK_VERSION = "2.0.6.a";

	/**
	 * Wersja API Przelewy24.
	 */
	public final static String P24_API_3_2 = "3.2";

	/**
	 * Key text in PEM framing, parsed once by the static block below into publicKey.
	 */
	public static final String P24_PUBLIC_KEY = "-----BEGIN PUBLIC KEY-----"
			+ "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDRHojev9Rf0Lyb0T2N"
			+ "aoillwGruuH9UXdYVW739MqWx9JtRxyiXjhZnfzqhX/yo6OWR+1VADbw"
			+ "A/U2axXnhF5FS5m/v/eDqpBLjfcwMCdhV4Zl2NGRp3zn0N8kSCrEe79P"
			+ "HA68HSO2w9QL6d3+HX5KjvdrSDeYx8FAfkXMEzj1eQIDAQAB"
			+ "-----END PUBLIC KEY-----";

	/**
	 * Static fields are not serialized, so each process re-parses the key on class load. If
	 * parsing fails, the initializer only logs the error, this stays null, and getP24PublicKey
	 * returns null.
	 */
	private static PublicKey publicKey;
	
	static {
		try {
			publicKey = CryptoUtils.parsePublicKey(P24_PUBLIC_KEY);
		} catch (Exception e) {
			Logger.error(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Bez auto-zamykania przez zewnętrzny kod.
	 */
	public static int NO_AUTO_FINISH = 0;

	/**
	 * Bit ze wskaźnikiem, że płatność kartą płatniczą jest dopuszczalna.
	 */
	public static int P24_CHANNEL_CARDS = 1;

	/**
	 * Bit ze wskaźnikiem, że płatność przelewem płatniczą jest dopuszczalna.
	 */
	public static int P24_CHANNEL_TRANSFERS = 2;

	/**
	 * Bit ze wskaźnikiem, że płatność PayByLink jest dopuszczalna.
	 */
	public static int P24_CHANNEL_PBL = 64;

	/**
	 * Bit ze wskaźnikiem, że płatność przelewem 24/7 jest dopuszczalna.
	 */
	public static int P24_CHANNEL_24_7 = 16;

	/**
	 * Sets the level on the shared Logger, so it affects all library logging, not just this
	 * config.
	 */
	public static void setLogLevel(int level) {
		Logger.setLevel(level);
	}
	
	private String merchantId;
	private String crc;
	private String p24ApiVersion;
	private String title;
	private boolean storeLoginData = false;
	private boolean readSmsPasswords = false;
	private boolean useMobileStyles = true;
	private boolean dontAskForSaveLoginData = false;
	private int api2ActionBarColor;
	private int api2ActionBarBottomLineColor;
	private int api2ActionBarTextColor;
	private int timeLimit;
	private int p24Channel;
	private boolean testMode;
	private int autoFinishTimeout;

	public P24Config() {
		super();
		p24ApiVersion = P24_API_3_2;
		title = StringRes.defaultTitle;
		// Colours are ARGB ints with full alpha: a white bar and black text by default.
		api2ActionBarColor = 0xFFFFFFFF;
		api2ActionBarBottomLineColor = 0xFFFF9285;
		api2ActionBarTextColor = 0xFF000000;
		timeLimit = 150;
		// The channels form a bit mask: cards and transfers give 1 | 2 = 3; adding PBL and 24/7
		// would give 3 | 64 | 16 = 83.
		p24Channel = P24_CHANNEL_CARDS | P24_CHANNEL_TRANSFERS;
		testMode = false;
		autoFinishTimeout = NO_AUTO_FINISH;
	}

	/**
	 * Włącza lub wyłącza tryb testowy.
	 */
	public void enableTestMode(boolean useTestMode) {
		this.testMode = useTestMode;
	}

	public int getApi2ActionBarBottomLineColor() {
		return api2ActionBarBottomLineColor;
	}

	public int getApi2ActionBarColor() {
		return api2ActionBarColor;
	}

	public int getApi2ActionBarTextColor() {
		return api2ActionBarTextColor;
	}

	public int getAutoFinishTimeout() {
		return autoFinishTimeout;
	}
	
	public String getCrc() {
		return crc;
	}

	/**
	 * Appends trnDirect to the test-mode-dependent base URL, which already ends in a slash.
	 */
	public String getFullP24Url() {
		return getP24Url() + "trnDirect";
	}

	public String getMerchantId() {
		return merchantId;
	}

	public String getP24ApiVersion() {
		return p24ApiVersion;
	}

	public int getP24Channel() {
		return p24Channel;
	}

	public PublicKey getP24PublicKey() {
		return publicKey;
	}

	public String getP24Url() {
		// Evaluated on every call, so toggling test mode after construction changes all later
		// URLs.
		return testMode ? "https://sandbox.przelewy24.pl/" : "https://secure.przelewy24.pl/";
	}

	/**
	 * Zwraca URL do podstrony P24.
	 * @param p24PageName Nazwa podstrony realizującej płatność.
	 */
	public String getP24Url(String p24PageName) {
		// A null or empty page name returns the bare base URL; any other name goes under
		// trnRequest/, so "abc" gives base + "trnRequest/abc".
		if (p24PageName == null || p24PageName.equals(""))
			return getP24Url();
		else
			return getP24Url() + "trnRequest/" + p24PageName;
	}

	public boolean getReadSmsPasswords() {
		return readSmsPasswords;
	}

	public boolean getStoreLoginData() {
		return storeLoginData;
	}

	public int getTimeLimit() {
		return timeLimit;
	}
	public String getTitle() {
		return title;
	}

	public boolean isDontAskForSaveLoginData() {
		return dontAskForSaveLoginData;
	}

	public boolean isTestMode() {
		return testMode;
	}

	public boolean isUseMobileStyles() {
		return useMobileStyles;
	}

	public void setApi2ActionBarBottomLineColor(int api2ActionBarBottomLineColor) {
		this.api2ActionBarBottomLineColor = api2ActionBarBottomLineColor;
	}

	public void setApi2ActionBarColor(int api2ActionBarColor) {
		this.api2ActionBarColor = api2ActionBarColor;
	}

	public void setApi2ActionBarTextColor(int api2ActionBarTextColor) {
		this.api2ActionBarTextColor = api2ActionBarTextColor;
	}

	/**
	 * Ustawia timeout zamykania płatności.
	 */
	public void setAutoFinishTimeout(int autoFinishTimeout) {
		// NO_AUTO_FINISH (0) means no auto-finish; any other value is stored as given.
		this.autoFinishTimeout = autoFinishTimeout;
	}

	public void setCrc(String crc) {
		this.crc = crc;
	}
	
	public void setDontAskForSaveLoginData(boolean dontAskForSaveLoginData) {
		this.dontAskForSaveLoginData = dontAskForSaveLoginData;
	}

	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}

	/**
	 * Replaces the whole mask, including the cards-and-transfers default, so pass every wanted
	 * P24_CHANNEL_* bit combined with |.
	 */
	public void setP24Channel(int p24Channel) {
		this.p24Channel = p24Channel;
	}

	public void setReadSmsPasswords(boolean readSmsPasswords) {
		this.readSmsPasswords = readSmsPasswords;
	}

	/**
	 * Parametr steruje funkcjonalnością zapamiętywania danych logowania do banku.
	 */
	public void setStoreLoginData(boolean storeLoginData) {
		// This flag, readSmsPasswords and useMobileStyles are checked together: any one of them
		// enables the bank-config stores and per-bank handling in BankInitTask and
		// TransferWebViewClient.
		this.storeLoginData = storeLoginData;
	}

	public void setTimeLimit(int timeLimit) {
		this.timeLimit = timeLimit;
	}

	/**
	 * Włącza lub wyłącza style mobilne.
	 */
	public void setUseMobileStyles(boolean use) {
		this.useMobileStyles = use;
	}

}
