/*
 * Base for list fragments hosted by MainActivity. It finds a swipe-refresh layout and a vertical
 * RecyclerView with dividers in the fragment's view, and reports a missing connection through the
 * activity's message bar. setupViews, or both setup methods, must run before setRefreshing or any
 * use of the list.
 */
package com.privera.khmereradio.fragment;

import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.jsmedia.android.eradio.indonesia.R;
import com.privera.khmereradio.activity.MainActivity;

public class BaseListFragment extends BaseFragment {
    protected SwipeRefreshLayout refreshLayout;
    protected RecyclerView recyclerView;

    /**
     * The cast fails unless the hosting activity is a MainActivity.
     */
    protected MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * Returns whether a network is available, and shows the no-internet message when it is not.
     */
    protected boolean checkNetwork(){
        boolean connected = isNetworkAvailable();
        if (!connected) {
            getMainActivity().showMessageRes(R.string.msg_no_internet);
        }

        return connected;
    }

    protected void setupViews(View view) {
        setupRefresh(view);
        setupList(view);
    }

    protected void setupRefresh(View view) {
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.lyt_swipe_refresh);
        refreshLayout.setColorSchemeColors(ContextCompat.getColor(getActivity(), R.color.app_color), ContextCompat.getColor(getActivity(), R.color.app_color_dark));
    }

    protected void setupList(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.rcl_common);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(itemDecoration);
    }

    protected void setRefreshing(boolean refreshing) {
        if (refreshing) {
            // Turning the spinner on is posted to the view's queue so it runs after pending layout
            // and can show even when called while the view is being created; turning it off takes
            // effect at once.
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(true);
                }
            });
        } else {
            refreshLayout.setRefreshing(false);
        }
    }
}
