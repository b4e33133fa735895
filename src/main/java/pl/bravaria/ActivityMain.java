/*
 * Runs the single activity that swaps the app's screens in main_content. It keeps account and
 * session values in public static fields that other screens read and write. Each API request it
 * starts is answered in onJsonReturn or onJsonError, which tell requests apart by comparing the
 * reference with the ar fields. Merchant data loads as a chain (merchants, then drinks, then drink
 * options), each stored in Database before the next request starts; GPS fixes update the stored
 * merchant distances and FragmentMain. A payment first posts an order, then opens the P24 payment
 * screen with the returned session id and handles its outcome in onActivityResult.
 */
package pl.bravaria;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.allelin.p24lib.P24;
import pl.allelin.p24lib.P24Config;
import pl.allelin.p24lib.P24Payment;
import pl.allelin.p24lib.P24PaymentResult;
import pl.bravaria.core.Database;

/**
 * The main screen: hosts every fragment of the app under a toolbar and a side menu, keeps the
 * account, syncs the merchants into the database, follows the device location and owns the map
 * that FragmentMain shows through its transparent map area.
 */
public class ActivityMain extends FragmentActivity implements ApiReferenceDelegate, OnMapReadyCallback, LocationListener {

    /**
     * Request code that onActivityResult matches to recognise the P24 payment result.
     */
    public static final int PAYMENT_REQUEST = 300;
    /**
     * Matched in onRequestPermissionsResult to restart location after the user grants access.
     */
    private static final int PERMISSION_REQUEST_LOCATION = 124;

    // The back end; runs and tests set it to their own server before the first screen starts.
    public static String API_URL = "https://api.app.example/";
    /**
     * An empty token means no signed-in user: getAccount sends nothing while it is empty. The
     * value is appended as-is to every request URL.
     */
    public static String TOKEN = "";
    public static String LANG = "pl";
    public static String VERSION = "";

    /**
     * Filled by showAccount from the user reply, kept as the strings the API sends.
     */
    public static String USERNAME = "";
    /**
     * showAccount reads "1" as basic, "2" as premium and anything else as no plan.
     */
    public static String PLAN = "0";
    public static String PLAN_TYPE = "";
    public static String REFILLS = "0";
    public static String REFERER_CODE = "";

    /**
     * Gift recipient. A non-empty GIFT_EMAIL makes managePayment attach a gift object. A plain
     * refill clears these, and so does a successful payment.
     */
    public static String GIFT_NAME = "";
    public static String GIFT_EMAIL = "";
    public static String GIFT_MESSAGE = "";

    /**
     * Set to true once a location fix has written distances into the database.
     */
    public static boolean SHOWDISTANCE = false;
    public static int CURRENT_TAB = -1;
    public static boolean firstStart = true;

    public static Parcelable LIST_NEARBY_CACHE = null;
    public static Parcelable LIST_FAVS_CACHE = null;
    public static Parcelable LIST_OPEN_CACHE = null;
    public static Parcelable LIST_CACHE_HISTORY = null;

    DrawerLayout drawer;
    TextView toolbarNav;
    TextView toolbarTitle;
    ImageView toolbarLogo;
    View mapLayout;
    TextView menuUsername;
    TextView menuPlan;
    TextView menuRefills;
    TextView menuRefererCode;
    TextView menuNewsBadge;
    TextView menuCard;

    GoogleMap map;
    LocationManager locationManager;
    Location lastLocation;
    /**
     * Decides whether the toolbar button goes back or opens the side menu.
     */
    boolean toolbarBack = false;
    /**
     * True from the merchants request until the drink-options step stores its data or any step of
     * the chain fails.
     */
    boolean dataLoading = false;

    /**
     * The credit_card object from the last account reply, or null. The menu card entry is visible
     * only when it is set, so its click handler can read it.
     */
    JSONObject card;
    /**
     * Price in hundredths of the currency unit. managePayment sets it and startPayment reads it.
     */
    int paymentAmount;
    String paymentDesc;

