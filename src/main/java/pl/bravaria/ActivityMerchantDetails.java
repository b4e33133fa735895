/*
 * Shows one merchant's details screen from the local database and lets the user add or remove that
 * merchant from favourites through the API. The screen covers name, address, brand, distance,
 * images, opening hours, facility icons, a call button and a map marker. onCreate binds the views
 * and starts the map loading when Google Play Services is recent enough. It then fills the screen
 * from three database queries keyed by the id_merchant extra. getMerchant runs a second time from
 * onMapReady, because the camera and marker are only set once isMapOK is true. A favourite toggle
 * sends a request through an ApiReference, and the local favourite flag and icon change only in
 * onJsonReturn after the server answers with message "ok".
 */
package pl.bravaria;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import cz.msebera.android.httpclient.Header;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.bravaria.core.Database;

public class ActivityMerchantDetails extends Activity implements ApiReferenceDelegate, OnMapReadyCallback
{
    GoogleMap map;
    private LinearLayout        lay_facilities;
    private RelativeLayout		loader;
    private TextView            distance;
    private TextView            address;
    private TextView            name;
    private String              id_merchant;
    private ImageView           logo;
    private ImageView           back;
    private TextView            brand;
    private TextView            tDay;
    private TextView            tHour;
    private ImageView           favs;
    private ImageView           close;
    private RelativeLayout      favBack;
    private LinearLayout lay_coffee;
    private ImageView           phone;

    private ImageView           wifi;
    private ImageView           ac;
    private ImageView           pet_friendly;
    private ImageView           tea_garden;
    private ImageView           cycle_stand;
    private ImageView           subway_nearby;
    private ImageView           food;
    private ImageView           children_friendly;

    /**
     * Phone number held while the CALL_PHONE permission request is pending;
     * onRequestPermissionsResult dials it and then clears it back to null.
     */
    private String lastPhone = null;

    /**
     * Becomes true only in onMapReady with a non-null map; getMerchant and onLowMemory check it
     * before touching map or mapFragment.
     */
    boolean isMapOK = false;
    MapFragment mapFragment;

    private static final int PERMISSION_REQUEST_CALL_PHONE = 77;
    protected ImageLoader       imageLoader = ImageLoader.getInstance();
    /**
     * Day and hours of the previous cursor row, used by getHours to group consecutive days with
     * equal hours. They start empty, so the first row always opens a new group.
     */
    private String 				pDay        = "";
    private String 				pHour       = "";

    /**
     * Last like and unlike requests, kept so onDestroy can release their parsers; each new request
     * replaces the previous one.
     */
    ApiReference like;
    ApiReference unlike;

