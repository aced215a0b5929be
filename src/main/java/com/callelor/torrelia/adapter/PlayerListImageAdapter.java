/*
 * Shows a list of image URL or path strings, one Glide-loaded image per row in item_player_image.
 */
package com.callelor.torrelia.adapter;

import android.widget.ImageView;

import com.callelor.torrelia.R;
import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

public class PlayerListImageAdapter extends BaseQuickAdapter<String, BaseViewHolder> {


    public PlayerListImageAdapter() {
        super(R.layout.item_player_image);
    }

    @Override
    protected void convert(BaseViewHolder helper, String item) {

        ImageView iv_image = helper.getView(R.id.iv_image);

        // The string is handed to Glide unchanged, so any source Glide can load, such as a URL or
        // a file path, is accepted.
        Glide.with(mContext).load(item).into(iv_image);

    }
}