    /**
     * Each request is kept so callbacks can identify it by reference and onDestroy can release it.
     * A new request replaces the field, so replies to an older one match nothing.
     */
    ApiReference arAccount;
    ApiReference arMerchants;
    ApiReference arDrinks;
    ApiReference arDrinkOptions;
    ApiReference arOrder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The image loader is a process-wide singleton, and this activity may be created more than
        // once, so it is configured only the first time.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        }

        LANG = Locale.getDefault().getLanguage();
        try {
            // If the package lookup fails, VERSION keeps its previous value.
            VERSION = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        setContentView(R.layout.activity_main);
        drawer = (DrawerLayout) findViewById(R.id.main_drawer);
        toolbarNav = (TextView) findViewById(R.id.main_toolbar_nav);
        toolbarTitle = (TextView) findViewById(R.id.main_toolbar_title);
        toolbarLogo = (ImageView) findViewById(R.id.main_toolbar_logo);
        mapLayout = findViewById(R.id.main_map_layout);
        menuUsername = (TextView) findViewById(R.id.menu_username);
        menuPlan = (TextView) findViewById(R.id.menu_plan);
        menuRefills = (TextView) findViewById(R.id.menu_refills);
        menuRefererCode = (TextView) findViewById(R.id.menu_referer_code);
        menuNewsBadge = (TextView) findViewById(R.id.menu_news_badge);
        menuCard = (TextView) findViewById(R.id.menu_card);
        // The news badge and the card entry stay hidden until an account reply decides whether to
        // show them.
        hideBadge();
        menuCard.setVisibility(View.GONE);

        toolbarNav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (toolbarBack) {
                    onBackPressed();
                } else {
                    drawer.openDrawer(GravityCompat.START);
                }
            }
        });

        menuItem(R.id.menu_main, null);
        menuItem(R.id.menu_news, FragmentNews.class);
        menuItem(R.id.menu_history, FragmentHistory.class);
        menuItem(R.id.menu_gift, FragmentGifts.class);
        menuItem(R.id.menu_share, FragmentShare.class);
        menuItem(R.id.menu_help, FragmentHelp.class);
        findViewById(R.id.menu_refill).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToMain();
                menuRefill(false);
            }
        });
        menuCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToMain();
                Bundle b = new Bundle();
                b.putString("id", card.optString("id"));
                b.putString("name", card.optString("name"));
                b.putString("number", card.optString("number"));
                b.putString("exp", card.optString("exp"));
                b.putBoolean("refill", card.optBoolean("auto_refill"));
                showFragment(new FragmentCard(), b);
            }
        });

        // The map is a framework fragment found through getFragmentManager, apart from the support
        // fragments in main_content; onMapReady receives it later.
        MapsInitializer.initialize(getApplicationContext());
        ((MapFragment) getFragmentManager().findFragmentById(R.id.main_map)).getMapAsync(this);

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        // After recreation the support FragmentManager restores the screens itself, so adding
        // FragmentMain again would put a second one in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.main_content, new FragmentMain()).commit();
        }
    }

    /**
     * A menu entry goes back to the main screen and opens its screen above it; a null screen is
     * the main screen itself.
     */
    private void menuItem(int id, final Class<? extends Fragment> screen) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back first means a new screen always sits directly above the main one.
                backToMain();
                if (screen != null) {
                    showFragment(Fragment.instantiate(ActivityMain.this, screen.getName()), null);
                }
            }
        });
    }

    private void backToMain() {
        drawer.closeDrawer(GravityCompat.START);
        setToolbarBackIcon(false);
        // Popping inclusively with a null name empties the whole back stack, leaving the root
        // FragmentMain. Doing it immediately ensures a showFragment that follows is placed above
        // main.
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    private void showFragment(Fragment fragment, Bundle args) {
        fragment.setArguments(args);
        // Any screen above main hides the map area; the back stack entry lets Back return to the
        // previous screen.
        manageMap(false);
        getSupportFragmentManager().beginTransaction().replace(R.id.main_content, fragment).addToBackStack(null).commit();
    }

    private FragmentMain getFragmentMain() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.main_content);
        // Returns main only while it is the current screen and its view exists, so location, map
        // and loading callbacks never touch a FragmentMain that is replaced or has no view.
        if (f instanceof FragmentMain && f.getView() != null) {
            return (FragmentMain) f;
        }
        return null;
    }

    @Override
    public void onBackPressed() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.main_content);
        // Back first closes the menu, then closes an open help web view, and only then pops a
        // screen or leaves the activity.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (f instanceof FragmentHelp && ((FragmentHelp) f).isWebViewVisible()) {
            ((FragmentHelp) f).hideWebView();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Location updates run only while the activity is resumed; onPause removes them and each
        // resume starts them again.
        startLocation();
    }

    @Override
    protected void onPause() {
        super.onPause();
        locationManager.removeUpdates(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Requests never started are still null and are skipped.
        ApiReference[] requests = {arAccount, arMerchants, arDrinks, arDrinkOptions, arOrder};
        for (ApiReference ar : requests) {
            if (ar != null) {
                ar.destroy();
            }
        }
    }

    // Navigation

    public void openMerchant(String id_merchant) {
        Bundle b = new Bundle();
        b.putString("id_merchant", id_merchant);
        showFragment(new FragmentMerchant(), b);
    }

    public void openMerchantDetails(String id_merchant) {
        Intent i = new Intent(this, ActivityMerchantDetails.class);
        i.putExtra("id_merchant", id_merchant);
        startActivity(i);
    }

    public void openMerchantCheckout(String id_merchant, String drink_name, String drink_option_name, String checkout_drink_id, String checkout_drink_option_id, String date) {
        Bundle b = new Bundle();
        b.putString("id_merchant", id_merchant);
        b.putString("drink_name", drink_name);
        b.putString("drink_option_name", drink_option_name);
        b.putString("checkout_drink_id", checkout_drink_id);
        b.putString("checkout_drink_option_id", checkout_drink_option_id);
        b.putString("date", date);
        showFragment(new FragmentCheckout(), b);
    }

    public void openReceipt(String id, String datetime, String drink, String merchant_name, boolean isHistory, String id_merchant) {
        Bundle b = new Bundle();
        b.putString("id", id);
        b.putString("datetime", datetime);
        b.putString("drink", drink);
        b.putString("merchant_name", merchant_name);
        b.putBoolean("isHistory", isHistory);
        b.putString("id_merchant", id_merchant);
        showFragment(new FragmentReceipt(), b);
    }

    public void openNewsDetails(HashMap<String, String> post) {
        Bundle b = new Bundle();
        // Every entry of the post becomes a string argument under the same key.
        for (Map.Entry<String, String> e : post.entrySet()) {
            b.putString(e.getKey(), e.getValue());
        }
        showFragment(new FragmentNewsDetails(), b);
    }

    public void openRefillPlan(String type) {
        Bundle b = new Bundle();
        b.putString("type", type);
        showFragment(new FragmentRefillPlan(), b);
    }

    /**
     * The plain refill clears the gift recipient; FragmentGifts sets it before asking for a gift.
     */
    public void menuRefill(boolean gift) {
        if (!gift) {
            GIFT_NAME = "";
            GIFT_EMAIL = "";
            GIFT_MESSAGE = "";
        }
        showFragment(new FragmentRefill(), null);
    }

    // Toolbar

    public void setToolbarTitle(String text) {
        toolbarLogo.setVisibility(View.GONE);
        toolbarTitle.setVisibility(View.VISIBLE);
        toolbarTitle.setText(text);
    }

    public void setToolbarCoffee() {
        toolbarTitle.setVisibility(View.GONE);
        toolbarLogo.setVisibility(View.VISIBLE);
    }

    public void setToolbarBackIcon(boolean back) {
        toolbarBack = back;
        // The same button shows either the back label or the menu label.
        toolbarNav.setText(back ? R.string.main_back : R.string.main_menu);
    }

    // Account

    public void getAccount() {
        if (TOKEN.equals("")) {
            return;
        }
        arAccount = new ApiReference(this);
        arAccount.getREST(getApplicationContext(), API_URL + "user?token=" + TOKEN);
    }

    /**
     * getString throws JSONException when any required field is missing; onJsonReturn catches it
     * and passes it to onJsonError.
     */
    private void showAccount(JSONObject user) throws JSONException {
        USERNAME = user.getString("name");
        PLAN = user.getString("plan");
        PLAN_TYPE = user.getString("plan_type");
        REFILLS = user.getString("refills");
        REFERER_CODE = user.getString("referer_code");
        card = user.optJSONObject("credit_card");

        // PLAN "1" selects the basic label, "2" the premium label, and any other value the no-plan
        // label.
        String plan = PLAN.equals("1") ? getString(R.string.refill_basic) : PLAN.equals("2") ? getString(R.string.refill_premium) : getString(R.string.main_no_plan);
        // An unlimited plan adds the unlimited label in parentheses and blanks the refill count;
        // other plans show REFILLS in the refills text.
        if (PLAN_TYPE.equals("unlimited")) {
            plan += " (" + getString(R.string.navigation_unlimited) + ")";
            menuRefills.setText("");
        } else {
            menuRefills.setText(getString(R.string.main_refills, REFILLS));
        }
        menuUsername.setText(USERNAME);
        menuPlan.setText(plan);
        menuRefererCode.setText(getString(R.string.main_referer_code, REFERER_CODE));
        menuCard.setVisibility(card != null ? View.VISIBLE : View.GONE);

        // optInt gives 0 when the field is absent, which hides the badge.
        int news = user.optInt("new_posts");
        if (news > 0) {
            menuNewsBadge.setText("" + news);
            menuNewsBadge.setVisibility(View.VISIBLE);
        } else {
            hideBadge();
        }
    }

    public void hideBadge() {
        menuNewsBadge.setVisibility(View.GONE);
    }

    // Merchants

    public boolean isDataLoading() {
        return dataLoading;
    }

    /**
     * Fetches the merchants, then the drinks, then the drink options, storing each answer as it
     * comes; FragmentMain is refreshed when the last one is stored.
     */
    public void getMerchants() {
        // The flag is raised before the request, and onJsonReturn then carries the chain forward
        // step by step.
        dataLoading = true;
        arMerchants = new ApiReference(this);
        arMerchants.getREST(getApplicationContext(), API_URL + "merchants?token=" + TOKEN);
    }

    private void storeMerchants(Header[] headers, JSONObject response) throws JSONException {
        JSONArray merchants = response.getJSONArray("merchants");
        Database db = Database.getInstance(getApplicationContext());
        // Every merchant table and the favourites are wiped before inserting, so merchants missing
        // from the reply disappear. Favourites are rebuilt from each merchant's "liked" flag.
        db.clearMerchants();
        db.clearHours();
        db.clearFacilities();
        db.clearMenu();
        db.clearFavs();
        db.insertMerchant(merchants);
        db.insertHours(merchants);
        db.insertFacilities(merchants);
        db.insertMenuEntry(merchants);
        for (int i = 0; i < merchants.length(); i++) {
            if (merchants.getJSONObject(i).optBoolean("liked")) {
                db.addFavs(merchants.getJSONObject(i).getString("id"));
            }
        }
        // The Last-Modified header, if the reply has one, is stored in the database.
        for (Header h : headers) {
            if (h.getName().equalsIgnoreCase("Last-Modified")) {
                db.setLastModify(h.getValue());
            }
        }
        // The fresh rows have no distances yet, so the last fix is applied again to fill them.
        if (lastLocation != null) {
            onLocationChanged(lastLocation);
        }
    }

    // Location

    private void startLocation() {
        // Without permission it asks and returns; onRequestPermissionsResult calls this again only
        // when access is granted.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_LOCATION);
            return;
        }
        FragmentMain main = getFragmentMain();
        // Only the GPS provider is used. When it is off, FragmentMain is told and no updates are
        // requested.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            if (main != null) {
                main.onGPSDisabled();
            }
            return;
        }
        if (main != null) {
            main.onGPSEnabled();
        }
        // Updates arrive at most every 60000 ms and after at least 50 m of movement.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 50, this);
        // The last known fix is applied at once, so distances don't wait for a new reading.
        Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (last != null) {
            onLocationChanged(last);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_LOCATION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startLocation();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // The camera is centred only on the first fix, so later fixes don't pull the map away from
        // where the user moved it.
        boolean first = lastLocation == null;
        lastLocation = location;
        if (first) {
            moveMap(false);
        }
        Database db = Database.getInstance(getApplicationContext());
        // Distances are recomputed for all stored merchants on every fix.
        db.setMerchantDistance(db.getMerchants(), location.getLatitude(), location.getLongitude());
        SHOWDISTANCE = true;
        FragmentMain main = getFragmentMain();
        if (main != null) {
            main.onLocated();
            main.refreshList();
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
        startLocation();
    }

    @Override
    public void onProviderDisabled(String provider) {
        FragmentMain main = getFragmentMain();
        if (main != null) {
            main.onGPSDisabled();
        }
    }

    public void showGPS() {
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    // Map

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Markers are titled with the merchant name, so the id is looked up by name.
                openMerchant(Database.getInstance(getApplicationContext()).getMerchantIdByName(marker.getTitle()));
                // Returning true consumes the click, so the map's default marker behaviour does
                // not run.
                return true;
            }
        });
        FragmentMain main = getFragmentMain();
        if (main != null) {
            // Markers are drawn now, in case merchant data was loaded before the map was ready.
            main.refreshMap();
        }
        moveMap(false);
    }

    /**
     * Calls made before onMapReady are dropped. The coordinates arrive as text and
     * Double.parseDouble throws on text that isn't a number.
     */
    public void addMarker(String name, String lat, String lng, int icon) {
        if (map != null) {
            map.addMarker(new MarkerOptions().position(new LatLng(Double.parseDouble(lat), Double.parseDouble(lng))).title(name).icon(BitmapDescriptorFactory.fromResource(icon)));
        }
    }

    public void clearMap() {
        if (map != null) {
            map.clear();
        }
    }

    /**
     * Centres the map on the device, closer while it fills the screen than in the strip above
     * the list.
     */
    public void moveMap(boolean expanded) {
        if (map != null && lastLocation != null) {
            // Zoom 15 is used for the expanded map and 13 for the strip.
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), expanded ? 15 : 13));
        }
    }

    public void manageMap(boolean show) {
        mapLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    // Dialogs

    public void showDialog(String message) {
        // The dialog uses a translucent full-screen theme, so its layout provides the visible box.
        final Dialog d = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        d.setContentView(R.layout.dialog);
        Button ok = (Button) d.findViewById(R.id.dialog_ok);
        TextView text = (TextView) d.findViewById(R.id.dialog_text);
        text.setText(message);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });
        d.show();
    }

    public void showOfflineDialog() {
        showDialog(getString(R.string.main_offline));
    }

    public void showFavsBanner(boolean liked) {
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.dialog_favs);
        // The animation style is set before show, so it applies to the dialog's appearance.
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogMessageAnimation;
        dialog.show();
        ((TextView) dialog.findViewById(R.id.dialog_favs_text)).setText(liked ? R.string.favs_add : R.string.favs_delete);
        // The Handler is created on the UI thread, so the dismiss runs there after 2000 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        }, 2000);
    }

    // Payment

    /**
     * Registers the order of package id with the API; the payment starts with the session id that
     * comes back. The price is the package's discounted price where it has one.
     */
    public void managePayment(String id, LinkedList<HashMap<String, String>> plans, String planLabel, String amount) {
        // The plan with the matching id sets the amount, using price_discounted when present;
        // "9.99" becomes Math.round(999.0) = 999.
        for (HashMap<String, String> plan : plans) {
            if (plan.get("id").equals(id)) {
                String price = plan.containsKey("price_discounted") ? plan.get("price_discounted") : plan.get("price");
                paymentAmount = (int) Math.round(Double.parseDouble(price) * 100);
            }
        }
        // An amount of the text "null" means no count, so the description uses the unlimited
        // label; otherwise it reads, for example, "Basic 10".
        paymentDesc = planLabel + " " + (amount.equals("null") ? getString(R.string.navigation_unlimited) : amount);
        try {
            JSONObject params = new JSONObject();
            params.put("token", TOKEN);
            params.put("package_id", id);
            // The gift object is sent only when a recipient email is set.
            if (!GIFT_EMAIL.equals("")) {
                JSONObject gift = new JSONObject();
                gift.put("name", GIFT_NAME);
                gift.put("email", GIFT_EMAIL);
                gift.put("message", GIFT_MESSAGE);
                params.put("gift", gift);
            }
            arOrder = new ApiReference(this);
            arOrder.postREST(this, API_URL + "orders", params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private P24 getP24() {
        P24Config config = new P24Config();
        // Merchant id and CRC come from string resources, and a new P24 is built on every call.
        config.setMerchantId(getString(R.string.p24_merchant_id));
        config.setCrc(getString(R.string.p24_crc));
        return new P24(config);
    }

    private void startPayment(String sessionId) {
        P24Payment payment = new P24Payment();
        payment.setSessionId(sessionId);
        payment.setAmount(paymentAmount);
        payment.setCurrency("PLN");
        payment.setClientEmail(Database.getInstance(getApplicationContext()).getEmail());
        payment.setDesc(paymentDesc);
        // The result comes back to onActivityResult under PAYMENT_REQUEST.
        startActivityForResult(getP24().getPaymentIntent(this, payment), PAYMENT_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PAYMENT_REQUEST) {
            // With no result data nothing is shown. A successful payment clears the gift and
            // reloads the account so plan and refills update in the menu.
            P24PaymentResult result = data != null ? getP24().getPaymentResult(data) : null;
            if (result != null && result.isOk()) {
                GIFT_NAME = "";
                GIFT_EMAIL = "";
                GIFT_MESSAGE = "";
                getAccount();
                showDialog(getString(R.string.main_payment_ok));
            } else if (result != null) {
                showDialog(result.getStatusMessage());
            }
        }
    }

    // API

    @Override
    public void onJsonReturn(ApiReference ar, Header[] headers, JSONObject response) {
        try {
            if (ar == arAccount) {
                showAccount(response.getJSONObject("user"));
            } else if (ar == arMerchants) {
                // Each step stores its reply and only then starts the next request, so drinks and
                // options are fetched after the merchants are stored.
                storeMerchants(headers, response);
                arDrinks = new ApiReference(this);
                arDrinks.getREST(getApplicationContext(), API_URL + "drinks?token=" + TOKEN);
            } else if (ar == arDrinks) {
                Database.getInstance(getApplicationContext()).clearDrink();
                Database.getInstance(getApplicationContext()).insertDrink(response.getJSONArray("drinks"));
                arDrinkOptions = new ApiReference(this);
                arDrinkOptions.getREST(getApplicationContext(), API_URL + "drink_options?token=" + TOKEN);
            } else if (ar == arDrinkOptions) {
                Database.getInstance(getApplicationContext()).clearDrinkOption();
                Database.getInstance(getApplicationContext()).insertDrinkOption(response.getJSONArray("drink_options"));
                // The last step ends loading and refreshes FragmentMain's list, map and loader.
                dataLoading = false;
                FragmentMain main = getFragmentMain();
                if (main != null) {
                    main.refreshList();
                    main.refreshMap();
                    main.hideLoader();
                }
            } else if (ar == arOrder) {
                // The order reply carries the session id the payment screen needs.
                startPayment(response.getString("session_id"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A reply that cannot be read is reported as an error with status 0.
            onJsonError(ar, 0, e.getMessage(), "");
        }
    }

    @Override
    public void onJsonReturn(ApiReference ar, Header[] headers, JSONArray response) {
    }

    @Override
    public void onJsonError(ApiReference ar, int statusCode, String error, String errorCode) {
        // A failure at any step of the merchant chain ends loading and shows the no-merchants
        // error; account errors produce nothing here.
        if (ar == arMerchants || ar == arDrinks || ar == arDrinkOptions) {
            dataLoading = false;
            FragmentMain main = getFragmentMain();
            if (main != null) {
                main.hideLoader();
                main.showErrorNoMerchants();
            }
        } else if (ar == arOrder) {
            showDialog(getString(R.string.error_generic_title) + "\n" + getString(R.string.error_generic_message));
        }
    }

    @Override
    public void onApiError(ApiReference ar) {
    }

    @Override
    public void onConnectionLost() {
        // Loading is cleared only if it was running; the offline dialog is shown in every case.
        if (dataLoading) {
            dataLoading = false;
            FragmentMain main = getFragmentMain();
            if (main != null) {
                main.onConnectionLost();
            }
        }
        showOfflineDialog();
    }
}
