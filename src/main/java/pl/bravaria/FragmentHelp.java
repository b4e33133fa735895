/*
 * Builds the help screen, a menu of rows in which two rows load a web page into an embedded
 * WebView that replaces the menu, one opens an email chooser, one opens the app's store listing
 * and one shows a paged "how to use" dialog. The views are looked up once in onCreateView and kept
 * in fields that the click listeners, isWebViewVisible and hideWebView share, so those methods
 * need onCreateView to have run first. The menu and the web view are always switched together, so
 * one of them is shown while the other is gone. A progress bar covers each page load until the
 * WebViewClient reports the page finished. Of the ApiReferenceDelegate callbacks, only the
 * lost-connection one does anything: it shows the host's offline dialog.
 */
package pl.bravaria;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.bravaria.adapters.AdapterHow;

public class FragmentHelp extends Fragment implements ApiReferenceDelegate
{
	
	/**
	 * Menu rows; each one gets its click listener in onCreateView.
	 */
	RelativeLayout faq;
	RelativeLayout terms;
	RelativeLayout rate;
	RelativeLayout contact;
	RelativeLayout how;
	
	/**
	 * Every place in this class that changes the visibility of web or menu changes both at once,
	 * so exactly one of the two is on screen.
	 */
	WebView web;
	/**
	 * Shown when a page load starts and hidden again by onPageFinished or hideWebView.
	 */
	ProgressBar loader;
	
	LinearLayout menu;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ViewGroup root = ( ViewGroup ) inflater.inflate( R.layout.fragment_help , null);
		
		((ActivityMain) getActivity()).setToolbarTitle(getResources().getString(R.string.navigation_help));

		loader = ( ProgressBar ) root.findViewById( R.id.help_loader );
		
		faq = ( RelativeLayout ) root.findViewById( R.id.help_faq );
		terms = ( RelativeLayout ) root.findViewById( R.id.help_terms );
		rate = ( RelativeLayout ) root.findViewById( R.id.help_rate );
		contact = ( RelativeLayout ) root.findViewById( R.id.help_contact );
		how = ( RelativeLayout ) root.findViewById( R.id.help_how );
		
		web = ( WebView ) root.findViewById( R.id.help_web );
		
		TextView version = (TextView) root.findViewById(R.id.help_version);
		// Appends the version to whatever label the layout already holds, joined by one space, so
		// a label "Version" becomes "Version " followed by ActivityMain.VERSION.
		version.setText(version.getText().toString() + " " + ActivityMain.VERSION);
		
