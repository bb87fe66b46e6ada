package com.privera.khmereradio.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jsmedia.android.eradio.indonesia.R;

/**
 * Row view for one sub-station; the whole row is the click target and reports itself, so the
 * listener reads index and podcast flag back from the view.
 */
public class SubStationView extends FrameLayout implements View.OnClickListener {
    private boolean podcast;
    private int index;
    private PlayerItemClickListener listener;

    public SubStationView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater mInflater = (LayoutInflater)context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.view_sub_station, this, true);
        this.setOnClickListener(this);
    }

    /**
     * Stores index and the podcast flag for the click listener to read back; the flag changes no
     * visual state here.
     */
    public void bindItem(int index, String title, String subTitle, boolean podcast){
        this.index = index;
        this.podcast = podcast;

        TextView txtTitle = (TextView) this.findViewById(R.id.txt_title);
        TextView txtSubTitle = (TextView) this.findViewById(R.id.txt_sub_title);

        txtTitle.setText(title);
        txtSubTitle.setText(subTitle);

    }

    public boolean isPodcast() {
        return podcast;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public void onClick(View view) {
        // Clicks before a listener is set are dropped silently.
        if (this.listener != null){
            this.listener.onItemClick(this);
        }
    }

    public void setOnPlayerItemViewClickListener(PlayerItemClickListener listener) {
        this.listener = listener;
    }

    public interface PlayerItemClickListener {
        void onItemClick(SubStationView playerItemView);
    }
}
