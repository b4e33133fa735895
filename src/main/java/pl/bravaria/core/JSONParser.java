package pl.bravaria.core;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * REST client on loopj's AsyncHttpClient. Bodies go as JSON. A 2xx answer goes to the delegate as a
 * JSONObject or a JSONArray by the root of the body, an HTTP error as its status and body text, and
 * a failed connection (status 0) as onConnectionLost. Callbacks arrive on the thread that made the
 * request, which is the main thread for every caller.
 */
public class JSONParser {

    private static final AsyncHttpClient client = new AsyncHttpClient();

    private final List<RequestHandle> requests = new ArrayList<RequestHandle>();
    private boolean destroyed = false;

    public void getREST(Context context, String url, JSONParserDelegates delegate) {
        requests.add(client.get(context, url, handler(delegate)));
    }

    public void postREST(Context context, String url, JSONObject params, JSONParserDelegates delegate) {
        requests.add(client.post(context, url, body(params), "application/json", handler(delegate)));
    }

    public void patchREST(Context context, String url, JSONObject params, JSONParserDelegates delegate) {
        requests.add(client.patch(context, url, body(params), "application/json", handler(delegate)));
    }

    public void deleteREST(String url, JSONParserDelegates delegate) {
        requests.add(client.delete(url, handler(delegate)));
    }

    /**
     * Cancels every request still in flight. An answer already queued for the main thread is
     * dropped by the destroyed flag, so no callback reaches a destroyed screen.
     */
    public void destroy() {
        destroyed = true;
        for (RequestHandle request : requests) {
            request.cancel(true);
        }
        requests.clear();
    }

    private StringEntity body(JSONObject params) {
        return new StringEntity(params.toString(), ContentType.APPLICATION_JSON);
    }

    private TextHttpResponseHandler handler(final JSONParserDelegates delegate) {
        return new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (destroyed) {
                    return;
                }
                String text = responseString == null ? "" : responseString;
                try {
                    Object json = new JSONTokener(text).nextValue();
                    if (json instanceof JSONArray) {
                        delegate.onJsonReturn(headers, (JSONArray) json);
                    } else if (json instanceof JSONObject) {
                        delegate.onJsonReturn(headers, (JSONObject) json);
                    } else {
                        delegate.onJsonError(statusCode, "Not a JSON object or array", text);
                    }
                } catch (JSONException e) {
                    delegate.onJsonError(statusCode, e.getMessage(), text);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (destroyed) {
                    return;
                }
                // Status 0: no answer at all (no network, refused, timed out, unknown host).
                if (statusCode == 0) {
                    delegate.onConnectionLost();
                } else {
                    String message = throwable == null ? "" : throwable.getMessage();
                    delegate.onJsonError(statusCode, message, responseString == null ? "" : responseString);
                }
            }
        };
    }
}
