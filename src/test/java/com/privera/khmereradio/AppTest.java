/*
 * Base of the screen tests, run under Robolectric against the API replacement. Once per class it
 * points the app's settings at that replacement. Before each test a new AppHost resets the app's
 * singletons, so every test starts a fresh app. The helpers open the main screen and station rows,
 * lay out lists to read their rows and texts, find the latest snackbar, and press options or popup
 * menu entries. They call the same handlers a user's tap would reach.
 */
package com.privera.khmereradio;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.jsmedia.android.eradio.indonesia.R;
import com.privera.khmereradio.activity.MainActivity;
import com.privera.khmereradio.activity.PlayerActivity;
import com.privera.khmereradio.app.EradioApp;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: each starts the app as StartApp does, with the API replacement serving it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Rebuilt before each test by startHost.
     */
    protected AppHost host;

    @BeforeClass
    public static void api() throws Exception {
        // Runs before the test's application reads the "eradio.api" and "eradio.key" settings.
        AppHost.startApi();
    }

    @Before
    public void startHost() {
        host = new AppHost();
    }

    protected static EradioApp app() {
        return EradioApp.getInstance();
    }

    /** Opens the main screen and waits for the API's stations. */
    protected MainActivity startMain() {
        final MainActivity main = host.launch(MainActivity.class, null);
        // A lone row is what the list shows when empty, as the offline test sees. Waiting for more
        // than one row means the API stations have reached the adapter.
        host.idleUntil(() -> app().getStations() != null && list(main.findViewById(R.id.lyt_content)).getAdapter().getItemCount() > 1);
        return main;
    }

    /** Chooses a station row of the main screen and opens the player screen that it starts. */
    protected PlayerActivity open(MainActivity main, int row) {
        rows(list(main.findViewById(R.id.lyt_content))).get(row).performClick();
        // The click only asks for the player activity. follow stops the main screen and launches
        // the intent it started.
        return host.follow(main, PlayerActivity.class);
    }

    protected static void offline() {
        ConnectivityManager manager = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes AudioRouter.isNetworkAvailable return false.
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    protected static RecyclerView list(View root) {
        return (RecyclerView) root.findViewById(R.id.rcl_common);
    }

    protected static List<View> rows(RecyclerView list) {
        // The list has child views only after a layout, so this forces one at a fixed 1080 by 1920
        // size with no animation. Rows below that height are not returned.
        list.setItemAnimator(null);
        list.requestLayout();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** The visible texts of one view id, row by row. */
    protected static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(list)) {
            TextView text = (TextView) row.findViewById(id);
            // Missing or hidden views are skipped. For example, the row count text appears in one
            // row only, so it yields a single entry.
            if (text != null && text.getVisibility() == View.VISIBLE) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    /** The text of the snackbar shown last. */
    protected String snackbar(Activity activity) {
        List<TextView> shown = new ArrayList<>();
        // Waits until some snackbar text view is in the window. The last one found in tree order
        // is taken as the newest.
        host.idleUntil(() -> !find(activity.getWindow().getDecorView(), R.id.snackbar_text, shown).isEmpty());
        return shown.get(shown.size() - 1).getText().toString();
    }

    private static <T extends View> List<T> find(View view, int id, List<T> found) {
        if (view.getId() == id) {
            // The cast is unchecked, so callers must pass an id whose views are of type T.
            found.add((T) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
        return found;
    }

    /** Chooses an entry of the screen's options menu. */
    protected void menu(Activity activity, int itemId) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.tlb_main);
        // The toolbar menu is filled in after the activity starts, so this waits for the entry
        // before passing it straight to onOptionsItemSelected.
        host.idleUntil(() -> toolbar.getMenu().findItem(itemId) != null);
        activity.onOptionsItemSelected(toolbar.getMenu().findItem(itemId));
    }

    /** Clicks an entry of the popup menu that was shown last. */
    protected static void popupClick(int itemId) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's click listener directly instead of tapping the shown menu.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    protected static String popupTitle(int itemId) {
        return ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(itemId).getTitle().toString();
    }
}
