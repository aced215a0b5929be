/*
 * Previews picked media before upload: each MediaInfo is shown as an image when its mime type
 * equals PictureMimeType.ofImage(), and in a JZVideo player otherwise. Both paths read
 * MediaInfo.getPath(). onDestroy releases every JZVideo player and should be called when the
 * owning screen is torn down.
 */
package com.callelor.torrelia.adapter;

import android.view.View;
import android.widget.ImageView;

import cn.jzvd.Jzvd;
import cn.jzvd.JzvdStd;

import com.callelor.torrelia.R;
import com.callelor.torrelia.entity.MediaInfo;
import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.luck.picture.lib.config.PictureMimeType;

public class PlayerListUploadAdapter extends BaseQuickAdapter<MediaInfo, BaseViewHolder> {

    /**
     * Overwritten on every bind, so it holds only the most recently bound row's player.
     */
    private JzvdStd videoPlayer;

    public PlayerListUploadAdapter() {
        super(R.layout.item_player);
    }

    @Override
    protected void convert(BaseViewHolder helper, MediaInfo item) {

        ImageView iv_image = helper.getView(R.id.iv_image);
        videoPlayer = helper.getView(R.id.video_player);

        // An integer equality test, so any mime type other than the image type, including audio,
        // falls through to the player.
        if( item.getMimeType() == PictureMimeType.ofImage() ){
            iv_image.setVisibility(View.VISIBLE);
            videoPlayer.setVisibility(View.GONE);
            Glide.with(mContext).load(item.getPath()).into(iv_image);
        }else {
            iv_image.setVisibility(View.GONE);
            videoPlayer.setVisibility(View.VISIBLE);
            // No cover image is loaded for the player here, unlike the image branch.
            videoPlayer.setUp(item.getPath(),"",0);
        }
    }

    public void onDestroy(){
        Jzvd.releaseAllVideos();
    }
}
