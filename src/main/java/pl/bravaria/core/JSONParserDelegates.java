/*
 * Callbacks for a JSON request: lost connection, an object or array body with headers, or an error
 * status with raw text.
 */
package pl.bravaria.core;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

public interface JSONParserDelegates {
    void onConnectionLost();
    void onJsonReturn(Header[] headers, JSONObject jObject);
    void onJsonReturn(Header[] headers, JSONArray jArray);
    void onJsonError(int statusCode, String error, String jString);
}
