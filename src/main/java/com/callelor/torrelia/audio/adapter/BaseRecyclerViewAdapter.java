/*
 * Generic abstract base for RecyclerView adapters; it declares only an inner ViewHolder whose
 * constructor passes a null item view upward.
 */
package com.callelor.torrelia.audio.adapter;

import android.support.v7.widget.RecyclerView;

public abstract class BaseRecyclerViewAdapter<T>  extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
   public class ViewHolder extends RecyclerView.ViewHolder
   {
       protected ViewHolder() {
           super(null);
       }
   }
}
