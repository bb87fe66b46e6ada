/*
 * Generic adapter that shows each array element as a text row, titled by its toString, followed by
 * one footer row with the element count. setItems replaces the array and refreshes the whole list.
 * Taps go to the click listener, and long presses go to the long-click listener if one is set.
 * Both listeners receive the row's adapter position.
 */
package com.privera.khmereradio.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jsmedia.android.eradio.indonesia.R;

public class ItemListAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

   private T[] items;
   private ItemClickListener clickListener;
   private ItemLongClickListener longClickListener;

   public ItemListAdapter(ItemClickListener clickListener) {
      super();

      this.clickListener = clickListener;
   }

   /* the last row is the footer that shows the item count */
   @Override
   public int getItemViewType(int position) {
      // View type 1 marks the footer and 0 marks a text row; onCreateViewHolder picks the layout
      // from this value.
      return position == getItemCount() - 1 ? 1 : 0;
   }

   @Override
   public int getItemCount() {
      // A null array still yields one row, so only the footer shows, in its empty state.
      return items == null ? 1 : items.length + 1;
   }

   /**
    * Set this before rows are created. Each holder checks the listener once, in its constructor,
    * so holders that already exist get no long-click handler.
    */
   public void setOnItemLongClickListener(ItemLongClickListener listener) {
      longClickListener = listener;
   }

   class SingleTextHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

      TextView titleView;

      SingleTextHolder(final View itemView) {
         super(itemView);
         titleView = (TextView) itemView.findViewById(R.id.txt_title);
         itemView.setOnClickListener(this);
         if (longClickListener != null) {
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
               @Override
               public boolean onLongClick(View v) {
                  longClickListener.onItemLongClick(getAdapterPosition(), itemView);
                  return true;
               }
            });
         }
      }

      @Override
      public void onClick(View v) {
         clickListener.onItemClick(getAdapterPosition());
      }
   }

   @Override
   public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      RecyclerView.ViewHolder holder;

      if (viewType == 0) {
         View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_single_text, parent, false);
         holder = new SingleTextHolder(view);
      } else {
         View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_recylerview_footer, parent, false);
         holder = new FooterHolder(view);
      }

      return holder;
   }

   @Override
   public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      // The footer count is getItemCount() - 1, which is the array length. For example, three
      // items fill rows 0-2, and the footer at row 3 shows "(3)".
      if (position == getItemCount() - 1) {
         ((FooterHolder) holder).showCount(getItemCount() - 1);
      } else {
         SingleTextHolder singleTextHolder = (SingleTextHolder) holder;
         T item = items[position];

         singleTextHolder.titleView.setText(item.toString());
      }
   }

   public T getItem(int position) {
      return items[position];
   }

   public void setItems(T[] items) {
      this.items = items;
      notifyDataSetChanged();
   }
}
