/*
 * Holds one category's title, as getCategory reads it from the categories table.
 */
package com.fenlara.lib.data;

public class Category {
    public String title;
}