    /**
     * Opening-hour groups built by getHours, in cursor order.
     */
    List<Hour> list = new ArrayList<Hour>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_merchant_details);

        lay_coffee          = (LinearLayout) findViewById(R.id.merchant_details_layout_coffee);
        lay_facilities      = (LinearLayout)findViewById(R.id.merchant_details_layout_facilities);

        // The activity must be started with an extras bundle holding id_merchant, because
        // getExtras() is dereferenced directly.
        id_merchant = getIntent().getExtras().getString("id_merchant");
        close = 	(ImageView)findViewById(R.id.merchants_details_close);
        address = 	(TextView)findViewById(R.id.merchants_details_address);
        name = 		(TextView)findViewById(R.id.merchants_details_name);
        logo = 		(ImageView)findViewById(R.id.merchants_details_logo);
        back = 		(ImageView)findViewById(R.id.merchants_details_back);
        brand = 	(TextView)findViewById(R.id.merchant_details_brand);
        tDay = 	(TextView)findViewById(R.id.merchants_details_day);
        tHour = 	(TextView)findViewById(R.id.merchants_details_hour);
        favs = 		(ImageView)findViewById(R.id.merchants_details_favs);
        distance = 	(TextView)findViewById(R.id.merchants_details_distance);
        favBack = 	(RelativeLayout)findViewById(R.id.merchants_details_favs_back);
        phone = 	(ImageView)findViewById(R.id.merchants_details_phone);

        wifi                = (ImageView) findViewById(R.id.merchants_details_ic_wifi);
        ac                  = (ImageView) findViewById(R.id.merchants_details_ic_ac);
        pet_friendly        = (ImageView) findViewById(R.id.merchants_details_ic_animals);
        tea_garden          = (ImageView) findViewById(R.id.merchants_details_ic_garden);
        cycle_stand         = (ImageView) findViewById(R.id.merchants_details_ic_bike);
        subway_nearby       = (ImageView) findViewById(R.id.merchants_details_ic_metro);
        food                = (ImageView) findViewById(R.id.merchants_details_ic_food);
        children_friendly   = (ImageView) findViewById(R.id.merchants_details_ic_baby);

        // Every facility icon starts hidden, and getFacilities reveals only those whose column
        // reads "true".
        wifi.setVisibility(View.GONE);
        ac.setVisibility(View.GONE);
        pet_friendly.setVisibility(View.GONE);
        cycle_stand.setVisibility(View.GONE);
        tea_garden.setVisibility(View.GONE);
        subway_nearby.setVisibility(View.GONE);
        food.setVisibility(View.GONE);
        children_friendly.setVisibility(View.GONE);

        close.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });

        loader = (RelativeLayout)findViewById(R.id.loader);
        loader.setVisibility(View.GONE);

        try
        {
            // The map loads only when the installed Play Services versionCode reaches this
            // threshold. A lower version shows an update dialog and a missing package shows an
            // install dialog; in both cases isMapOK stays false and no marker is drawn.
            if (getApplicationContext().getPackageManager().getPackageInfo("com.google.android.gms", 0 ).versionCode >= 7895000)
            {
                mapFragment = (MapFragment) getFragmentManager()
                        .findFragmentById(R.id.map);
                mapFragment.getMapAsync(this);
            }
            else
            {
                showDialog("Zaktualizuj Google Play Services");
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            showDialog("Zainstaluj Google Play Services");
            e.printStackTrace();
        }

        favBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                manageFavs(id_merchant);
            }
        });

        // The map is not ready yet at this point, so this first getMerchant pass fills only the
        // text, images and phone button.
        getMerchant(id_merchant);
        getHours(id_merchant);
        getFacilities(id_merchant);
    }

    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        if (googleMap != null)
        {
            map = googleMap;
            isMapOK = true;
            map.getUiSettings().setMyLocationButtonEnabled(false);
            MapsInitializer.initialize(this);

            // Starts the camera at a fixed point at zoom 13 until getMerchant moves it to the
            // merchant's own location.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(52.22, 21.01), 13.0f);
            map.animateCamera(cameraUpdate);

            // Runs the whole merchant fill again now that isMapOK is true, so the camera moves and
            // the marker is added; text and the phone listener are set again with the same values.
            getMerchant(id_merchant);
        }
        else
        {
            isMapOK = false;
        }
    }

    public void getFacilities(String id)
    {
        // Queries with the id_merchant field, not the id argument; onCreate passes the same value
        // for both.
        Cursor c = Database.getInstance(getApplicationContext()).getMerchantFacilities(id_merchant);

        // An icon becomes visible if any row flags it, and a row never hides an icon again. A null
        // or empty cursor hides the whole facilities section instead.
        if (c != null && c.getCount()>0)
        {
            do
            {
                if (c.getString(c.getColumnIndex("wifi")).equals("true"))
                    wifi.setVisibility(View.VISIBLE);

                if (c.getString(c.getColumnIndex("ac")).equals("true"))
                    ac.setVisibility(View.VISIBLE);

                if (c.getString(c.getColumnIndex("pet_friendly")).equals("true"))
                    pet_friendly.setVisibility(View.VISIBLE);

                if (c.getString(c.getColumnIndex("tea_garden")).equals("true"))
                    tea_garden.setVisibility(View.VISIBLE);

                if (c.getString(c.getColumnIndex("subway_nearby")).equals("true"))
                    subway_nearby.setVisibility(View.VISIBLE);

                if (c.getString(c.getColumnIndex("children_friendly")).equals("true"))
                    children_friendly.setVisibility(View.VISIBLE);

                if (c.getString(c.getColumnIndex("cycle_stand")).equals("true"))
                    cycle_stand.setVisibility(View.VISIBLE);

                if (c.getString(c.getColumnIndex("food")).equals("true"))
                    food.setVisibility(View.VISIBLE);
            }
            while (c.moveToNext());
        }
        else
            lay_facilities.setVisibility(View.GONE);

        if (c != null)
            c.close();
	}

    public void manageFavs(String id_merchant)
    {
        // The local favourite flag decides the direction: an existing favourite is unliked,
        // anything else is liked.
        if (Database.getInstance(getApplicationContext()).isFav(id_merchant))
        {
            unlikeMerchant(id_merchant);
        }
        else
        {
            likeMerchant(id_merchant);
        }
    }

    public void likeMerchant(String id)
    {
        // An empty token means no logged-in user, so a login prompt is shown instead of a request.
        if (!Database.getInstance(getApplicationContext()).getToken().equals(""))
        {
            JSONObject params = new JSONObject();

            try
            {
                params.put("token", Database.getInstance(getApplicationContext()).getToken());
                params.put("id", id);

                // Each request gets its own ApiReference tagged with the merchant id and "like",
                // which lets onJsonReturn tell which change succeeded.
                like = new ApiReference(this);
                like.setIdMerchant(id, "like");
                like.postREST(this, ActivityMain.API_URL + "user/merchants/" + id + "/like", params);
            }
            catch (JSONException e)
            {}
        }
        else
        {
            showDialog("Zaloguj sie");
        }
    }

    public void unlikeMerchant(String id)
    {
        if (!Database.getInstance(getApplicationContext()).getToken().equals(""))
        {
            JSONObject params = new JSONObject();

            try
            {
                params.put("token", Database.getInstance(getApplicationContext()).getToken());
                params.put("id", id);

                unlike = new ApiReference(this);
                unlike.setIdMerchant(id, "unlike");
                // The DELETE request carries the token in the query string of the URL.
                unlike.deleteREST(ActivityMain.API_URL + "user/merchants/" + id + "/unlike?token=" + Database.getInstance(getApplicationContext()).getToken());
            }
            catch (JSONException e)
            {}
        }
        else
        {
            showDialog("Zaloguj sie");
        }
    }

    public void showDialog(String message)
    {
        // Full-screen translucent dialog with one text and an OK button that only dismisses it.
        final Dialog d = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        d.setContentView(R.layout.dialog);

        Button ok = (Button)d.findViewById(R.id.dialog_ok);
        TextView text	= (TextView)d.findViewById(R.id.dialog_text);
        text.setText(message);

        ok.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                d	.dismiss();
            }
        });

        d.show();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Always gives two decimals, for example 1.534f becomes "1.53"; the decimal separator follows
     * the default locale.
     */
    public String roundUp(float price)
    {
        DecimalFormat formatter = new DecimalFormat("0.00");
        return formatter.format(price);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Releases the parsers of any like or unlike request that was started, so their callbacks
        // are torn down with the activity.
        if (like != null)
            like.destroy();

        if (unlike != null)
            unlike.destroy();
    }

    public void getMerchant(String id_merchant)
    {
        // Fills the views from every row the cursor returns; a null or empty cursor leaves the
        // screen as it is and skips the close.
        Cursor c = Database.getInstance(getApplicationContext()).getMerchant(id_merchant);

        if (c != null && c.getCount()>0)
        {
            do
            {
                String id = c.getString(c.getColumnIndex("id"));
                String name = c.getString(c.getColumnIndex("name"));
                String address = c.getString(c.getColumnIndex("address"));

                this.name.setText(name);
                this.address.setText(address);

                String b = c.getString(c.getColumnIndex("brand"));
                // The text "null" marks a missing brand, and in that case the whole brand row is
                // hidden.
                if (!b.equals("null"))
                    brand.setText(b);
                else
                    lay_coffee.setVisibility(View.GONE);

                // -1 is shown as "0m", and any value below -1 leaves the text unchanged. Values of
                // 1000 or more are shown in km, for example 1534 becomes 1.534 and then "1.53km".
                // Smaller values are truncated to whole metres, for example 742.9 becomes "742m".
                float d = c.getFloat(c.getColumnIndex("distance"));
                if (d==-1)
                {
                    distance.setText("0m");
                }
                else if (d>-1)
                {
                    if (d >= 1000)
                    {
                        d=d/1000;
                        distance.setText(roundUp(d) + "km");
                    }
                    else
                    {
                        distance.setText((int) d + "m");
                    }
                }

                imageLoader.displayImage(c.getString(c.getColumnIndex("image")), back);
                imageLoader.displayImage(c.getString(c.getColumnIndex("logo")), logo);

                // A merchant that is a favourite gets ic_like and any other gets ic_liked;
                // onJsonReturn sets the same pairing after a change.
                if (Database.getInstance(getApplicationContext()).isFav(id))
                    favs.setImageResource(R.drawable.ic_like);
                else
                    favs.setImageResource(R.drawable.ic_liked);

                if (isMapOK)
                {
                    // The location column holds "latitude|longitude", for example "52.23|21.00",
                    // and the pipe is escaped because split takes a regex.
                    String[] l = c.getString(c.getColumnIndex("location")).split("\\|");
                    LatLng ll = new LatLng(Double.parseDouble(l[0]), Double.parseDouble(l[1]));

                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(ll, 13.0f);
                    map.animateCamera(cameraUpdate);

                    // The marker icon follows the same favourite check, so a favourite merchant
                    // gets the ic_mappin_like pin.
                    if (Database.getInstance(getApplicationContext()).isFav(id))
                        map.addMarker(new MarkerOptions().position(ll).title(name).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_mappin_like)));
                    else
                        map.addMarker(new MarkerOptions().position(ll).title(name).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_mappin)));
                }

                // The phone button only gets a listener when the number is not the text "null";
                // otherwise tapping it does nothing.
                final String p = c.getString(c.getColumnIndex("phone"));
                if (!p.equals("null"))
                {
                    phone.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Android M Permission check
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            {
                                // On Android M and later the call is placed only once CALL_PHONE
                                // is granted. Without the grant the number is stored and a request
                                // is raised, and the call happens in onRequestPermissionsResult.
                                int hasRightToCallPermission = ActivityCompat.checkSelfPermission(ActivityMerchantDetails.this, android.Manifest.permission.CALL_PHONE);

                                if (hasRightToCallPermission != PackageManager.PERMISSION_GRANTED)
                                {
                                    lastPhone = p;
                                    requestPermissions(new String[]{android.Manifest.permission.CALL_PHONE}, PERMISSION_REQUEST_CALL_PHONE);
                                }
                                else
                                {
                                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+p));
                                    startActivity(intent);
                                }
                            }
                            else
                            {
                                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+p));
                                startActivity(intent);
                            }
                        }
                    });
                }
            }
            while (c.moveToNext());
            c.close();
        }
    }

    @Override
    public void onJsonError(ApiReference ar, int statusCode, String error, String errorCode)
    {
        // Any failed request just hides the loader; the favourite state and icon stay as they
        // were.
        loader.setVisibility(View.GONE);
    }

    @Override
    public void onApiError(ApiReference ar)
    {}

    @Override
    public void onJsonReturn(ApiReference ar, Header[] headres, JSONArray response)
    {
        loader.setVisibility(View.GONE);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();

        // isMapOK is set only after getMapAsync answered, which needs mapFragment to have been
        // assigned, so the forward cannot reach a null fragment.
        if (isMapOK)
            mapFragment.onLowMemory();
    }

    @Override
    public void onJsonReturn(ApiReference ar, Header[] headres, JSONObject response)
    {
        loader.setVisibility(View.GONE);

        // Only requests tagged with a merchant id are handled here. The change is applied only
        // when message equals "ok", and a response without a message key ends in the logged
        // JSONException.
        if (ar.getIdMerchant()!=null)
        {
            try
            {
                if (response.getString("message").equals("ok"))
                {
                    // Any action other than "like" is treated as an unlike: a banner is shown, the
                    // favourite is removed locally, and the icon is switched.
                    if (ar.getAction().equals("like"))
                    {
                        showFavsBanner(true);
                        favs.setImageResource(R.drawable.ic_like);
                        Database.getInstance(getApplicationContext()).addFavs(ar.getIdMerchant());
                    }
                    else
                    {
                        showFavsBanner(false);
                        Database.getInstance(getApplicationContext()).deleteFavs(ar.getIdMerchant());
                        favs.setImageResource(R.drawable.ic_liked);
                    }
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * One group of consecutive days with equal hours: start and end hold day codes "1" to "7", and
     * hour holds the "open - closed" text.
     */
    public class Hour
    {
        private String start;
        private String end;
        private String hour;

        Hour()
        {

        }

        public void setStart(String start)
        {
            this.start = start;
        }

        public void setEnd(String end)
        {
            this.end = end;
        }

        public void setHour(String hour)
        {
            this.hour = hour;
        }

        public String getStart()
        {
            return start;
        }

        public String getEnd()
        {
            return end;
        }

        public String getHour()
        {
            return hour;
        }
    }

    public void getHours(String id_merchant)
    {
        // Groups consecutive rows with equal hours into ranges and prints one line per range. For
        // example, days 1 to 5 at "08:00 - 20:00" and days 6 to 7 at "10:00 - 18:00" give two
        // groups, shown as Mon - Fri and Sat - Sun.
        Cursor c = Database.getInstance(getApplicationContext()).getHoursByMerchant(id_merchant);
        if (c != null && c.getCount()>0)
        {
            do
            {
                String day  = c.getString(c.getColumnIndex("day"));
                String open = c.getString(c.getColumnIndex("open"));
                String closed = c.getString(c.getColumnIndex("closed"));
                // A null open or closed value is concatenated as the text "null", which is
                // detected later to print the closed label.
                String hour = open+" - "+closed;

                // A new group starts only when the hours differ from the previous row. Rows with
                // equal hours just move pDay forward.
                if (!hour.equals(pHour))
                {
                    Hour h = new Hour();
                    h.setStart(day);
                    h.setEnd(day);
                    h.setHour(hour);

                    list.add(h);

                    int s = list.size();
                    if (s > 1)
                    {
                        Hour pH = list.get (s-2);
                        // Closing the previous group at pDay, the last day that still had its
                        // hours, turns the example's first group into Mon to Fri.
                        pH.setEnd(pDay);
                    }
                }

                pDay = day;
                pHour = hour;
            }
            while (c.moveToNext());
        }
        if (c != null)
            c.close();

        int s = list.size();
        Hour h;
        if (s > 0)
        {
            h = list.get(s-1);
            // The last group always ends on day "7", whatever the last row's day was.
            h.setEnd("7");
        }

        for (int i=0; i<list.size(); i++)
        {
            h = list.get(i);

            String textStart   = printDay(h.getStart());
            String textEnd     = printDay(h.getEnd());
            String textHour    = "";

            // Hours containing "null" print the localized closed text instead of a time range.
            if (h.getHour().contains("null"))
            {
                textHour = getResources().getString(R.string.merchant_closed);
            }
            else
                textHour = h.getHour();

            // Every line but the last ends with a newline, so the day and hour columns stay
            // aligned without trailing blank lines.
            String enter = "\n";
            if (i==list.size()-1)
                enter = "";

            // Text is appended to what the views already hold; a range whose start and end print
            // the same shows only one day name.
            if (textStart.equals(textEnd))
                tDay.setText(tDay.getText().toString()+textStart + enter);
            else
                tDay.setText(tDay.getText().toString()+textStart + " - " + textEnd + enter);

            tHour.setText(tHour.getText().toString()+textHour + enter);
        }
    }

    public String printDay(String day)
    {
        // Maps day codes "1" to "7" to Monday to Sunday strings; any other code gives an empty
        // string.
        return day.equals("1") ? getResources().getString(R.string.mon):
               day.equals("2") ? getResources().getString(R.string.tue):
               day.equals("3") ? getResources().getString(R.string.wed):
               day.equals("4") ? getResources().getString(R.string.thu):
               day.equals("5") ? getResources().getString(R.string.fri):
               day.equals("6") ? getResources().getString(R.string.sat):
               day.equals("7") ? getResources().getString(R.string.sun):
               "" ;
    }

    public void showFavsBanner(boolean liked)
    {
        // Shows the added or removed banner with its own animation style, then a Handler on the
        // current thread dismisses it after 2000 ms.
        final Dialog dialog = new Dialog(ActivityMerchantDetails.this, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.dialog_favs);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogMessageAnimation;
        dialog.show();

        // Ustawiamy wiadomosc
        TextView text	= (TextView)dialog.findViewById(R.id.dialog_favs_text);
        if (liked)
            text.setText(getResources().getString(R.string.favs_add));
        else
            text.setText(getResources().getString(R.string.favs_delete));

        // Zamykamy dialog po 2 sekundach
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (dialog != null)
                    dialog.dismiss();
            }
        }, 2000);
    }

    @Override
    public void onConnectionLost()
    {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_REQUEST_CALL_PHONE:
            {
                // Checks the permission again rather than reading grantResults, and dials only if
                // a number is still pending from the phone button.
                if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED && lastPhone!=null)
                {
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+ lastPhone));
                    startActivity(intent);

                    lastPhone = null;
                }
            }
            break;
        }
    }
}
