/*
 * Hosts the item screen as the single tab of a TabHost and hands out the item that MainActivity
 * put into the launch intent; ItemInfoNewActivity runs inside that tab as an embedded child
 * activity.
 */
package com.fenlara.lib;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.fenlara.lib.app.ItemInfoNewActivity;
import com.fenlara.lib.data.Item;

/** Hosts the item's screens as tabs; the item comes in the intent's extra. */
public class ItemTabActivity extends TabActivity {
    public static final String EXTRA_ITEM = "com.fenlara.extra.item";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TabHost tabHost = getTabHost();
        // One tab with an empty indicator, so no label text is set; its content is the item info
        // screen, started as an embedded activity.
        tabHost.addTab(tabHost.newTabSpec("info").setIndicator("")
                .setContent(new Intent(this, ItemInfoNewActivity.class)));
    }

    public Item getItem() {
        // Null when the intent carries nothing under EXTRA_ITEM.
        return (Item) getIntent().getSerializableExtra(EXTRA_ITEM);
    }
}
