/*
 * Wraps one JSONParser request and relays its callbacks to an ApiReferenceDelegate, passing itself
 * along so the delegate can tell which request answered. Callers can tag it with a merchant id and
 * an action before sending and read them back in the callback. destroy releases the parser. It
 * also holds MD5 hex hashing and recursive helpers that write maps, collections and arrays into a
 * JSONStringer.
 */
package pl.bravaria;

import android.content.Context;

import cz.msebera.android.httpclient.Header;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

import pl.bravaria.core.JSONParser;
import pl.bravaria.core.JSONParserDelegates;

public class ApiReference	implements JSONParserDelegates
{
	public JSONParser jsonParser = new JSONParser();
	ApiReferenceDelegate delegate;
	
	private String id_merchant;
	private String action;
	
	public ApiReference(ApiReferenceDelegate dg)
	{
		delegate = dg;
	}
	
	/**
	 * Stores a tag pair that the class only returns later, so a delegate serving several requests
	 * can tell them apart.
	 */
	public void setIdMerchant(String id_merchant, String action)
	{
		this.id_merchant 	= id_merchant;
		this.action 		= action;
	}
	
	public String getIdMerchant()
	{
		return this.id_merchant;
	}
	
	public String getAction()
	{
		return this.action;
	}
	
	public void destroy()
	{
		jsonParser.destroy();
	}
	
	/**
	 * Every REST call hands this object to the parser as the receiver, so results arrive in the
	 * overrides below and are then forwarded to the delegate.
	 */
	public void postREST(Context context, String url, JSONObject params)
	{
		jsonParser.postREST(context, url, params, this);	
	}
	
	public void patchREST(Context context, String url, JSONObject params)
	{
		jsonParser.patchREST(context, url, params, this);
	}
	
	public void getREST(Context context, String url)
	{
		jsonParser.getREST(context, url, this);	
	}
	
	public void deleteREST(String url)
	{
		jsonParser.deleteREST(url, this);
	}
	
	@Override
	public void onJsonReturn(Header[] headers, JSONObject response)
	{
		delegate.onJsonReturn(this, headers, response);
	}
	
	@Override
	public void onJsonError(int statusCode, String error, String errorCode)
	{
		delegate.onJsonError(this, statusCode, error, errorCode);
	}

	@Override
	public void onJsonReturn(Header[] headers, JSONArray response)
	{
		delegate.onJsonReturn(this, headers, response);
	}

    /**
     * Hashes the bytes of s in the platform default charset and returns 32 lowercase hex
     * characters. Masking with 0xFF keeps negative bytes positive, and a single digit is padded,
     * so 0x0A becomes "0a".
     */
    public static final String md5(final String s)
    {
        try
        {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            
            byte messageDigest[] = digest.digest();
            
            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            
            for (int i=0; i<messageDigest.length; i++)
            {
            	String h = Integer.toHexString(0xFF & messageDigest[i]);
            	
            	while (h.length() < 2)
                    h = "0" + h;
                
                hexString.append(h);
            }
            
            return hexString.toString();

        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        
        // Reached only when the MD5 algorithm is unavailable, and in that case the method returns
        // an empty string.
        return "";
    }

    /**
     * Writes the map as a JSON object. Keys are turned into text with String.valueOf, so a null
     * key becomes "null", and each value is written through toJSONValue.
     */
    public void toJSON(Map<?,?> map, JSONStringer stringer) throws JSONException
    {
    	stringer.object();
    	
    	for (Map.Entry<?,?> e : map.entrySet())
    	{
    		stringer.key(String.valueOf(e.getKey()));
    		toJSONValue(e.getValue(), stringer);
    	}
    	
    	stringer.endObject();
    }
    
    public void toJSONValue(Object value, JSONStringer stringer) throws JSONException
    {
    	// null is written as JSON null. Collections and maps recurse into toJSON, and arrays
    	// become JSON arrays; any other object goes straight to JSONStringer.value.
    	if(value == null)
    	{
    		stringer.value(null);
    	}
    	else if(value instanceof Collection)
    	{
    		toJSON((Collection<?>)value, stringer);
    	}
    	else if(value instanceof Map)
    	{
    		toJSON((Map<?,?>)value, stringer);
    	}
    	else if(value.getClass().isArray())
    	{
    		// Primitive arrays cannot be cast to Object[], so each supported element type is
    		// iterated on its own inside a single array.
    		if(value.getClass().getComponentType().isPrimitive())
    		{
    			stringer.array();
    			
    			if(value instanceof byte[])
    			{
    				for(byte b : (byte[]) value)
    				{
    					stringer.value(b);
    				}
    			}
    			else if(value instanceof short[])
    			{
    				for(short s : (short[]) value)
    				{
    					stringer.value(s);
    				}
    			}
    			else if(value instanceof int[])
    			{
    				for(int i : (int[]) value)
    				{
    					stringer.value(i);
    				}
    			}
    			else if(value instanceof float[])
    			{
    				for(float f : (float[]) value)
    				{
    					stringer.value(f);
    				}
    			}
    			else if(value instanceof double[])
    			{
    				for(double d : (double[]) value)
    				{
    					stringer.value(d);
    				}
    			}
    			else if(value instanceof char[])
    			{
    				for(char c : (char[]) value)
    				{
    					stringer.value(c);
    				}
    			}
    			else if(value instanceof boolean[])
    			{
    				for(boolean b : (boolean[]) value)
    				{
    					stringer.value(b);
    				}
    			}
    			
    			stringer.endArray();
    		}
    		else
    		{
    			// Object arrays recurse element by element, so nested arrays, maps and collections
    			// all become nested JSON.
    			toJSON((Object[])value, stringer);
    		}
    	}
    	else
    	{
    		stringer.value(value);
    	}
    }
    
    public void toJSON(Object[] array, JSONStringer stringer) throws JSONException
    {
    	stringer.array();
    	
    	for(Object o : array)
    	{
    		toJSONValue(o, stringer);
    	}
    	
    	stringer.endArray();
    }
    
    public void toJSON(Collection<?> collection, JSONStringer stringer) throws JSONException
    {
    	stringer.array();
    	
    	for(Object o : collection)
    	{
    		toJSONValue(o, stringer);
    	}
    	
    	stringer.endArray();
    }

	@Override
	public void onConnectionLost()
	{
		delegate.onConnectionLost();
	}
}
