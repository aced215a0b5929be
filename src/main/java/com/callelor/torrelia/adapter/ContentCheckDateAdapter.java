/*
 * Binds a date header row in the same MultiType list, putting ContentCheckDate.getDate() into a
 * TextView. The item layout's root view is itself the TextView, so the holder keeps no child
 * lookups.
 */
package com.callelor.torrelia.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.callelor.torrelia.R;
import com.callelor.torrelia.entity.ContentCheckDate;

import me.drakeet.multitype.ItemViewBinder;

public class ContentCheckDateAdapter extends ItemViewBinder {

    @NonNull
    @Override
    protected RecyclerView.ViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        return inflateViewHolder(inflater, parent);
    }

    @Override
    protected void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, @NonNull Object item) {
        // A non-ContentCheckDate item here throws a ClassCastException, because the binder is
        // registered without type parameters.
        bindDate((ContentCheckDateViewHolder) holder, (ContentCheckDate) item);
    }

    @NonNull
    protected ContentCheckDateViewHolder inflateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        View rootView = inflater.inflate(R.layout.item_content_check_date, parent, false);
        return new ContentCheckDateViewHolder(rootView);
    }

    protected void bindDate(@NonNull ContentCheckDateViewHolder holder, @NonNull ContentCheckDate contentCheckDate) {
        holder.dateView.setText(contentCheckDate.getDate());
    }

    class ContentCheckDateViewHolder extends RecyclerView.ViewHolder {

        TextView dateView;

        public ContentCheckDateViewHolder(View itemView) {
            super(itemView);
            // item_content_check_date must have a TextView as its root; any other root type throws
            // a ClassCastException when the holder is created.
            dateView = (TextView) itemView;
        }
    }
}
