/*
 * Serializable record of one guide entry as DataAdapter fills it from an items row; it travels
 * between activities as an intent extra. Its helper methods classify the type and report which
 * contact fields are filled.
 */
package com.fenlara.lib.data;

import java.io.Serializable;
import java.util.Date;

/** One entry of the guide: a point of interest or an event. */
public class Item implements Serializable {
    public String key;
    public String parent;
    public String categoryTitle;
    public String type;
    public String title;
    public String description;
    public String iconFull;
    public int nimages;
    public int nvideos;
    public int naudios;
    public Date startDate;
    public Date endDate;
    public double latitude;
    public double longitude;
    public String address;
    public String hours;
    public String price;
    public String more;
    public String telephone;
    public String email;
    public String url;
    public String bookingLink;
    public boolean isfave;

    public boolean isEvent() {
        // Only the exact lower-case strings match; a null type is neither an event nor a point of
        // interest.
        return "event".equals(type);
    }

    public boolean isPoi() {
        return "poi".equals(type);
    }

    public String getAddress() {
        return address;
    }

    public boolean hasTelephone() {
        return isSet(telephone);
    }

    public boolean hasEmail() {
        return isSet(email);
    }

    public boolean hasWebSite() {
        return isSet(url);
    }

    public boolean hasBookingLink() {
        return isSet(bookingLink);
    }

    private static boolean isSet(String text) {
        // Null and the empty string both count as absent.
        return text != null && text.length() > 0;
    }
}
