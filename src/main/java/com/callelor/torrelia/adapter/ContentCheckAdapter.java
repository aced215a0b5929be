/*
 * Shows content-check thumbnails in a shared MultiType list, marking rows that carry a video with
 * a play icon. Binding loads each TimeInfo's thumbnail through Glide with a loading placeholder
 * and toggles the play icon. A tap collects every TimeInfo in the whole list, skipping other item
 * types such as date headers, and opens PlayerActivity on that list at the tapped entry.
 */
package com.callelor.torrelia.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.callelor.torrelia.R;
import com.callelor.torrelia.activity.PlayerActivity;
import com.callelor.torrelia.entity.Task;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

import me.drakeet.multitype.ItemViewBinder;

public class ContentCheckAdapter extends ItemViewBinder {

    /**
     * Used both for Glide loads and as the context that starts PlayerActivity, so it must be able
     * to start an activity.
     */
    private Context mContext;

    public ContentCheckAdapter(Context context) {
        mContext = context;
    }

    @NonNull
    @Override
    protected RecyclerView.ViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        return createViewHolder(inflater, parent);
    }

    @Override
    protected void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, @NonNull Object item) {
        bindItem((ContentCheckViewHolder) holder, (Task.TaskModel.PdtSplImages.TimeInfo) item);
    }

    @NonNull
    protected ContentCheckViewHolder createViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        View rootView = inflater.inflate(R.layout.item_content_check, parent, false);
        return new ContentCheckViewHolder(rootView);
    }

    protected void bindItem(@NonNull ContentCheckViewHolder holder, @NonNull Task.TaskModel.PdtSplImages.TimeInfo contentCheckItem) {
        RequestOptions requestOptions = new RequestOptions();
        // The placeholder drawable stays in the image view until Glide finishes the thumbnail
        // load.
        requestOptions.placeholder(R.drawable.ic_image_loading);

        Glide.with(mContext)
                .load(contentCheckItem.getThumbnailUrl())
                .apply(requestOptions)
                .into(holder.imageView);
        // A null or empty video URL hides the play icon entirely (GONE), so it takes no space in
        // the row.
        holder.playView.setVisibility(TextUtils.isEmpty(contentCheckItem.getVideoUrl()) ? View.GONE : View.VISIBLE);
        holder.itemView.setOnClickListener(view -> onItemClick(holder, view));
    }
    /**
     * Example: items [date, A, B, date, C]; tapping C at adapter position 4 builds [A, B, C], and
     * indexOf yields 2. indexOf compares with equals, so if two entries are equal the first one's
     * index is passed.
     */
    private void onItemClick(ContentCheckViewHolder holder, View view) {
        ArrayList<Task.TaskModel.PdtSplImages.TimeInfo> contentUrlList = new ArrayList<>();
        for (Object object : getAdapter().getItems()) {
            if (object instanceof Task.TaskModel.PdtSplImages.TimeInfo) {
                contentUrlList.add((Task.TaskModel.PdtSplImages.TimeInfo) object);
            }
        }
        // The index is the tapped item's own index in that filtered list.
        PlayerActivity.startActivity(mContext, contentUrlList, contentUrlList.indexOf(getAdapter().getItems().get(getPosition(holder))));
    }

    class ContentCheckViewHolder extends RecyclerView.ViewHolder {

        ImageView imageView;
        ImageView loadingView;
        ImageView playView;

        public ContentCheckViewHolder(View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.iv_picture);
            loadingView = itemView.findViewById(R.id.iv_loading);
            playView = itemView.findViewById(R.id.iv_video_play);
        }
    }

}
