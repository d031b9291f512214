/*
 * Wraps one ImageView in a display media view so an Open RTB native image bitmap can be shown
 * inside a box of a given size.
 */
package com.pelvatix.ads.nativeopenrtbnativeadapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pelvatix.ads.nativeplacement.VASDisplayMediaView;

/**
 * This class provides a view for an Open RTB native image.
 */
public class NativeImageView extends VASDisplayMediaView {

    private final ImageView imageView;

    public NativeImageView(Context context) {
        super(context);
        // The child image view is created once here, and setBitmap reuses it every time it is
        // called.
        imageView = new ImageView(context);
        this.addView(imageView);
    }

    /**
     * FIT_CENTER scales the bitmap to fit inside the image view while keeping its aspect ratio and
     * centers it; for example, a 200x100 bitmap in a 100x100 box is drawn as 100x50 with blank
     * bands above and below.
     */
    public void setBitmap(Bitmap bitmap, int width, int height) {
        this.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        imageView.setMaxWidth(width);
        imageView.setMaxHeight(height);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageBitmap(bitmap);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        boolean hasChildren = true;

        if(!hasChildren) {
            //No child view - set the measured dimensions to 0
            setMeasuredDimension(0, 0);
            return;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
