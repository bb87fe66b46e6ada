/*
 * Adapter that lists radio stations. Each row shows a name, a short name, a logo loaded over the
 * network and a now-playing marker, and a trailing footer shows the station count. Row taps and
 * popup choices report the adapter position to a StationActionListener, which can read the station
 * through getStation. The playing marker and the popup labels come from the app-wide now-playing
 * item, read at bind or click time.
 */
package com.privera.khmereradio.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.jsmedia.android.eradio.indonesia.R;
import com.privera.khmereradio.app.EradioApp;
import com.privera.khmereradio.model.PlayingItem;
import com.privera.khmereradio.model.Station;
import com.privera.khmereradio.network.AudioRouter;

public class RadioListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

   /**
    * Used only to reach the AudioRouter instance that supplies the image loader.
    */
   private Context context;
   private Station[] stations;
   private StationActionListener listener;

   /* the row after the last station is the footer that shows the station count */
   @Override
   public int getItemViewType(int position) {
      return position == stations.length ? 1 : 0;
   }

   public RadioListAdapter(Context context, Station[] stations, StationActionListener listener) {
      super();

      this.context = context;
      this.listener = listener;

      // A null array becomes an empty one, so stations.length can be read at once and the list
      // shows just the empty footer.
      if (stations == null) {
         this.stations = new Station[0];
      } else {
         this.stations = stations;
      }

   }

   @Override
   public int getItemCount() {
      // One extra row for the footer, at position stations.length.
      return stations.length + 1;
   }

   @Override
   public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      RecyclerView.ViewHolder holder;

      if (viewType == 0) {
         View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_radio, parent, false);
         holder = new RadioHolder(view);
      } else {
         View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_recylerview_footer, parent, false);
         holder = new FooterHolder(view);
      }

      return holder;
   }

   @Override
   public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      if (position == stations.length) {
         ((FooterHolder) holder).showCount(stations.length);
      } else {
         RadioHolder radioHolder = (RadioHolder) holder;
         Station station = stations[position];

         radioHolder.nameView.setText(station.getDisplayName());
         radioHolder.shortNameView.setText(station.getShortName());

         // The logo URL is a fixed base with the station's icon path appended.
         String url = "http://media.example/" + station.icon;

         // The default image is set before the URL, so it shows until the network image arrives.
         // It is set on every bind because holders are recycled.
         radioHolder.logoView.setDefaultImageResId(R.drawable.ic_default_image);
         radioHolder.logoView.setImageUrl(url, AudioRouter.getInstance(context).getImageLoader());

         // Recomputed on every bind, so a recycled row does not keep the marker of the station it
         // showed before. The marker appears only when the now-playing item's id equals this
         // station's id.
         PlayingItem playingItem = EradioApp.getInstance().getNowPlaying();
         int visibility = playingItem != null && playingItem.getId() == station.id ? View.VISIBLE : View.GONE;
         radioHolder.nowPlayingView.setVisibility(visibility);
      }
   }

   public Station getStation(int position) {
      return stations[position];
   }

   public void setStations(Station[] stations) {
      this.stations = stations;
      notifyDataSetChanged();
   }

   /**
    * Row holder in which tapping the whole row selects the station, while the options view opens a
    * popup menu.
    */
   private class RadioHolder extends RecyclerView.ViewHolder implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {

      NetworkImageView logoView;
      TextView nameView;
      TextView shortNameView;
      View nowPlayingView;

      RadioHolder(View itemView) {
         super(itemView);

         logoView = (NetworkImageView) itemView.findViewById(R.id.img_thumbnail);
         nameView = (TextView) itemView.findViewById(R.id.txt_name);
         shortNameView = (TextView) itemView.findViewById(R.id.txt_name_short);
         nowPlayingView = itemView.findViewById(R.id.img_now_playing);

         itemView.setOnClickListener(this);
         itemView.findViewById(R.id.txt_radio_option).setOnClickListener(this);
      }

      @Override
      public void onClick(final View view) {
         // Labels are adjusted for this station before the popup shows. The play item reads Pause
         // when this station is the one playing and the player is active. The favorite item reads
         // remove-from-favorite when the station is pinned.
         if (view.getId() == R.id.txt_radio_option) {
            PopupMenu popupMenu = new PopupMenu(view.getContext(), view);
            popupMenu.inflate(R.menu.mnu_station_option);
            popupMenu.setOnMenuItemClickListener(this);

            Station station = stations[getAdapterPosition()];
            PlayingItem playingItem = EradioApp.getInstance().getNowPlaying();
            if (playingItem != null && playingItem.getId() == station.id && EradioApp.getInstance().getPlayer().isPlaying()) {
               popupMenu.getMenu().findItem(R.id.mnu_play).setTitle(R.string.pause);
            }

            if (station.isPinned()) {
               popupMenu.getMenu().findItem(R.id.mnu_add_to_favorite).setTitle(R.string.remove_from_favorite);
            }

            popupMenu.show();
         } else {
            // The row is selected, then cleared on the next pass of the message queue, which gives
            // brief visual feedback without leaving the row selected.
            view.setSelected(true);
            view.post(new Runnable() {
               @Override
               public void run() {
                  view.setSelected(false);
               }
            });
            listener.onStationSelected(getAdapterPosition());
         }
      }

      @Override
      public boolean onMenuItemClick(MenuItem item) {
         // Play (or Pause) takes the same path as a row tap. Every other menu item is reported
         // through onOptionSelected with only the position, not the chosen item.
         if (item.getItemId() == R.id.mnu_play) {
            listener.onStationSelected(getAdapterPosition());
         } else {
            listener.onOptionSelected(getAdapterPosition());
         }
         return true;
      }
   }

   /**
    * Implemented by the host. Both methods receive an adapter position, which is a valid
    * getStation index for station rows.
    */
   public interface StationActionListener {
      void onStationSelected(int position);
      void onOptionSelected(int position);
   }
}
