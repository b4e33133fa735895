/*
 * Shows one post in full, built only from string arguments whose keys match the maps built in
 * FragmentNews. It sets the new badge, the optional image, the content and a date converted to the
 * device time zone. It then fills the merchant section: for a real merchant id, the button opens
 * that merchant, and the name and logo come from the local Database; otherwise the button is
 * hidden and a fixed title and the default logo are shown. Of the API callbacks, only
 * onConnectionLost does anything, since this fragment starts no request.
 */
package pl.bravaria;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import cz.msebera.android.httpclient.Header;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONObject;

import pl.bravaria.core.CircleImageView;
import pl.bravaria.core.Database;

public class FragmentNewsDetails extends Fragment implements ApiReferenceDelegate {

	protected ImageLoader imageLoader = ImageLoader.getInstance();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_news_details, null); 
		
		// bNew and bMerchant_id are called with equals below, so those two arguments must be
		// present; image may be missing.
		final String bTitle = getArguments().getString("title");
		final String bContent = getArguments().getString("content");
		final String bContent_type = getArguments().getString("content_type");
		final String bMerchant_id = getArguments().getString("merchant_id");
		final String bDate = getArguments().getString("date");
		final String bNew = getArguments().getString("new");
		final String bImage = getArguments().getString("image");
		
		Button ok = (Button)root.findViewById(R.id.news_goto);
		ok.setText(getResources().getString(R.string.receipt_go_to_merchant_button));
		
		TextView title = (TextView)root.findViewById(R.id.item_news_merchant);
        TextView content = (TextView)root.findViewById(R.id.item_news_content);
        ImageView image = (ImageView)root.findViewById(R.id.item_news_image);
        CircleImageView logo = (CircleImageView) root.findViewById(R.id.item_news_logo);
        TextView _new = (TextView)root.findViewById(R.id.item_news_new);
        RelativeLayout _newBack = (RelativeLayout)root.findViewById(R.id.item_news_new_back);
        TextView date = (TextView)root.findViewById(R.id.item_news_date);
    
        //NEW BADGE
        if(bNew.equals("true")){
        	_newBack.setVisibility(View.VISIBLE);
        }
        else
        {
        	_newBack.setVisibility(View.GONE);
        }
        
        //IMAGE
        if(bImage != null && !bImage.equals("")){
        	image.setImageBitmap(null);
        	image.setVisibility(View.VISIBLE);
        	// The image loader fetches the image from the URI asynchronously into the view.
        	imageLoader.displayImage(bImage, image); 
        }
        else
        {
        	image.setImageBitmap(null);
        	image.setVisibility(View.GONE);
        }
       
        //LOGO
        logo.setImageResource(R.drawable.n_bravaria);
        
        //CONTENT
        content.setText(bContent);
        
        //DATE
        try{
            // Parses an ISO 8601 timestamp with milliseconds and an offset, moves it into the
            // device's zone, then prints it as zero-padded day.month.year with a 24-hour time.
            DateTime dt = ISODateTimeFormat.dateTime().withZone(DateTimeZone.getDefault()).parseDateTime(bDate); 
            DateTimeFormatter fmt = DateTimeFormat.forPattern("dd.MM.yyyy, HH:mm:ss");
            String dateText = dt.toString(fmt);
            date.setText(dateText);
        }
        catch(IllegalArgumentException e){ }
		
		// The id arrives as text, so a missing merchant shows up here as the literal string "null"
		// and not as a null reference.
		if(!bMerchant_id.equals("null")){
			
	        ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((ActivityMain)getActivity()).openMerchant(bMerchant_id);
				}
			});
			
	        // An empty name or logo from the Database selects the fixed fallback below; both
	        // results are called with equals, so they must not be null.
	        String merchantName = Database.getInstance(getActivity().getApplicationContext()).getMerchantName(bMerchant_id);
	        String merchantLogo = Database.getInstance(getActivity().getApplicationContext()).getMerchantLogo(bMerchant_id);  
	        
	        //TITLE MERCHANT
	        if(merchantName.equals("")){
	        	title.setText("Cupline Crew");
	        }
	        else
	        {
	        	title.setText(merchantName);
	        }
	        
	        //LOGO MERCHANT
	        if(merchantLogo.equals("")){
	        	logo.setImageResource(R.drawable.n_bravaria);
	        }
	        else
	        {
	        	imageLoader.displayImage(merchantLogo, logo); 
	        }
	        
		}
		else
		{
			// With no merchant there is nothing to open, so the button is hidden and the fixed
			// title and default logo are used.
			ok.setVisibility(View.GONE);
			title.setText("Cupline Crew");
			logo.setImageResource(R.drawable.n_bravaria);
		}
		
		return root; 
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	}
	
	@Override
	public void onLowMemory() {
	    super.onLowMemory();
	}

	@Override
	public void onJsonError(ApiReference ar, int statusCode, String error, String errorCode) { }
	@Override
	public void onJsonReturn(ApiReference ar, Header[] headres, JSONArray response) { }
	@Override
	public void onJsonReturn(ApiReference ar, Header[] headres, JSONObject response) { }
	@Override
	public void onApiError(ApiReference ar) { }
	@Override
	public void onConnectionLost() {
		((ActivityMain)getActivity()).showOfflineDialog();
	}
	
}
