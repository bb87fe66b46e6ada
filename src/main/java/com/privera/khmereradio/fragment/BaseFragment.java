/*
 * Fragment counterpart of the activity base, with shortcuts to the application, preferences,
 * request router and city database. All but the application are looked up with the hosting
 * activity as context, so the fragment must be attached when they are called.
 */
package com.privera.khmereradio.fragment;

import android.support.v4.app.Fragment;

import com.privera.khmereradio.app.AppPreferences;
import com.privera.khmereradio.app.EradioApp;
import com.privera.khmereradio.database.CityDatabaseHelper;
import com.privera.khmereradio.network.AudioRouter;
import com.privera.khmereradio.utility.AppUtils;

public class BaseFragment extends Fragment {
    protected boolean isNetworkAvailable() {
        return getRequestManager().isNetworkAvailable(getActivity());
    }

    protected EradioApp getApp(){
        return EradioApp.getInstance();
    }

    protected AppPreferences getAppPreferences(){
        return AppPreferences.getInstance(getActivity());
    }

    protected AudioRouter getRequestManager() {
        return AudioRouter.getInstance(getActivity());
    }

    protected CityDatabaseHelper getDatabase(){
        return CityDatabaseHelper.getInstance(getActivity());
    }

    /**
     * Only writes the message to the log; nothing is shown on screen.
     */
    protected void showToast(String message){
        AppUtils.log(message);
    }
}
