/*
 * A plain ArrayList of items; MainActivity.showMap reads only its first element.
 */
package com.fenlara.lib.data;

import java.util.ArrayList;

public class BaseItemList extends ArrayList<Item> {
}
