/*
 * Launch activity that embeds the item tab host as its content and can swap that content for an
 * image grid for a while. onCreate looks up the item by the key extra, or the first item when the
 * extra is absent, starts ItemTabActivity through the local activity manager and keeps its decor
 * view in itemView. showImageGrid replaces the content with a grid, and onBackPressed puts
 * itemView back when it was detached, otherwise leaving the activity. showMap hands the first
 * item's coordinates to a map app and shows a toast when none can take them.
 */
package com.fenlara.lib;

import android.app.ActivityGroup;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.darteq.U5149418223304704A6444718686732288.R;
import com.fenlara.lib.data.BaseItemList;
import com.fenlara.lib.data.DataAdapter;
import com.fenlara.lib.data.Item;
import com.fenlara.lib.data.Media;
import com.fenlara.lib.util.AssetHelper;

import java.util.List;

/** The launcher: shows the item named by the launch intent, else the first item. */
public class MainActivity extends ActivityGroup {
    public static final String EXTRA_ITEM_KEY = "com.fenlara.extra.itemkey";

    private View itemView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra gives a null key, which getItem answers with the first item by rowid;
        // with an empty items table the item is null and is passed on as null.
        Item item = DataAdapter.getInstance(this).getItem(getIntent().getStringExtra(EXTRA_ITEM_KEY));
        Intent intent = new Intent(this, ItemTabActivity.class).putExtra(ItemTabActivity.EXTRA_ITEM, item);
        // The id "item" names the embedded activity, so the tab host can be fetched again under
        // that id.
        itemView = getLocalActivityManager().startActivity("item", intent).getDecorView();
        setContentView(itemView);
    }

    /** Shows a grid of all the item's images; Back returns to the item. */
    public void showImageGrid(Item item) {
        final List<Media> images = DataAdapter.getInstance(this).getMedia(item.key, "image");
        // One third of the display width, so three square cells fill a row: a 480 px wide display
        // gives 160 px cells.
        final int size = getWindowManager().getDefaultDisplay().getWidth() / 3;
        GridView grid = new GridView(this);
        grid.setNumColumns(3);
        // Resource id 0 is never inflated, because getView is overridden and builds every cell
        // itself.
        grid.setAdapter(new ArrayAdapter<Media>(this, 0, images) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A fresh view per call, ignoring convertView, so a late image lands only in the
                // cell it was loaded for.
                ImageView view = new ImageView(MainActivity.this);
                view.setLayoutParams(new GridView.LayoutParams(size, size));
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                AssetHelper.getInstance(MainActivity.this).fetchBitmapOnThread(MainActivity.this,
                        getItem(position).url, view, new AssetHelper.ImageSetter() {
                            @Override
                            public void setImage(ImageView view, Drawable img) {
                                view.setImageDrawable(img);
                            }
                        });
                return view;
            }
        });
        setContentView(grid);
    }

    /** Opens the map app at the first item of the list. */
    public void showMap(BaseItemList items) {
        // Only the first item is used; an empty list makes get(0) throw IndexOutOfBoundsException.
        Item item = items.get(0);
        String at = item.latitude + "," + item.longitude;
        // The label in parentheses is URI-encoded: "Harbour Cafe" at 54.5,10.25 gives
        // geo:54.5,10.25?q=54.5,10.25(Harbour%20Cafe).
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("geo:" + at + "?q=" + at + "(" + Uri.encode(item.title) + ")"));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.service_unavailable, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        // setContentView(grid) detaches itemView from the window. A null parent therefore means
        // the grid is up, and Back returns to the item instead of closing.
        if (itemView.getParent() == null) {
            setContentView(itemView);
        } else {
            super.onBackPressed();
        }
    }
}
