/*
 * Footer row holder that shows either an empty-state view or a bracketed item count. Both adapters
 * in this package bind it as their last row through showCount.
 */
package com.privera.khmereradio.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.jsmedia.android.eradio.indonesia.R;

public class FooterHolder extends RecyclerView.ViewHolder {

   private TextView countView;
   private View emptyView;

   public FooterHolder(View itemView) {
      super(itemView);

      emptyView = itemView.findViewById(R.id.txt_empty);
      countView = (TextView) itemView.findViewById(R.id.txt_row_count);
   }

   /**
    * A count of zero hides the count and shows the empty view. Any other count, such as 5, hides
    * the empty view and shows "(5)".
    */
   public void showCount(int count) {
      if (count == 0) {
         countView.setVisibility(View.GONE);
         emptyView.setVisibility(View.VISIBLE);
      } else {
         emptyView.setVisibility(View.GONE);
         countView.setText("(" + count + ")");
         countView.setVisibility(View.VISIBLE);
      }
   }
}
