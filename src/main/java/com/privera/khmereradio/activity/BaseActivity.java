/*
 * Gives activities shortcuts to the app-wide singletons (application object, player, preferences,
 * city database, request router) and to toast, log and snackbar helpers. Each getter looks the
 * singleton up on every call instead of caching it, so subclasses see the application's current
 * player and now-playing item.
 */
package com.privera.khmereradio.activity;

import android.graphics.Color;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.jsmedia.android.eradio.indonesia.R;
import com.privera.khmereradio.app.AppPreferences;
import com.privera.khmereradio.app.EradioApp;
import com.privera.khmereradio.database.CityDatabaseHelper;
import com.privera.khmereradio.model.PlayingItem;
import com.privera.khmereradio.network.AudioRouter;
import com.privera.khmereradio.player.Player;
import com.privera.khmereradio.utility.AppUtils;

public class BaseActivity extends AppCompatActivity {

    protected AudioRouter getRequestManager() {
        return AudioRouter.getInstance(this);
    }

    protected EradioApp getApp(){
        return EradioApp.getInstance();
    }

    /**
     * Read through the application on each call, because startPlayer there replaces the player
     * object.
     */
    protected Player getPlayer(){
        return getApp().getPlayer();
    }

    protected PlayingItem getNowPlaying(){
        return getApp().getNowPlaying();
    }

    protected AppPreferences getAppPreferences(){
        return AppPreferences.getInstance(this);
    }

    protected CityDatabaseHelper getDatabase(){
        return CityDatabaseHelper.getInstance(this);
    }

    protected void showToast(String message){
        AppUtils.showToast(this,message);
    }

    protected  void showToastRes(int res){
        showToast(getString(res));
    }

    protected void logMessage(String message){
        AppUtils.log(message);
    }

    protected boolean isNetworkAvailable(){
        return getRequestManager().isNetworkAvailable(this);
    }

    /**
     * A null action gives a long bar that dismisses itself; a non-null action keeps the bar open
     * indefinitely with an OK button that runs the action.
     */
    protected void showSnackbar(CoordinatorLayout container, String message, View.OnClickListener action) {
        int duration = action == null ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_INDEFINITE;
        Snackbar snackbar = Snackbar.make(container, message, duration);
        View sbView = snackbar.getView();
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        // Checked because the text view is looked up by id and may be absent from the snackbar's
        // layout; when found, its text is forced to white.
        if (textView != null) {
            textView.setTextColor(Color.WHITE);
        }

        if (action != null) {
            snackbar.setAction(R.string.ok, action);
        }

        snackbar.show();
    }
}
