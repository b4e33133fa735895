/*
 * Background task that takes the HTML of a returned page, checks whether it carries a payment
 * verification form and, if so, decrypts the form's data with the config's public key.
 * execute(html) first shows a progress message on the UI thread, and doInBackground then does the
 * parsing. After that, handleResult hides the loading view and either hands the form fields and
 * decrypted data to the activity or reports the caught error. The result maps and the exception
 * are written in the background and read only after it completes.
 */
package pl.allelin.p24lib;

import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import pl.allelin.p24lib.helper.Logger;
import pl.allelin.p24lib.res.StringRes;
import pl.allelin.p24lib.util.CryptoUtils;

class PaymentVerifyTask extends AsyncTask
{

    private final P24Config config;

    private Map verifiedData;

    private Exception exception;

    private Map formParams;
    final TransferActivity activity;

    public PaymentVerifyTask(final TransferActivity activity, P24Config config) {
        super();
        verifiedData = new HashMap();
        formParams = new HashMap();
        this.activity = activity;
        this.config = config;
    }

    /**
     * Builds the field map from the form's hidden inputs. Only the merchant id input is optional.
     * A missing session, order, amount, currency or status input makes first() return null and
     * throw, and verifyResponse catches that.
     */
    private Map buildFormParams(Element el) {
        HashMap map = new HashMap();
        Element elm = el.select("input[name=p24_id_sprzedawcy]").first();
        if (elm != null)
            map.put("merchant_id", elm.attr("value"));
        String sessionId = el.select("input[name=p24_session_id]").first().attr("value");
        String sessionCounter = null;
        // A session value "abc|2" becomes session_id "abc" plus session_id_postfix "2". Values
        // such as "abc" or "a|b|c", which do not split into exactly two parts, are kept whole with
        // no postfix.
        String[] spl = sessionId.split("\\|");
        if (spl.length == 2) {
            sessionId = spl[0];
            sessionCounter = spl[1];
        }
        map.put("session_id", sessionId);
        if (sessionCounter != null)
            map.put("session_id_postfix", sessionCounter);
        map.put("order_id", el.select("input[name=p24_order_id]").first().attr("value"));
        map.put("order_id_full", el.select("input[name=p24_order_id_full]").first().attr("value"));
        map.put("amount", el.select("input[name=p24_kwota]").first().attr("value"));
        map.put("currency", el.select("input[name=p24_waluta]").first().attr("value"));
        map.put("status", el.select("input[name=p24_status]").first().attr("value"));
        return map;
    }

    protected Boolean verifyResponse(String... params) {
        try {
            Document doc = Jsoup.parse(params[0]);
            Element form = doc.getElementById("flang");
            if (form == null)
                return false;
            Element maction = form.select("input[name=m_action]").first();
            String action = maction != null ? maction.attr("value") : "";
            Element mdata = form.select("input[name=m_data]").first();
            String data = mdata != null ? mdata.attr("value") : "";
            // Any other action, including an absent input that reads as the empty string, returns
            // false without setting exception, so handleResult only hides the loading view.
            if (action.equals("verify")) {
                formParams = buildFormParams(form);
                verifiedData = CryptoUtils.decryptResponse(data, config.getP24PublicKey());
                return true;
            }
        } catch (Exception e) {
            Logger.error(e);
            exception = e;
        }
        return false;
    }


    @Override
    protected Object doInBackground(Object[] objects) {
        return verifyResponse((String) objects[0]);
    }

    @Override
    protected void onPostExecute(Object o) {
        handleResult((Boolean) o);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        try {
            activity.showProgress(StringRes.verifyingMessage);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    protected void handleResult(Boolean result) {
        super.onPostExecute(result);

        activity.hideLoading();
        if (result) {
            activity.verifyPayment(formParams, verifiedData);
        } else if (exception != null) {
            Logger.error(exception.getLocalizedMessage(), exception);
            activity.showError(StringRes.VERIFICATION_FAILED);
        }
    }
}
