/*
 * Shows the list of posts fetched from the API. onCreateView binds the views and starts the
 * request through getNews, and the result comes back through the ApiReferenceDelegate callbacks.
 * onJsonReturn turns each post into a map of strings for AdapterNews. A click on an item saves the
 * list's scroll state in the static ActivityMain.LIST_CACHE_HISTORY and asks the activity to open
 * that item by its hash. The list restores that state once it is rebuilt, so coming back from
 * details keeps the scroll position.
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

import pl.bravaria.adapters.AdapterNews;

public class FragmentNews extends Fragment implements ApiReferenceDelegate {

	/**
	 * The most recent request, kept so onDestroy can destroy it.
	 */
	ApiReference arNews;
	private ListView list;
	private RelativeLayout loader;
	TextView error;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_news, null); 
		
		loader=(RelativeLayout)root.findViewById(R.id.loader);
		// The loader and the error text start hidden; getNews shows the loader, and the callbacks
		// decide whether the error appears.
		loader.setVisibility(View.GONE);
		
		error = (TextView)root.findViewById(R.id.news_error);
		error.setVisibility(View.GONE);
		
		list= (ListView)root.findViewById(R.id.news_listview);
		
		// Must run after loader and error are assigned, because getNews changes their visibility.
		getNews();
		
		((ActivityMain)getActivity()).setToolbarTitle(getResources().getString(R.string.navigation_news));
		((ActivityMain)getActivity()).hideBadge();
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        	// Saved before leaving so that onJsonReturn can restore the same scroll position
	        	// when this list is rebuilt.
	        	ActivityMain.LIST_CACHE_HISTORY = list.onSaveInstanceState();  
	        	((ActivityMain)getActivity()).openNewsDetails(((AdapterNews)list.getAdapter()).getItemHash(position));
	        }
	    });
		
		return root; 
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    if(arNews!=null)arNews.destroy();
	}
	
	@Override
	public void onLowMemory() {
	    super.onLowMemory();
	}

	public void getNews(){
		
		error.setVisibility(View.GONE);
		loader.setVisibility(View.VISIBLE);
		
		// This fragment is the delegate, so the result arrives in onJsonReturn, onJsonError,
		// onApiError or onConnectionLost.
		arNews = new ApiReference(this);
		arNews.getREST(getActivity().getApplicationContext(),ActivityMain.API_URL+"posts?token="+ActivityMain.TOKEN);
	}

	@Override
	public void onJsonError(ApiReference ar, int statusCode, String error, String errorCode) {
		// Only the loader is hidden; the error text stays hidden and the list keeps whatever
		// adapter it had.
		loader.setVisibility(View.GONE);
	}

	@Override
	public void onJsonReturn(ApiReference ar, Header[] headres, JSONArray response) { }
	
	@Override
	public void onJsonReturn(ApiReference ar, Header[] headres, JSONObject response) {
		
		loader.setVisibility(View.GONE);
		
		// One map per post, with all values as strings; for example, a boolean new of true is
		// stored as "true" through string concatenation.
		LinkedList<HashMap<String,String>> data = new LinkedList<HashMap<String,String>>();
		try {
			
			JSONArray aPosts = response.getJSONArray("posts");
			
			for(int i = 0; i < aPosts.length(); i++){
				JSONObject post = aPosts.getJSONObject(i);
				
				String title = post.getString("title");
				String content = post.getString("content");
				String content_type = post.getString("content_type");
				String merchant_id = post.getString("merchant_id");
				String date = post.getString("date");
				String _new = post.getBoolean("new")+"";
				
				HashMap<String,String> item = new HashMap<String, String>();
				
				item.put("title", title);
				item.put("content", content);
				item.put("content_type", content_type);
				item.put("merchant_id", merchant_id);
				item.put("date", date);
				item.put("new", _new);
				
				// Image is the only optional field; every other field is read with getString or
				// getBoolean, which throw when the key is missing.
				if(post.has("image")){
					String image = post.getString("image");
					item.put("image", image);
				}
				
				data.add(item);
			}
			
			// An empty posts array shows the error text and sets no adapter.
			if(aPosts.length()==0){
				error.setVisibility(View.VISIBLE);
			}else{
				
				AdapterNews adapter = new AdapterNews(getActivity(),data);
				list.setAdapter(adapter);
				error.setVisibility(View.GONE);
				
				// The state is restored after the adapter is set, so the saved position has items
				// to point at.
				if(ActivityMain.LIST_CACHE_HISTORY!=null)
				list.onRestoreInstanceState(ActivityMain.LIST_CACHE_HISTORY);
				
			}
			
		} catch (JSONException e) {
			// One bad post stops the whole parse, so no partial list is shown; only the generic
			// error dialog appears.
			e.printStackTrace();
			((ActivityMain)getActivity()).showDialog(getResources().getString(R.string.error_generic_title)+"\n"+getResources().getString(R.string.error_generic_message));
		}
	}

	@Override
	public void onApiError(ApiReference ar) { }

	@Override
	public void onConnectionLost() {
		((ActivityMain)getActivity()).showOfflineDialog();
	}
	
}
