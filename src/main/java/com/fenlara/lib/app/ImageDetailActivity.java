/*
 * Full-screen viewer for one item's first image. It reads the item from the gallery extra and
 * shows an empty ImageView at once, then lets AssetHelper load the image in the background and set
 * it on the main thread.
 */
package com.fenlara.lib.app;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;

import com.fenlara.lib.data.DataAdapter;
import com.fenlara.lib.data.Item;
import com.fenlara.lib.util.AssetHelper;

/** Shows the item's first image, filling the screen. */
public class ImageDetailActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Item item = (Item) getIntent().getSerializableExtra("com.fenlara.extra.galleryitem");
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        setContentView(image);
        // Expects at least one image row for the item; with none, get(0) throws
        // IndexOutOfBoundsException.
        String url = DataAdapter.getInstance(this).getMedia(item.key, "image").get(0).url;
        AssetHelper.getInstance(this).fetchBitmapOnThread(this, url, image, new AssetHelper.ImageSetter() {
            @Override
            public void setImage(ImageView view, Drawable img) {
                view.setImageDrawable(img);
            }
        });
    }
}
