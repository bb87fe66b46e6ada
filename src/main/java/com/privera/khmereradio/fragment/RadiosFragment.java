/*
 * Shows the station list inside MainActivity, filtered either by station type (all, live, podcast,
 * favourite) or by city category. setup puts cached stations into the application and builds the
 * adapter; onCreateView attaches it and decides whether to fetch a fresh list. A successful fetch
 * pins stored favourites, saves the stations in the application and reapplies the current filter.
 * The full list stays in the application while the adapter gets only filtered arrays, so changing
 * a filter needs no refetch.
 */
package com.privera.khmereradio.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jsmedia.android.eradio.indonesia.R;
import com.privera.khmereradio.adapter.RadioListAdapter;
import com.privera.khmereradio.app.AppPreferences;
import com.privera.khmereradio.model.Station;
import com.privera.khmereradio.model.StationListResponse;
import com.privera.khmereradio.model.SubStation;
import com.privera.khmereradio.network.GsonRequest;
import com.privera.khmereradio.utility.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class RadiosFragment extends BaseListFragment implements SwipeRefreshLayout.OnRefreshListener, RadioListAdapter.StationActionListener {

    private RadioListAdapter adapter;
    private Filter filter;
    /**
     * 0 means no category; any other value is compared with each station's city and its
     * sub-stations' cities.
     */
    private int category;

    public enum Filter {
        All,
        Live,
        Podcast,
        Favorite
    }

    private final int initialCategory = 1;

    /**
     * Must run before the view is created, since onCreateView attaches this adapter. The adapter may start
     * with null stations if no cache exists.
     */
    public void setup(Activity context) {
        loadCache(context);
        filter = Filter.All;
        category = 0;
        adapter = new RadioListAdapter(getActivity(), getApp().getStations(), this);
    }

    /**
     * Reads the cache only when the application holds no stations yet, so a list already fetched
     * in this process is kept.
     */
    private void loadCache(Activity context){
        if(getApp().getStations()==null){
            showToast("Load stations cache");
            Station[] cachedStations = AppUtils.loadStationsCache(context);
            getApp().setStations(cachedStations);
        }
    }

    private void loadStations() {
        String url = getApp().getApiUrl() + "&action=stations";

        GsonRequest<StationListResponse> request = new GsonRequest<StationListResponse>(
                url,
                StationListResponse.class,
                new Response.Listener<StationListResponse>() {
                    @Override
                    public void onResponse(StationListResponse response) {
                        // The spinner stops first; the fetch time is then saved for the staleness
                        // check in refreshStations before the new list is pinned, stored and
                        // filtered.
                        refreshLayout.setRefreshing(false);
                        AppPreferences appPreferences = getAppPreferences();
                        appPreferences.setStationsUpdated(System.currentTimeMillis());
                        applyFavorites(response, getActivity());
                        applyFilter();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("radios","onErrorResponse: "+error.toString());
                        refreshLayout.setRefreshing(false);
                        getMainActivity().showMessageRes(R.string.msg_load_data_error);
                    }
                }
        );

        getRequestManager().addToRequestQueue(request);
    }

    /**
     * For each stored favourite id, scans the stations and pins the first one whose id matches.
     * Ids are stored as strings and parsed before the comparison.
     */
    private void applyFavorites(StationListResponse response, Activity context) {
        Set<String> favorites = AppPreferences.getInstance(context).getFavorites();

        for (String favoriteId : favorites) {
            for (Station station : response.data) {
                if (Integer.parseInt(favoriteId) == station.id) {
                    station.setPinned(true);
                    break;
                }
            }
        }

        getApp().setStations(response.data);
    }

    /**
     * A non-zero category takes precedence; the type filter applies only while no category is set.
     */
    private void applyFilter() {
        if (category == 0) {
            filterByType();
        } else {
            filterByCategory();
        }
    }

    private void filterByType() {
        Station[] stations;
        if (filter == Filter.All) {
            stations = getApp().getStations();
        } else {
            List<Station> filteredStations = new ArrayList<>();
            for (Station station : getApp().getStations()) {
                // At most one of the three flags can be true, since filter holds a single value;
                // Podcast matches every station that is not live.
                boolean liveStation = filter == Filter.Live && station.isLive();
                boolean podcast = filter == Filter.Podcast && !station.isLive();
                boolean favorite = filter == Filter.Favorite && station.isPinned();
                if (liveStation || podcast || favorite) {
                    filteredStations.add(station);
                }
            }

            stations = filteredStations.toArray(new Station[filteredStations.size()]);
        }

        adapter.setStations(stations);
    }

    private void filterByCategory() {
        Station[] stations;
        if (category == 0) {
            stations = getApp().getStations();
        } else {
            List<Station> filteredStations = new ArrayList<>();
            for (Station station : getApp().getStations()) {
                if (station.getCity() == category) {
                    filteredStations.add(station);
                } else if (station.subs != null) {
                    for (SubStation subStation : station.subs) {
                        if (subStation.city == category) {
                            filteredStations.add(station);
                            break;
                        }
                    }
                }
            }

            stations = filteredStations.toArray(new Station[filteredStations.size()]);
        }

        adapter.setStations(stations);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        showToast("[RadiosFragment]onCreateView");
        View view = inflater.inflate(R.layout.fragment_radios, container, false);
        setupViews(view);
        refreshLayout.setOnRefreshListener(this);
        recyclerView.setAdapter(adapter);
        // Starts a network fetch when nothing is cached or the cached list is stale.
        updateRefresh();

        return view;
    }

    private void updateRefresh(){
        boolean cached=getApp().getStations()!=null;
        refreshStations(cached);
    }

    @Override
    public void onRefresh() {
        refreshStations(false);
    }

    /**
     * With cached data and a connection, reloads only after more than one whole hour: toHours
     * truncates, so 90 minutes gives 1 and no reload, while 120 minutes gives 2 and reloads. A
     * saved time of 0 (never fetched) always counts as stale. Without a connection, reports either
     * missing data or use of cached data, and stops the spinner.
     */
    private void refreshStations(boolean cached) {
        if (isNetworkAvailable()) {
            if(cached) {
                long stationsUpdated = getAppPreferences().getStationsUpdated();
                long elapsedTime = System.currentTimeMillis() - stationsUpdated;
                if (TimeUnit.MILLISECONDS.toHours(elapsedTime) > 1) {
                    setRefreshing(true);
                    loadStations();
                }
            }else{
                setRefreshing(true);
                loadStations();
            }
        } else {
            if (getApp().getStations()==null) {
                getMainActivity().showMessageRes(R.string.msg_no_internet);
            } else {
                getMainActivity().showMessageRes(R.string.msg_use_cache_data);
            }

            refreshLayout.setRefreshing(false);
        }
    }

    public void setCategory(int category) {
        // With no stations loaded the filtering is skipped, and applyFilter uses the stored
        // category after the next fetch; setCategory(0) shows the full list.
        this.category = category;

        if (getApp().getStations()!= null) {
            filterByCategory();
        }
    }

    @Override
    public void onOptionSelected(int adapterPosition) {
        showToast("onAddRemoveFavoriteSelected: "+adapterPosition);
        Station station = adapter.getStation(adapterPosition);
        // AppUtils toggles the favourite; only the changed row is redrawn.
        AppUtils.toggleFavorite(getActivity(),station);
        adapter.notifyItemChanged(adapterPosition);
    }

    @Override
    public void onStationSelected(int adapterPosition) {
        showToast("onStationSelected: "+adapterPosition);
        Station station = adapter.getStation(adapterPosition);
        getMainActivity().playStation(station);
    }

    public void setFilter(Filter filter) {
        // The type filter is applied even when a category is set, and replaces the category view
        // until the next applyFilter.
        this.filter = filter;

        if(getApp().getStations()!=null){
            filterByType();
        }
    }

    public void scrollToTop(){
        recyclerView.scrollToPosition(0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws every row on return, so rows pick up changes made to the shared station objects
        // while the fragment was paused.
        adapter.notifyDataSetChanged();
    }
}