		// Only onPageFinished adds behaviour; it hides the loader that the faq and terms listeners
		// turned on before calling loadUrl.
		web.setWebViewClient( new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				
				loader.setVisibility(View.GONE);
				
			}
			
		});
		
		how.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) 
			{
				showHow();
			}
		});
		
		menu = ( LinearLayout ) root.findViewById( R.id.help_menu );
		
		// Starting state is the menu with no web page and no loader, so isWebViewVisible returns
		// false until faq or terms is tapped.
		web.setVisibility(View.GONE);
		menu.setVisibility(View.VISIBLE);
		
		loader.setVisibility(View.GONE);
		
		faq.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) 
			{
				// The loader is turned on before loadUrl so that it covers the whole load;
				// onPageFinished turns it off.
				loader.setVisibility(View.VISIBLE);
				
				web.loadUrl("http://app.example/faq/mobile");
				web.setVisibility(View.VISIBLE);
				// Hiding the menu lets the web view take its place; hideWebView switches them
				// back.
				menu.setVisibility(View.GONE);
			}
		});

		terms.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) 
			{
				loader.setVisibility(View.VISIBLE);
				
				web.loadUrl("http://app.example/regulamin-i-polityka-prywatnosci/mobile");
				web.setVisibility(View.VISIBLE);
				menu.setVisibility(View.GONE);
			}
		});
		
		contact.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) 
			{
				// ACTION_SENDTO with a mailto URI limits the chooser to email apps; the recipient
				// address comes from a string resource.
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getResources().getString(R.string.contact_change_plan_email), null));

				// The subject joins a fixed prefix with the current ActivityMain.USERNAME, and the
				// body is empty.
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Bean App " + ActivityMain.USERNAME);
				emailIntent.putExtra(Intent.EXTRA_TEXT, "");

				startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.send_email)));
			}
		});
		
		rate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) 
			{
				// The host's package name selects which store listing opens.
				final String appPackageName = getActivity().getPackageName();
			    try 
			    {
			    	// Tries the market URI first; if no activity can handle it, the catch below
			    	// opens the same listing over https instead.
			    	getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
			    } catch (ActivityNotFoundException anfe) 
			    {
			    	// no store app installed, fall back to the browser
			    	getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
			    }
			}
		});
		
		return root;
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
	}
	
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * Empty, like the other data and error callbacks: this class never issues an ApiReference
	 * request of its own.
	 */
	@Override
	public void onJsonReturn(ApiReference ar, Header[] headers, JSONArray response) {}

	@Override
	public void onJsonReturn(ApiReference ar, Header[] headers, JSONObject response) {}

	@Override
	public void onJsonError(ApiReference ar, int statusCode, String error,
			String errorCode) {
		
	}

	@Override
	public void onApiError(ApiReference ar) {
		
	}
	
	/**
	 * True for VISIBLE and also for INVISIBLE; only GONE, the state set in onCreateView and
	 * hideWebView, counts as hidden.
	 */
	public boolean isWebViewVisible()
	{
		return (web.getVisibility() != View.GONE);
	}
	
	/**
	 * Puts back the menu state from onCreateView; the loader is hidden too in case a page was
	 * still loading when this is called.
	 */
	public void hideWebView()
	{
		loader.setVisibility(View.GONE);
		
		web.setVisibility(View.GONE);
		menu.setVisibility(View.VISIBLE);
	}

	/**
	 * The only delegate callback with behaviour; it relies on the host being ActivityMain.
	 */
	@Override
	public void onConnectionLost() { ((ActivityMain) getActivity()) .showOfflineDialog(); }
	
	public void showHow()
	{
		// A new dialog is built on each call; the translucent, title-less theme lays the pager
		// over the current screen.
		final Dialog d = new Dialog( getActivity() , android.R.style.Theme_Translucent_NoTitleBar );
		
		d.setContentView( R.layout.dialog_how_to_use );
		
		final ImageView dot1 = ( ImageView ) d.findViewById( R.id.how_dot1 );
		final ImageView dot2 = ( ImageView ) d.findViewById( R.id.how_dot2 );
		final ImageView dot3 = ( ImageView ) d.findViewById( R.id.how_dot3 );
		final ImageView dot4 = ( ImageView ) d.findViewById( R.id.how_dot4 );
		final ImageView dot5 = ( ImageView ) d.findViewById( R.id.how_dot5 );
		
		final TextView skip = ( TextView ) d.findViewById( R.id.how_to_use_skip );
		
		// Only four pages are supplied below, so the fifth dot is hidden.
		dot5.setVisibility( View.GONE );
		
		// Dismisses from any page; on the last page the same view reads as "go" instead of "skip".
		skip.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) 
			{
				d.dismiss();
			}
		});
		
		// Each page is a map with "title" and "desc" entries taken from string resources, and the
		// list order is the page order handed to AdapterHow.
		LinkedList<HashMap<String, String>> data = new LinkedList<HashMap<String, String>>();

		HashMap<String, String> item = new HashMap<String, String>();
		item.put( "title" , getResources().getString( R.string.how_screen_1_title ) );
		item.put( "desc" , getResources().getString( R.string.how_screen_1_desc ) );
		data.add( item );
		
		item = new HashMap<String, String>();
		item.put( "title" , getResources().getString( R.string.how_screen_2_title ) );
		item.put( "desc" , getResources().getString( R.string.how_screen_2_desc ) );
		data.add( item );
		
		item = new HashMap<String, String>();
		item.put( "title" , getResources().getString( R.string.how_screen_3_title ) );
		item.put( "desc" , getResources().getString( R.string.how_screen_3_desc ) );
		data.add( item );
		
		item = new HashMap<String, String>();
		item.put( "title" , getResources().getString( R.string.how_screen_4_title ) );
		item.put( "desc" , getResources().getString( R.string.how_screen_4_desc ) );
		data.add( item );
		
		ViewPager mPager = ( ViewPager ) d.findViewById( R.id.how_pager );
        AdapterHow adapter = new AdapterHow( getActivity().getApplicationContext(), data );       
        mPager.setAdapter( adapter );
        
        // On each page change the selected page's dot gets the filled drawable and the rest get
        // the unfilled one; selecting index 2 fills dot3 and empties dots 1, 2, 4 and 5. Nothing
        // sets the dots before the first change, so the layout decides how they look at first.
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) 
			{
				if( arg0 == 0 )
				{
					dot1.setImageResource( R.drawable.how_white_dot );
					dot2.setImageResource( R.drawable.how_white_dot_un );
					dot3.setImageResource( R.drawable.how_white_dot_un );
					dot4.setImageResource( R.drawable.how_white_dot_un );
					dot5.setImageResource( R.drawable.how_white_dot_un );
				}
				else if( arg0 == 1 )
				{
					dot1.setImageResource( R.drawable.how_white_dot_un );
					dot2.setImageResource( R.drawable.how_white_dot );
					dot3.setImageResource( R.drawable.how_white_dot_un );
					dot4.setImageResource( R.drawable.how_white_dot_un );
					dot5.setImageResource( R.drawable.how_white_dot_un );
				}
				else if( arg0 == 2 )
				{
					dot1.setImageResource( R.drawable.how_white_dot_un );
					dot2.setImageResource( R.drawable.how_white_dot_un );
					dot3.setImageResource( R.drawable.how_white_dot );
					dot4.setImageResource( R.drawable.how_white_dot_un );
					dot5.setImageResource( R.drawable.how_white_dot_un );
				}
				else if( arg0 == 3 )
				{
					dot1.setImageResource( R.drawable.how_white_dot_un );
					dot2.setImageResource( R.drawable.how_white_dot_un );
					dot3.setImageResource( R.drawable.how_white_dot_un );
					dot4.setImageResource( R.drawable.how_white_dot );
					dot5.setImageResource( R.drawable.how_white_dot_un );
				}
				else if( arg0 == 4 )
				{
					dot1.setImageResource( R.drawable.how_white_dot_un );
					dot2.setImageResource( R.drawable.how_white_dot_un );
					dot3.setImageResource( R.drawable.how_white_dot_un );
					dot4.setImageResource( R.drawable.how_white_dot_un );
					dot5.setImageResource( R.drawable.how_white_dot );
				}
				
				// last page offers "go" instead of "skip"
				if( arg0 == 3 )
				{
					skip.setText( getResources().getString( R.string.how_to_go ) );
				}
				else
				{
					skip.setText( getResources().getString( R.string.how_to_skip ) );
				}
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {}
		});
        
        // Shown only after the adapter and the page listener are attached.
        d.show();
	}
}
