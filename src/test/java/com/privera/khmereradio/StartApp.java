/*
 * The API is started in a static @BeforeClass step so it is running before the activity launches.
 * The test then waits on the adapter's item count, forces a fixed-size layout so the list creates
 * its row views, and reads three text views from each row.
 */
package com.privera.khmereradio;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.jsmedia.android.eradio.indonesia.R;
import com.privera.khmereradio.activity.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric: the API replacement serves it, MainActivity opens, and once
 * the stations have loaded the screen's title and rows are printed.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @BeforeClass
    public static void api() throws Exception {
        AppHost.startApi();
    }

    @Test
    public void start() {
        AppHost host = new AppHost();
        MainActivity main = host.launch(MainActivity.class, null);
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.rcl_common);
        host.idleUntil(() -> list.getAdapter().getItemCount() > 1);
        // Rows become children of the RecyclerView only during a layout pass, so the list is
        // measured and laid out here at a fixed 1080 by 1920 pixels after its data has arrived.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);

        System.out.println("== " + main.getSupportActionBar().getTitle() + " ==");
        // Only rows that fit in the 1920-pixel height exist as children, so this prints the rows
        // on screen, not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            StringBuilder line = new StringBuilder();
            for (int id : new int[]{R.id.txt_name, R.id.txt_name_short, R.id.txt_row_count}) {
                TextView text = (TextView) row.findViewById(id);
                // Missing or hidden views are skipped, and trim then drops the three spaces after
                // the last text.
                if (text != null && text.getVisibility() == View.VISIBLE) {
                    line.append(text.getText()).append("   ");
                }
            }
            System.out.println(line.toString().trim());
        }
    }
}
