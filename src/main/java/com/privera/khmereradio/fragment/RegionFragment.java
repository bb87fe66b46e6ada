/*
 * Lists regions, as cities from the local database, and on a tap swaps the list for a station list
 * filtered to that region. Regions are fetched through the main activity the first time or on a
 * swipe refresh. This fragment is the callback for that fetch, stopping the spinner and redrawing
 * the list. The tapped region id is saved in preferences and reopened on the next view creation.
 * The back button brings the list back while the child station fragment stays in place.
 */
package com.privera.khmereradio.fragment;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jsmedia.android.eradio.indonesia.R;
import com.privera.khmereradio.adapter.ItemClickListener;
import com.privera.khmereradio.adapter.ItemListAdapter;
import com.privera.khmereradio.listener.RegionListener;
import com.privera.khmereradio.model.City;

public class RegionFragment extends BaseListFragment
        implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
        ItemClickListener, RegionListener
{
    // region Fields

    private View regionContentView, currentRegionView;
    private TextView currentRegionText;
    private RadiosFragment stationList;
    private ItemListAdapter<City> adapter;

    // endregion Fields

    // region Constructors

    public RegionFragment () {
        // The adapter is made once per fragment instance, so it keeps its items when the view is
        // recreated.
        adapter = new ItemListAdapter<>(this);
    }

    // endregion Constructors

    // region Helpers

    private void showRegion (City region) {
        showToast("showRadioForRegion: " + region.name);
        currentRegionText.setText(region.name);
        currentRegionView.setVisibility(View.VISIBLE);
        // Hides the list and shows the header and station area; onClick reverses these three
        // views.
        refreshLayout.setVisibility(View.GONE);
        regionContentView.setVisibility(View.VISIBLE);

        // One station fragment is created lazily and reused; only its category changes from region
        // to region.
        if (stationList == null) {
            stationList = new RadiosFragment();
            stationList.setup(getActivity());
        }
        stationList.setCategory(region.id);
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.lyt_region_content, stationList)
                .commit();
    }

    private void loadOrShowRegions () {
        // A last-update value of 0 means no fetch has completed, so the network is asked;
        // otherwise the stored cities are shown.
        if (getAppPreferences().getLastUpdate() == 0) {
            requestRegions();
        }
        else {
            displayRegions();
        }
    }

    private void requestRegions () {
        // Without a network, nothing happens: no spinner and no list.
        if (checkNetwork()) {
            setRefreshing(true);
            getMainActivity().loadRegions(this);
        }
    }

    private void displayRegions () {
        // Display results
        adapter.setItems(getDatabase().getAllCities());
    }

    private void showLastSelectedRegion () {
        showToast("processShowLastSelectedRegion");

        // Reads the id that onItemClick stored; an id of 0 or less, or a loaded city whose id is
        // not above 0, leaves the list showing.
        int lastSelectedRegion = getAppPreferences().getLastChannel();
        if (lastSelectedRegion > 0) {
            City region = getDatabase().getCity(lastSelectedRegion);
            if (region.id > 0) {
                showRegion(region);
            }
        }
    }

    // endregion Helpers

    // region Fragment Override

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_regions, container, false);
        setupViews(contentView);

        refreshLayout.setOnRefreshListener(this);

        recyclerView.setAdapter(adapter);

        currentRegionView = contentView.findViewById(R.id.lyt_current_region);
        View backButton = contentView.findViewById(R.id.img_back);
        backButton.setOnClickListener(this);

        currentRegionText = (TextView) contentView.findViewById(R.id.txt_current_region);
        regionContentView = contentView.findViewById(R.id.lyt_region_content);

        // The last region is opened right after the load starts and is read straight from the
        // database, so it shows even while the list is still loading.
        loadOrShowRegions();
        showLastSelectedRegion();
        return contentView;
    }

    // endregion Fragment Override

    // region RegionListener Implementation

    @Override
    public void onRegionsLoaded() {
        // Both callbacks stop the spinner started by requestRegions or by the swipe.
        setRefreshing(false);
        displayRegions();
    }

    @Override
    public void onRegionsError() {
        // show error message
        setRefreshing(false);
        getMainActivity().showMessageRes(R.string.msg_load_data_error);
    }

    // endregion RegionListener Implementation

    // region ItemClickListener Implementation

    @Override
    public void onItemClick (int idx) {
        City region = adapter.getItem(idx);
        showRegion(region);
        // Saved after showing, so the next view creation reopens this region.
        getAppPreferences().setLastChannel(region.id);
    }

    // endregion ItemClickListener Implementation

    // region View Event-Handlers

    @Override
    public void onRefresh () {
        if (checkNetwork()) {
            getMainActivity().loadRegions(this);
        }
        else {
            // The swipe has already shown the spinner, so it must be cleared when there is no
            // network.
            setRefreshing(false);
        }
    }

    @Override
    public void onClick (View view) {
        if (view.getId() == R.id.img_back) {
            currentRegionView.setVisibility(View.GONE);
            // The station fragment is only hidden, not removed; showRegion replaces it on the next
            // tap.
            regionContentView.setVisibility(View.GONE);
            refreshLayout.setVisibility(View.VISIBLE);
        }
    }

    // endregion View Event-Handlers
}
