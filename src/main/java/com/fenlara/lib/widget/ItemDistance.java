/*
 * Text view showing how far an item is from the device's last known location: whole metres below
 * one kilometre, kilometres with one decimal above, and nothing when no location is available.
 */
package com.fenlara.lib.widget;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.AttributeSet;
import android.widget.TextView;

import com.fenlara.lib.data.Item;

import java.util.Locale;

/** Shows how far an item is from the device's last known location. */
public class ItemDistance extends TextView {
    public ItemDistance(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setItem(Item item) {
        Location here = null;
        try {
            LocationManager manager = (LocationManager) getContext().getApplicationContext()
                    .getSystemService(Context.LOCATION_SERVICE);
            // GPS first, then the network provider when GPS has no fix.
            here = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (here == null) {
                here = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (SecurityException e) {
            // No location permission: the distance stays unknown.
        }
        if (here == null) {
            setText("");
            return;
        }
        // distanceBetween writes the distance in metres into the first element of this array.
        float[] metres = new float[1];
        Location.distanceBetween(here.getLatitude(), here.getLongitude(), item.latitude, item.longitude, metres);
        // Below 1000 m the value is rounded to whole metres: 334.2 gives "334 m", but 999.6 rounds
        // to "1000 m". From 1000 on it is kilometres with the default locale's decimal mark, so
        // 1223 gives "1.2 km" or "1,2 km".
        setText(metres[0] < 1000 ? Math.round(metres[0]) + " m"
                : String.format(Locale.getDefault(), "%.1f km", metres[0] / 1000));
    }
}
