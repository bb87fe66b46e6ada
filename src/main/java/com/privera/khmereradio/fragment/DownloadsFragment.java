/*
 * Lists downloaded podcasts from DownloadCache, plays one on tap and deletes one through a
 * long-press popup menu. A broadcast receiver, registered from onCreateView until onDestroyView,
 * reacts to download-state changes: it reloads the list when a download finishes, reports errors,
 * and refreshes the title, which marks an ongoing download. The long-pressed position is kept in a
 * field so the later menu callback knows which item to delete.
 */
package com.privera.khmereradio.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.jsmedia.android.eradio.indonesia.R;
import com.privera.khmereradio.adapter.ItemClickListener;
import com.privera.khmereradio.adapter.ItemListAdapter;
import com.privera.khmereradio.adapter.ItemLongClickListener;
import com.privera.khmereradio.model.DownloadedPodcast;
import com.privera.khmereradio.utility.DownloadCache;

public class DownloadsFragment extends BaseListFragment implements PopupMenu.OnMenuItemClickListener, ItemClickListener, ItemLongClickListener {
    private DownloadReceiver receiver;
    private ItemListAdapter<DownloadedPodcast> adapter;
    private int selectedPosition;

    /**
     * Replaces the adapter's items with a fresh listing from disk, so each change to the downloads
     * needs another call.
     */
    private void loadDownloads() {
        DownloadCache downloadHelper = DownloadCache.getInstance();
        DownloadedPodcast[] items = downloadHelper.listDownloads(getActivity());
        adapter.setItems(items);
    }

    /**
     * Filters on the custom action sent by the download code; the receiver is kept in a field so
     * onDestroyView can unregister the same instance.
     */
    private void registerDownloadReceiver() {
        receiver = new DownloadReceiver();
        IntentFilter filter = new IntentFilter("_dlst_changed");
        getActivity().registerReceiver(receiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_downloads, container, false);
        setupList(view);
        adapter = new ItemListAdapter<>(this);
        adapter.setOnItemLongClickListener(this);
        recyclerView.setAdapter(adapter);
        // Registered once per view creation and unregistered in onDestroyView().
        registerDownloadReceiver();
        updateTitle();
        loadDownloads();
        return view;
    }

    @Override
    public void onItemLongClick(int position, View view) {
        // Saved for onMenuItemClick, which later receives only the menu item and not the position.
        selectedPosition = position;
        PopupMenu menu = new PopupMenu(getActivity(), view);
        menu.inflate(R.menu.mnu_record_option);
        menu.setOnMenuItemClickListener(this);
        menu.show();
    }

    @Override
    public void onItemClick(int position) {
        DownloadedPodcast item = adapter.getItem(position);
        getMainActivity().playDownload(item);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Any item in the popup deletes the download picked by the last long press, and the list
        // is then rebuilt from the cache.
        DownloadedPodcast podcast = adapter.getItem(selectedPosition);
        DownloadCache downloadHelper = DownloadCache.getInstance();
        downloadHelper.deleteDownload(getActivity(), podcast);
        loadDownloads();
        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Skips unregistering when no receiver was registered.
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
        }
    }

    /**
     * While a download runs, the title shows the downloading state as well.
     */
    private void updateTitle() {
        String title = getString(R.string.downloads);
        if (getApp().isDownloading()) {
            title += " - " + getString(R.string.state_downloading);
        }

        getMainActivity().getSupportActionBar().setTitle(title);
    }

    private class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action byte is 0 when absent. Value 2 shows the finished message and reloads the
            // list, 3 shows the error message, and any other value goes straight to the title
            // update.
            switch (intent.getByteExtra("_vuaction", (byte) 0)) {
                case 2:
                    getMainActivity().showMessageRes(R.string.msg_download_finished);
                    loadDownloads();
                    break;
                case 3:
                    getMainActivity().showMessageRes(R.string.msg_download_error);
                    break;
                default:
                    break;
            }

            updateTitle();
        }
    }
}
