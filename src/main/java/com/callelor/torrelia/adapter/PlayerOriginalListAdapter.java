/*
 * Shows each TimeInfo as an image or in a JZVideo player, the same way the thumbnail player list
 * does, but loads the original-size URL for every still and cover. Source order is fixed: sound
 * URL first, then marking path, then video URL; a plain image is used only when all three are
 * empty. onDestroy releases all JZVideo players and belongs in the owner's teardown.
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

public class PlayerOriginalListAdapter extends BaseQuickAdapter<Task.TaskModel.PdtSplImages.TimeInfo, BaseViewHolder> {

    /**
     * Reassigned on each bind, so it refers only to the last bound row's player.
     */
    private JzvdStd videoPlayer;

    public PlayerOriginalListAdapter() {
        super(R.layout.item_player);
    }

    @Override
    protected void convert(BaseViewHolder helper, Task.TaskModel.PdtSplImages.TimeInfo item) {

        ImageView iv_image = helper.getView(R.id.iv_image);
        videoPlayer = helper.getView(R.id.video_player);

        // Example: an item with no sound URL but a marking path and a video URL plays the marking
        // path, because the marking-path test comes before the video URL.
        if( TextUtils.isEmpty(item.getSoundUrl())){
            if( TextUtils.isEmpty(item.getVideoUrl()) && TextUtils.isEmpty(item.getVideoMarkingPath())){
                iv_image.setVisibility(View.VISIBLE);
                videoPlayer.setVisibility(View.GONE);
                Glide.with(mContext).load(item.getOriginalUrl()).into(iv_image);
            }else{
                iv_image.setVisibility(View.GONE);
                videoPlayer.setVisibility(View.VISIBLE);
                if( !TextUtils.isEmpty(item.getVideoMarkingPath())){
                    videoPlayer.setUp(item.getVideoMarkingPath(),"",0);
                    Glide.with(mContext).load(item.getOriginalUrl()).into(videoPlayer.thumbImageView);
                }else {
                    videoPlayer.setUp(item.getVideoUrl(),"",0);
                    Glide.with(mContext).load(item.getOriginalUrl()).into(videoPlayer.thumbImageView);
                }
            }
        } else {
            iv_image.setVisibility(View.GONE);
            videoPlayer.setVisibility(View.VISIBLE);

            // The cover still comes from the original URL even when the player is set up for
            // audio.
            videoPlayer.setUp(item.getSoundUrl(),"", 0);
            Glide.with(mContext).load(item.getOriginalUrl()).into(videoPlayer.thumbImageView);
        }
    }

    /**
     * Static release, affecting every JZVideo player, not only those created by this adapter.
     */
    public void onDestroy(){
        Jzvd.releaseAllVideos();
    }
}
