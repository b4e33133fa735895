/*
 * Shows the user's transaction history as a list. onCreateView calls getHistory, which shows a
 * loader and sends a GET request for the user's transactions through an ApiReference that reports
 * back to this fragment. The JSONObject callback turns the "transactions" array into string maps
 * and either shows an empty-state text or binds them to an AdapterHistory. Tapping a row saves the
 * list's scroll state in ActivityMain.LIST_CACHE_HISTORY, resolves names through Database and
 * opens the receipt, and a later list build restores that saved state. The error callback hides
 * the loader and shows a generic error dialog, and onDestroy destroys the last request.
 */
package pl.bravaria;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.bravaria.adapters.AdapterHistory;
import pl.bravaria.core.Database;

public class FragmentHistory extends Fragment implements ApiReferenceDelegate
{
	/**
	 * Holds the latest request so onDestroy can destroy it; each getHistory call replaces it.
	 */
	ApiReference arHistory;
	
	private RelativeLayout loader;
	private ListView list;
	
	TextView error;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ViewGroup root = ( ViewGroup ) inflater.inflate( R.layout.fragment_history, null);
		
		loader = ( RelativeLayout ) root.findViewById( R.id.loader );
		loader.setVisibility(View.GONE);
		
		error = ( TextView ) root.findViewById( R.id.history_error );
		error.setVisibility(View.GONE);
		
		list = ( ListView ) root.findViewById( R.id.history_listview );
		
		((ActivityMain) getActivity()).setToolbarTitle(getResources().getString(R.string.navigation_history));

		getHistory();
		
		return root;
	}
	
	public void getHistory()
	{
		error.setVisibility(View.GONE);
		
		// The loader stays up until the JSONObject or the error callback. The error text is hidden
		// first so a repeated call starts clean.
		loader.setVisibility(View.VISIBLE);
		
		arHistory = new ApiReference( this );
		// The URL is ActivityMain.API_URL plus the transactions path with ActivityMain.TOKEN as a
		// query parameter; the answer arrives in this fragment's onJsonReturn or onJsonError.
		arHistory.getREST(getActivity().getApplicationContext(), ActivityMain.API_URL + "user/transactions?token=" + ActivityMain.TOKEN );
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// Null only if getHistory never ran, for example when no view was created.
		if( arHistory != null )
		{
			arHistory.destroy();
		}
	}
	
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * An array response is ignored; only the object form holding "transactions" is handled.
	 */
	@Override
	public void onJsonReturn(ApiReference ar, Header[] headers, JSONArray response) {}

	@Override
	public void onJsonReturn(ApiReference ar, Header[] headers, JSONObject response) {
		// Hidden first, so the loader also disappears when the parsing below throws.
		loader.setVisibility(View.GONE);
		
		LinkedList<HashMap<String, String>> data = new LinkedList<HashMap<String, String>>();
		HashMap<String, String> item;
		
		String id;
		String merchant_id;
		String drink_id;
		String option_id;
		String date;
		
		try 
		{
			JSONArray aTransactions = response.getJSONArray( "transactions" );
			
			for (int i = 0; i < aTransactions.length(); i++) 
			{
		    	JSONObject o = aTransactions.getJSONObject(i);
		    	
		    	// Numeric ids are read as ints and turned into strings by concatenation, so 42
		    	// becomes "42". A missing or non-numeric field throws JSONException, which stops
		    	// the loop and leaves the list as it was.
		    	id = o.getInt( "id" ) + "";
		    	merchant_id = o.getInt( "merchant_id" ) + "";
		    	drink_id = o.getInt( "drink_id" ) + "";
		    	option_id = o.getInt( "option_id" ) + "";
		        date = o.getString( "date" );
		        
		        item = new HashMap<String, String>();
		        item.put( "id" , id );
		        item.put( "merchant_id" , merchant_id );
		        item.put( "drink_id" , drink_id );
		        item.put( "option_id" , option_id );
		        item.put( "date" , date );
		        data.add( item );
			}
			
			// An empty array shows the error text as the empty-state message instead of an empty
			// list.
			if( aTransactions.length() == 0 )
			{
				error.setVisibility(View.VISIBLE);
			}
			else
			{
				error.setVisibility(View.GONE);
				
				AdapterHistory adapter = new AdapterHistory( getActivity(), data );
				list.setAdapter(adapter);
		        
				// restore the scroll position saved before opening a receipt
				if( ActivityMain.LIST_CACHE_HISTORY != null )
				{
					// Restored after setAdapter, so the saved position applies to rows that now
					// exist.
					list.onRestoreInstanceState( ActivityMain.LIST_CACHE_HISTORY );
				}
				
				list.setOnItemClickListener( new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) 
					{
						// Saved before leaving, so the next list build can scroll back to the same
						// place.
						ActivityMain.LIST_CACHE_HISTORY = list.onSaveInstanceState();
						
						HashMap<String, String> map = ( ( AdapterHistory ) list.getAdapter() ).getHistory(position);
				        
				        String id_history = map.get( "id" );
				        String id_merchant = map.get( "merchant_id" );
				        // Names come from the local Database by the ids kept in the row map; the
				        // drink text is the drink name, a space and the option name.
				        String merchant_name = Database.getInstance( getActivity().getApplicationContext() ).getMerchantName( map.get( "merchant_id" ) );
				        String datetime = map.get( "date" );
				        String drink = Database.getInstance( getActivity().getApplicationContext() ).getDrinkName( map.get( "drink_id" ) ) + 
				        		" " + Database.getInstance( getActivity().getApplicationContext() ).getOptionName( map.get( "option_id" ) );
				        
				        ((ActivityMain) getActivity()).openReceipt( id_history, datetime, drink, merchant_name, true, id_merchant );
					}
				});
			}

	        
		}
		catch (JSONException e) {}
	}

	@Override
	public void onApiError(ApiReference ar) {
		
	}
	
	@Override
	public void onJsonError(ApiReference ar, int statusCode, String error,
			String errorCode) {
		// The dialog shows the generic title and message joined by a newline.
		loader.setVisibility(View.GONE);
		((ActivityMain) getActivity()).showDialog(getResources().getString(R.string.error_generic_title) + "\n" + getResources().getString(R.string.error_generic_message));
	}

	@Override
	public void onConnectionLost() { ((ActivityMain) getActivity()) .showOfflineDialog(); }
}
