/*
 * Adapts Glide to the banner library's ImageLoader, so each banner image, given as any source
 * Glide accepts, loads into its ImageView.
 */
package com.zenvavia.aiwriter.loader;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.youth.banner.loader.ImageLoader;

public class GlideImageLoader extends ImageLoader {
    @Override
    public void displayImage(Context context, Object path, ImageView imageView) {
        //Glide 加载图片简单用法
        Glide.with(context.getApplicationContext()).load(path).into(imageView);
    }
}
