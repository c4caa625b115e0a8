/*
 * Wraps Volley's NetworkImageView so that a locally set bitmap is kept when a null bitmap arrives
 * through setImageBitmap. A mode flag starts true. setImageUrl clears it and setLocalImageBitmap
 * sets it again, and while it is true a null bitmap is dropped. setImageResource also records the
 * resource as the default image.
 */
package com.velnotix.neighborhood.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

public class NetworkCompatImageView extends NetworkImageView {

    private boolean localImageMode = true;  // 本地图片模式下忽略 null 的 bitmap,
                                            // 设置远程图片地址后才允许传入 null

    public NetworkCompatImageView(Context context) {
        super(context);
    }

    public NetworkCompatImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NetworkCompatImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setImageBitmap (Bitmap bm) {
        // In local mode a null bitmap is ignored and the current image stays; after setImageUrl,
        // null is passed through.
        if (((bm != null) || !localImageMode)) {
            super.setImageBitmap(bm);
        }
    }

    @Override
    public void setImageResource (int resource) {
        // Recording the resource as the default image means NetworkImageView can fall back to this
        // same image.
        setDefaultImageResId(resource);
        super.setImageResource(resource);
    }

    public void setLocalImageBitmap(Bitmap bmp) {
        this.localImageMode = true;
        // Calls super directly, so even a null bitmap is applied here, unlike the overridden
        // setImageBitmap.
        super.setImageBitmap(bmp);
    }

    @Override
    public void setImageUrl(String url, ImageLoader imageLoader) {
        this.localImageMode = false;
        super.setImageUrl(url, imageLoader);
    }

}
