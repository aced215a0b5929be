/*
 * Plugs Glide into the banner widget as its image loader: each banner item's path is loaded into
 * the given view, with the empty-task drawable shown when loading fails.
 */
package com.callelor.torrelia.banner;

import android.content.Context;
import android.widget.ImageView;

import com.callelor.torrelia.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.youth.banner.loader.ImageLoader;

public class BannerImageLoader extends ImageLoader {

    @Override
    public void displayImage(Context context, Object path, ImageView imageView) {
        RequestOptions myOptions = new RequestOptions();
        myOptions.error(R.drawable.ic_task_empty);
        Glide
                .with(context)
                .load(path)
                .apply(myOptions)
                .into(imageView);
    }
}
