/*
 * Shows a list of integer volume levels as bars, binding each entry to the LineView lv_audio
 * inside recycle_item_volumes.
 */
package com.callelor.torrelia.audio.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.callelor.torrelia.R;
import com.callelor.torrelia.audio.LineView;

import java.util.List;

public class VolumeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<Integer> list;

    public VolumeAdapter(List<Integer> list) {
        this.list = list;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Uses an anonymous subclass because RecyclerView.ViewHolder is abstract; the row is
        // inflated with no parent.
        return new RecyclerView.ViewHolder(View.inflate(parent.getContext(),R.layout.recycle_item_volumes,null)){};
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int volume = list.get(position);
        // Integer division: a level of 2000 becomes 100, about 0.56 of LineView's full height, and
        // levels under 20 draw nothing.
        int length = volume / 20;
        ((LineView) holder.itemView.findViewById(R.id.lv_audio)).setLength(length);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

}
