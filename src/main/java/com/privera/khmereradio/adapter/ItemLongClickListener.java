/*
 * Callback given a long-pressed row's position and its view, which can serve as an anchor.
 */
package com.privera.khmereradio.adapter;

import android.view.View;

public interface ItemLongClickListener {
   void onItemLongClick(int position, View anchorView);
}
