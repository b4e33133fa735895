package pl.allelin.p24lib;

import android.content.Context;
import android.content.Intent;

/**
 * Podstawowwa klasa SDK. Zawiera metody do wystartowania Activity
 * przekazującego do banku oraz do uzyskania wyniku transakcji.
 */
public class P24 {

	private P24Config config;

	/**
	 * Konstruktor.
	 * @param config Obiekt konfiguracji.
	 */
	public P24(P24Config config) {
		super();

		this.config = config;
	}

	public P24Config getConfig() {
		return config;
	}

	/**
	 * Tworzy Intent, po uruchomieniu którego zobaczymy nową Activity z ekranem
	 *	"Strona banku".
	 * @param context Kontekst.
	 * @param payment Obiekt zawierający parametry wywołania płatności.
	 * @return Intent aktywności przekierowującej do systemów bankowych.
	 */
	public Intent getPaymentIntent(Context context, P24Payment payment) {
		Intent intent = new Intent(context, TransferActivity.class);

		intent.putExtra("custom_p24_config", config);
		intent.putExtra("custom_p24_payment", payment);
		
		return intent;
	}

	/**
	 * Zwraca obiekt z wynikiem transakcji. Metoda powinna być wywołana podczas
	 * obsługi zdarzenia Activity.onActivityResult(), w którym przekazywany jest
	 * Intent zawierający powyższy obiekt.
	 * @param data Intent aktywności płatniczej.
	 * @return Obiekt P24PaymentResult.
	 */
	public P24PaymentResult getPaymentResult(Intent data) {
		return (P24PaymentResult) data.getSerializableExtra("custom_p24_payment_result");
	}

}
