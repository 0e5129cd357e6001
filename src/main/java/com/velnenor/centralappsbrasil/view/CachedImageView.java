/*
 * Loads the image synchronously on the calling thread when its address is set, and clears it on
 * failure or when freeResources is called.
 */
package com.velnenor.centralappsbrasil.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.velnenor.centralappsbrasil.model.CabManager;
import com.velnenor.centralappsbrasil.utils.Logger;

import java.io.IOException;
import java.io.InputStream;

/**
 * Image view that shows the image stored at CabManager.S3_ROOT_URL + name, read from the app's
 * assets.
 */
public class CachedImageView extends ImageView {

    public CachedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageUrl(String url) {
        InputStream is = null;
        try {
            is = getContext().getAssets().open(url.substring(CabManager.S3_ROOT_URL.length()));
            setImageBitmap(BitmapFactory.decodeStream(is));
        } catch (IOException e) {
            Logger.LOGW(getClass().getSimpleName(), "Error loading image " + url + " " + e);
            // A missing asset also clears any picture left from a previous bind.
            setImageDrawable(null);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public void freeResources() {
        setImageDrawable(null);
    }
}
