/*
 * Shows stored merchants as a list and as map markers under three tabs (nearby, favourites, open),
 * reading rows from the Database singleton and drawing markers through ActivityMain. A tab click
 * saves the list's scroll state into a static per-tab slot on ActivityMain, changes currentTab,
 * recolours the tab bar with markTab and rebuilds the list and markers with the matching show
 * method, which then restores that tab's saved state. Touching the map grows it to almost full
 * screen and shows an arrow that shrinks it back. Like and unlike go out as ApiReference requests
 * kept in apiLikes, and the server's JSON reply updates the local favourites and redraws the list
 * and markers.
 */
package pl.bravaria;

import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.bravaria.adapters.AdapterMerchants;
import pl.bravaria.core.Database;
import pl.bravaria.core.ResizeAnimation;

/**
 * Acts as the delegate for its ApiReference requests; of the callbacks, only the JSONObject reply
 * and onConnectionLost do any work.
 */
public class FragmentMain extends Fragment implements ApiReferenceDelegate {

    /**
     * Expanded map height in pixels: full screen height minus 56dp, computed in onCreateView.
     */
    int mapHeight;
    RelativeLayout map_container;
    RelativeLayout main_container;
    ImageView arrow;
    ListView listMerchants;
    ImageView main_error_image;
    TextView main_error_text;
    RelativeLayout main_error;
    TextView main_error_refresh;
    RelativeLayout open;
    RelativeLayout favs;
    RelativeLayout nearby;
    ApiReference arMerchants;

    /**
     * Tab identifiers kept in currentTab and mirrored to ActivityMain.CURRENT_TAB. They only need
     * to differ from each other and from -1, which onCreateView reads as "no tab stored".
     */
    int NEARBY = 1;
    int FAVS =2;
    int OPEN = 3;
    /**
     * Collapsed map height in pixels, 94dp converted for the current display density.
     */
    int miniMapHeight;
    Animation animFadein;
    Animation animFadeOut;
    private RelativeLayout loader;
    RelativeLayout location_layout;
    TextView location_text;
    TextView loader_info;
    /**
     * Picks which query, cache slot, marker set and empty-state text the show, save and restore
     * methods use. Any value other than the three tab constants makes those methods do nothing.
     */
    int currentTab;
    private SwipeRefreshLayout swipeContainer;
    TextView txt_open;
    TextView txt_nearby;
    TextView txt_favs;
    ImageView ic_nearby;
    ImageView ic_favs;
    ImageView ic_open;

