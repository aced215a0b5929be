/*
 * Thin wrappers over Glide: each call starts a request tied to the given Context and loads the
 * URL's image into the view.
 */
package com.alvolio.android.open.tool;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

/**
 * Loads images from URLs into ImageViews through Glide.
 */
public final class ImageLoader {

    private ImageLoader() {
    }

    public static void load(Context context, String url, ImageView imageView) {
        Glide.with(context).load(url).into(imageView);
    }

    /**
     * The placeholder resource is shown until the image arrives.
     */
    public static void load(Context context, String url, ImageView imageView, int placeholderRes) {
        Glide.with(context).load(url)
                .apply(new RequestOptions().placeholder(placeholderRes))
                .into(imageView);
    }

    /**
     * errorRes replaces the placeholder when the load fails.
     */
    public static void loadImage(Context context, String url, ImageView imageView, int placeholderRes, int errorRes) {
        Glide.with(context).load(url)
                .apply(new RequestOptions().placeholder(placeholderRes).error(errorRes))
                .into(imageView);
    }
}
