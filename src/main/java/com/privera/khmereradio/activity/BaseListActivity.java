/*
 * Base for list screens with a toolbar, a pull-to-refresh layout and a vertical RecyclerView with
 * dividers. Subclasses call setupToolbar and setupList after setting a content view that holds
 * those ids. The message and snackbar helpers use the coordinator layout found by setupToolbar,
 * and setRefreshing uses the refresh layout found by setupList, so those setup calls must come
 * first.
 */
package com.privera.khmereradio.activity;

import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.jsmedia.android.eradio.indonesia.R;

public class BaseListActivity extends BaseActivity{
    protected RecyclerView recyclerView;
    private CoordinatorLayout coordinatorLayout;
    protected SwipeRefreshLayout refreshLayout;

    /**
     * Consumes every menu item by returning true; only the home (up) button has an effect, which
     * closes the activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId()==android.R.id.home){
            finish();
        }

        return true;
    }

    public void showMessageRes(int message){
        showMessage(getString(message));
    }

    protected void showMessage(String message) {
        showSnackbar(coordinatorLayout, message, null);
    }

    protected void setRefreshing(boolean refreshing){
        refreshLayout.setRefreshing(refreshing);
    }

    protected void showSnackbarRes(int message, View.OnClickListener action) {
        showSnackbar(getString(message), action);
    }

    protected void showSnackbar(String message, View.OnClickListener action) {
        showSnackbar(coordinatorLayout, message, action);
    }

    protected void setupToolbar(){
        Toolbar toolbar = (Toolbar) findViewById(R.id.tlb_main);
        setSupportActionBar(toolbar);
        // Not null here because setSupportActionBar has just installed the toolbar as the action
        // bar; this enables the up arrow handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        coordinatorLayout=(CoordinatorLayout)findViewById(R.id.lyt_coordinator);
    }

    protected void setupList(){
        refreshLayout=(SwipeRefreshLayout)findViewById(R.id.lyt_swipe_refresh);
        // The refresh spinner cycles between the app's main colour and its dark colour.
        refreshLayout.setColorSchemeColors(ContextCompat.getColor(this, R.color.app_color), ContextCompat.getColor(this, R.color.app_color_dark));
        recyclerView = (RecyclerView)findViewById(R.id.rcl_common);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(itemDecoration);
    }
}
