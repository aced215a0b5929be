/*
 * Shows each TimeInfo either as a still image or in a JZVideo player, using the thumbnail URL for
 * every picture it loads. The source is chosen in a fixed order: sound URL, then marking path,
 * then video URL; only when all three are empty does the row show a plain image. onDestroy
 * releases every JZVideo player, so the owning screen should call it on teardown.
 */
package com.callelor.torrelia.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import cn.jzvd.Jzvd;
import cn.jzvd.JzvdStd;

import com.callelor.torrelia.R;
import com.callelor.torrelia.entity.Task;
import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

public class PlayerListAdapter extends BaseQuickAdapter<Task.TaskModel.PdtSplImages.TimeInfo, BaseViewHolder> {

    /**
     * Overwritten on every bind, so it holds only the player of the row bound most recently.
     */
    private JzvdStd videoPlayer;

    public PlayerListAdapter() {
        super(R.layout.item_player);
    }

    @Override
    protected void convert(BaseViewHolder helper, Task.TaskModel.PdtSplImages.TimeInfo item) {

        ImageView iv_image = helper.getView(R.id.iv_image);
        videoPlayer = helper.getView(R.id.video_player);

        // Example: an item with both a sound URL and a video URL plays the sound URL, since that
        // branch is tested first.
        if( TextUtils.isEmpty(item.getSoundUrl())){
            if( TextUtils.isEmpty(item.getVideoUrl()) && TextUtils.isEmpty(item.getVideoMarkingPath())){
                iv_image.setVisibility(View.VISIBLE);
                videoPlayer.setVisibility(View.GONE);
                Glide.with(mContext).load(item.getThumbnailUrl()).into(iv_image);
            }else{
                iv_image.setVisibility(View.GONE);
                videoPlayer.setVisibility(View.VISIBLE);
                // A marking path wins over the plain video URL; in both cases the thumbnail fills
                // the player's cover image.
                if( !TextUtils.isEmpty(item.getVideoMarkingPath())){
                    videoPlayer.setUp(item.getVideoMarkingPath(),"",0);
                    Glide.with(mContext).load(item.getThumbnailUrl()).into(videoPlayer.thumbImageView);
                }else {
                    videoPlayer.setUp(item.getVideoUrl(),"",0);
                    Glide.with(mContext).load(item.getThumbnailUrl()).into(videoPlayer.thumbImageView);
                }
            }
        } else {
            iv_image.setVisibility(View.GONE);
            videoPlayer.setVisibility(View.VISIBLE);
            videoPlayer.setUp(item.getSoundUrl(),"",0);
            Glide.with(mContext).load(item.getThumbnailUrl()).into(videoPlayer.thumbImageView);
        }
    }

    /**
     * Jzvd.releaseAllVideos is static, so this releases every JZVideo player in the process, not
     * only this adapter's rows.
     */
    public void onDestroy(){
        Jzvd.releaseAllVideos();
    }
}
