/*
 * Callback that receives the adapter position of a tapped row.
 */
package com.privera.khmereradio.adapter;

public interface ItemClickListener {
   void onItemClick(int position);
}
