package com.fenlara.lib.data;

/** An image, video or audio file of an item. */
public class Media {
    public String url;
    public String caption;
}
