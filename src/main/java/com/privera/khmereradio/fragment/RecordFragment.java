/*
 * Shows the saved recordings in a list and drives recording from a floating button. A tap on the
 * button passes through a permission check. Once audio and storage access are both granted, the
 * check toggles recording through the main activity; otherwise it requests them or shows a
 * message. A broadcast receiver registered with each view reports recording start, stop and error,
 * refreshing the title and button icon, and on stop also the list. A long press remembers the
 * item's position and opens a menu whose choice deletes that recording and reloads the list.
 */
package com.privera.khmereradio.fragment;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.jsmedia.android.eradio.indonesia.R;
import com.privera.khmereradio.adapter.ItemClickListener;
import com.privera.khmereradio.adapter.ItemListAdapter;
import com.privera.khmereradio.adapter.ItemLongClickListener;
import com.privera.khmereradio.model.Recording;
import com.privera.khmereradio.utility.RecordCache;

public class RecordFragment extends BaseListFragment
        implements View.OnClickListener, PopupMenu.OnMenuItemClickListener, ItemClickListener, ItemLongClickListener {

    private FloatingActionButton fab;
    private ItemListAdapter<Recording> adapter;

    private RecordStateReceiver receiver;

    /**
     * Position of the last long-pressed item; onMenuItemClick reads it after the popup is shown,
     * so it must be set before the menu opens.
     */
    private int selectedPosition;

    // region Helpers

    private final int permissionRequestCode = 11;

    /**
     * Replaces the whole adapter content with what the cache lists now; called on view creation,
     * after a delete and when recording stops.
     */
    private void loadRecords () {
        Recording[] records = RecordCache.getInstance().listRecords(getActivity());
        adapter.setItems(records);
    }

    private void checkPermissions () {
        //----Record START----
        boolean audioGranted = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        boolean storageGranted = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (audioGranted && storageGranted) {
            getMainActivity().toggleRecording();
        }
        else {
            // Permission checkRequest
            showToast("No permission");
            // shouldShowRequestPermissionRationale is false both before the first request and
            // after a lasting refusal, so "askable" is true in those cases; when a rationale is
            // advised for either permission, the request is skipped and the message is shown
            // instead.
            boolean audioAskable = !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.RECORD_AUDIO);
            boolean storageAskable = !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (audioAskable && storageAskable) {
                showToast("Request user");
                requestPermissions(new String[] {
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                }, permissionRequestCode);
            }
            else {
                showToast("Tell user");
                getMainActivity().showMessageRes(R.string.msg_please_allow_record_permission);
            }
        }
        //---- Record END ----
    }

    // endregion Helpers

    private void updateFabIcon() {
        boolean isRecording = getApp().isRecording();
        // The icon follows the app's recording flag: a stop icon while recording, a mic otherwise.
        int icon = isRecording ? R.drawable.ic_stop_record : R.drawable.ic_mic;
        fab.setImageResource(icon);
    }

    private void updateTitle () {
        String newTitle = getString(R.string.records);
        if (getApp().isRecording()) {
            // While recording, the recording-state string is appended to the title after " - ".
            newTitle = newTitle + " - " + getString(R.string.state_recording);
        }
        getMainActivity().getSupportActionBar().setTitle(newTitle);
    }

    private void registerRecordReceiver() {
        receiver = new RecordStateReceiver();
        // Registered on the activity, so it has to be unregistered in onDestroyView; a new
        // receiver is made on every view creation.
        getActivity().registerReceiver(receiver, new IntentFilter("_rcst_changed"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_records, container, false);
        setupList(contentView);

        // A new adapter is built for each view and gets this fragment for taps; the long-press
        // listener is set separately on the next line.
        adapter = new ItemListAdapter<>(this);
        adapter.setOnItemLongClickListener(this);
        recyclerView.setAdapter(adapter);

        fab = (FloatingActionButton) contentView.findViewById(R.id.fab_record);
        fab.setOnClickListener(this);

        registerRecordReceiver();
        // Title and icon are read from the app's current recording state, so a recording started
        // before this view existed shows at once.
        updateTitle();
        updateFabIcon();
        loadRecords();

        return contentView;
    }

    @Override
    public void onItemLongClick (int idx, View view) {
        selectedPosition = idx;
        PopupMenu popupMenu = new PopupMenu(getActivity(), view);
        popupMenu.inflate(R.menu.mnu_record_option);
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A grant runs the check again, which toggles recording; a refusal shows the message, since
        // a lasting one needs no rationale and would only be asked and refused again.
        if (requestCode == permissionRequestCode) {
            // An empty result array, which a cancelled request gives, counts as refused; otherwise
            // every entry must be granted, so [GRANTED, DENIED] ends false.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            if (granted) {
                checkPermissions();
            }
            else {
                getMainActivity().showMessageRes(R.string.msg_please_allow_record_permission);
            }
        }
    }

    @Override
    public void onItemClick(int idx) {
        // A tap plays the item at that adapter index through the main activity.
        Recording record = adapter.getItem(idx);
        getMainActivity().playRecording(record);
    }

    // ---- View Event Listeners BEGIN ----
    @Override
    public void onClick(View view) {
        // Only the record button is matched here, checked by its id.
        if (view.getId() == R.id.fab_record) {
            checkPermissions();
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Whichever menu item is chosen, the remembered recording is deleted and the list is then
        // reloaded from the cache.
        Recording record = adapter.getItem(selectedPosition);
        RecordCache.getInstance().deleteRecord(getActivity(), record);
        loadRecords();
        return true;
    }

    @Override
    public void onDestroyView () {

        super.onDestroyView();
        // The receiver is null only if no view was ever created; otherwise the one registered in
        // onCreateView is removed here.
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
        }
    }

    private class RecordStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            // 1: recording started, 2: recording stopped, 3: recording error
            byte action = intent.getByteExtra("_vuaction", (byte) 0);
            switch (action) {
                case 1:
                    getMainActivity().showMessageRes(R.string.msg_record_start);
                    break;
                case 2:
                    getMainActivity().showMessageRes(R.string.msg_record_stop);
                    // Only a stop reloads the list; start and error just show their message.
                    loadRecords();
                    break;
                case 3:
                    getMainActivity().showMessageRes(R.string.msg_record_error);
            }
            // Runs for every action, including unknown ones.
            updateTitle();
            updateFabIcon();
        }
    }
}