    /**
     * Every like or unlike request started by this fragment, kept so onDestroy can destroy each of
     * them.
     */
    List<ApiReference> apiLikes = new ArrayList<ApiReference>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_main, null);
        // Starts a new request list for the freshly inflated view.
        apiLikes.clear();

        Resources r = this.getActivity().getResources();
        // Converts 56dp to pixels. At density 2.0 this gives 112px, so a 1920px-tall screen gives
        // mapHeight = 1808 and miniMapHeight = 94 × 2 = 188.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, r.getDisplayMetrics());
        mapHeight = r.getDisplayMetrics().heightPixels - (int)px;
        miniMapHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 94, r.getDisplayMetrics());

        animFadein = AnimationUtils.loadAnimation(getActivity().getApplicationContext(),R.anim.fadein);
        animFadeOut = AnimationUtils.loadAnimation(getActivity().getApplicationContext(),R.anim.fadeout);
        main_error_image = (ImageView) root.findViewById(R.id.main_error_image);
        main_error_text = (TextView) root.findViewById(R.id.main_error_text);
        main_error = (RelativeLayout) root.findViewById(R.id.main_error_layout);
        main_error_refresh = (TextView) root.findViewById(R.id.main_error_refresh);
        listMerchants = (ListView) root.findViewById(R.id.main_merchants_list);
        open = (RelativeLayout) root.findViewById(R.id.main_tab_open);
        favs = (RelativeLayout) root.findViewById(R.id.main_tab_favs);
        nearby = (RelativeLayout) root.findViewById(R.id.main_tab_nearby);
        map_container = (RelativeLayout) root.findViewById(R.id.main_map_container);
        main_container = (RelativeLayout) root.findViewById(R.id.main_container);
        arrow = (ImageView) root.findViewById(R.id.main_arrow);
        // The arrow only appears once the map is expanded by mapTouchListener.
        arrow.setVisibility(View.GONE);
        loader = (RelativeLayout) root.findViewById(R.id.loader);
        location_layout= (RelativeLayout) root.findViewById(R.id.main_location);
        location_text = (TextView) root.findViewById(R.id.main_location_text);
        loader_info = (TextView) root.findViewById(R.id.loader_info);
        txt_open= (TextView) root.findViewById(R.id.main_tab_open_txt);
        txt_nearby= (TextView) root.findViewById(R.id.main_tab_nearby_txt);
        txt_favs= (TextView) root.findViewById(R.id.main_tab_favs_txt);
        ic_nearby= (ImageView) root.findViewById(R.id.main_tab_nearby_ic);
        ic_favs= (ImageView) root.findViewById(R.id.main_tab_favs_ic);
        ic_open = (ImageView) root.findViewById(R.id.main_tab_open_ic);


        // Adding a footer makes ListView wrap every adapter in a HeaderViewListAdapter. That is
        // why the click handler and onJsonReturn unwrap it with getWrappedAdapter before casting
        // to AdapterMerchants.
        View foot = inflater.inflate(R.layout.footer, null);
        // Passing false for isSelectable means taps on the footer do not reach the item click
        // listener.
        listMerchants.addFooterView(foot, null, false);

        listMerchants.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                // Stores the current tab's scroll position before the merchant screen opens, so it
                // can be restored on return.
                saveListCache();

                HeaderViewListAdapter hlva = (HeaderViewListAdapter) listMerchants.getAdapter();
                // No header views are added, so the list position can be passed straight to the
                // wrapped adapter without an offset.
                String id_merchant = ((AdapterMerchants) hlva.getWrappedAdapter()).getID(position);
                ((ActivityMain) getActivity()).openMerchant(id_merchant);

            }
        });

        location_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click only acts while the banner holds the text set by onGPSDisabled. When
                // it holds the enabled text, the click does nothing.
                if (location_text.getText().toString().equals(getResources().getString(R.string.gps_disabled))) {
                    ((ActivityMain) getActivity()).showGPS();
                }
            }
        });

        // Touching the collapsed map expands it. mapTouchListener removes itself afterwards, and
        // the arrow's animation end puts it back.
        map_container.setOnTouchListener(mapTouchListener);

        nearby.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This must run before currentTab changes, because saveListCache files the state
                // under currentTab. Done afterwards, the outgoing tab's position would land in the
                // new tab's slot.
                saveListCache();
                currentTab = NEARBY;
                markTab();
                showNearby();
            }
        });

        favs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveListCache();
                currentTab = FAVS;
                markTab();
                showFavs();
            }
        });

        open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveListCache();
                currentTab = OPEN;
                markTab();
                showOpen();
            }
        });

        arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                arrow.startAnimation(animFadeOut);
                ((ActivityMain) getActivity()).moveMap(false);

                // Shrinks the map from mapHeight back to miniMapHeight over 600 ms, the reverse of
                // mapTouchListener.
                ResizeAnimation resizeAnimation = new ResizeAnimation(map_container, mapHeight, miniMapHeight, true);
                resizeAnimation.setDuration(600);
                map_container.startAnimation(resizeAnimation);

                resizeAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {


                        // Re-arms the touch listener that mapTouchListener cleared, so the next
                        // touch on the small map expands it again.
                        map_container.setOnTouchListener(mapTouchListener);
                        map_container.setVisibility(View.VISIBLE);
                        map_container.setClickable(true);
                        arrow.setVisibility(View.GONE);
                        arrow.setClickable(false);
                    }
                });

            }
        });

        ((ActivityMain)getActivity()).setToolbarCoffee();
        ((ActivityMain)getActivity()).setToolbarBackIcon(false);
        ((ActivityMain)getActivity()).getAccount();
        ((ActivityMain)getActivity()).manageMap(true);

        // Restores the last tab chosen via markTab. -1 in the static field falls back to the
        // nearby tab.
        if (ActivityMain.CURRENT_TAB == -1) {
            currentTab = NEARBY;
        } else {
            currentTab = ActivityMain.CURRENT_TAB;
        }

        // If ActivityMain already has a fetch running, the loader is shown. Its text depends on
        // whether any merchants are stored yet.
        if (((ActivityMain) getActivity()).isDataLoading()) {
            showLoader();
        }

        // The merchant fetch runs only while the static firstStart flag is true, and the flag is
        // then cleared. The blocking loader appears only when the table is still empty; otherwise
        // the stored list stays usable while it updates.
        if (ActivityMain.firstStart) {
            int c = Database.getInstance(getActivity().getApplicationContext()).getMerchantsCount();

            if (c == 0) {
                showLoader();
            }

            ((ActivityMain)getActivity()).getMerchants();
            ActivityMain.firstStart = false;
        }


        return root;
    }

    /**
     * Saves the ListView's own Parcelable state (scroll position) into the static ActivityMain
     * slot matching currentTab, so it survives this fragment being recreated.
     */
    public void saveListCache() {

        if (currentTab == NEARBY) {
            ActivityMain.LIST_NEARBY_CACHE = listMerchants.onSaveInstanceState();
        } else if (currentTab == FAVS) {
            ActivityMain.LIST_FAVS_CACHE = listMerchants.onSaveInstanceState();
        } else if (currentTab == OPEN) {
            ActivityMain.LIST_OPEN_CACHE = listMerchants.onSaveInstanceState();
        }
    }
    /**
     * Must run after setAdapter, since setting a new adapter resets the list. An empty slot leaves
     * the list where setAdapter put it.
     */
    public void restoreListCache() {

        if (currentTab == NEARBY) {
            if (ActivityMain.LIST_NEARBY_CACHE != null) {
                listMerchants.onRestoreInstanceState(ActivityMain.LIST_NEARBY_CACHE);
            }
        } else if (currentTab == FAVS) {
            if (ActivityMain.LIST_FAVS_CACHE != null) {
                listMerchants.onRestoreInstanceState(ActivityMain.LIST_FAVS_CACHE);
            }
        } else if (currentTab == OPEN) {
            if (ActivityMain.LIST_OPEN_CACHE != null) {
                listMerchants.onRestoreInstanceState(ActivityMain.LIST_OPEN_CACHE);
            }
        }

    }
    public void clearListCache() {

    };

    /**
     * The text set here is what the banner's click handler compares against to decide whether to
     * open the GPS settings.
     */
    public void onGPSDisabled() {
        location_text.setText(getResources().getString(R.string.gps_disabled));
        location_layout.setVisibility(View.VISIBLE);
    }

    public void onGPSEnabled() {
        location_layout.setVisibility(View.VISIBLE);
        location_text.setText(getResources().getString(R.string.gps_enabled));
    }

    /**
     * Hides the banner once a location fix arrives, whichever message it showed.
     */
    public void onLocated() {
        location_layout.setVisibility(View.GONE);
    }

    /**
     * Writing CURRENT_TAB here lets a recreated fragment reopen on this tab. The chosen tab gets
     * its filled icon and the first colour; the other two get their "off" icons and the second
     * colour.
     */
    public void markTab() {
        ActivityMain.CURRENT_TAB = currentTab;

        if (currentTab == NEARBY) {
            ic_nearby.setImageResource(R.drawable.ic_tb_pin);
            ic_open.setImageResource(R.drawable.ic_tb_openoff);
            ic_favs.setImageResource(R.drawable.ic_tb_likeoff);


            txt_nearby.setTextColor(Color.parseColor("#21b883"));
            txt_open.setTextColor(Color.parseColor("#b2b9b7"));
            txt_favs.setTextColor(Color.parseColor("#b2b9b7"));
        } else if (currentTab == FAVS) {
            ic_nearby.setImageResource(R.drawable.ic_tb_pinoff);
            ic_open.setImageResource(R.drawable.ic_tb_openoff);
            ic_favs.setImageResource(R.drawable.ic_tb_like);

            txt_nearby.setTextColor(Color.parseColor("#b2b9b7"));
            txt_open.setTextColor(Color.parseColor("#b2b9b7"));
            txt_favs.setTextColor(Color.parseColor("#21b883"));
        } else if (currentTab == OPEN) {

            ic_nearby.setImageResource(R.drawable.ic_tb_pinoff);
            ic_open.setImageResource(R.drawable.ic_tb_open);
            ic_favs.setImageResource(R.drawable.ic_tb_likeoff);

            txt_nearby.setTextColor(Color.parseColor("#b2b9b7"));
            txt_open.setTextColor(Color.parseColor("#21b883"));
            txt_favs.setTextColor(Color.parseColor("#b2b9b7"));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-marks the tab and rebuilds the list and markers from the database each time the
        // fragment returns to the foreground.
        markTab();

        refreshList();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops outstanding requests so their callbacks do not reach a destroyed fragment.
        if (arMerchants != null) {
            arMerchants.destroy();
        }

        // Null entries are skipped; apiLikes is never cleared here, so every request added since
        // onCreateView is destroyed.
        for(int i=0; i < apiLikes.size(); i++) {
            ApiReference apiLike = apiLikes.get(i);
            if (apiLike != null) {
                apiLike.destroy();
            }
        }
    }

    /**
     * Rebuilds only the map markers for the current tab, leaving the list as is. onJsonReturn uses
     * it after a favourite changes.
     */
    public void refreshMap() {

        if (currentTab == NEARBY) {

            Cursor c = Database.getInstance(getActivity().getApplicationContext()).getMerchants();
            ((ActivityMain) getActivity()).clearMap();

            // The do/while reads the cursor's current row before each moveToNext and stops when
            // moveToNext returns false.
            if (c != null && c.getCount() > 0) {
                do {
                    String name = c.getString(c.getColumnIndex("name"));
                    String id = c.getString(c.getColumnIndex("id"));
                    String location = c.getString(c.getColumnIndex("location"));
                    // The location column holds latitude and longitude joined by "|". For example,
                    // "52.1|21.0" splits into l[0] = "52.1" and l[1] = "21.0", passed to addMarker
                    // as latitude and longitude.
                    String[] l = location.split("\\|");

                    // Each row makes a separate isFav lookup, so favourites get the "like" pin
                    // even on the nearby and open tabs.
                    if (Database.getInstance(getActivity().getApplicationContext()).isFav(id)) {
                        ((ActivityMain) getActivity()).addMarker(name, l[0], l[1], R.drawable.ic_mappin_like);
                    } else {
                        ((ActivityMain) getActivity()).addMarker(name, l[0], l[1], R.drawable.ic_mappin);
                    }
                } while (c.moveToNext());
            }

            c.close();

        } else if (currentTab == OPEN) {

            Cursor c = Database.getInstance(getActivity().getApplicationContext()).getOpenMerchants();
            ((ActivityMain) getActivity()).clearMap();

            if (c != null && c.getCount() > 0) {

                do {
                    String name = c.getString(c.getColumnIndex("name"));
                    String id = c.getString(c.getColumnIndex("id"));
                    String location = c.getString(c.getColumnIndex("location"));
                    String[] l = location.split("\\|");

                    if (Database.getInstance(getActivity().getApplicationContext()).isFav(id)) {
                        ((ActivityMain) getActivity()).addMarker(name, l[0], l[1], R.drawable.ic_mappin_like);
                    } else {
                        ((ActivityMain) getActivity()).addMarker(name, l[0], l[1], R.drawable.ic_mappin);
                    }

                } while (c.moveToNext());

            }

            c.close();

        } else if (currentTab == FAVS) {

            // Every row here is a favourite, so each marker uses the "like" pin without an isFav
            // lookup.
            Cursor c = Database.getInstance(getActivity().getApplicationContext()).getFavsMerchants();
            ((ActivityMain) getActivity()).clearMap();

            if (c != null && c.getCount() > 0) {

                do {
                    String name = c.getString(c.getColumnIndex("name"));
                    String id = c.getString(c.getColumnIndex("id"));
                    String location = c.getString(c.getColumnIndex("location"));
                    String[] l = location.split("\\|");

                    ((ActivityMain) getActivity()).addMarker(name, l[0], l[1], R.drawable.ic_mappin_like);
                } while (c.moveToNext());


            }

            c.close();
        }

    }

    /**
     * The loader is shown either way. Only the message differs: "loading" when no merchants are
     * stored, "updating" when some are.
     */
    public void showLoader() {

        int c = Database.getInstance(getActivity().getApplicationContext()).getMerchantsCount();

        if (c==0) {
            loader.setVisibility(View.VISIBLE);
            loader_info.setText(getResources().getString(R.string.loading_merchants));
        } else {
            loader.setVisibility(View.VISIBLE);
            loader_info.setText(getResources().getString(R.string.loading_merchants_update));
        }


    }

    @Override
    public void onJsonReturn(ApiReference ar, Header[] headers, JSONArray response) {

    }

    @Override
    public void onJsonError(ApiReference ar, int statusCode, String error, String errorCode) {


    }

    /**
     * Only replies to like and unlike requests carry a merchant id, so other requests fall through
     * untouched. A reply whose "message" is "ok" triggers the local change: action "like" adds a
     * favourite, and any other action removes it.
     */
    @Override
    public void onJsonReturn(ApiReference ar, Header[] headers, JSONObject response) {


        if (ar.getIdMerchant() != null) {

            try {
                if (response.getString("message").equals("ok")) {

                    if (ar.getAction().equals("like")) {

                        Database.getInstance(getActivity()).addFavs(ar.getIdMerchant());
                        // The favourites list gains or loses a row, so its saved scroll state is
                        // discarded rather than applied to a list of a different length.
                        ActivityMain.LIST_FAVS_CACHE = null;
                        // Asks the list on screen, whichever tab it shows, to redraw its rows
                        // after the favourites table changed.
                        HeaderViewListAdapter hlva = (HeaderViewListAdapter) listMerchants.getAdapter();
                        ((AdapterMerchants) hlva.getWrappedAdapter()).notifyDataSetChanged();

                        // Only the favourites tab needs a full rebuild, because the merchant now
                        // enters or leaves that list.
                        if (currentTab == FAVS) {
                            showFavs();
                        }

                        ((ActivityMain)getActivity()).showFavsBanner(true);
                        // Redraws the markers so the merchant's pin switches between the "like"
                        // and plain icons.
                        refreshMap();

                    } else {

                        Database.getInstance(getActivity()).deleteFavs(ar.getIdMerchant());
                        ActivityMain.LIST_FAVS_CACHE = null;

                        HeaderViewListAdapter hlva = (HeaderViewListAdapter) listMerchants.getAdapter();
                        ((AdapterMerchants) hlva.getWrappedAdapter()).notifyDataSetChanged();

                        if (currentTab == FAVS) {
                            showFavs();
                        }

                        ((ActivityMain)getActivity()).showFavsBanner(false);
                        refreshMap();

                    }
                }
            } catch (JSONException e) {

                // A reply without a "message" field is only logged; the favourites table stays
                // unchanged.
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onConnectionLost() {

        // The loader being visible means a merchant load was in progress. It is replaced by the
        // empty-state panel, which only appears if no merchants are stored.
        if (loader.getVisibility() == View.VISIBLE) {
            hideLoader();
            showErrorNoMerchants();
        }
    }

    @Override
    public void onApiError(ApiReference ar) {


    }

    /**
     * The first touch event (normally ACTION_DOWN) animates the touched view from its current
     * measured height to mapHeight. The listener then clears itself, so later touches during and
     * after the animation go to the map instead of restarting it. Returning true consumes the
     * event.
     */
    View.OnTouchListener mapTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, final MotionEvent event) {

            ResizeAnimation resizeAnimation = new ResizeAnimation(v, v.getMeasuredHeight(), mapHeight, true);
            resizeAnimation.setDuration(600);
            resizeAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {


                }
            });

            v.startAnimation(resizeAnimation);
            // Disabling clicks and removing this listener leaves the arrow as the only way back to
            // the small map.
            map_container.setClickable(false);
            map_container.setOnTouchListener(null);
            arrow.startAnimation(animFadein);
            arrow.setVisibility(View.VISIBLE);
            arrow.setClickable(true);
            ((ActivityMain) getActivity()).moveMap(true);
            return true;
        }
    };

    /**
     * Sends a POST like request only when Database returns a non-empty token. Without one, a
     * dialog is shown and nothing is sent. The local favourite changes later, in onJsonReturn.
     */
    public void likeMerchant(String id) {

        if (!Database.getInstance(getActivity().getApplicationContext()).getToken().equals("")) {
            JSONObject params = new JSONObject();

            try {
                params.put("token", Database.getInstance(getActivity().getApplicationContext()).getToken());
                params.put("id", id);

                ApiReference like = new ApiReference(this);
                // Tags the request with the merchant id and action. onJsonReturn reads both back
                // from the ApiReference to know what to change.
                like.setIdMerchant(id, "like");
                like.postREST(getActivity(), ActivityMain.API_URL + "user/merchants/" + id + "/like", params);
                // Kept so onDestroy can destroy it if the fragment goes away before the reply
                // arrives.
                apiLikes.add(like);
            } catch(JSONException e) {

            }

        } else {
            ((ActivityMain) getActivity()).showDialog("Zaloguj sie");
        }
    }

    /**
     * Same token check as likeMerchant, but issues a DELETE with the token in the query string.
     * The "unlike" tag makes onJsonReturn remove the favourite.
     */
    public void unlikeMerchant(String id) {

        if (!Database.getInstance(getActivity().getApplicationContext()).getToken().equals("")) {
            JSONObject params = new JSONObject();

            try {
                params.put("token", Database.getInstance(getActivity().getApplicationContext()).getToken());
                params.put("id", id);

                ApiReference unlike = new ApiReference(this);
                unlike.setIdMerchant(id, "unlike");
                unlike.deleteREST(ActivityMain.API_URL + "user/merchants/" + id + "/unlike?token=" + Database.getInstance(getActivity().getApplicationContext()).getToken());
                apiLikes.add(unlike);
            } catch(JSONException e) {

            }

        } else {
            ((ActivityMain) getActivity()).showDialog("Zaloguj sie");
        }
    }

    /**
     * Walks all stored merchants once, adding a marker and a list row per merchant. Each row map
     * holds id, name, address, lat, lng, image and logo for AdapterMerchants. The map is cleared
     * first, so markers always match the rows shown.
     */
    public void showNearby() {


        LinkedList<HashMap<String, String>> data = new LinkedList<HashMap<String, String>>();
        Cursor c = Database.getInstance(getActivity().getApplicationContext()).getMerchants();
        AdapterMerchants adapter;

        main_error.setVisibility(View.GONE);

        ((ActivityMain) getActivity()).clearMap();

        if (c != null && c.getCount() > 0) {
            do {
                HashMap<String, String> item = new HashMap<String, String>();
                String address = c.getString(c.getColumnIndex("address"));
                String name = c.getString(c.getColumnIndex("name"));
                String id = c.getString(c.getColumnIndex("id"));
                String location = c.getString(c.getColumnIndex("location"));
                String[] l = location.split("\\|");

                if (Database.getInstance(getActivity().getApplicationContext()).isFav(id)) {
                    ((ActivityMain) getActivity()).addMarker(name, l[0], l[1], R.drawable.ic_mappin_like);
                } else {
                    ((ActivityMain) getActivity()).addMarker(name, l[0], l[1], R.drawable.ic_mappin);
                }

                item.put("id", id);
                item.put("name", name);
                item.put("address", address);
                item.put("lat", l[0]);
                item.put("lng", l[1]);
                item.put("image", c.getString(c.getColumnIndex("image")));
                item.put("logo", c.getString(c.getColumnIndex("logo")));
                data.add(item);

            } while (c.moveToNext());

            // ActivityMain.SHOWDISTANCE is passed through to the adapter unchanged. The saved
            // scroll state is restored only when there are rows to scroll.
            adapter = new AdapterMerchants(getActivity(), data, ActivityMain.SHOWDISTANCE);
            listMerchants.setAdapter(adapter);
            restoreListCache();
        } else {

            // The empty adapter still replaces the previous tab's rows, so no stale list stays
            // visible under the error panel.
            adapter = new AdapterMerchants(getActivity(), data, ActivityMain.SHOWDISTANCE);
            listMerchants.setAdapter(adapter);

            showErrorNoMerchants();
        }

        c.close();
    }

    /**
     * The panel appears only when the merchant table is empty. Its refresh action shows the loader
     * and asks ActivityMain to fetch merchants again; the panel itself stays until the next show
     * method hides it.
     */
    public void showErrorNoMerchants() {
        int c = Database.getInstance(getActivity().getApplicationContext()).getMerchantsCount();

        if (c==0) {
            main_error.setVisibility(View.VISIBLE);
            main_error_image.setImageResource(R.drawable.no_favs);
            main_error_text.setText(getActivity().getResources().getString(R.string.error_no_merchants));
            main_error_refresh.setText(getActivity().getResources().getString(R.string.error_no_merchants_refresh));
            main_error_refresh.setVisibility(View.VISIBLE);
            main_error_refresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    loader.setVisibility(View.VISIBLE);
                    ((ActivityMain)getActivity()).getMerchants();

                }
            });

        }

    }

    public void hideLoader() {
        loader.setVisibility(View.GONE);
    }

    /**
     * Lowercases the input, replaces each character of the first string with the character at the
     * same index in the second, then removes spaces. The two strings must stay equal in length.
     * For example, "Zielona Góra" becomes "zielona góra", then "zielona gora", then "zielonagora".
     */
    public  String prepareString(String input) {
        String s = input.toLowerCase();
        String sourceCharacters = "ąćęłńóśźż";
        String targetCharacters = "acelnoszz";
        for (int i = 0; i< sourceCharacters.length(); i++) {
            s = s.replace(sourceCharacters.charAt(i), targetCharacters.charAt(i));
        }
        return s.replace(" ", "");
    }

    /**
     * Rebuilds the list and markers for currentTab. Any other value leaves both unchanged.
     */
    public void refreshList() {

        if (currentTab == NEARBY) {
            showNearby();
        } else if (currentTab == FAVS) {
            showFavs();
        } else if (currentTab == OPEN) {
            showOpen();
        }

    }

    /**
     * Same row and marker building as showNearby, but from getOpenMerchants. When it returns no
     * rows, a "no open merchants" panel is shown without the refresh action, regardless of how
     * many merchants are stored.
     */
    public void showOpen() {

        LinkedList<HashMap<String, String>> data = new LinkedList<HashMap<String, String>>();
        Cursor c = Database.getInstance(getActivity().getApplicationContext()).getOpenMerchants();
        AdapterMerchants adapter;

        main_error.setVisibility(View.GONE);
        ((ActivityMain) getActivity()).clearMap();

        if (c != null && c.getCount() > 0) {
            do {
                HashMap<String, String> item = new HashMap<String, String>();
                String address = c.getString(c.getColumnIndex("address"));
                String name = c.getString(c.getColumnIndex("name"));
                String id = c.getString(c.getColumnIndex("id"));
                String location = c.getString(c.getColumnIndex("location"));
                String[] l = location.split("\\|");

                if (Database.getInstance(getActivity().getApplicationContext()).isFav(id)) {
                    ((ActivityMain) getActivity()).addMarker(name, l[0], l[1], R.drawable.ic_mappin_like);
                } else {
                    ((ActivityMain) getActivity()).addMarker(name, l[0], l[1], R.drawable.ic_mappin);
                }

                item.put("id", id);
                item.put("name", name);
                item.put("address", address);
                item.put("lat", l[0]);
                item.put("lng", l[1]);
                item.put("image", c.getString(c.getColumnIndex("image")));
                item.put("logo", c.getString(c.getColumnIndex("logo")));
                data.add(item);

            } while (c.moveToNext());

            adapter = new AdapterMerchants(getActivity(), data, ActivityMain.SHOWDISTANCE);
            listMerchants.setAdapter(adapter);
            restoreListCache();
        } else {

            adapter = new AdapterMerchants(getActivity(), data, ActivityMain.SHOWDISTANCE);
            listMerchants.setAdapter(adapter);

            main_error.setVisibility(View.VISIBLE);
            main_error_image.setImageResource(R.drawable.no_open);
            main_error_text.setText(getActivity().getResources().getString(R.string.error_no_open));
            main_error_refresh.setVisibility(View.GONE);

        }

        c.close();
    }

    /**
     * Same row building as the other tabs, from getFavsMerchants. An empty result shows the "no
     * favourites" panel without a refresh action.
     */
    public void showFavs() {

        LinkedList<HashMap<String, String>> data = new LinkedList<HashMap<String, String>>();
        Cursor c = Database.getInstance(getActivity().getApplicationContext()).getFavsMerchants();
        AdapterMerchants adapter;

        main_error.setVisibility(View.GONE);
        ((ActivityMain) getActivity()).clearMap();

        if (c != null && c.getCount() > 0) {
            do {
                HashMap<String, String> item = new HashMap<String, String>();
                String id = c.getString(c.getColumnIndex("id"));
                String address = c.getString(c.getColumnIndex("address"));
                String name = c.getString(c.getColumnIndex("name"));
                String location = c.getString(c.getColumnIndex("location"));
                String[] l = location.split("\\|");

                item.put("id", id);
                item.put("name", name);
                item.put("address", address);
                item.put("lat", l[0]);
                item.put("lng", l[1]);
                item.put("image", c.getString(c.getColumnIndex("image")));
                item.put("logo", c.getString(c.getColumnIndex("logo")));
                ((ActivityMain) getActivity()).addMarker(name, l[0], l[1], R.drawable.ic_mappin_like);

                data.add(item);

            } while (c.moveToNext());

            adapter = new AdapterMerchants(getActivity(), data, ActivityMain.SHOWDISTANCE);
            listMerchants.setAdapter(adapter);
            restoreListCache();
        } else {

            adapter = new AdapterMerchants(getActivity(), data, ActivityMain.SHOWDISTANCE);
            listMerchants.setAdapter(adapter);

            main_error.setVisibility(View.VISIBLE);
            main_error_image.setImageResource(R.drawable.no_favs);
            main_error_text.setText(getActivity().getResources().getString(R.string.error_no_favs));
            main_error_refresh.setVisibility(View.GONE);

        }

        c.close();
    }

    /**
     * Chooses like or unlike from the local favourites table. That table only changes when the
     * server replies "ok", so until then repeated calls keep choosing the same action.
     */
    public void manageFavs(String id_merchant) {

        if (Database.getInstance(getActivity()).isFav(id_merchant)) {
            unlikeMerchant(id_merchant);
        } else {
            likeMerchant(id_merchant);
        }

    }
}
