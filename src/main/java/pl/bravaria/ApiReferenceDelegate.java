package pl.bravaria;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Callbacks that ApiReference forwards, each JSON result or error paired with the ApiReference
 * that issued it.
 */
interface ApiReferenceDelegate
{
	public void onJsonReturn(ApiReference ar, Header[] headers, JSONObject response);
	public void onJsonError(ApiReference ar, int statusCode, String error, String errorCode);
	public void onApiError(ApiReference ar);
	public void onJsonReturn(ApiReference ar, Header[] headers, JSONArray response);
	public void onConnectionLost();
}
